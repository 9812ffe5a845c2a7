package com.mikepenz.materialdrawer.interfaces;

import android.widget.CompoundButton;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

/** Stand-in for the drawer library's switch-row listener: told when a row's switch is toggled. */
public interface OnCheckedChangeListener {

    void onCheckedChanged(IDrawerItem drawerItem, CompoundButton buttonView, boolean isChecked);
}
