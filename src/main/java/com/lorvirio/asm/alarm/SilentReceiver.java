/*
 * Computes the next alarm for the silence schedule and calendar events and registers it with
 * AlarmManager, so that AlarmService starts when it fires. scheduleNext cancels the entry alarms
 * and the 22222 re-check. It picks the earliest start (OFF) or end (ON) among active entries
 * within the coming hour, lets an upcoming calendar begin or end take precedence under code 99999,
 * and otherwise sets a 22222 re-check one hour ahead. scheduleAlarm packs the time, mode and name
 * into the service intent and keys its PendingIntent by request code, so registering a code again
 * replaces the earlier alarm. onReceive reschedules on every broadcast and then usually refreshes
 * the ringer.
 */
package com.lorvirio.asm.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.lorvirio.asm.AppConstants;
import com.lorvirio.asm.SilencerApp;
import com.lorvirio.asm.calendar.CalendarEvent;
import com.lorvirio.asm.calendar.CalendarNotifier;
import com.lorvirio.asm.calendar.CalendarQuery;
import com.lorvirio.asm.counter.RingerController;
import com.lorvirio.asm.inappbilling.PremiumPrefs;
import com.lorvirio.asm.inappbilling.PremiumReminder;
import com.lorvirio.asm.notifications.SilenceNotification;
import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.strings.WeekDays;
import com.lorvirio.asm.ui.dialog.AlarmItem;
import com.lorvirio.asm.volume.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class SilentReceiver extends BroadcastReceiver {

    /**
     * OFF alarms use the entry's start time and ON alarms its end time, both at second 0;
     * isSingleUse is passed as the repeated argument.
     */
    public static void scheduleAlarmEntry(Context context, AlarmItem entry, Mode mode) {
        int hour = TimeUtils.minutesToHours(entry.getStartTime());
        int minute = TimeUtils.minutesRemainder(entry.getStartTime());
        if (mode.equals(Mode.ON)) {
            hour = TimeUtils.minutesToHours(entry.getEndTime());
            minute = TimeUtils.minutesRemainder(entry.getEndTime());
        }
        scheduleAlarm(context, entry.getDate(), hour, minute, 0, entry.isSingleUse(),
                mode.toString(), entry.getName(), toRequestCode(entry.getId(), mode));
    }

    /**
     * OFF codes are the negated id and ON codes the id itself, so entry 7 owns alarms -7 and 7,
     * and cancelAlarms can rebuild both.
     */
    private static int toRequestCode(long id, Mode mode) {
        return mode.equals(Mode.OFF) ? - (int) id : (int) id;
    }

    public static void scheduleAlarm(Context context, int day, int hour, int minute,
                                     int second, boolean repeated, String mode, String name, int requestCode) {
        // The computed time only gates registration: when TimeUtils.isDueNow reports it due, no
        // alarm is set.
        long time = TimeUtils.computeTriggerMillisOn(day, hour, minute, second, repeated);
        if (TimeUtils.isDueNow(time))
            return;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmService.class);
        intent.setFlags(PendingIntent.FLAG_UPDATE_CURRENT);
        intent.putExtra("mode", mode);
        intent.putExtra("day", day);
        intent.putExtra("hour", hour);
        intent.putExtra("minute", minute);
        intent.putExtra("second", second);
        intent.putExtra("repeated", repeated);
        intent.putExtra("name", name);
        intent.putExtra("requestCode", requestCode);
        // PendingIntent matching ignores extras, so the request code tells alarms apart and
        // FLAG_UPDATE_CURRENT swaps in the new extras; setting an alarm with an existing code
        // replaces the old one.
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The actual trigger time comes from nextCalendarOccurrence, not from the time checked
        // above.
        Calendar calendar = TimeUtils.nextCalendarOccurrence(day, hour, minute, second);
        // set is inexact from KitKat on, so exact alarms need setExact; from Marshmallow,
        // setExactAndAllowWhileIdle also fires during Doze.
        if (AppConstants.SDK_VERSION < Build.VERSION_CODES.KITKAT)
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        else if (Build.VERSION_CODES.KITKAT <= AppConstants.SDK_VERSION && AppConstants.SDK_VERSION < Build.VERSION_CODES.M) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } else if (AppConstants.SDK_VERSION >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
    }

    public static void scheduleNext(Context context) {
        // Entry alarms and 22222 are cancelled before a single replacement is chosen; the 99999
        // calendar alarm is cancelled only when no calendar event is found.
        ArrayList<AlarmItem> entries = SilencerApp.getHelper().getAll();
        //cleaning scheduling manager
        cancelAlarms(context, entries);
        int timeEntryIndex = -1;
        Mode globalMode = Mode.OFF;
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(System.currentTimeMillis());
        // Seconds are cleared but milliseconds kept; the one-hour default is both the search
        // horizon and the 22222 fallback time.
        cal1.set(Calendar.SECOND, 0);
        //next hour setting with OFF state
        long nextTriggerMillis = cal1.getTimeInMillis() + AlarmManager.INTERVAL_HOUR;
        if (AppPreferences.isScheduleEnabled(context)) {
            for (int i = 0; i < entries.size(); i++) {
                AlarmItem entry = entries.get(i);
                if (entry.getState().equals(AlarmItem.AlarmState.ACTIVE)) {
                    Calendar calOFF = TimeUtils.
                            nextCalendarOccurrence(entry.getDate(),
                                    TimeUtils.minutesToHours(entry.getStartTime()),
                                    TimeUtils.minutesRemainder(entry.getStartTime()), 0);
                    long offMills = calOFF.getTimeInMillis();
                    //keep the earliest upcoming trigger
                    if (nextTriggerMillis + 30000 > offMills) {
                        globalMode = Mode.OFF;
                        nextTriggerMillis = offMills;
                        timeEntryIndex = i;
                    }
                    Calendar calON = TimeUtils.
                            nextCalendarOccurrence(entry.getDate(),
                                    TimeUtils.minutesToHours(entry.getEndTime()),
                                    TimeUtils.minutesRemainder(entry.getEndTime()), 0);
                    long onMills = calON.getTimeInMillis();
                    // This is checked after the same entry's start, so an end within 30 seconds of
                    // its start replaces it with ON.
                    if (nextTriggerMillis + 30000 > onMills) {
                        globalMode = Mode.ON;
                        nextTriggerMillis = onMills;
                        timeEntryIndex = i;
                    }
                }
            }
        }
        //scheduling next calendar event
        if (AppPreferences.hasCalendarList(context)) {
            // Calendar handling may schedule its own 99999 alarm and return, leaving no entry
            // alarm set; the next scheduleNext run chooses again.
            try {
                CalendarEvent upcomingEvent = CalendarQuery.findNextEvent(context);
                if (upcomingEvent != null) {
                    // When a sync is due for the event's begin or end, only the premium
                    // notification is shown, and scheduling falls through to the entry alarm.
                    if (AppPreferences.isCalendarSyncDue(context, upcomingEvent.getBegin()) ||
                            AppPreferences.isCalendarSyncDue(context, upcomingEvent.getEnd())) {
                        new CalendarNotifier(context).showPremiumNotification();
                    } else {
                        // If the event begins later but before the chosen entry trigger, any
                        // running-calendar flag is cleared first, then an OFF alarm at its begin
                        // replaces the entry alarm. Example: an entry at 10:40 and an event at
                        // 10:15 give a 10:15 alarm.
                        if (upcomingEvent.getBegin() < nextTriggerMillis &&
                                upcomingEvent.getBegin() > System.currentTimeMillis()) {
                            if (AppPreferences.isCalendarRunning(context)) {
                                AppPreferences.setCalendarRunning(context, false);
                                RingerController.refreshSilencer(context);
                            }
                            cal1.setTimeInMillis(upcomingEvent.getBegin());
                            int day = TimeUtils.fromCalendarWeekday(cal1.get(Calendar.DAY_OF_WEEK));
                            scheduleAlarm(context, day, cal1.get(Calendar.HOUR_OF_DAY), cal1.get(Calendar.MINUTE), 0, false,
                                    Mode.OFF.toString(), upcomingEvent.getTitle(), 99999);
                            return;
                        }
                        // If the event has already started, the flag is set, and the start
                        // notification is shown only on the change from not running.
                        if (upcomingEvent.getBegin() < System.currentTimeMillis()) {
                            if (!AppPreferences.isCalendarRunning(context)) {
                                AppPreferences.setCalendarRunning(context, true);
                                RingerController.refreshSilencer(context);
                                try {
                                    cal1.setTimeInMillis(upcomingEvent.getBegin());
                                    int day = TimeUtils.fromCalendarWeekday(cal1.get(Calendar.DAY_OF_WEEK));
                                    SilenceNotification silenceNotification = new SilenceNotification(context,
                                            day, upcomingEvent.getTitle(), 99999,
                                            "SUSPEND");
                                    silenceNotification.showNotification(Mode.OFF.toString());
                                } catch (Exception ignored) {}
                            }
                            AppPreferences.setCalendarRunning(context, true);
                        }
                        // An end before the chosen trigger gets an ON 99999 alarm; a later end
                        // leaves the event flagged running, and the entry alarm is scheduled
                        // instead.
                        if (upcomingEvent.getEnd() < nextTriggerMillis) {
                            cal1.setTimeInMillis(upcomingEvent.getEnd());
                            int day = TimeUtils.fromCalendarWeekday(cal1.get(Calendar.DAY_OF_WEEK));
                            scheduleAlarm(context, day, cal1.get(Calendar.HOUR_OF_DAY), cal1.get(Calendar.MINUTE), 0, false,
                                    Mode.ON.toString(), upcomingEvent.getTitle(), 99999);
                            return;
                        }
                    }
                } else {
                    // With no upcoming event, any leftover calendar alarm is cancelled and the
                    // running flag cleared, refreshing the ringer only if the flag was set.
                    if (AppPreferences.isCalendarSyncDue(context, System.currentTimeMillis()))
                        new CalendarNotifier(context).showPremiumNotification();
                    cancelAlarm(context, 99999);
                    if (AppPreferences.isCalendarRunning(context)) {
                        AppPreferences.setCalendarRunning(context, false);
                        RingerController.refreshSilencer(context);
                    }
                    AppPreferences.setCalendarRunning(context, false);
                }
            } catch (Exception ignored) {}
        }
        // cal1 now holds the chosen time, so the fallback branch reads its weekday, hour and
        // minute.
        cal1.setTimeInMillis(nextTriggerMillis);
        if (timeEntryIndex != -1) {
            // An entry alarm is rebuilt from the entry itself, which gives it the entry's own
            // request code.
            scheduleAlarmEntry(context, entries.get(timeEntryIndex), globalMode);
        } else {
            // The fallback re-check fires at second 30 of the default time, with mode ON and an
            // empty name.
            int day = TimeUtils.fromCalendarWeekday(cal1.get(Calendar.DAY_OF_WEEK));
            scheduleAlarm(context, day, cal1.get(Calendar.HOUR_OF_DAY), cal1.get(Calendar.MINUTE), 30, false,
                    Mode.ON.toString(), "", 22222);
        }
    }

    /**
     * Cancels both codes of every entry plus 22222; 99999 is left alone.
     */
    public static void cancelAlarms(Context context, ArrayList<AlarmItem> entries) {
        for (int i = 0; i < entries.size(); i++) {
            AlarmItem entry = entries.get(i);
            cancelAlarm(context, toRequestCode(entry.getId(), Mode.OFF));
            cancelAlarm(context, toRequestCode(entry.getId(), Mode.ON));
        }
        cancelAlarm(context, 22222);
    }

    /**
     * The intent carries no extras, which is enough to match the registered PendingIntent because
     * extras do not count in the match.
     */
    public static void cancelAlarm(Context context, int requestCode) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * scheduleNext runs for every broadcast, before the time-change filter, so the alarm chain is
     * rebuilt even when the ringer refresh is skipped.
     */
    public void onReceive(Context context, Intent intent) {
        // A locale change can move the first weekday; stored data is migrated and open screens are
        // asked to close before rescheduling.
        if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED) && WeekDays.isWeekStartChanged(context)) {
            //in case of week start has been changed - migrate data set
            WeekDays.migrateWeekStart(context);
            //ask open screens to finish
            Intent intentLocale = new Intent();
            intentLocale.setAction("com.lorvirio.asm.finish.action");
            context.sendBroadcast(intentLocale);
        }
        scheduleNext(context);
        //skip when wall clock and elapsed time moved alike
        try {
            // Compares how far the wall clock and the elapsed-realtime clock moved since the last
            // recorded pair; both are stored each time. Example: 10 minutes on each gives a
            // difference of 0 and returns, while a clock set 2 hours forward after 10 real minutes
            // gives 110 minutes and goes on to the refresh.
            if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
                long currentTime = System.currentTimeMillis();
                long oldCurrentTime = AppPreferences.getPreviousCurrentTime(context);
                long diffCurrent = Math.abs(currentTime - oldCurrentTime);
                long elapsedTime = SystemClock.elapsedRealtime();
                long oldElapsedTime = AppPreferences.getPreviousElapsedTime(context);
                long diffElapsed = Math.abs(elapsedTime - oldElapsedTime);
                AppPreferences.setPreviousCurrentTime(context, currentTime);
                AppPreferences.setPreviousElapsedTime(context, elapsedTime);
                if (Math.abs(diffCurrent - diffElapsed) < 60000) {
                    return;
                }
            }
        } catch (Exception e) {
        }
        // After an app update the premium-plus flag is carried over, and without premium the promo
        // reminder is scheduled.
        if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            if (PremiumPrefs.isSilencerPlus(context)) {
                PremiumPrefs.setPremiumPlus(context, true);
            }
            if (!PremiumPrefs.isPremium(context))
                new PremiumReminder(context).schedulePromoService();
        }
        RingerController.refreshSilencer(context);
    }

    /**
     * OFF is sent at an entry's start time and ON at its end time.
     */
    public enum Mode {
        OFF,
        ON
    }
}
