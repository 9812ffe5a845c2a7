/*
 * Static accessors over the app's default SharedPreferences, where most getter/setter pairs read
 * and write one fixed key and no state is held in the class itself. Every call fetches the
 * preferences afresh through getPreferences, and every write goes through apply(). Three writers
 * only record a value while the stored one is still 0, so the first value recorded sticks. A few
 * readers derive their result instead of returning it raw: the theme name strips a prefix,
 * calendar-sync-due combines premium state with elapsed time, and the calendar label picks a
 * string by filter code. Some getters fall back to the current clock when their key is absent.
 */
package com.lorvirio.asm.preferences;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.text.format.DateFormat;

import com.lorvirio.asm.R;
import com.lorvirio.asm.inappbilling.PremiumPrefs;
import com.lorvirio.asm.strings.StringResources;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Preferences used by the app to store general settings
 */
public class AppPreferences{

	/**
	 * Every accessor goes through this method, so all keys live in the app's default preferences
	 * file. Pointing it elsewhere would hide every setting already stored.
	 */
	private static SharedPreferences getPreferences(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void setAppVersion(Context context, int appVersion){
		// Writes only while the stored value is 0, which is also the default for an absent key, so
		// the first version recorded is kept and later calls with another version do nothing.
		// Passing 0 leaves the key effectively unset.
		if(getAppVersion(context) == 0) getPreferences(context).edit().putInt("app_version", appVersion).apply();
	}

	public static int getAppVersion(Context context){
		return getPreferences(context).getInt("app_version", 0);
	}

	public static void recordInstallDate(Context context){
		// Stamps the wall-clock time on the first call only. Each later call sees a non-zero value
		// and skips the write, so the date never moves forward.
		if(getInstallDate(context) == 0) getPreferences(context).edit().putLong("app_install_date", System.currentTimeMillis()).apply();
	}

	public static long getInstallDate(Context context){
		return getPreferences(context).getLong("app_install_date", 0);
	}

	public static void setRateTimeUntilPrompt(Context context, long rateTimeUntilPrompt){
		getPreferences(context).edit().putLong("rate_time_until_prompt", rateTimeUntilPrompt).apply();
	}

	public static long getRateTimeUntilPrompt(Context context){
		// When the key is absent this falls back to AlarmManager.INTERVAL_DAY, which is 86,400,000
		// ms, one day.
		return getPreferences(context).getLong("rate_time_until_prompt", AlarmManager.INTERVAL_DAY);
	}

	/**
	 * Stores the default silence limitation (14) if none is set yet
	 */
	public static void initSilenceLimitation(Context context){
		// Because 0 doubles as the "not set" sentinel, a limitation explicitly stored as 0 would
		// be replaced by 14 on the next init call.
		if(getSilenceLimitation(context) == 0) getPreferences(context).edit().putInt("silence_limitation", 14).apply();
	}

	public static int getSilenceLimitation(Context context){
		// Returns 0 until initSilenceLimitation has run, so callers reading before init get 0
		// rather than 14.
		return getPreferences(context).getInt("silence_limitation", 0);
	}

	public static boolean isFirstRun(Context context){
		// First run is judged only by whether the last_app_run key exists. Only setLastAppRun
		// creates that key, and getLastAppRun reading its default does not.
		return !getPreferences(context).contains("last_app_run");
	}

	public static boolean is24HourFormat(Context context){
		// Reads the device's system time-format setting rather than anything stored in these
		// preferences.
		return DateFormat.is24HourFormat(context);
	}

	public static void setScheduleEnabled(Context context, boolean scheduleEnabled){
		getPreferences(context).edit().putBoolean("schedule_enabled", scheduleEnabled).apply();
	}

	public static boolean isScheduleEnabled(Context context){
		return getPreferences(context).getBoolean("schedule_enabled", true);
	}

	public static String getThemeName(Context context){
		// The stored theme carries a dark or light prefix, and this method strips both. For
		// example "silencer_light.android" becomes "android", and the default
		// "silencer_dark.android" also yields "android". String.replace removes every occurrence
		// of the prefix, not just a leading one.
		String theme = getPreferences(context).getString("theme", "silencer_dark.android");
		theme = theme.replace("silencer_dark.", "");
		theme = theme.replace("silencer_light.", "");
		return theme;
	}

	public static String getRawTheme(Context context){
		// Returns the stored value with its prefix intact, the same form that setTheme writes.
		return getPreferences(context).getString("theme", "silencer_dark.android");
	}

	public static void setTheme(Context context, String theme){
		getPreferences(context).edit().putString("theme", theme).apply();
	}

	public static boolean isDisplayDate(Context context){
		return getPreferences(context).getBoolean("display_date", false);
	}

	public static boolean isNotificationStartPersistent(Context context){
		return getPreferences(context).getBoolean("notification_start_persistent", false);
	}

	public static void setNotificationStartPersistent(Context context, boolean notificationStartPersistent){
		getPreferences(context).edit().putBoolean("notification_start_persistent", notificationStartPersistent).apply();
	}

	public static boolean isDisableMedia(Context context){
		return getPreferences(context).getBoolean("disable_media", false);
	}

	public static boolean isDisableWifi(Context context){
		return getPreferences(context).getBoolean("disable_wifi", false);
	}

	public static boolean isDisableBluetooth(Context context){
		return getPreferences(context).getBoolean("disable_bluetooth", false);
	}

	public static boolean isDisableWhiteList(Context context){
		return getPreferences(context).getBoolean("disable_white_list", false);
	}

	public static boolean isDisableMediaVibrate(Context context){
		return getPreferences(context).getBoolean("disable_media_vibrate", false);
	}

	public static boolean isDisableWifiVibrate(Context context){
		return getPreferences(context).getBoolean("disable_wifi_vibrate", false);
	}

	public static boolean isDisableBluetoothVibrate(Context context){
		return getPreferences(context).getBoolean("disable_bluetooth_vibrate", false);
	}

	public static boolean isDisableWhiteListVibrate(Context context){
		return getPreferences(context).getBoolean("disable_white_list_vibrate", false);
	}

	public static int getWhiteListAllows(Context context){
		// The count is stored as a string and parsed here. An absent key gives "0", which parses
		// to 0, while a non-numeric stored string makes Integer.parseInt throw
		// NumberFormatException.
		return Integer.parseInt(getPreferences(context).getString("white_list_allows", "0"));
	}

	public static boolean hasWhiteListRingerMode(Context context){
		// Lets callers tell an absent key apart from a stored "0", since getWhiteListRingerMode
		// returns 0 in both cases.
		return getPreferences(context).contains("white_list_ringer_mode");
	}

	public static int getWhiteListRingerMode(Context context){
		// Same string-then-parse storage as white_list_allows, with the same NumberFormatException
		// if the stored text is not a number.
		return Integer.parseInt(getPreferences(context).getString("white_list_ringer_mode", "0"));
	}

	public static boolean hasWhiteListVolume(Context context){
		// Distinguishes "never set" from an explicitly stored volume, because getWhiteListVolume
		// falls back to 50 when the key is absent.
		return getPreferences(context).contains("white_list_volume");
	}

	public static void setWhiteListVolume(Context context, int volume){
		getPreferences(context).edit().putInt("white_list_volume", volume).apply();
	}

	public static int getWhiteListVolume(Context context){
		return getPreferences(context).getInt("white_list_volume", 50);
	}

	public static boolean isWhiteListRestrictedActivation(Context context){
		return getPreferences(context).getBoolean("white_list_restricted_activation", false);
	}

	public static int getLimitationVersion(Context context){
		// An absent key reads as version 1, so installs that never wrote this key are treated as
		// version 1.
		return getPreferences(context).getInt("limitation_version", 1);
	}

	public static void setLimitationVersion(Context context, int version){
		getPreferences(context).edit().putInt("limitation_version", version).apply();
	}

	public static void setScheduleWeekView(Context context, boolean scheduleWeekView){
		getPreferences(context).edit().putBoolean("schedule_week_view", scheduleWeekView).apply();
	}

	public static boolean isScheduleWeekView(Context context){
		return getPreferences(context).getBoolean("schedule_week_view", true);
	}

	public static boolean isWhiteListedCallOnSilence(Context context){
		return getPreferences(context).getBoolean("white_listed_call_on_silence", false);
	}

	public static void setWhiteListedCallOnSilence(Context context, boolean whiteListedCallOnSilence){
		getPreferences(context).edit().putBoolean("white_listed_call_on_silence", whiteListedCallOnSilence).apply();
	}

	public static int getRingVolume(Context context){
		// An absent key reads as 5. The same default applies to the music volume below.
		return getPreferences(context).getInt("ring_volume", 5);
	}

	public static void setRingVolume(Context context, int ringVolume){
		getPreferences(context).edit().putInt("ring_volume", ringVolume).apply();
	}

	public static int getMusicVolume(Context context){
		return getPreferences(context).getInt("music_volume", 5);
	}

	public static void setMusicVolume(Context context, int musicVolume){
		getPreferences(context).edit().putInt("music_volume", musicVolume).apply();
	}

	public static boolean isRinging(Context context){
		return getPreferences(context).getBoolean("ringing", false);
	}

	public static void setRinging(Context context, boolean ringing){
		getPreferences(context).edit().putBoolean("ringing", ringing).apply();
	}

	public static boolean isWhiteListVibrateMode(Context context){
		return getPreferences(context).getBoolean("white_list_vibrate_mode", false);
	}

	public static void setWhiteListVibrateMode(Context context, boolean whiteListVibrateMode){
		getPreferences(context).edit().putBoolean("white_list_vibrate_mode", whiteListVibrateMode).apply();
	}

	public static boolean isWhiteListMediaPlaying(Context context){
		return getPreferences(context).getBoolean("white_list_media_playing", false);
	}

	public static void setWhiteListMediaPlaying(Context context, boolean whiteListMediaPlaying){
		getPreferences(context).edit().putBoolean("white_list_media_playing", whiteListMediaPlaying).apply();
	}

	public static boolean isWhiteListPhoneVibrating(Context context){
		return getPreferences(context).getBoolean("white_list_phone_vibrating", false);
	}

	public static void setWhiteListPhoneVibrating(Context context, boolean whiteListPhoneVibrating){
		getPreferences(context).edit().putBoolean("white_list_phone_vibrating", whiteListPhoneVibrating).apply();
	}

	public static void setRepeatCallers(Context context, boolean repeatCallers){
		getPreferences(context).edit().putBoolean("repeat_callers", repeatCallers).apply();
	}

	public static boolean isRepeatCallers(Context context){
		return getPreferences(context).getBoolean("repeat_callers", false);
	}

	public static void setRepeatCallersCalls(Context context, int repeatCallersCalls){
		getPreferences(context).edit().putInt("repeat_callers_calls", repeatCallersCalls).apply();
	}

	public static int getRepeatCallersCalls(Context context){
		// With no stored values, the defaults are 2 calls and, in the minutes getter below, 5
		// minutes.
		return getPreferences(context).getInt("repeat_callers_calls", 2);
	}

	public static void setRepeatCallersMinutes(Context context, int repeatCallersMinutes){
		getPreferences(context).edit().putInt("repeat_callers_minutes", repeatCallersMinutes).apply();
	}

	public static int getRepeatCallersMinutes(Context context){
		return getPreferences(context).getInt("repeat_callers_minutes", 5);
	}

	public static boolean isNotificationRepeatCallers(Context context){
		return getPreferences(context).getBoolean("notification_repeat_callers", true);
	}

	public static void setFirstDay(Context context, int firstDay){
		getPreferences(context).edit().putInt("first_day", firstDay).apply();
	}

	public static int getFirstDay(Context context){
		// Defaults to Calendar.MONDAY, the java.util.Calendar day constant whose value is 2.
		return getPreferences(context).getInt("first_day", Calendar.MONDAY);
	}

	public static long getWidgetSilentStartTime(Context context){
		return getPreferences(context).getLong("widget_silent_start_time", 0);
	}

	public static void setWidgetSilentStartTime(Context context, long widgetSilentStartTime){
		getPreferences(context).edit().putLong("widget_silent_start_time", widgetSilentStartTime).apply();
	}

	public static long getWidgetSilentEndTime(Context context){
		return getPreferences(context).getLong("widget_silent_end_time", 0);
	}

	public static void setWidgetSilentEndTime(Context context, long widgetSilentEndTime){
		getPreferences(context).edit().putLong("widget_silent_end_time", widgetSilentEndTime).apply();
	}

	public static boolean hasWidgetSilentEndTime(Context context){
		// A stored 0 is indistinguishable from "never set", so calling
		// setWidgetSilentEndTime(context, 0) makes this return false.
		return getWidgetSilentEndTime(context) != 0;
	}

	public static long getFirstWidgetInstallDate(Context context){
		return getPreferences(context).getLong("first_widget_install_date", 0);
	}

	public static void setFirstWidgetInstallDate(Context context, long firstWidgetInstallDate){
		getPreferences(context).edit().putLong("first_widget_install_date", firstWidgetInstallDate).apply();
	}

	public static boolean hasFirstWidgetInstallDate(Context context){
		// Uses the same 0-means-absent rule as hasWidgetSilentEndTime.
		return getFirstWidgetInstallDate(context) != 0;
	}

	public static void setWidgetMode(Context context, boolean widgetMode){
		getPreferences(context).edit().putBoolean("widget_mode", widgetMode).apply();
	}

	public static boolean isWidgetMode(Context context){
		return getPreferences(context).getBoolean("widget_mode", false);
	}

	public static void setWidgetInactive(Context context, boolean widgetInactive){
		getPreferences(context).edit().putBoolean("widget_inactive", widgetInactive).apply();
	}

	public static boolean isWidgetInactive(Context context){
		return getPreferences(context).getBoolean("widget_inactive", false);
	}

	public static void setRingerMode(Context context, int ringerMode){
		getPreferences(context).edit().putInt("ringer_mode", ringerMode).apply();
	}

	public static int getRingerMode(Context context){
		// An absent key reads as AudioManager.RINGER_MODE_NORMAL.
		return getPreferences(context).getInt("ringer_mode", AudioManager.RINGER_MODE_NORMAL);
	}

	public static void setInterruptionFilter(Context context, int interruptionFilter){
		getPreferences(context).edit().putInt("interruption_filter", interruptionFilter).apply();
	}

	public static int getInterruptionFilter(Context context){
		// An absent key reads as INTERRUPTION_FILTER_ALL from the platform notification listener
		// API.
		return getPreferences(context).getInt("interruption_filter", NotificationListenerService.INTERRUPTION_FILTER_ALL);
	}

	public static void setLollipopNotificationMode(Context context, boolean lollipopNotificationMode){
		getPreferences(context).edit().putBoolean("lollipop_notification_mode", lollipopNotificationMode).apply();
	}

	public static boolean isLollipopNotificationMode(Context context){
		return getPreferences(context).getBoolean("lollipop_notification_mode", false);
	}

	public static boolean isSilenceDnsa(Context context){
		return getPreferences(context).getBoolean("silence_dnsa", false);
	}

	public static void setSilenceDnsa(Context context, boolean silenceDnsa){
		getPreferences(context).edit().putBoolean("silence_dnsa", silenceDnsa).apply();
	}

	public static boolean isListDnsa(Context context){
		return getPreferences(context).getBoolean("list_dnsa", false);
	}

	public static void setListDnsa(Context context, boolean listDnsa){
		getPreferences(context).edit().putBoolean("list_dnsa", listDnsa).apply();
	}

	public static long getPreviousCurrentTime(Context context){
		// With no stored value, this returns the current wall-clock time, so comparing the result
		// against "now" on a first read gives a difference near zero.
		return getPreferences(context).getLong("previous_current_time", System.currentTimeMillis());
	}

	public static void setPreviousCurrentTime(Context context, long previousCurrentTime){
		getPreferences(context).edit().putLong("previous_current_time", previousCurrentTime).apply();
	}

	public static long getPreviousElapsedTime(Context context){
		// The fallback is SystemClock.elapsedRealtime(), which counts from boot rather than from
		// the epoch. Compare it only against values from the same clock, never against the
		// wall-clock value above.
		return getPreferences(context).getLong("previous_elapsed_time", SystemClock.elapsedRealtime());
	}

	public static void setPreviousElapsedTime(Context context, long previousElapsedTime){
		getPreferences(context).edit().putLong("previous_elapsed_time", previousElapsedTime).apply();
	}

	public static boolean isPromoNotification(Context context){
		return getPreferences(context).getBoolean("promo_notification", false);
	}

	public static void setPromoNotification(Context context, boolean promoNotification){
		getPreferences(context).edit().putBoolean("promo_notification", promoNotification).apply();
	}

	public static long getRateTime(Context context){
		return getPreferences(context).getLong("rate_time", 0);
	}

	public static void setRateTime(Context context, long rateTime){
		getPreferences(context).edit().putLong("rate_time", rateTime).apply();
	}

	public static boolean isRated(Context context){
		return getPreferences(context).getBoolean("rated", false);
	}

	public static void setRated(Context context, boolean rated){
		getPreferences(context).edit().putBoolean("rated", rated).apply();
	}

	public static boolean isSilenceSuspended(Context context){
		return getPreferences(context).getBoolean("silence_suspended", false);
	}

	public static void setSilenceSuspended(Context context, boolean silenceSuspended){
		getPreferences(context).edit().putBoolean("silence_suspended", silenceSuspended).apply();
	}

	public static boolean isSilenceHasBeenSuspended(Context context){
		return getPreferences(context).getBoolean("silence_has_been_suspended", false);
	}

	public static void setSilenceHasBeenSuspended(Context context, boolean silenceHasBeenSuspended){
		getPreferences(context).edit().putBoolean("silence_has_been_suspended", silenceHasBeenSuspended).apply();
	}

	public static boolean isMainActivityPaused(Context context){
		return getPreferences(context).getBoolean("main_activity_paused", false);
	}

	public static void setMainActivityPaused(Context context, boolean mainActivityPaused){
		getPreferences(context).edit().putBoolean("main_activity_paused", mainActivityPaused).apply();
	}

	public static long getFirstCalendarSynchro(Context context){
		return getPreferences(context).getLong("first_calendar_synchro", 0);
	}

	public static void setFirstCalendarSynchro(Context context, long firstCalendarSynchro){
		getPreferences(context).edit().putLong("first_calendar_synchro", firstCalendarSynchro).apply();
	}

	/**
	 * True when the calendar feature is not unlocked and more than a week has passed since the first calendar synchro
	 */
	public static boolean isCalendarSyncDue(Context context, long currentTime){
		// Returns false when the calendar feature is unlocked or no first synchro is stored (0).
		// Otherwise it compares against 7 × 86,400,000 = 604,800,000 ms. Eight days after the
		// first synchro the difference is 691,200,000, so the result is true; at exactly seven
		// days it is false, because the comparison is strict.
		return !PremiumPrefs.hasCalendar(context) && getFirstCalendarSynchro(context) != 0 && currentTime - getFirstCalendarSynchro(context) > AlarmManager.INTERVAL_DAY * 7;
	}

	public static ArrayList<String> getCalendarList(Context context){
		// Wraps the stored set in a new ArrayList, so the list's order follows the set's iteration
		// order and is not guaranteed. An absent key gives an empty list.
		return new ArrayList<>(getPreferences(context).getStringSet("calendar_list", new HashSet<String>()));
	}

	public static void setCalendarList(Context context, Set<String> calendarListIds){
		getPreferences(context).edit().putStringSet("calendar_list", calendarListIds).apply();
	}

	public static boolean hasCalendarList(Context context){
		// Builds the full list just to test whether it is empty, and is true only when at least
		// one calendar id is stored.
		return getCalendarList(context).size() > 0;
	}

	public static boolean isCalendarRunning(Context context){
		return getPreferences(context).getBoolean("calendar_running", false);
	}

	public static void setCalendarRunning(Context context, boolean calendarRunning){
		getPreferences(context).edit().putBoolean("calendar_running", calendarRunning).apply();
	}

	public static String getCalendarSuspendedId(Context context){
		// Returns an empty string when no id has been stored.
		return getPreferences(context).getString("calendar_suspended_id", "");
	}

	public static void setCalendarSuspendedId(Context context, String calendarSuspendedId){
		getPreferences(context).edit().putString("calendar_suspended_id", calendarSuspendedId).apply();
	}

	public static void setCalendarEventsFilter(Context context, int calendarEventsFilter){
		getPreferences(context).edit().putInt("calendar_events_filter", calendarEventsFilter).apply();
	}

	public static int getCalendarEventsFilter(Context context){
		// An absent key reads as filter 0. getCalendarEventsLabel maps codes 1 and 2 to their own
		// labels.
		return getPreferences(context).getInt("calendar_events_filter", 0);
	}

	public static String getCalendarKeywords(Context context){
		return getPreferences(context).getString("calendar_keywords", "");
	}

	public static void setCalendarKeywords(Context context, String calendarKeywords){
		getPreferences(context).edit().putString("calendar_keywords", calendarKeywords).apply();
	}

	/**
	 * Label of the current calendar events filter; filter 1 also shows the keywords
	 */
	public static String getCalendarEventsLabel(Context context){
		// Starts from the filter-0 label, which is therefore also used for any code other than 1
		// or 2, including unknown ones. The filter value is read from preferences up to twice.
		String output = StringResources.getString(context, R.string.GG_CALENDAR_SILENT_EVENTS_0);
		if(getCalendarEventsFilter(context) == 1){
			// The keywords are appended verbatim. For example, keywords "meeting" produce the
			// filter-1 label followed by ": meeting", and empty keywords leave a trailing ": ".
			output = StringResources.getString(context, R.string.GG_CALENDAR_SILENT_EVENTS_1) + ": " + getCalendarKeywords(context);
		} else if(getCalendarEventsFilter(context) == 2){
			output = StringResources.getString(context, R.string.GG_CALENDAR_SILENT_EVENTS_2);
		}
		return output;
	}

	public static boolean isCalendarSilentMode(Context context){
		// An absent key reads as true, so this mode is on until it is explicitly turned off.
		return getPreferences(context).getBoolean("calendar_silent_mode", true);
	}

	public static void setCalendarSilentMode(Context context, boolean calendarSilentMode){
		getPreferences(context).edit().putBoolean("calendar_silent_mode", calendarSilentMode).apply();
	}

	public static boolean isCalendarNotification(Context context){
		return getPreferences(context).getBoolean("calendar_notification", false);
	}

	public static void setCalendarNotification(Context context, boolean calendarNotification){
		getPreferences(context).edit().putBoolean("calendar_notification", calendarNotification).apply();
	}

	public static long getLastAppRun(Context context){
		// An absent key reads as the current time, so this getter cannot reveal a first run.
		// isFirstRun checks for the key's presence instead.
		return getPreferences(context).getLong("last_app_run", System.currentTimeMillis());
	}

	public static void setLastAppRun(Context context, long lastAppRun){
		// Writing this key is what makes isFirstRun return false from then on.
		getPreferences(context).edit().putLong("last_app_run", lastAppRun).apply();
	}
}
