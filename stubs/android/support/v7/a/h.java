package android.support.v7.a;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Stand-in for the obfuscated support-library AppCompatDelegate. The activity overrides its own
 * content, menu inflater and invalidate methods to call this class, so everything here goes
 * through the Window (or a new MenuInflater), never back through the activity.
 */
public class h {
    private final Activity activity;

    private h(Activity activity) {
        this.activity = activity;
    }

    /** Creates the delegate; the callback is not used. */
    public static h a(Activity activity, Object callback) {
        return new h(activity);
    }

    /** installViewFactory: nothing to install. */
    public void i() {
    }

    /** onCreate. */
    public void a(Bundle savedInstanceState) {
    }

    /** onPostCreate. */
    public void b(Bundle savedInstanceState) {
    }

    /** getSupportActionBar. */
    public a a() {
        return new a(activity.getActionBar());
    }

    /** setSupportActionBar; the layouts show their own title view, so the action bar's is hidden. */
    public void a(Toolbar toolbar) {
        activity.setActionBar(toolbar);
        activity.getActionBar().setDisplayShowTitleEnabled(false);
    }

    public MenuInflater b() {
        return new MenuInflater(activity);
    }

    public void b(int layoutResID) {
        activity.getWindow().setContentView(layoutResID);
    }

    public void a(View view) {
        activity.getWindow().setContentView(view);
    }

    public void a(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().setContentView(view, params);
    }

    /** addContentView. */
    public void b(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().addContentView(view, params);
    }

    /** onPostResume. */
    public void e() {
    }

    /** setTitle: the window already passes the title on to the action bar. */
    public void a(CharSequence title) {
    }

    /** onConfigurationChanged. */
    public void a(Configuration newConfig) {
    }

    /** onStop. */
    public void d() {
    }

    /** onDestroy. */
    public void g() {
    }

    /** invalidateOptionsMenu. */
    public void f() {
        activity.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
    }
}
