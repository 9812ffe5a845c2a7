package android.support.v7.widget;

import android.content.Context;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/** Stand-in for the support library's PopupMenu, wrapping the framework PopupMenu. */
public class PopupMenu {
    private final android.widget.PopupMenu popup;
    private final MenuBuilder menu;

    public PopupMenu(Context context, View anchor) {
        popup = new android.widget.PopupMenu(context, anchor);
        menu = new MenuBuilder(popup);
    }

    public MenuInflater getMenuInflater() {
        return popup.getMenuInflater();
    }

    /**
     * Declared as MenuBuilder where the support class returns Menu; this class also has no show or
     * dismiss.
     */
    public MenuBuilder getMenu() {
        return menu;
    }

    public void setOnMenuItemClickListener(final OnMenuItemClickListener listener) {
        popup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return listener.onMenuItemClick(item);
            }
        });
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }
}
