package com.mikepenz.materialdrawer;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the drawer library's header builder: a background drawable and an optional text
 * line at the bottom.
 */
public class AccountHeaderBuilder {
    private Activity activity;
    private int background;
    private int textColor;
    private String text;

    public AccountHeaderBuilder withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public AccountHeaderBuilder withHeaderBackground(int background) {
        this.background = background;
        return this;
    }

    public AccountHeaderBuilder withTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public AccountHeaderBuilder withSelectionSecondLine(String text) {
        this.text = text;
        return this;
    }

    /** The header is 16:9 of the 280dp panel, its background cropped to fill it. */
    public AccountHeader build() {
        // Only a background image and one optional text line; the library's header also shows
        // profile images and the account switcher.
        FrameLayout header = new FrameLayout(activity);
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageResource(background);
        header.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (text != null) {
            TextView line = new TextView(activity);
            line.setText(text);
            line.setTextColor(textColor);
            line.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            int padding = Drawer.dp(activity, 16);
            line.setPadding(padding, padding, padding, padding);
            header.addView(line, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
        }
        header.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Drawer.dp(activity, 280 * 9 / 16)));
        return new AccountHeader(header);
    }
}
