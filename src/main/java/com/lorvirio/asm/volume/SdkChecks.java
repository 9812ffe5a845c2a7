/*
 * Reports whether the device runs exactly API level 21 or 22, the two Lollipop releases.
 */
package com.lorvirio.asm.volume;

import android.os.Build;

public class SdkChecks {

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1;
    }

}
