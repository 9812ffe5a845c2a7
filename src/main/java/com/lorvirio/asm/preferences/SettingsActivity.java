/*
 * Shows the app's settings in one PreferencesFragment under a support toolbar and a navigation
 * drawer, and registers an app-indexing view action while visible. onCreate applies the saved
 * theme before super, sets the toolbar, replaces the frame with the fragment and builds the drawer
 * and API client. The fragment loads the preference XML and wires listeners. Together they keep
 * summaries current, restart the activity when the theme changes and open helper dialogs for
 * notification type and repeat callers. They also store the calendar selection, refresh the
 * silencer and reschedule alarms, and add a back toolbar to each subscreen dialog. One static
 * change listener is shared by every preference bound through initSummary.
 */
package com.lorvirio.asm.preferences;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvirio.asm.MainActivity;
import com.lorvirio.asm.R;
import com.lorvirio.asm.alarm.SilentReceiver;
import com.lorvirio.asm.calendar.CalendarEventsPreference;
import com.lorvirio.asm.calendar.CalendarQuery;
import com.lorvirio.asm.counter.RingerController;
import com.lorvirio.asm.inappbilling.PremiumPrefs;
import com.lorvirio.asm.preferences.widgets.NotificationTypeDialog;
import com.lorvirio.asm.preferences.widgets.RepeatCallersDialog;
import com.lorvirio.asm.strings.StringResources;
import com.lorvirio.asm.ui.navigation.NavigationDrawer;
import com.lorvirio.asm.ui.toolbar.TopToolbar;
import com.lorvirio.asm.volume.ThemeUtils;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashSet;
import java.util.List;

@SuppressWarnings("deprecation")
public class SettingsActivity extends AppCompatPreferenceActivity {

