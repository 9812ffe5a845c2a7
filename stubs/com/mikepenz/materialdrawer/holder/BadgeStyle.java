package com.mikepenz.materialdrawer.holder;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

/** Stand-in for the drawer library's badge style: the badge's background colour. */
public class BadgeStyle {
    private int color;

    public BadgeStyle withColor(int color) {
        this.color = color;
        return this;
    }

    /** Gives the badge a rounded background in the colour, with white text on it. */
    public void applyTo(TextView badge) {
        float density = badge.getResources().getDisplayMetrics().density;
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(12 * density);
        badge.setBackground(shape);
        badge.setTextColor(Color.WHITE);
        badge.setPadding((int) (8 * density), (int) (2 * density), (int) (8 * density), (int) (2 * density));
    }
}
