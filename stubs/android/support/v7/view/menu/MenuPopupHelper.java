package android.support.v7.view.menu;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the support library's MenuPopupHelper: shows the popup that owns the menu, which
 * was already made with the themed context and the anchor.
 */
public class MenuPopupHelper {
    private final MenuBuilder menu;

    public MenuPopupHelper(Context context, MenuBuilder menu, View anchor) {
        // Context and anchor are ignored here, unlike the support helper, which builds its popup
        // from them.
        this.menu = menu;
    }

    public void show() {
        menu.popup.show();
    }
}
