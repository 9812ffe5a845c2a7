/*
 * Handles each alarm that SilentReceiver registers: the service starts with the alarm's extras.
 * Unless the database reports an active neighbor, it refreshes the ringer through RingerController
 * and shows a start or end notification. It then asks SilentReceiver to schedule the following
 * alarm. Request code 22222 only reschedules. Code 99999 first records whether a calendar event is
 * running. Code 22000 resets the widget silence, redraws the widgets and does not reschedule. A
 * bound client gets this instance through LocalBinder and can register an AlarmListener, which
 * hears about ON alarms whose repeated extra is false once scheduling is done.
 */
package com.lorvirio.asm.alarm;

import android.app.AlarmManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Display;

import com.lorvirio.asm.OptimizerActivity;
import com.lorvirio.asm.SilencerApp;
import com.lorvirio.asm.counter.RingerController;
import com.lorvirio.asm.database.RangeDatabase;
import com.lorvirio.asm.notifications.SilenceNotification;
import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.ui.widget.SilencerWidgetHighProvider;
import com.lorvirio.asm.ui.widget.SilencerWidgetLongProvider;
import com.lorvirio.asm.ui.widget.SilencerWidgetProvider;
import com.lorvirio.asm.ui.widget.SilencerWidgetSmallProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AlarmService extends Service {

    /**
     * One binder is handed to every client that binds; its getService returns this running
     * instance.
     */
    private final IBinder binder;
    private final String tag = "ASM.AlarmService";
    /**
     * Null until setListener is called; onStartCommand checks for null before notifying.
     */
    private AlarmListener listener;

    public AlarmService() {
        this.binder = new LocalBinder();
    }

    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void onCreate() {
        super.onCreate();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        int serviceStatus = super.onStartCommand(intent, flags, startId);
        // Android may pass a null intent when it restarts the service; with no extras there is no
        // alarm to handle.
        if (intent == null)
            return serviceStatus;
        //obtaining metadata from SilentReceiver
        String mode = (String) intent.getExtras().get("mode");
        // The keys mirror the extras put by SilentReceiver.scheduleAlarm; an absent int or boolean
        // key reads as 0 or false.
        int day = intent.getExtras().getInt("day");
        int hour = intent.getExtras().getInt("hour");
        int minute = intent.getExtras().getInt("minute");
        int second = intent.getExtras().getInt("second");
        boolean repeated = intent.getExtras().getBoolean("repeated");
        String name = (String) intent.getExtras().get("name");
        int requestCode = intent.getExtras().getInt("requestCode");
        // This runs before the request-code branches, so every alarm, including 22222, may open
        // the optimizer.
        launchOptimizerIfDue(requestCode);
        // 22222 is the re-check alarm that scheduleNext sets one hour ahead when no entry is due
        // sooner; it changes no ringer state.
        if (requestCode == 22222) {
            SilentReceiver.scheduleNext(getApplicationContext());
            return serviceStatus;
        } else if (requestCode == 99999) {
            // A calendar OFF alarm fires at the event's begin, so the event is marked running; an
            // ON alarm at its end clears the flag.
            boolean isActive = mode.equals(SilentReceiver.Mode.OFF.toString());
            AppPreferences.setCalendarRunning(getApplicationContext(), isActive);
        }
        RangeDatabase db = SilencerApp.getHelper();
        // Time of day in minutes since midnight, e.g. 13:45 gives 825. When the database reports
        // an active neighbor, notification and ringer refresh are skipped, but rescheduling below
        // still runs.
        boolean hasNeighbor = db.hasActiveNeighbor(day, (60 * hour) + minute);
        if (!hasNeighbor) {
            SilenceNotification.cancelNotification(getBaseContext());
            SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // OFF alarms fire at an entry's start time, so this begins a silence; the start
            // notification follows the notification_start preference, which is on by default.
            if (mode != null && SilentReceiver.Mode.OFF.toString().equals(mode)) {
                if (sPref.getBoolean("notification_start", true)) {
                    SilenceNotification silenceNotification = new SilenceNotification(getBaseContext(),
                            day, name, requestCode, "SUSPEND");
                    silenceNotification.showNotification(mode);
                }
                RingerController.refreshSilencer(getBaseContext());
            } else {
                // 22000 sets the widget silent end time to 0 and then asks the widget providers to
                // redraw.
                if (requestCode == 22000) {
                    AppPreferences.setWidgetSilentEndTime(getBaseContext(), 0);
                    try {
                        // Each provider gets its own ACTION_APPWIDGET_UPDATE broadcast naming only
                        // its stored widget id; failures are swallowed so the ringer refresh below
                        // still runs.
                        Map<Class<?>, Integer> widgetClasses = new HashMap<>();
                        widgetClasses.put(SilencerWidgetProvider.class, SilencerWidgetProvider.widgetId);
                        widgetClasses.put(SilencerWidgetSmallProvider.class, SilencerWidgetSmallProvider.widgetId);
                        widgetClasses.put(SilencerWidgetLongProvider.class, SilencerWidgetLongProvider.widgetId);
                        widgetClasses.put(SilencerWidgetHighProvider.class, SilencerWidgetHighProvider.widgetId);
                        Set<Map.Entry<Class<?>, Integer>> entries = widgetClasses.entrySet();
                        for (Map.Entry<Class<?>, Integer> entry : entries) {
                            Intent widget = new Intent(AlarmService.this, entry.getKey());
                            widget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                            widget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{entry.getValue()});
                            AlarmService.this.sendBroadcast(widget);
                        }
                    } catch (Exception ignored) {
                    }
                    RingerController.refreshSilencer(getApplicationContext());
                } else {
                    RingerController.refreshSilencer(getBaseContext());
                }
                if (sPref.getBoolean("notification_end", true)) {
                    SilenceNotification silenceNotification = new SilenceNotification(getBaseContext(),
                            day, name, requestCode, "SUSPEND");
                    silenceNotification.showNotification(mode);
                }
            }
            //re-apply after a while
            try {
                // onStartCommand runs on the main thread, so this Handler posts to the main
                // looper; restoreRunnable refreshes the ringer again 10 seconds later.
                final Handler handler = new Handler();
                handler.postDelayed(restoreRunnable, 10000);
            } catch (Exception ignored) {
            }
        }

        // Every code except 22000 (and 22222, which returned earlier) keeps the alarm chain going
        // by scheduling the next trigger.
        if (requestCode != 22000) {
            SilentReceiver.scheduleNext(getApplicationContext());
        }

        // The listener is told only after scheduleNext, only for ON alarms whose repeated extra is
        // false, and only when one is registered.
        if (!repeated && mode != null &&
                SilentReceiver.Mode.ON.toString().equals(mode) &&
                listener != null) {
            listener.onAlarmChanged(db, day, requestCode);
        }
        return serviceStatus;
    }

    final Runnable restoreRunnable = new Runnable() {
        public void run() {
            RingerController.refreshSilencer(getBaseContext());
        }
    };

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setListener(AlarmListener alarmListener) {
        listener = alarmListener;
    }

    public class LocalBinder extends Binder {

        public AlarmService getService() {
            return AlarmService.this;
        }
    }

    /**
     * Opens OptimizerActivity when a display is not on and more than AlarmManager.INTERVAL_DAY has
     * passed since the stored last run. Code 22000 and API levels below KITKAT_WATCH skip this.
     * Every exception is swallowed so alarm handling continues.
     */
    private void launchOptimizerIfDue(int requestCode) {
        //opens the optimizer at most once a day while a display is not on
        try {
            if (requestCode != 22000 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
                Display[] displays = dm.getDisplays();
                for (Display display : displays) {
                    if (display.getState() != Display.STATE_ON) {
                        long diff = System.currentTimeMillis() - AppPreferences.getLastAppRun(getBaseContext());
                        // The last run is stored right after launching, so a second non-on display
                        // in the same loop sees a difference near 0 and does not launch again.
                        // Example: a last run 25 hours ago launches; one 23 hours ago does not.
                        if (diff > AlarmManager.INTERVAL_DAY) {
                            Intent intent = new Intent(getBaseContext(), OptimizerActivity.class);
                            // NEW_TASK is required to start an activity from a service context;
                            // CLEAR_TASK clears any existing task for the activity first.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            getBaseContext().startActivity(intent);
                            AppPreferences.setLastAppRun(getBaseContext(), System.currentTimeMillis());
                        }
                    }
                }
            }
        } catch (Exception ignored){}
    }
}
