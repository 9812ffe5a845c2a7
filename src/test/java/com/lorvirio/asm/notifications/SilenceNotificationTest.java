/*
 * Robolectric tests of the notification shown when a scheduled silence starts, and of its Suspend
 * and Resume action. startAlarm schedules a silence's start alarm, picks that alarm's saved
 * intent, and runs AlarmService with it directly instead of waiting for the alarm to fire.
 * Notification id 0 is then read back, and its first action is sent as a tap would send it. The
 * ringer state is checked after each step. The main screen must count as out of view before the
 * alarm runs: one test pauses and stops the activity, and the others set the paused flag directly.
 */
package com.lorvirio.asm.notifications;

import static android.media.AudioManager.RINGER_MODE_NORMAL;
import static android.media.AudioManager.RINGER_MODE_SILENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lorvirio.asm.AppTests;
import com.lorvirio.asm.MainActivity;
import com.lorvirio.asm.R;
import com.lorvirio.asm.alarm.AlarmService;
import com.lorvirio.asm.alarm.SilentReceiver;
import com.lorvirio.asm.counter.RingerController;
import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.ui.dialog.AlarmItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The silence start notification and its Suspend and Resume buttons. */
@RunWith(RobolectricTestRunner.class)
public class SilenceNotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    /** Schedules the silence's start alarm and starts AlarmService with what it carries. */
    private void startAlarm(AlarmItem silence) {
        // Only alarms whose saved intent has mode "OFF" are started, so any other alarm scheduled
        // alongside is skipped.
        SilentReceiver.scheduleAlarmEntry(app, silence, SilentReceiver.Mode.OFF);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if ("OFF".equals(intent.getStringExtra("mode"))) {
                // create and startCommand run the service's start path with the alarm's intent, as
                // the system would deliver it.
                Robolectric.buildService(AlarmService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    private Notification notification() {
        // The silence notification is posted with id 0; this returns null when it is absent.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    /**
     * Idling lets the action's receiver run, and the notification it reposts is read again,
     * because the button changes with each press.
     */
    private Notification.Action press(Notification.Action action) throws PendingIntent.CanceledException {
        action.actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return notification().actions[0];
    }

    @Test
    public void suspendAndResumeButtonsToggleTheSilence() throws Exception {
        AlarmItem silence = AppTests.silenceNow();
        AppTests.bindAlarmService();
        // the user leaves the main screen
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        startAlarm(silence);
        assertEquals(RINGER_MODE_SILENT, audio.getRingerMode());
        // The title is the silence's name, and the text opens with the till wording.
        assertEquals("Work", notification().extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notification().extras.getString(Notification.EXTRA_TEXT).startsWith(app.getString(R.string.NT_START_TILL)));
        Notification.Action action = notification().actions[0];
        assertEquals(app.getString(R.string.SA_NOTIFICATION_SUSPEND), action.title.toString());

        // Suspend restores the normal ringer and turns the button into Resume; pressing Resume
        // silences again and brings Suspend back.
        action = press(action);
        assertEquals(RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(app.getString(R.string.SA_NOTIFICATION_RESUME), action.title.toString());

        action = press(action);
        assertEquals(RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(app.getString(R.string.SA_NOTIFICATION_SUSPEND), action.title.toString());
    }

    @Test
    public void suspendWhileAWidgetSilenceHoldsKeepsTheRingerSilentAndDropsTheButton() throws Exception {
        AppPreferences.setMainActivityPaused(app, true);
        startAlarm(AppTests.silenceNow());
        Notification.Action suspend = notification().actions[0];
        // a widget silence begins, as the widget starts it
        AppPreferences.setWidgetSilentEndTime(app, System.currentTimeMillis() + 15 * 60000);
        RingerController.refreshSilencer(app);

        // The Suspend action taken earlier is sent anyway: the widget silence keeps the ringer
        // silent, and the reposted notification has no actions.
        suspend.actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RINGER_MODE_SILENT, audio.getRingerMode());
        assertNull(notification().actions);
    }

    @Test
    public void startNotificationFollowsTheSettings() {
        AppPreferences.setMainActivityPaused(app, true);
        AppPreferences.setNotificationStartPersistent(app, true);
        AlarmItem silence = AppTests.silenceNow();
        startAlarm(silence);
        // A persistent start notification is ongoing and has no content intent.
        assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNull(notification().contentIntent);

        // Once notification_start is false, the alarm still silences the ringer but posts no
        // notification; apply updates the in-memory values right away, so the next read sees them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification_start", false).apply();
        startAlarm(silence);
        assertNull(notification());
        assertEquals(RINGER_MODE_SILENT, audio.getRingerMode());
    }
}
