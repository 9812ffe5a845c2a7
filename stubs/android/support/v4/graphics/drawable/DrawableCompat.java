package android.support.v4.graphics.drawable;

import android.graphics.drawable.Drawable;
import android.os.Build;

/** Stand-in for the support library's DrawableCompat: only the layout direction. */
public class DrawableCompat {

    /** 0 left to right, 1 right to left (always 0 before API 23). */
    public static int getLayoutDirection(Drawable drawable) {
        if (Build.VERSION.SDK_INT >= 23) {
            return drawable.getLayoutDirection();
        }
        // The support library reads the direction by reflection on API 17 to 22 instead of always
        // giving 0.
        return 0;
    }
}
