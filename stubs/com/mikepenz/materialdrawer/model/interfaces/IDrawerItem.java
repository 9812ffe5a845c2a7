package com.mikepenz.materialdrawer.model.interfaces;

import android.content.Context;
import android.view.View;

/** Stand-in for the drawer library's item interface: d() is getIdentifier. */
public interface IDrawerItem {

    long d();

    /** Builds this item's row for the side panel, its text in textColor. */
    View createView(Context context, int textColor);
}
