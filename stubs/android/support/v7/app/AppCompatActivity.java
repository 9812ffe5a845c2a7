package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

/** Stand-in for the support library's AppCompatActivity, built on the framework Activity. */
public class AppCompatActivity extends Activity {

    /**
     * The saved state is not handed to the framework, so its FragmentManager does not re-add the
     * old pages' fragments after recreation; the pager creates them afresh.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
    }

    /** The layouts show their own title view, so the action bar's title is hidden. */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
        getActionBar().setDisplayShowTitleEnabled(false);
    }

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    public ActionBar getSupportActionBar() {
        // A new wrapper on each call and never null; the support class returns null when there is
        // no action bar.
        return new ActionBar(getActionBar());
    }
}
