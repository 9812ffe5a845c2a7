package com.mikepenz.materialdrawer.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

/** Stand-in for the drawer library's divider: a thin line, never selected. */
public class DividerDrawerItem implements IDrawerItem {
    private long identifier = -1;

    public DividerDrawerItem withIdentifier(long identifier) {
        this.identifier = identifier;
        return this;
    }

    @Override
    public long getIdentifier() {
        return identifier;
    }

    @Override
    public View createView(Context context, int textColor) {
        View line = new View(context);
        // The text colour at low alpha shows on light and dark panels alike.
        line.setBackgroundColor((textColor & 0x00FFFFFF) | 0x1F000000);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, PrimaryDrawerItem.dp(context, 1));
        params.setMargins(0, PrimaryDrawerItem.dp(context, 8), 0, PrimaryDrawerItem.dp(context, 8));
        line.setLayoutParams(params);
        return line;
    }
}
