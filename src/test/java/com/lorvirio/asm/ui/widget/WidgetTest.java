/*
 * Exercises the home-screen widgets through Robolectric's widget manager shadow, tapping their
 * views and reading what the providers last drew. Each tap goes to the views as currently rendered
 * and is followed by a main-looper idle, so the provider's update finishes before anything is
 * read. The tests check the ringer mode the audio manager reports, the countdown and end time kept
 * in AppPreferences, the alarm that ends a silence, the ClockService redraw, and the seven-day
 * trial counted from the first recorded widget use, which hides the buttons and links to
 * PremiumActivity once past.
 */
package com.lorvirio.asm.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lorvirio.asm.R;
import com.lorvirio.asm.alarm.AlarmService;
import com.lorvirio.asm.inappbilling.PremiumActivity;
import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.volume.SilenceLimiter;
import com.lorvirio.asm.volume.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Job 19: the home-screen widget's buttons and its trial. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * One minute in milliseconds, used to step just inside and just outside the seven-day trial.
     */
    private static final long MIN = 60 * 1000L;

    private Application app;
    private AudioManager audio;
    /**
     * Shadow of the widget manager: creates widgets, binds ids and returns the views last pushed
     * for an id.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /** Taps a view of the widget as the home screen shows it now. */
    private void tap(int widget, int viewId) {
        // The view tree is fetched again on each tap because an update can replace it.
        widgets.getViewFor(widget).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int widget, int viewId) {
        return widgets.getViewFor(widget).findViewById(viewId);
    }

    private String text(int widget, int viewId) {
        return ((TextView) view(widget, viewId)).getText().toString();
    }

    @Test
    public void buttonsSilenceCountDownAndClear() {
        int id = widgets.createWidget(SilencerWidgetProvider.class, R.layout.widget_silencer);
        // As a home screen does, each full update replaces the widget's views.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);

        tap(id, R.id.widget_15);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals("15", text(id, R.id.widget_time));
        assertEquals(app.getString(R.string.WI_MINUTES), text(id, R.id.widget_minutes));
        // The end time shown is the stored widget end time formatted by TimeUtils, so both sides
        // use the same value.
        assertEquals(TimeUtils.formatTimestamp(app, AppPreferences.getWidgetSilentEndTime(app)),
                text(id, R.id.widget_endTime));

        tap(id, R.id.widget_5);
        tap(id, R.id.widget_60);
        // Taps while silent add up: 15 + 5 + 60 = 80 minutes.
        assertEquals("80", text(id, R.id.widget_time));

        // While silent the mode button clears the silence.
        tap(id, R.id.widget_mode);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(View.GONE, view(id, R.id.widget_minutes).getVisibility());
        // Once cleared, the widget hides the minutes label and shows the date instead.
        assertEquals(View.VISIBLE, view(id, R.id.widget_date).getVisibility());

        // Otherwise it switches to vibrate for the next silence, and the clock stays shown.
        tap(id, R.id.widget_mode);
        // A mode tap outside silence leaves the time text filled.
        assertFalse(text(id, R.id.widget_time).isEmpty());
        tap(id, R.id.widget_5);
        // The vibrate choice applies to the next silence: a 5-minute tap now sets VIBRATE instead
        // of SILENT.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals("5", text(id, R.id.widget_time));
    }

    @Test
    public void expiredTrialShowsNoticeAndOpensPremium() {
        // Eight days back is past the seven-day trial, so the widget is drawn already expired.
        AppPreferences.setFirstWidgetInstallDate(app, System.currentTimeMillis() - 8 * AlarmManager.INTERVAL_DAY);
        int id = widgets.createWidget(SilencerWidgetSmallProvider.class, R.layout.widget_silencer_small);

        assertEquals(View.GONE, view(id, R.id.widget_15).getVisibility());
        assertEquals(View.VISIBLE, view(id, R.id.widget_trial_expired).getVisibility());
        assertEquals(app.getString(R.string.LM_WIDGET), text(id, R.id.widget_trial_expired));

        // Tapping the notice starts PremiumActivity and leaves the ringer as it was.
        tap(id, R.id.widget_trial_expired);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void trialLastsSevenDaysFromFirstUse() {
        // The first trial check records the install date when none is stored, so the seven days
        // run from first use.
        assertFalse(SilenceLimiter.isTrialExpired(app));
        assertTrue(AppPreferences.hasFirstWidgetInstallDate(app));
        long now = System.currentTimeMillis();
        // Seven days are 7 × 86,400,000 = 604,800,000 ms; one minute less than that is still in
        // the trial, one minute more is expired.
        AppPreferences.setFirstWidgetInstallDate(app, now - 7 * AlarmManager.INTERVAL_DAY + MIN);
        assertFalse(SilenceLimiter.isTrialExpired(app));
        AppPreferences.setFirstWidgetInstallDate(app, now - 7 * AlarmManager.INTERVAL_DAY - MIN);
        assertTrue(SilenceLimiter.isTrialExpired(app));
    }

    @Test
    public void silenceEndsWhenItsAlarmFires() {
        int id = widgets.createWidget(SilencerWidgetLongProvider.class, R.layout.widget_silencer_long);
        tap(id, R.id.widget_5);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The 5-minute tap scheduled the alarm that ends the silence; its PendingIntent holds the
        // service Intent replayed below.
        ScheduledAlarm end = shadowOf(alarms).peekNextScheduledAlarm();
        Intent fired = shadowOf(end.operation).getSavedIntent();
        assertEquals(22000, fired.getIntExtra("requestCode", 0));
        // The trigger is allowed a second of difference from the stored end time, since the clock
        // moves between scheduling and saving.
        assertTrue(Math.abs(end.getTriggerAtMs() - AppPreferences.getWidgetSilentEndTime(app)) < 1000);
        // The alarm asks every widget kind to redraw id 0 (their widgetId, which nothing sets): a device
        // drops updates for an id it does not hold, Robolectric needs it bound (to no provider).
        widgets.bindAppWidgetId(0, new ComponentName("home", "unplaced"));
        // Replays the alarm by starting AlarmService with the saved intent; the idle after it lets
        // the ringer restore and redraw finish.
        Robolectric.buildService(AlarmService.class, fired).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(View.GONE, view(id, R.id.widget_minutes).getVisibility());
    }

    @Test
    public void countdownShowsLastMinuteAndCapsAt999() {
        int id = widgets.createWidget(SilencerWidgetHighProvider.class, R.layout.widget_silencer_high);
        tap(id, R.id.widget_5);
        // Ten seconds of slack: a period that ended 5 s ago still shows "<1 minute"...
        AppPreferences.setWidgetSilentEndTime(app, System.currentTimeMillis() - 5000);
        // Creating the ClockService redraws the countdown once from the stored end time.
        Robolectric.buildService(SilencerWidgetHighProvider.ClockService.class).create();
        assertEquals("<1", text(id, R.id.widget_time));
        // With under a minute left the label is the singular WI_MINUTE.
        assertEquals(app.getString(R.string.WI_MINUTE), text(id, R.id.widget_minutes));
        // ...and one that ended 15 s ago is cleared and the ringer restored.
        AppPreferences.setWidgetSilentEndTime(app, System.currentTimeMillis() - 15000);
        // The TIME_TICK broadcast drives the next check, which finds the end 15 s past and clears
        // it.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppPreferences.hasWidgetSilentEndTime(app));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        // A tap that would take the silence past 999 minutes is ignored.
        for (int i = 0; i < 17; i++) {
            tap(id, R.id.widget_60);
        }
        assertEquals("960", text(id, R.id.widget_time));
    }
}
