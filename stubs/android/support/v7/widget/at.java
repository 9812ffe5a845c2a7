package android.support.v7.widget;

import android.content.Context;
import android.support.v7.view.menu.h;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/** Stand-in for the obfuscated support-library PopupMenu, wrapping the framework PopupMenu. */
public class at {
    private final PopupMenu popup;
    private final h menu;

    public at(Context context, View anchor) {
        popup = new PopupMenu(context, anchor);
        menu = new h(popup);
    }

    /** getMenuInflater. */
    public MenuInflater b() {
        return popup.getMenuInflater();
    }

    /** getMenu. */
    public h a() {
        return menu;
    }

    /** setOnMenuItemClickListener. */
    public void a(final b listener) {
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return listener.a(item);
            }
        });
    }

    /** Menu item click listener. */
    public interface b {
        boolean a(MenuItem item);
    }
}
