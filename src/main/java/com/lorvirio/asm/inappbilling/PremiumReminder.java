/*
 * Turns on a stored promo flag once more than seven days have passed since the recorded install
 * date. It answers that the promo should show only while that flag is set and the user lacks
 * Premium, which Premium Plus also counts as.
 */
package com.lorvirio.asm.inappbilling;

import android.app.AlarmManager;
import android.content.Context;

import com.lorvirio.asm.preferences.AppPreferences;

/**
 * Offers the premium discount (the PR_DISCOUNT badge on the drawer's premium item) to users who
 * have had the app for a week without buying Premium.
 */
public class PremiumReminder {

    private static final long PROMO_DELAY = AlarmManager.INTERVAL_DAY * 7;

    private Context context;

    public PremiumReminder(Context context) {
        this.context = context;
    }

    /**
     * Runs on every resume of the main screen and after an app update, for users without
     * Premium. It schedules nothing: it only turns the offer on once a week has passed since the
     * install date, which it records first if no start of the app has done so yet.
     */
    public void schedulePromoService() {
        AppPreferences.recordInstallDate(context);

        // The test is strictly greater: at exactly seven days nothing changes, at eight days the
        // flag is set, and nothing here ever clears it.
        if (System.currentTimeMillis() - AppPreferences.getInstallDate(context) > PROMO_DELAY)
            AppPreferences.setPromoNotification(context, true);
    }

    public static boolean shouldShowPromo(Context context) {
        return AppPreferences.isPromoNotification(context) && !PremiumPrefs.isPremium(context);
    }

}
