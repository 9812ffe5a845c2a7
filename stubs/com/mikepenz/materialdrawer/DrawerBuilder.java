package com.mikepenz.materialdrawer;

import android.app.Activity;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for the drawer library's builder: collects the parts, then builds the Drawer. */
public class DrawerBuilder {
    private Activity activity;
    private Toolbar toolbar;
    private AccountHeader header;
    private final List<IDrawerItem> items = new ArrayList<>();
    private Drawer.OnDrawerItemClickListener listener;

    public DrawerBuilder withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public DrawerBuilder withToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
        return this;
    }

    public DrawerBuilder withAccountHeader(AccountHeader header) {
        this.header = header;
        return this;
    }

    public DrawerBuilder addDrawerItems(IDrawerItem... drawerItems) {
        Collections.addAll(items, drawerItems);
        return this;
    }

    public DrawerBuilder withOnDrawerItemClickListener(Drawer.OnDrawerItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Adds the panel over the activity content, and turns the toolbar's navigation button into
     * the hamburger that opens it (replacing the action bar's up handling).
     */
    public Drawer build() {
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
