/*
 * Turns dp sizes into pixel counts for views built in code.
 */
package com.lorvirio.asm.volume;

import android.content.Context;
import android.util.TypedValue;

public class DensityUtil {

    /**
     * Converts density-independent pixels to whole screen pixels.
     */
    public static int dpToPx(Context context, int dp) {
        // At density 1.5, 3 dp gives 4.5, which rounds to 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

}
