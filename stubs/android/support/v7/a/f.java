package android.support.v7.a;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

/**
 * Stand-in for the obfuscated support-library AppCompatActivity, built on the framework Activity:
 * a(Toolbar) is setSupportActionBar, e() getSupportFragmentManager, f() getSupportActionBar.
 */
public class f extends Activity {

    /**
     * The saved state is not handed to the framework, so its FragmentManager does not re-add the
     * old pages' fragments after recreation; the pager creates them afresh.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
    }

    /** The layouts show their own title view, so the action bar's title is hidden. */
    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
        getActionBar().setDisplayShowTitleEnabled(false);
    }

    public FragmentManager e() {
        return getFragmentManager();
    }

    public a f() {
        return new a(getActionBar());
    }
}
