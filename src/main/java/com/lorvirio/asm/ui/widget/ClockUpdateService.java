/*
 * Keeps a widget clock current. A subclass supplies onTimeChanged, which runs once when the
 * service is created and again on each minute tick, time, time zone, date or configuration change,
 * and on the app's own update action. The receiver is registered in code for the service's
 * lifetime, which is how TIME_TICK has to be received, and it is unregistered on destroy. onBind
 * returns null, so the service can only be started.
 */
package com.lorvirio.asm.ui.widget;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.IBinder;

import com.lorvirio.asm.preferences.AppPreferences;

public abstract class ClockUpdateService extends Service
{
	private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onTimeChanged(context);
		}
	};

	private static final IntentFilter timeFilter;

    public abstract void onTimeChanged(Context context);

	static {
		timeFilter = new IntentFilter();
		timeFilter.addAction("android.intent.action.TIME_TICK");
		timeFilter.addAction("android.intent.action.TIMEZONE_CHANGED");
		timeFilter.addAction("android.intent.action.TIME_SET");
		timeFilter.addAction("android.intent.action.DATE_CHANGED");
		timeFilter.addAction("android.intent.action.CONFIGURATION_CHANGED");
		timeFilter.addAction("com.nm.silencer.clock.action.UPDATE");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Draws immediately rather than waiting up to a minute for the first tick.
		onTimeChanged(getApplicationContext());
		registerReceiver(timeTickReceiver, timeFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(timeTickReceiver);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Clears the inactive flag so the next redraw re-evaluates the trial state.
		AppPreferences.setWidgetInactive(getApplicationContext(), false);
		super.onConfigurationChanged(newConfig);
	}
}
