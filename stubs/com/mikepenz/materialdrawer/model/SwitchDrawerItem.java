package com.mikepenz.materialdrawer.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.mikepenz.materialdrawer.interfaces.OnCheckedChangeListener;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

/**
 * Stand-in for the drawer library's switch row: icon, name and a Switch.
 */
public class SwitchDrawerItem implements IDrawerItem {
    private long identifier = -1;
    private int name;
    private Drawable icon;
    private boolean checked;
    private OnCheckedChangeListener listener;

    public SwitchDrawerItem withIdentifier(long identifier) {
        this.identifier = identifier;
        return this;
    }

    public SwitchDrawerItem withName(int name) {
        this.name = name;
        return this;
    }

    public SwitchDrawerItem withIcon(Drawable icon) {
        this.icon = icon;
        return this;
    }

    /** Sets the state only; a shown row picks it up when the drawer updates the item. */
    public SwitchDrawerItem withChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    public SwitchDrawerItem withOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public long getIdentifier() {
        return identifier;
    }

    @Override
    public View createView(Context context, int textColor) {
        LinearLayout row = PrimaryDrawerItem.row(context, icon, name, 1, textColor);
        Switch toggle = new Switch(context);
        // The state is set before the listener, so building the row reports no toggle.
        toggle.setChecked(checked);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checked = isChecked;
                listener.onCheckedChanged(SwitchDrawerItem.this, buttonView, isChecked);
            }
        });
        row.addView(toggle);
        return row;
    }
}
