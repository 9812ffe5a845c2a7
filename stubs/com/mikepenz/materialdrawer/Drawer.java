package com.mikepenz.materialdrawer;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.List;

/**
 * Stand-in for the drawer library's Drawer: a side panel laid over the activity content with a
 * dim scrim, hidden until the toolbar's navigation button opens it.
 */
public class Drawer {

    /** Told of a row tap (with the row's view) or of a firing selection (with a null view). */
    public interface OnDrawerItemClickListener {
        /** Returning false lets the drawer close after a tap. */
        boolean onItemClick(View view, int position, IDrawerItem drawerItem);
    }

    private final FrameLayout overlay;
    private final LinearLayout list;
    private final List<IDrawerItem> items;
    private final OnDrawerItemClickListener listener;
    private final int textColor;
    private final int selectedColor;
    private long selectedId = -1;

    Drawer(Activity activity, AccountHeader header, List<IDrawerItem> items, OnDrawerItemClickListener listener) {
        this.items = items;
        this.listener = listener;
        // Panel and text colours come from the activity theme, so the text reads on either.
        TypedArray a = activity.obtainStyledAttributes(new int[] {android.R.attr.colorBackground, android.R.attr.textColorPrimary});
        int background = a.getColor(0, Color.WHITE);
        textColor = a.getColor(1, 0xDE000000);
        a.recycle();
        selectedColor = (textColor & 0x00FFFFFF) | 0x1F000000;

        overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(0x99000000);
        overlay.setVisibility(View.GONE);
        // Lifted above any raised sibling in the content, without a shadow of its own.
        overlay.setElevation(dp(activity, 16));
        overlay.setOutlineProvider(null);
        // A tap on the scrim closes the panel.
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDrawer();
            }
        });
        ScrollView panel = new ScrollView(activity);
        panel.setBackgroundColor(background);
        // Clickable so taps between rows stay on the panel instead of reaching the scrim.
        panel.setClickable(true);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(header.view);
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        column.addView(list);
        panel.addView(column);
        overlay.addView(panel, new FrameLayout.LayoutParams(dp(activity, 280), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        refresh();
    }

    public boolean isDrawerOpen() {
        return overlay.getVisibility() == View.VISIBLE;
    }

    public void closeDrawer() {
        overlay.setVisibility(View.GONE);
    }

    /** Opens the panel on top of everything else in the content. */
    void open() {
        overlay.bringToFront();
        overlay.setVisibility(View.VISIBLE);
    }

    /**
     * Marks the item with this identifier as selected; with fireOnClick the click listener is
     * told with a null view. An unknown identifier does nothing.
     */
    public void setSelection(long identifier, boolean fireOnClick) {
        for (int i = 0; i < items.size(); i++) {
            IDrawerItem item = items.get(i);
            if (item.getIdentifier() == identifier) {
                selectedId = identifier;
                refresh();
                if (fireOnClick) {
                    listener.onItemClick(null, i, item);
                }
                return;
            }
        }
    }

    /** Fires the click listener (with a null view). */
    public void setSelection(long identifier) {
        setSelection(identifier, true);
    }

    /** Appends an item. */
    public void addItem(IDrawerItem item) {
        items.add(item);
        refresh();
    }

    /** Puts the item in place of the one with the same identifier and rebuilds its row. */
    public void updateItem(IDrawerItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getIdentifier() == item.getIdentifier()) {
                items.set(i, item);
                break;
            }
        }
        refresh();
    }

    /** Removes the first item with this identifier; an unknown identifier does nothing. */
    public void removeItem(long identifier) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getIdentifier() == identifier) {
                items.remove(i);
                refresh();
                return;
            }
        }
    }

    /**
     * Rebuilds every row. A tap on a row (dividers take none) selects it, tells the listener and
     * closes the panel unless the listener returns true.
     */
    private void refresh() {
        list.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            final IDrawerItem item = items.get(i);
            final int position = i;
            View row = item.createView(list.getContext(), textColor);
            if (!(item instanceof DividerDrawerItem)) {
                if (item.getIdentifier() == selectedId) {
                    row.setBackgroundColor(selectedColor);
                }
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectedId = item.getIdentifier();
                        refresh();
                        if (!listener.onItemClick(view, position, item)) {
                            closeDrawer();
                        }
                    }
                });
            }
            list.addView(row);
        }
    }

    static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
