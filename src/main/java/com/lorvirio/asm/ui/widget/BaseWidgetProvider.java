/*
 * Drives a home-screen widget that shows a clock and lets the user start a timed silence period of
 * 5, 15 or 60 minutes, which repeated taps extend. Subclasses supply the layout, provider class,
 * clock service class, request code and whether the widget is a trial. Taps arrive as broadcasts
 * whose action string onReceive dispatches on. The period's start and end times live in
 * AppPreferences and every redraw reads them from there, so the static updateWidget needs no
 * provider instance, only the subclass values as arguments. A running period is backed by a
 * SilentReceiver alarm with id 22000, which resetAlarm cancels together with the stored times.
 */
package com.lorvirio.asm.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import com.lorvirio.asm.MainActivity;
import com.lorvirio.asm.R;
import com.lorvirio.asm.alarm.SilentReceiver;
import com.lorvirio.asm.counter.RingerController;
import com.lorvirio.asm.inappbilling.PremiumActivity;
import com.lorvirio.asm.inappbilling.PremiumPrefs;
import com.lorvirio.asm.notifications.SilenceNotification;
import com.lorvirio.asm.notifications2.NotificationAccess;
import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.strings.StringResources;
import com.lorvirio.asm.volume.SilenceLimiter;
import com.lorvirio.asm.volume.TimeUtils;

import java.util.Calendar;
import java.util.Date;

public abstract class BaseWidgetProvider extends AppWidgetProvider {

    public abstract int getLayoutId();
    public abstract Class getWidgetClass();
    public abstract Class getServiceClass();
    /**
     * Compared against SilencerWidgetProvider.REQUEST_CODE in updateTimeViews to choose the split
     * AM/PM clock and the short date.
     */
    public abstract int getRequestCode();
    /**
     * Trial widgets get the trial-expired view and lose the add buttons once the trial runs out
     * without a premium widget purchase.
     */
    public abstract boolean isTrialWidget();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // only trial widgets or premium users get updates
        if (!(isTrialWidget() || PremiumPrefs.hasWidget(context))) {
            return;
        }

        // Restarted on each update so the clock service redraws the face at once and keeps
        // receiving time ticks.
        restartClockService(context);

        for (int i = 0; i < appWidgetIds.length; i++) {

            RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());

            // Clears the inactive flag so applyTrialState may apply the expired state again;
            // setTrialVisibility sets the flag back to true when it does.
            AppPreferences.setWidgetInactive(context, false);

            // Redraws every instance of this provider, not only appWidgetIds[i], because
            // updateWidget looks the ids up itself.
            BaseWidgetProvider.updateWidget(context, getLayoutId(), getWidgetClass(), getRequestCode(), isTrialWidget());

            // Passes the stored mode unchanged, so this only refreshes the mode icon and, while
            // idle, rewrites the same mode value.
            updateModeIcon(context, AppPreferences.isWidgetMode(context), views, getWidgetClass());

            appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
        }

    }

    public static void setClickActions(Context context, RemoteViews views, Class widget, int requestCode, boolean isTrial) {

        // Both the clock text and the start-app view send "time", which opens the app, or the
        // premium screen for an expired trial.
        views.setOnClickPendingIntent(R.id.widget_time, createPendingIntent(context, "time", widget, requestCode));
        views.setOnClickPendingIntent(R.id.widget_start_app, createPendingIntent(context, "time", widget, requestCode));
        // While a period runs the mode view shows a trash icon and "mode" cancels the period;
        // while idle it toggles vibrate.
        views.setOnClickPendingIntent(R.id.widget_mode, createPendingIntent(context, "mode", widget, requestCode));

        views.setOnClickPendingIntent(R.id.widget_5, createPendingIntent(context, "add_5", widget, requestCode));
        views.setOnClickPendingIntent(R.id.widget_15, createPendingIntent(context, "add_15", widget, requestCode));
        views.setOnClickPendingIntent(R.id.widget_60, createPendingIntent(context, "add_60", widget, requestCode));
        // Only trial layouts wire the expired-trial view; its "trial" action is handled the same
        // way as "time".
        if (isTrial) {
            views.setOnClickPendingIntent(R.id.widget_trial_expired, createPendingIntent(context, "trial", widget, requestCode));
        }
    }

    private static PendingIntent createPendingIntent(Context context, String action, Class widget, int requestCode) {

        // An explicit broadcast back to the provider class, told apart only by its action string,
        // which onReceive compares with the literals used in setClickActions.
        Intent intent = new Intent(context, widget);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, Intent.FILL_IN_ACTION & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Only the mode toggle uses this set; it carries just the new icon as a partial update.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());

        // The superclass turns the standard widget broadcasts into onUpdate, onDeleted, onEnabled
        // and onDisabled; the custom actions pass through it and are handled below.
        super.onReceive(context, intent);

        if ("time".equals(intent.getAction()) || "trial".equals(intent.getAction())) {
            startMainActivity(context);
        }

        if ("mode".equals(intent.getAction())) {

            // With a period running the button acts as cancel: the stored times and the alarm are
            // cleared and the widget goes back to the clock face.
            if (AppPreferences.hasWidgetSilentEndTime(context)) {
                resetAlarm(context);
                BaseWidgetProvider.updateWidget(context, getLayoutId(), getWidgetClass(), getRequestCode(), isTrialWidget());
            } else {
                // Flips the stored vibrate flag; updateModeIcon saves the new value because no end
                // time is set.
                updateModeIcon(context, !AppPreferences.isWidgetMode(context), views, getWidgetClass());
            }
        }

        if ("add_5".equals(intent.getAction()) || "add_15".equals(intent.getAction()) || "add_60".equals(intent.getAction())) {

            // trial expired
            if (isTrialWidget() && !PremiumPrefs.hasWidget(context) && SilenceLimiter.isTrialExpired(context)) {
                // Opens the premium screen, since the same trial check passes again in
                // startMainActivity.
                startMainActivity(context);
            }

            else if (NotificationAccess.requestNotificationAccess(context, false)) {

                // Minutes per button; any action that reaches this point matches one of the three
                // branches.
                int timeToAdd = 0;

                if ("add_5".equals(intent.getAction())) {
                    timeToAdd = 5;
                } else if ("add_15".equals(intent.getAction())) {
                    timeToAdd = 15;
                } else if ("add_60".equals(intent.getAction())) {
                    timeToAdd = 60;
                }

                long endTime;

                // The first tap starts a new period from now and records its start for the
                // progress bar; later taps extend the stored end, not now, so two taps on add_15
                // give 30 minutes.
                if (!AppPreferences.hasWidgetSilentEndTime(context)) {
                    AppPreferences.setWidgetSilentStartTime(context, System.currentTimeMillis());
                    endTime = System.currentTimeMillis() + (timeToAdd * 60 * 1000);
                } else {
                    endTime = AppPreferences.getWidgetSilentEndTime(context) + (timeToAdd * 60 * 1000);
                }

                // With the extra two seconds, adding 15 minutes to an idle widget gives 902000 ms,
                // which truncates to 15 minutes.
                long millis = endTime + 2 * 1000 - System.currentTimeMillis();
                int minutes = (int) (millis / (1000 * 60));

                // Caps the period at 999 minutes: with 990 left, another add_60 gives 1050 and the
                // tap is ignored, leaving the alarm and the widget as they were.
                if (minutes <= 999) {

                    // scheduleAlarm also stores the end time, which updateWidget then reads to
                    // draw the countdown.
                    scheduleAlarm(context, endTime);

                    BaseWidgetProvider.updateWidget(context, getLayoutId(), getWidgetClass(), getRequestCode(), isTrialWidget());
                }
            }
        }
    }

    public static void updateWidget(Context context, int layoutId, Class providerClass, int requestCode, boolean isTrial) {

        // A fresh full view set; updateAppWidget below replaces whatever each instance showed
        // before.
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

        // Trial state is applied first so its visibility changes go out in the same full update.
        if (isTrial) {
            applyTrialState(context, views);
        }

        if (!AppPreferences.hasWidgetSilentEndTime(context)) {
            updateTimeViews(context, views, providerClass, requestCode, isTrial);
        } else {
            // Ten seconds of grace: with 5 min 30 s until the end this gives 340000 ms and 5
            // minutes; from the end until 10 s after it, it gives 0 minutes, shown as "<1".
            Long millisLeft = AppPreferences.getWidgetSilentEndTime(context) + 10000 - System.currentTimeMillis();
            int minutesLeft = (int) (millisLeft / (1000 * 60));

            // More than 10 s past the end, the period counts as over and is cleared, and the clock
            // face is drawn instead.
            if (millisLeft < 0) {
                resetAlarm(context);
                updateTimeViews(context, views, providerClass, requestCode, isTrial);
            } else {
                updateCountdownViews(context, views, minutesLeft, providerClass);
            }
        }
        // Click actions are set on every full update because the replacing view set would
        // otherwise carry none.
        BaseWidgetProvider.setClickActions(context, views, providerClass, requestCode, isTrial);

        ComponentName watchWidget = new ComponentName(context, providerClass);
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(watchWidget);
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetIds, views);
    }

    private static void updateTimeViews(Context context, RemoteViews views, Class providerClass, int requestCode, boolean isTrial) {

        // Progress 0 of 100 empties the bar while no period runs.
        views.setProgressBar(R.id.widget_progressBar, 100, 0, false);

        Date d = Calendar.getInstance().getTime();
        boolean longDateFormat = true;

        views.setTextViewText(R.id.widget_endTime, "");
        views.setViewVisibility(R.id.widget_endTime, View.GONE);
        views.setViewVisibility(R.id.widget_date, View.VISIBLE);
        views.setViewVisibility(R.id.widget_minutes, View.GONE);

        views.setTextViewText(R.id.widget_time, TimeUtils.formatClock(d, DateFormat.is24HourFormat(context)));

        // The silencer layout shows AM/PM in its own view and a short date; other layouts keep the
        // long date and leave widget_ampm untouched.
        if (requestCode == SilencerWidgetProvider.REQUEST_CODE) {
            views.setTextViewText(R.id.widget_ampm, TimeUtils.formatAmPm(d, DateFormat.is24HourFormat(context)));
            longDateFormat = false;
        }

        views.setTextViewText(R.id.widget_date, TimeUtils.formatDate(context, d, longDateFormat));

        updateModeIcon(context, AppPreferences.isWidgetMode(context), views, providerClass);

        BaseWidgetProvider.setClickActions(context, views, providerClass, requestCode, isTrial);

        // Pushes the clock face from here; updateWidget then pushes the same views again after
        // setting its click actions.
        ComponentName watchWidget = new ComponentName(context, providerClass);
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(watchWidget);
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetIds, views);
    }

    /**
     * minutesLeft arrives as whole minutes, already truncated from the end time plus 10 s of
     * grace.
     */
    public static void updateCountdownViews(Context context, RemoteViews views, long minutesLeft, Class widgetClass) {

        try {
            long endTime = AppPreferences.getWidgetSilentEndTime(context);
            long startTime = AppPreferences.getWidgetSilentStartTime(context);

            // A span in milliseconds, e.g. 15 minutes gives 900000.
            long totalMillis = endTime - startTime;
            // Worked: a 15-minute period with 10 minutes left gives 900000 - 600000 = 300000 ms
            // elapsed and a progress of 33.
            long elapsedMillis = totalMillis - minutesLeft * 1000 * 60;
            long progress = elapsedMillis * 100 / totalMillis;

            views.setProgressBar(R.id.widget_progressBar, 100, (int) progress, false);

        } catch (Exception e) {
        }

        // show <1 if less than a minute is left
        String minutes = String.valueOf(minutesLeft);
        if (String.valueOf(minutesLeft).equals("0" )) {
            minutes = "<1";
        }

        String endTime =  TimeUtils.formatTimestamp(context, AppPreferences.getWidgetSilentEndTime(context));
        // The singular unit covers 1 and also 0, which is shown as "<1".
        String minutesUnits = minutesLeft <= 1 ? StringResources.getString(context,R.string.WI_MINUTE) : StringResources.getString(context,R.string.WI_MINUTES);

        views.setTextViewText(R.id.widget_time, minutes);
        views.setViewVisibility(R.id.widget_date, View.GONE);

        views.setViewVisibility(R.id.widget_minutes, View.VISIBLE);
        views.setTextViewText(R.id.widget_minutes, minutesUnits);

        views.setViewVisibility(R.id.widget_endTime, View.VISIBLE);
        views.setTextViewText(R.id.widget_endTime, endTime);

        // Clears AM/PM, which an earlier clock face on the silencer layout may have set.
        views.setTextViewText(R.id.widget_ampm, "");

        // trial expired
        if (!(PremiumPrefs.hasWidget(context)) && SilenceLimiter.isTrialExpired(context)) {
            // Without a premium widget, once the trial has expired, the end time is hidden.
            views.setViewVisibility(R.id.widget_endTime, View.GONE);
        }

       // When reached from updateWidget an end time is always stored, so this draws the trash
       // icon.
       updateModeIcon(context, AppPreferences.isWidgetMode(context), views, widgetClass);
    }

    private static void applyTrialState(Context context, RemoteViews views) {

        // For premium users, an install date of 1 marks that the upgrade has already been applied,
        // so visibility is restored once rather than on every redraw.
        if (PremiumPrefs.hasWidget(context)) {

            // user upgraded to Premium
            if (AppPreferences.getFirstWidgetInstallDate(context) != 1) {
                AppPreferences.setFirstWidgetInstallDate(context, 1);
                setTrialVisibility(context, views, false);
            }

        } else if (SilenceLimiter.isTrialExpired(context) && !AppPreferences.isWidgetInactive(context)) {
            // The inactive flag stops this from being reapplied on every redraw until onUpdate or
            // a configuration change clears it.
            setTrialVisibility(context, views, true);
        }
    }

    /**
     * Hides the three add buttons and shows the expired message on the empty background, or the
     * reverse, and records the state in the inactive flag.
     */
    private static void setTrialVisibility(Context context, RemoteViews views, boolean trialExpired) {
        views.setViewVisibility(R.id.widget_5, trialExpired ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.widget_15, trialExpired ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.widget_60, trialExpired ? View.GONE : View.VISIBLE);
        views.setTextViewText(R.id.widget_trial_expired, trialExpired ? StringResources.getString(context,R.string.LM_WIDGET) : "");
        views.setViewVisibility(R.id.widget_trial_expired, trialExpired ? View.VISIBLE : View.GONE);
        // setInt calls setBackgroundResource on the root layout by name, which is how RemoteViews
        // invokes a view method.
        views.setInt(R.id.widget_main_rl, "setBackgroundResource", trialExpired ? R.drawable.widget_background_empty : R.drawable.widget_background);

        AppPreferences.setWidgetInactive(context, trialExpired);
    }

    private static void updateModeIcon(Context context, boolean vibrateMode, RemoteViews views, Class providerClass) {

        // The mode is saved only while idle; during a period the button shows the trash icon and
        // the saved mode is left alone.
        if (!AppPreferences.hasWidgetSilentEndTime(context)) {
            AppPreferences.setWidgetMode(context, vibrateMode);
            views.setImageViewResource(R.id.widget_mode, vibrateMode ? R.drawable.ic_widget_vibration : R.drawable.ic_widget_volume_off);
        } else {
            views.setImageViewResource(R.id.widget_mode, R.drawable.ic_widget_trash);
        }

        // A partial update merges only these changes into every instance of the provider class.
        ComponentName watchWidget = new ComponentName(context, providerClass);
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(watchWidget);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetIds, views);
    }

    private void startMainActivity(Context context) {

        Intent i = new Intent(context, MainActivity.class);

        // trial expired
        if (isTrialWidget() && !PremiumPrefs.hasWidget(context) && SilenceLimiter.isTrialExpired(context)) {
            // An expired trial with no purchase opens the premium screen instead of the app.
            i = new Intent(context, PremiumActivity.class);
        }

        // NEW_TASK is required to start an activity from a receiver context; CLEAR_TOP finishes
        // any activities above an existing instance.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
         context.startActivity(i);
    }

    /*****************************************************************
     *
     * Scheduling alarm
     *
     ****************************************************************/

    private void scheduleAlarm(Context context, long endTime) {

        // An end time that is already due is not scheduled; the period is cleared instead.
        if (TimeUtils.isDueNow(endTime)) {

            resetAlarm(context);

        }  else {

            // Removes any silence notification already shown before the new end is stored and
            // scheduled.
            SilenceNotification.cancelNotification(context);

            // Stored first so that later redraws and the next tap's extension see the new end.
            AppPreferences.setWidgetSilentEndTime(context, endTime);

            Calendar endCal = Calendar.getInstance();
            endCal.setTimeInMillis(endTime);

            // The alarm is given as the weekday, hour, minute and second of the end time, with id
            // 22000, the same id resetAlarm cancels.
            SilentReceiver.scheduleAlarm (

                                         context, // context

                                         // day
                                         TimeUtils.fromCalendarWeekday(endCal.get(Calendar.DAY_OF_WEEK)),

                                         // end time
                                         endCal.get(Calendar.HOUR_OF_DAY),
                                         endCal.get(Calendar.MINUTE),
                                         endCal.get(Calendar.SECOND),

                                         false,

                                         // on/off
                                         SilentReceiver.Mode.ON.toString(),
                                         "",
                                         22000);

            RingerController.refreshSilencer(context);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

        // Removing any instance ends a running period.
        resetAlarm(context);

        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Reached whenever a period ends or is cancelled: a mode tap, a countdown more than 10 s past
     * its end, an end already due in scheduleAlarm, and widget deletion.
     */
    public static void resetAlarm(Context context) {

        AppPreferences.setWidgetSilentStartTime(context, 0L);
        AppPreferences.setWidgetSilentEndTime(context, 0L);

        RingerController.refreshSilencer(context);
        SilentReceiver.cancelAlarm(context, 22000);
    }

    /*****************************************************************
     *
     * Clock service control
     *
     ****************************************************************/

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // With the last instance removed the clock service stops, so time ticks no longer trigger
        // redraws.
        context.stopService(new Intent(context, getServiceClass()));
    }

    private void restartClockService(Context context) {

        // Stopping first makes startService create the service anew, and
        // ClockUpdateService.onCreate then redraws immediately.
        context.stopService(new Intent(context, getServiceClass()));

        Intent intent = new Intent(context, getServiceClass());
        // The same action is also listed in the service's own receiver filter.
        intent.setAction("com.nm.silencer.clock.action.UPDATE");
        context.startService(intent);
    }

    @Override
    public void onEnabled(Context context) {

        // restore a silence period that is still running
        if (AppPreferences.hasWidgetSilentEndTime(context)) {
            // scheduleAlarm clears the period instead when its end is already due.
            scheduleAlarm(context, AppPreferences.getWidgetSilentEndTime(context));
        }
        super.onEnabled(context);
    }
}
