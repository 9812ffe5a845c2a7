/*
 * Holds app-wide values read by other classes: the device SDK level, weekday name resource ids,
 * default and limit times, alpha levels, supported language codes and localized silence names.
 */
package com.lorvirio.asm;

import android.os.Build;

import java.util.Arrays;
import java.util.List;

public class AppConstants {
    public static final int SDK_VERSION = Build.VERSION.SDK_INT;

    /**
     * Ordered Sunday first, so index 0 is Sunday.
     */
    public static final int[] WEEKDAY_NAMES = new int[] {
            R.string.MA_SUNDAY,
            R.string.MA_MONDAY,
            R.string.MA_TUESDAY,
            R.string.MA_WEDNESDAY,
            R.string.MA_THURSDAY,
            R.string.MA_FRIDAY,
            R.string.MA_SATURDAY
    };

    public static int defaultInterval = 30;

    /**
     * Times are minutes from midnight: maxTime is 23 × 60 + 59 = 1439, that is 23:59, and in the
     * same units defaultStart 480 is 08:00 and defaultEnd 1080 is 18:00.
     */
    public static int minTime = 0;
    public static int maxTime = 23 * 60 + 59;

    public static int defaultStart = 480;
    public static int defaultEnd = 1080;

    public static float fullAlpha = 1.0F;
    public static float dimAlpha = 0.3F;


    public static final List<String> supportedLanguages =
            Arrays.asList("en", "af", "cs", "de", "el", "fi", "fr", "nl", "pt",
                    "ru", "sk", "th", "it");

    public static final List<String> silenceNames = Arrays.asList("Weekly silence", "Weeklikse stil af",
            "Týdně ztišit", "wöchentlich", "Εβδομαδιαία σίγαση", "Silencio semanal",
            "Viikottainen äänettömyys", "Silence hebdo", "Silenzio settimanale",
            "Wekelijkse stilte", "Silêncios semanais", "Еженедельно", "Týdně ztišit",
            "ปิดเสียงรายสัปดาห์");
}
