/*
 * Decides, each time it is constructed, whether to ask the user to rate the app. It uses a launch
 * count and a first-launch time kept in the private "apprater" preferences. The constructor counts
 * the launch, records the first-launch time, and calls showDialog once both limits are reached.
 * Any close of the dialog resets both values, so the next prompt needs a fresh run of launches and
 * time.
 */
package com.lorvirio.asm.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.lorvirio.asm.R;
import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.strings.StringResources;

public class AppRater
{
	private Context context;
	private SharedPreferences.Editor editor;
	private Dialog dialog;

	final Runnable toastRunnable = new Runnable ()
	{
		public void run ()
		{
			Toast.makeText (context, StringResources.getString (context, R.string.RA_RATE_TOAST), Toast.LENGTH_LONG).show ();
		}
	};

	/**
	 * rateTime is in milliseconds from the first recorded launch. Example: with
	 * minLaunchesUntilPrompt 5 and rateTime of three days, the dialog shows on the fifth or a
	 * later launch, once three days have passed since the first.
	 */
	public AppRater (Context context, long rateTime, int minLaunchesUntilPrompt)
	{
		this.context = context;

		final String PREF_NAME = "apprater";

		SharedPreferences prefs = context.getSharedPreferences (PREF_NAME, Context.MODE_PRIVATE);
		editor = prefs.edit ();

		Long launchCount = prefs.getLong ("launch_count", 0) + 1;
		editor.putLong ("launch_count", launchCount).apply ();

		Long firstLaunchDate = prefs.getLong ("date_firstlaunch", 0);

		// Zero means no date is stored, either on the first run or after the dialog reset it.
		if (firstLaunchDate == 0)
		{
			firstLaunchDate = System.currentTimeMillis ();
			editor.putLong ("date_firstlaunch", firstLaunchDate).apply ();
		}

		// A "never" choice is lifted 60 days after the recorded first launch, unless the app is
		// marked rated. Closing the dialog resets that date, so the 60 days count from the first
		// launch after the dialog closed.
		if (!AppPreferences.isRated (context) && prefs.getBoolean ("dontshowagain", false))
			if (System.currentTimeMillis () >= firstLaunchDate + 60 * DateUtils.DAY_IN_MILLIS)
				editor.putBoolean ("dontshowagain", false).apply ();

		if (!prefs.getBoolean ("dontshowagain", false) && !AppPreferences.isRated (context))
			if (launchCount >= minLaunchesUntilPrompt && System.currentTimeMillis () >= firstLaunchDate + rateTime)
				showDialog ();
	}

	/**
	 * hide keeps the dialog so it can be shown again. It does not run the dismiss listener, so the
	 * counters are not reset here.
	 */
	public void hideDialog ()
	{
		if (dialog != null)
			dialog.hide ();
	}

	public void showDialog ()
	{
		dialog = new Dialog (context);
		dialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
		dialog.setContentView (R.layout.rate_app);

		Button rate = (Button) dialog.findViewById (R.id.ra_rate);
		rate.setOnClickListener (new Button.OnClickListener ()
		{
			public void onClick (View v)
			{
				// Set before opening the store, so the user still counts as having rated even if
				// starting the activity throws.
				editor.putBoolean ("dontshowagain", true).apply ();

				try
				{
					context.startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse ("market://details?id=" + StringResources.getString (context, R.string.APP_PACKAGE_NAME))));
					// The thank-you toast is posted one second after the store is opened.
					new Handler ().postDelayed (toastRunnable, 1000);
				}
				catch (Exception e)
				{
				}

				AppPreferences.setRated (context, true);
				editor.putBoolean ("dontshowagain", true).apply ();

				dialog.dismiss ();
			}
		});

		Button later = (Button) dialog.findViewById (R.id.ra_remind);
		later.setOnClickListener (new Button.OnClickListener ()
		{
			public void onClick (View v)
			{
				dialog.dismiss ();
			}
		});

		Button never = (Button) dialog.findViewById (R.id.ra_no);
		never.setOnClickListener (new Button.OnClickListener ()
		{
			public void onClick (View v)
			{
				if (editor != null)
					editor.putBoolean ("dontshowagain", true).apply ();

				dialog.dismiss ();
			}
		});

		// Runs after every button and after a back or outside dismissal. It also stores a one-day
		// prompt time in AppPreferences.
		dialog.setOnDismissListener (new DialogInterface.OnDismissListener ()
		{
			@Override
			public void onDismiss (DialogInterface dialogInterface)
			{
				editor.putLong ("date_firstlaunch", 0).apply ();
				editor.putLong ("launch_count", 0).apply ();
				
				AppPreferences.setRateTimeUntilPrompt (context, DateUtils.DAY_IN_MILLIS);
			}
		});

		try
		{
			dialog.show ();
		}
		catch (Exception e)
		{
		}
	}
}
