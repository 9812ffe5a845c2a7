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
 * Stand-in for the drawer library's switch row: icon, name and a Switch. a(long) is
 * withIdentifier, b(int) withName, a(Drawable) withIcon, e(boolean) withChecked and
 * a(OnCheckedChangeListener) the toggle listener.
 */
public class SwitchDrawerItem implements IDrawerItem {
    private long identifier = -1;
    private int name;
    private Drawable icon;
    private boolean checked;
    private OnCheckedChangeListener listener;

    public SwitchDrawerItem a(long identifier) {
        this.identifier = identifier;
        return this;
    }

    public SwitchDrawerItem b(int name) {
        this.name = name;
        return this;
    }

    public SwitchDrawerItem a(Drawable icon) {
        this.icon = icon;
        return this;
    }

    /** Sets the state only; a shown row picks it up when the drawer updates the item. */
    public SwitchDrawerItem e(boolean checked) {
        this.checked = checked;
        return this;
    }

    public SwitchDrawerItem a(OnCheckedChangeListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public long d() {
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
