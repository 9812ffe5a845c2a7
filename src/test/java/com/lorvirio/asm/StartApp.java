/*
 * Starts the main screen through the shared test helper, draws its whole window into an ARGB
 * bitmap and saves it as main.png under target/screens. It then checks that the add-image button
 * is visible. Native graphics mode lets the draw call render real pixels into the bitmap.
 */
package com.lorvirio.asm;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the launcher activity under Robolectric and writes a picture of its window. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void startsMainScreen() throws Exception {
        MainActivity activity = AppTests.startMain();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the window must already have a
        // nonzero width and height or createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The result of mkdirs is ignored because it is false when the folder already exists; if
        // the folder cannot be made, the stream below fails instead.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "main.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.addImageButton).getVisibility());
    }
}
