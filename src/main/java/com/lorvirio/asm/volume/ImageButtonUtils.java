/*
 * Tints an image button's drawable with a color resolved from a theme attribute through
 * ThemeUtils. The drawable is mutated first, and any exception leaves the button as it was.
 */
package com.lorvirio.asm.volume;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;

public class ImageButtonUtils {

    public static void tintButton(Context context, ImageButton button, int colorAttr)
    {
        try
        {
            Drawable drawable = button.getDrawable();
            drawable.mutate();
            drawable.setColorFilter(ThemeUtils.getThemeAttrData(context, colorAttr), PorterDuff.Mode.SRC_ATOP);
        }
        catch (Exception e)
        {

        }
    }

}
