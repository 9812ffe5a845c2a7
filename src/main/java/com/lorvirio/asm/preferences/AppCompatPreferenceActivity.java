package com.lorvirio.asm.preferences;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.a.a;
import android.support.v7.a.h;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Routes the PreferenceActivity lifecycle and content view calls through an AppCompat delegate, so
 * a support Toolbar can act as the action bar.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

	private h delegate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The delegate is set up before super.onCreate, so its window features are requested
		// before any content is added.
		getDelegate().i();
		getDelegate().a(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().b(savedInstanceState);
	}

	public a getSupportActionBar() {
		return getDelegate().a();
	}

	public void setSupportActionBar(Toolbar toolbar) {
		getDelegate().a(toolbar);
	}

	@Override
	public MenuInflater getMenuInflater() {
		return getDelegate().b();
	}

	@Override
	public void setContentView(int layoutResID) {
		getDelegate().b(layoutResID);
	}

	@Override
	public void setContentView(View view) {
		getDelegate().a(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().a(view, params);
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().b(view, params);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getDelegate().e();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		getDelegate().a(title);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getDelegate().a(newConfig);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Each delegate call follows the matching super lifecycle call, keeping the same order as
		// an AppCompat activity.
		getDelegate().d();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getDelegate().g();
	}

	@Override
	public void invalidateOptionsMenu() {
		getDelegate().f();
	}

	/**
	 * Created lazily on first use, because onCreate and the setContentView overrides may each be
	 * the first to need it.
	 */
	private h getDelegate() {
		if (delegate == null) {
			delegate = h.a(this, null);
		}
		return delegate;
	}
}
