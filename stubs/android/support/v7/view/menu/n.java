package android.support.v7.view.menu;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the obfuscated support-library MenuPopupHelper: shows the popup that owns the menu,
 * which was already made with the themed context and the anchor.
 */
public class n {
    private final h menu;

    public n(Context context, h menu, View anchor) {
        this.menu = menu;
    }

    /** show. */
    public void a() {
        menu.popup.show();
    }
}
