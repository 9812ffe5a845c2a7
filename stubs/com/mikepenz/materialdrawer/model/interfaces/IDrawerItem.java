package com.mikepenz.materialdrawer.model.interfaces;

import android.content.Context;
import android.view.View;

/** Stand-in for the drawer library's item interface. */
public interface IDrawerItem {

    long getIdentifier();

    /** Builds this item's row for the side panel, its text in textColor. */
    View createView(Context context, int textColor);
}
