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
 * Stand-in for the drawer library's header builder: a(Activity) withActivity, b(int) the
 * background drawable, a(int) the text colour, a(String) a text line at the bottom, a() build.
 */
public class AccountHeaderBuilder {
    private Activity activity;
    private int background;
    private int textColor;
    private String text;

    public AccountHeaderBuilder a(Activity activity) {
        this.activity = activity;
        return this;
    }

    public AccountHeaderBuilder b(int background) {
        this.background = background;
        return this;
    }

    public AccountHeaderBuilder a(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public AccountHeaderBuilder a(String text) {
        this.text = text;
        return this;
    }

    /** The header is 16:9 of the 280dp panel, its background cropped to fill it. */
    public AccountHeader a() {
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