	/**
	 * Shared by all bound preferences. The framework calls it before saving the new value, so the
	 * stored theme read below is still the old one and a restart happens only on a real change.
	 */
	private static Preference.OnPreferenceChangeListener summaryChangeListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();
			Context context = preference.getContext();

			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				// findIndexOfValue gives -1 for a value not among the entry values, and the
				// summary is then cleared to null rather than showing the raw value.
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
			} else {
				// For all other preferences, set the summary to the value's
				// simple string representation.
				preference.setSummary(stringValue);
			}

			if (preference.getKey().equals("theme")) {
				String rawTheme = AppPreferences.getRawTheme(context);
				if (!rawTheme.equals(stringValue)) {
					// Restart activity
					final Activity activity = (Activity) context;
					activity.finish();
					Intent i = new Intent(activity, SettingsActivity.class);
					// CLEAR_TASK together with NEW_TASK drops the old task so the new instance
					// runs onCreate again and picks up the new theme through setTheme.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					activity.startActivity(i);
				}
			}

			// Returning true lets the framework persist the value after the summary and restart
			// logic ran.
			return true;
		}
	};

	/**
	 * Non-list preferences only get the listener here, so their summary is left as declared until
	 * their first change.
	 */
	public static void initSummary(Preference p) {
		bindChangeListener(p);

		if (p instanceof ListPreference) {
			Context context = p.getContext();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			// An unset key gives "", which matches no entry value and leaves the summary null.
			String stringValue = prefs.getString(p.getKey(), "").toString();
			ListPreference listPreference = (ListPreference) p;
			int index = listPreference.findIndexOfValue(stringValue);

			// Set the summary to reflect the new value.
			p.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
		}
	}

	private static boolean isLargeScreen(Context context) {
		int screenLayout = context.getResources().getConfiguration().screenLayout;
		// Masks out the size bits; only the extra-large size category (or any higher value) counts
		// as large.
		if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			return true;
		} else {
			return false;
		}
	}

	private static void bindChangeListener(Preference preference) {
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(summaryChangeListener);
	}

	private NavigationDrawer navigationHelper;
	private TopToolbar titleHelper;
	private PreferencesFragment preferencesFragment;

	private GoogleApiClient apiClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView so the inflated views use
		// it.
		setTheme(ThemeUtils.getSettingsStyle(this));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences_main_activity);

		titleHelper = new TopToolbar(this, R.string.SA_TITLE);

		// TOOLBAR
		Toolbar toolbar = titleHelper.getToolbar();
		setSupportActionBar(toolbar);
		// setTitle reaches onTitleChanged, which the base class forwards to the delegate so the
		// toolbar shows the title.
		setTitle(StringResources.getString(getApplicationContext(), R.string.SA_TITLE));
		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar is non-null only because setSupportActionBar was just called with a
		// toolbar.
		actionBar.setDisplayHomeAsUpEnabled(true);

		// PREFERENCES FRAGMENT
		preferencesFragment = new PreferencesFragment();
		// replace leaves only this fragment in the frame.
		getFragmentManager().beginTransaction().replace(R.id.preferencesframeLayout, preferencesFragment).commit();

		// NAVIGATION DRAWER
		navigationHelper = new NavigationDrawer(this, toolbar, 3);
		// The client is built here but connected and disconnected in onStart and onStop.
		apiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}

	/**
	 * Uses the multi-pane layout on extra-large screens.
	 */
	@Override
	public boolean onIsMultiPane() {
		// True only for extra-large screens.
		return isLargeScreen(this);
	}

	/**
	 * No headers are used; the preferences are shown in a single fragment.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onBuildHeaders(List<Header> target) {

	}

	/**
	 * Only the preference fragments of this activity may be attached.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Only these two fragment classes are accepted; any other name returns false and the
		// framework refuses to attach it.
		if (PreferenceFragment.class.getName().equals(fragmentName) ||
				PreferencesFragment.class.getName().equals(fragmentName)) {
			return true;
		}

		return false;
	}

	/**
	 * Fragment holding all the preference screens of the app.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class PreferencesFragment extends PreferenceFragment {

		private Activity activity;
		private NotificationTypeDialog notificationDialogHelper;
		private CheckBoxPreference notificationStartPref;
		private RepeatCallersDialog repeatCallersDialogHelper;
		private CheckBoxPreference repeatCallersPref;
		// Calendar Prefs
		private MultiSelectListPreference calendarListPref;
		private CalendarEventsPreference calendarSilentEventsPref;
		private Preference calendarShowPref;

		/**
		 * Each key must name a PreferenceScreen in the XML, or setScreenClickListeners fails with
		 * a null or cast error.
		 */
		private static final String[] screenKeys = {
			"general_screen",
			"silent_profile_screen",
			"vibrate_profile_screen",
			"white_list_screen",
			"google_calendar_screen",
			};

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			try {
				// The fragment's view exists by onActivityCreated; any failure in this styling is
				// swallowed, so the list keeps its default divider.
				ListView lv = (ListView) this.getView().findViewById(android.R.id.list);
				if (lv != null)
					lv.setDividerHeight(1);
			} catch (Exception e) { }
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			activity = getActivity();

			// Must run before the findPreference calls below, which all assume these keys exist.
			addPreferencesFromResource(R.xml.preferences);
			setHasOptionsMenu(true);

			setScreenClickListeners(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					try {
						// Relies on the subscreen dialog already existing when the click listener
						// runs; if it does not, the exception is swallowed and the screen opens
						// without the custom toolbar or background.
						Dialog dialog = ((PreferenceScreen) preference).getDialog();
						setupSubscreenToolbar(dialog, preference);
						
						dialog.getWindow().setBackgroundDrawableResource(ThemeUtils.getThemeAttrResourceId(activity, R.attr.preferences_background));
						ListView lv = (ListView) dialog.getWindow().findViewById(android.R.id.list);
						if (lv != null)
							lv.setDividerHeight(1);
					} catch (Exception e) { }
					// False lets the click continue to the normal preference-tree handling.
					return false;
				}
			});

			initSummary(findPreference("theme"));
			initSummary(findPreference("white_list_allows"));

			// In this notification mode the ring volume entry is removed from the white-list
			// screen.
			if (AppPreferences.isLollipopNotificationMode(activity)) {
				PreferenceScreen wlScreen = (PreferenceScreen) findPreference("white_list_screen");
				wlScreen.removePreference(findPreference("ring_volume"));
			}

			// Notification Type
			notificationStartPref = (CheckBoxPreference) findPreference("notification_start");
			notificationStartPref.setSummary(AppPreferences.isNotificationStartPersistent(activity) ?
					StringResources.getString(activity, R.string.SA_NOTIFICATION_TYPE_PERSISTENT) :
						StringResources.getString(activity, R.string.SA_NOTIFICATION_TYPE_NORMAL));
			notificationStartPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Checked here means the box was just turned on, so the type dialog opens only
					// when the option is enabled.
					if (notificationStartPref.isChecked()) {
						notificationDialogHelper = new NotificationTypeDialog(activity, preference);
					}
					return false;
				}
			});

			// Repeat callers
			repeatCallersPref = (CheckBoxPreference) findPreference("repeat_callers");
			// The summary is filled with the stored call count and minute window, in that order.
			repeatCallersPref.setSummary(StringResources.formatString(activity, R.string.SA_PROFILE_REPEAT_CALLERS_SUMMARY, new String[] {
					String.valueOf(AppPreferences.getRepeatCallersCalls(activity)),
					String.valueOf(AppPreferences.getRepeatCallersMinutes(activity)) }));
			findPreference("repeat_callers").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The toggled state is written explicitly before the dialog opens.
					AppPreferences.setRepeatCallers(activity, repeatCallersPref.isChecked());
					if (repeatCallersPref.isChecked()) { // Start dialog
						repeatCallersDialogHelper = new RepeatCallersDialog(activity, preference);
					}
					return false;
				}
			});

			// Calendars
			calendarListPref = (MultiSelectListPreference) findPreference("calendar_list");
			calendarSilentEventsPref = (CalendarEventsPreference) findPreference("calendar_silent_events");

			initSummary(calendarSilentEventsPref);

			try {
				calendarListPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object o) {
						// The first sync time is recorded once, for non-premium users only, while
						// it is still 0.
						if (!PremiumPrefs.hasCalendar(activity) && AppPreferences.getFirstCalendarSynchro(activity) == 0)
							AppPreferences.setFirstCalendarSynchro(activity, System.currentTimeMillis());

						try {
							// Unchecked cast of the new selection. If it fails, the catch skips
							// all the storing below, yet true is still returned so the framework
							// saves the value.
							HashSet<String> calendarIds = (HashSet<String>) o;
							// The list must be stored before getCalendarSummary runs, because for
							// one calendar it reads the id back from AppPreferences.
							AppPreferences.setCalendarList(activity, calendarIds);

							// For example 0 ids give the "none" text, 1 gives that calendar's
							// name, and 3 gives the count text formatted with "3".
							calendarListPref.setSummary(getCalendarSummary(calendarListPref, calendarIds.size()));
							calendarSilentEventsPref.setEnabled(calendarIds.size() >= 1);
							// An empty selection stops calendar silencing and refreshes the
							// current ringer state.
							if (calendarIds.size() == 0) {
								AppPreferences.setCalendarRunning(activity, false);
								RingerController.refreshSilencer(activity);
							}

							SilentReceiver.scheduleNext(activity);
						} catch (Exception e) { }

						return true;
					}
				});

				// Initial summary and enabled state come from the values already saved in the
				// preference.
				int size = calendarListPref.getValues().size();
				calendarListPref.setSummary(getCalendarSummary(calendarListPref, size));
				calendarSilentEventsPref.setEnabled(size >= 1);
			} catch (Exception e) { }

			calendarListPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// With no visible calendars the picker dialog is closed at once and a toast
					// explains why.
					if (calendarListPref.getDialog() != null && CalendarQuery.countVisibleCalendars(activity) == 0) {
						calendarListPref.getDialog().dismiss();
						Toast.makeText(activity, StringResources.getString(activity, R.string.GG_CALENDARS_NOT_FOUND),
								Toast.LENGTH_LONG).show();
					}
					return false;
				}
			});

			calendarShowPref = findPreference("calendar_show");
			calendarShowPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					try {
						// CATEGORY_APP_CALENDAR needs API 15; on older versions the click does
						// nothing, and the entry is removed below anyway.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
							Intent i = new Intent(Intent.ACTION_MAIN);
							i.addCategory(Intent.CATEGORY_APP_CALENDAR);
							startActivity(i);
						}
					} catch (Exception e) {
						Toast.makeText(activity, StringResources.getString(activity, R.string.GG_CALENDARS_NOT_FOUND), Toast.LENGTH_LONG).show();
					}
					return false;
				}
			});

			// Checked once at creation, so calendars added later do not enable the entry until the
			// fragment is recreated.
			Boolean calendarExists = CalendarQuery.countVisibleCalendars(activity) != 0;

			calendarShowPref.setEnabled(calendarExists);

			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				PreferenceScreen prefScreen = (PreferenceScreen) findPreference("google_calendar_screen");
				prefScreen.removePreference(calendarShowPref);
			}
		}

		/**
		 * Counts come from the caller; only the single-calendar case reads AppPreferences and
		 * parses the first stored id as a long.
		 */
		private String getCalendarSummary(MultiSelectListPreference multiPref, int numOfCalendars) {
			String summary = StringResources.getString(activity, R.string.GG_CALENDAR_NONE);
			if (numOfCalendars == 1) {
				long calendarId = Long.parseLong(AppPreferences.getCalendarList(activity).get(0));
				summary = CalendarQuery.getCalendarName(activity, calendarId);
			} else if (numOfCalendars > 1)
				summary = StringResources.formatString(activity, R.string.GG_CALENDARS_NUMBER, new String[] { String.valueOf(numOfCalendars)});
			return summary;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean result = false;
			// Home behaves like back, so the activity's drawer check and MainActivity restart
			// apply.
			if (item.getItemId() == android.R.id.home) {
				// Go all the way back and start the Main Activity, if not in the backstack
				getActivity().onBackPressed();
				result = true;
			} else {
				result = super.onOptionsItemSelected(item);
			}
			return result;
		}

		@Override
		public void onDestroy() {
			// Open helper dialogs are dismissed so they do not outlive the fragment.
			if (notificationDialogHelper != null && notificationDialogHelper.getDialog() != null)
				notificationDialogHelper.getDialog().dismiss();
			if (repeatCallersDialogHelper != null && repeatCallersDialogHelper.getDialog() != null)
				repeatCallersDialogHelper.getDialog().dismiss();
			if (calendarSilentEventsPref != null && calendarSilentEventsPref.getDialog() != null)
				calendarSilentEventsPref.getDialog().dismiss();
			super.onDestroy();
		}

		/**
		 * Adds a toolbar with title and back button to a preference subscreen dialog.
		 * 
		 * @param dialog preference dialog
		 * @param preference Preference
		 */
		private void setupSubscreenToolbar(final Dialog dialog, final Preference preference) {
			// The toolbar is looked up from the dialog window's root view.
			final ViewGroup decorView = (ViewGroup) dialog.getWindow().getDecorView().getRootView();
			View toolbarView = findOrInflateSubscreenToolbar(decorView);
			if (toolbarView != null) {
				final CharSequence title = preference.getTitle();
				((TextView) toolbarView.findViewById(R.id.tbps_title)).setText(title);
				((ImageButton) toolbarView.findViewById(R.id.tbps_backButton)).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
				// Runs every time a subscreen opens, so the calendar enable state is recomputed on
				// each visit.
				updateSubscreenSummary(toolbarView, preference);
			}
		}

		private void updateSubscreenSummary(View toolbarView, Preference preference) {
			// Only the calendar screen has a summary. Both calendar preferences are enabled first
			// and disabled again only for non-premium users whose sync is due.
			if (preference.getKey().equals("google_calendar_screen")) {
				TextView tv = (TextView) toolbarView.findViewById(R.id.tbps_summary);
				calendarListPref.setEnabled(true);
				calendarSilentEventsPref.setEnabled(true);
				if (!PremiumPrefs.hasCalendar(activity)) {
					tv.setVisibility(View.VISIBLE);
					String summaryText = StringResources.getString(activity, R.string.WI_DLG_TRIAL_TEXT);
					if (AppPreferences.isCalendarSyncDue(activity, System.currentTimeMillis())) {
						summaryText = StringResources.getString(activity, R.string.LM_WIDGET);
						calendarListPref.setEnabled(false);
						calendarSilentEventsPref.setEnabled(false);
					}
					tv.setText(summaryText);
				}
			}
		}

		/**
		 * Depth-first, but only along the first child that is a ViewStub or ViewGroup at each
		 * level; it inflates the first stub found with the toolbar layout, or returns null.
		 */
		private View findOrInflateSubscreenToolbar(ViewGroup parent) {
			View subscreenToolbar = null;
			int childCount = parent.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = parent.getChildAt(i);
				if (child instanceof ViewStub) {
					((ViewStub) child).setLayoutResource(R.layout.tool_bar_preferences_subscreen);
					subscreenToolbar = ((ViewStub) child).inflate();
					break;
				} else if (child instanceof ViewGroup) {
					subscreenToolbar = findOrInflateSubscreenToolbar((ViewGroup) child);
					break;
				}
			}
			return subscreenToolbar;
		}

		private void setScreenClickListeners(Preference.OnPreferenceClickListener listener) {
			for (int i = 0; i < screenKeys.length; i++) {
				PreferenceScreen scr = (PreferenceScreen) findPreference(screenKeys[i]);
				scr.setOnPreferenceClickListener(listener);
			}
		}

	}

	/**
	 * Builds fresh Thing and Action objects on every call, so onStart and onStop pass equal but
	 * separate actions.
	 */
	public Action getIndexAction() {
		Thing viewObject = new Thing.Builder()
		.setName("Settings Page") // Define a title for the content shown.
		.setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
		.build();
		return new Action.Builder("http://schema.org/ViewAction")
		.setObject(viewObject)
		.setActionStatus("http://schema.org/CompletedActionStatus")
		.build();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The connection opens before the view starts, and in onStop the view ends before
		// disconnecting.
		apiClient.connect();
		AppIndex.AppIndexApi.start(apiClient, getIndexAction());
	}

	@Override
	public void onStop() {
		super.onStop();

		AppIndex.AppIndexApi.end(apiClient, getIndexAction());
		apiClient.disconnect();
	}

	/**
	 * Activity-level home handling, reached when the fragment does not consume the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		if (navigationHelper != null) {
			// Marks the same drawer position passed when the drawer was built and closes it each
			// time the activity resumes.
			navigationHelper.getDrawer().setSelection(3L);
			navigationHelper.getDrawer().closeDrawer();
		}
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// When the drawer is open, back only closes it. Otherwise MainActivity is started.
		// CLEAR_TOP reuses an existing MainActivity instead of stacking a new one.
		if (navigationHelper == null || !navigationHelper.getDrawer().isDrawerOpen())
			super.onBackPressed();
		else {
			navigationHelper.getDrawer().closeDrawer();
			return;
		}
		// Go to the Main Activity
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		// Cleanup errors, for example if onCreate never set the helpers, are ignored so
		// destruction completes.
		super.onDestroy();
		try {
			if (navigationHelper != null && navigationHelper.getWidgetDialog() != null)
				navigationHelper.getWidgetDialog().dismiss();
			titleHelper.dismissDialogs();
		} catch (Exception ex) {
		}
	}
}
