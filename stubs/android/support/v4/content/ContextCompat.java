package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;

/** Stand-in for the support-library ContextCompat: drawable and color lookups. */
public class ContextCompat {

    /**
     * Calls Context.getDrawable at every API level; the support class falls back to Resources
     * below API 21.
     */
    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }

    public static int getColor(Context context, int id) {
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColor(id);
        }
        return context.getResources().getColor(id);
    }
}
