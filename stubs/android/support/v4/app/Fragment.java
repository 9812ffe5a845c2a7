package android.support.v4.app;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the obfuscated support-library Fragment, built on the framework's
 * android.app.Fragment: g() is getArguments, h() getActivity, and q() is the resume hook.
 */
public class Fragment extends android.app.Fragment {

    public Bundle g() {
        return getArguments();
    }

    public Activity h() {
        return getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        q();
    }

    public void q() {
    }
}
