/*
 * Keeps purchase flags as booleans in the app's default shared preferences and derives from them
 * the features a user may use. Recording writes "purchase_" plus the product id. The checks read
 * those keys plus the separate "premium_plus" and "silencer_plus" flags and fold them upward, so
 * Premium Plus implies Premium, and Premium implies widget and calendar. Writes use apply(), which
 * updates the in-memory values at once, so a check made right after a record already sees it.
 */
package com.lorvirio.asm.inappbilling;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Purchase state. A product counts as bought only after PremiumActivity recorded it from the
 * store's answer. Premium Plus includes Premium, and Premium includes the widget and the calendar.
 */
public class PremiumPrefs {

    public static final String PREMIUM = "premium";
    public static final String PREMIUM_PLUS = "premium_plus";
    public static final String WIDGET = "widget";
    public static final String CALENDAR = "calendar";

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Records a product the store reported as bought; only PremiumActivity calls this.
     */
    static void addPurchase(Context context, String productId) {
        // For example, PREMIUM is stored under "purchase_premium"; only true is ever written here.
        getPreferences(context).edit().putBoolean("purchase_" + productId, true).apply();
    }

    private static boolean isPurchased(Context context, String productId) {
        return getPreferences(context).getBoolean("purchase_" + productId, false);
    }

    public static boolean isPremium(Context context) {
        // A user holding only the "premium_plus" flag gets true here through isPremiumPlus, and so
        // also passes hasWidget and hasCalendar.
        return isPurchased(context, PREMIUM) || isPremiumPlus(context);
    }

    /**
     * Bought directly, or granted by setPremiumPlus (after an update, to users who had bought
     * anything before).
     */
    public static boolean isPremiumPlus(Context context) {
        return isPurchased(context, PREMIUM_PLUS) || getPreferences(context).getBoolean("premium_plus", false);
    }

    public static void setPremiumPlus(Context context, boolean premiumPlus) {
        getPreferences(context).edit().putBoolean("premium_plus", premiumPlus).apply();
    }

    public static boolean hasWidget(Context context) {
        // A widget-only purchase gives true here but false for hasCalendar and isPremium.
        return isPurchased(context, WIDGET) || isPremium(context);
    }

    public static boolean hasCalendar(Context context) {
        return isPurchased(context, CALENDAR) || isPremium(context);
    }

    /**
     * Set at start-up once any product has been bought.
     */
    public static boolean isSilencerPlus(Context context) {
        return getPreferences(context).getBoolean("silencer_plus", false);
    }

    public static void setSilencerPlus(Context context, boolean silencerPlus) {
        getPreferences(context).edit().putBoolean("silencer_plus", silencerPlus).apply();
    }

}
