/*
 * Thin helpers over the context's resources and the default locale, for reading and formatting app
 * strings.
 */
package com.lorvirio.asm.strings;

import android.content.Context;

import java.util.Locale;

/**
 * Reads the app's string resources; the resource system picks the translation.
 */
public class StringResources {

    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }

    /**
     * Fills the string's positional placeholders (%1$s, %2$s, ...) with the given values in order.
     */
    public static String formatString(Context context, int resId, String[] args) {
        // The cast spreads the array into separate format arguments; for example, "%1$s of %2$s"
        // with {"3", "5"} gives "3 of 5".
        return String.format(getString(context, resId), (Object[]) args);
    }

    /**
     * The device's language code, e.g. "en" or "es".
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

}
