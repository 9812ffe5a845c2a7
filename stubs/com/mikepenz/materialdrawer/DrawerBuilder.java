package com.mikepenz.materialdrawer;

import android.app.Activity;
import android.support.v7.d.a.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the drawer library's builder: a(Activity), a(Toolbar), a(AccountHeader),
 * a(IDrawerItem...) and a(OnDrawerItemClickListener) collect the parts, e() builds the Drawer.
 */
public class DrawerBuilder {
    private Activity activity;
    private Toolbar toolbar;
    private AccountHeader header;
    private final List<IDrawerItem> items = new ArrayList<>();
    private Drawer.OnDrawerItemClickListener listener;

    public DrawerBuilder a(Activity activity) {
        this.activity = activity;
        return this;
    }

    public DrawerBuilder a(Toolbar toolbar) {
        this.toolbar = toolbar;
        return this;
    }

    public DrawerBuilder a(AccountHeader header) {
        this.header = header;
        return this;
    }

    public DrawerBuilder a(IDrawerItem... drawerItems) {
        Collections.addAll(items, drawerItems);
        return this;
    }

    public DrawerBuilder a(Drawer.OnDrawerItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Adds the panel over the activity content, and turns the toolbar's navigation button into
     * the hamburger that opens it (replacing the action bar's up handling).
     */
    public Drawer e() {
        final Drawer drawer = new Drawer(activity, header, items, listener);
        toolbar.setNavigationIcon(new DrawerArrowDrawable(activity));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.open();
            }
        });
        return drawer;
    }
}
