package android.support.v7.a;

import android.app.ActionBar;

/** Stand-in for the obfuscated support-library ActionBar: a thin wrapper around the framework's. */
public class a {
    private final ActionBar actionBar;

    a(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** setDisplayHomeAsUpEnabled: shows the up arrow, which arrives as android.R.id.home. */
    public void a(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }
}
