package android.support.v4.c.a;

import android.graphics.drawable.Drawable;
import android.os.Build;

/** Stand-in for the obfuscated support-library DrawableCompat: only the layout direction. */
public class a {

    /** Layout direction: 0 left to right, 1 right to left (always 0 before API 23). */
    public static int h(Drawable drawable) {
        if (Build.VERSION.SDK_INT >= 23) {
            return drawable.getLayoutDirection();
        }
        return 0;
    }
}
