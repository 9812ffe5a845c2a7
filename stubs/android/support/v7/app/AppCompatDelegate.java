package android.support.v7.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Stand-in for the support library's AppCompatDelegate. The activity overrides its own
 * content, menu inflater and invalidate methods to call this class, so everything here goes
 * through the Window (or a new MenuInflater), never back through the activity.
 */
public class AppCompatDelegate {
    private final Activity activity;

    private AppCompatDelegate(Activity activity) {
        this.activity = activity;
    }

    /** The callback is not used. */
    public static AppCompatDelegate create(Activity activity, Object callback) {
        return new AppCompatDelegate(activity);
    }

    /** Nothing to install. */
    public void installViewFactory() {
    }

    /**
     * Does nothing here; the support delegate sets up its theme and decor at these lifecycle
     * calls.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onPostCreate(Bundle savedInstanceState) {
    }

    public ActionBar getSupportActionBar() {
        return new ActionBar(activity.getActionBar());
    }

    /** The layouts show their own title view, so the action bar's is hidden. */
    public void setSupportActionBar(Toolbar toolbar) {
        activity.setActionBar(toolbar);
        activity.getActionBar().setDisplayShowTitleEnabled(false);
    }

    public MenuInflater getMenuInflater() {
        // A new inflater on each call, where the support delegate keeps one.
        return new MenuInflater(activity);
    }

    public void setContentView(int layoutResID) {
        // Goes straight to the window, while the support delegate puts content into its own decor
        // view.
        activity.getWindow().setContentView(layoutResID);
    }

    public void setContentView(View view) {
        activity.getWindow().setContentView(view);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().setContentView(view, params);
    }

    public void addContentView(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().addContentView(view, params);
    }

    public void onPostResume() {
    }

    /** The window already passes the title on to the action bar. */
    public void setTitle(CharSequence title) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void invalidateOptionsMenu() {
        activity.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
    }
}
