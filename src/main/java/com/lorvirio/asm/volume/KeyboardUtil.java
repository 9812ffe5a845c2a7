/*
 * Opens and closes the soft keyboard through the system input method service.
 */
package com.lorvirio.asm.volume;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtil {

    /**
     * Forces the soft keyboard open; called when a text field gains focus, so no view is needed.
     */
    public static void showKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Hides the soft keyboard opened for the given view's window.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding needs the window token, which is why a view is passed here; showing works without
        // one.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
