/*
 * Exercises the alarm chain that switches the ringer for stored silences. Tests store silences
 * relative to the clock with addSilence, then let SilentReceiver or the main screen schedule an
 * alarm. They read back the intent saved in the next scheduled alarm and deliver it to
 * AlarmService, either through a freshly built service or through the bound instance. Assertions
 * then check ringer mode, stream volume, wifi, notifications, rows and the next alarm. The intents
 * carry a "mode" extra (OFF at a start, ON at an end) and a "requestCode" extra holding the
 * silence id, negated for start alarms.
 */
package com.lorvirio.asm.alarm;

import static android.media.AudioManager.RINGER_MODE_NORMAL;
import static android.media.AudioManager.RINGER_MODE_SILENT;
import static android.media.AudioManager.RINGER_MODE_VIBRATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Display;

import com.lorvirio.asm.AppTests;
import com.lorvirio.asm.MainActivity;
import com.lorvirio.asm.OptimizerActivity;
import com.lorvirio.asm.SilencerApp;
import com.lorvirio.asm.counter.RingerController;
import com.lorvirio.asm.database.RangeDatabase;
import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.ui.dialog.AlarmItem;
import com.lorvirio.asm.volume.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDisplay;

import java.util.Calendar;

/** Schedule alarms: silencing and restoring, rescheduling broadcasts, the optimizer screen. */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf(alarmManager);
    private final RangeDatabase db = SilencerApp.getHelper();

    /** Stores an active silence of the given length starting offset minutes from now. */
    static AlarmItem addSilence(int offset, int length, boolean weekly, boolean vibrate) {
        Calendar at = TimeUtils.getNowCalendar();
        at.add(Calendar.MINUTE, offset);
        int day = TimeUtils.fromCalendarWeekday(at.get(Calendar.DAY_OF_WEEK));
        // The start is clamped to 1439 minus length so the silence ends within its day: at 23:59
        // with length 2, min(1439, 1437) gives 1437. With the test clock near noon, the clamp does
        // not bite for the offsets used here.
        int start = Math.min(at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE), 1439 - length);
        // The trigger time is computed from the end minute, start plus length, on that same day.
        AlarmItem silence = new AlarmItem("Work", day, start, start + length, AlarmItem.AlarmState.ACTIVE, weekly, 0,
                TimeUtils.computeTriggerMillis(day, start + length, false), vibrate);
        AppTests.store(silence);
        return silence;
    }

    private Intent nextAlarm() {
        // Reads the intent saved in the earliest scheduled alarm, which is exactly what
        // AlarmService would receive. With nothing scheduled, the peek gives null and this throws.
        return shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
    }

    /** Starts AlarmService with the intent the alarm carries, as AlarmManager does when it goes off. */
    private static void fire(Intent intent) {
        // Each call builds a new service instance with start id 1, so only what the app stored
        // carries over between fires.
        Robolectric.buildService(AlarmService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void startAlarmSilencesWithTheProfileOptions() {
        // Turns on the option to switch wifi off during a silence, and wifi is switched on first
        // so the change shows.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("disable_wifi", true).apply();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        AlarmItem silence = addSilence(0, 2, true, false);

        // Schedules the start (Mode.OFF) of the silence that begins now, so firing it enters the
        // silence at once.
        SilentReceiver.scheduleAlarmEntry(app, silence, SilentReceiver.Mode.OFF);
        fire(nextAlarm());

        assertEquals(RINGER_MODE_SILENT, audio.getRingerMode());
        assertFalse(wifi.isWifiEnabled());
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0));
        // the chain goes on with this silence's end
        assertEquals("ON", nextAlarm().getStringExtra("mode"));
        // The end alarm carries the positive id, unlike the negated id of a start alarm.
        assertEquals(silence.getId(), nextAlarm().getIntExtra("requestCode", 0));
    }

    @Test
    public void endAlarmRestoresTheRingerAndRemovesAOneOffSilence() {
        // The service is bound before the screen starts so the end alarm can be handed to this
        // same instance.
        AlarmService service = AppTests.bindAlarmService();
        addSilence(0, 2, false, false);
        // the main screen silences at once and schedules the end
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(RINGER_MODE_SILENT, audio.getRingerMode());

        Intent end = nextAlarm();
        assertEquals("ON", end.getStringExtra("mode"));
        // Idle lets the work the service queued on the main looper finish before the rows and
        // ringer are read.
        service.onStartCommand(end, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(db.getAll().isEmpty());
        assertEquals(RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void bootTimeChangeAndUpdateScheduleTheNextAlarm() {
        AlarmItem silence = addSilence(30, 5, true, false);
        String[] actions = {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_MY_PACKAGE_REPLACED};
        for (String action : actions) {
            // Each pass starts empty because the alarm set by the previous broadcast is cancelled
            // at the end of the loop.
            assertTrue(alarms.getScheduledAlarms().isEmpty());
            app.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();

            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            // at the silence's start, to the second
            assertEquals(action, TimeUtils.nextCalendarOccurrence(silence.getDate(), silence.getStartTime() / 60,
                    silence.getStartTime() % 60, 0).getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);
            // The negative request code marks the alarm as this silence's start.
            assertEquals(-silence.getId(), shadowOf(alarm.operation).getSavedIntent().getIntExtra("requestCode", 0));
            alarmManager.cancel(alarm.operation);
        }
    }

    @Test
    public void alarmWhileTheDisplayIsOffOpensTheOptimizerOnceADay() {
        // With the display off, a last run two days back and no silences stored, the next alarm is
        // the one checked to open the optimizer screen.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF);
        AppPreferences.setLastAppRun(app, System.currentTimeMillis() - 2 * AlarmManager.INTERVAL_DAY);
        SilentReceiver.scheduleNext(app);

        fire(nextAlarm());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(OptimizerActivity.class.getName(), started.getComponent().getClassName());
        // The optimizer screen finishes itself right after setup.
        assertTrue(Robolectric.buildActivity(OptimizerActivity.class, started).setup().get().isFinishing());

        // A second fire right after starts no activity, so the optimizer opens at most once a day.
        fire(nextAlarm());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void nextAlarmIsTheNearestBoundaryWithinAnHour() {
        // One silence ran from 20 to 10 minutes ago and one starts in two hours, so neither
        // boundary falls within the next hour.
        addSilence(-20, 10, true, false);
        addSilence(120, 5, true, false);
        SilentReceiver.scheduleNext(app);
        // nothing within the hour: the keep-alive alarm
        assertEquals(22222, nextAlarm().getIntExtra("requestCode", 0));

        AlarmItem soon = addSilence(30, 5, true, false);
        SilentReceiver.scheduleNext(app);
        // Scheduling again still leaves a single alarm rather than adding one beside the
        // keep-alive alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The start 30 minutes away is now the nearest boundary within the hour, so its negated id
        // is used.
        assertEquals(-soon.getId(), nextAlarm().getIntExtra("requestCode", 0));

        // With the schedule turned off, the keep-alive alarm is used even with a silence due in 30
        // minutes.
        AppPreferences.setScheduleEnabled(app, false);
        SilentReceiver.scheduleNext(app);
        assertEquals(22222, nextAlarm().getIntExtra("requestCode", 0));
    }

    @Test
    public void silentWinsOverVibrateAndTheRingerIsBackedUpAndRestored() {
        // Media-vibrate option on, music at 7 and the ringer in vibrate give a user state that the
        // silences change and must then bring back.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("disable_media_vibrate", true).apply();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        audio.setRingerMode(RINGER_MODE_VIBRATE);
        // the user's vibrate is kept before the first silence
        AlarmItem vibrate = addSilence(0, 2, true, true);
        RingerController.refreshSilencer(app);
        assertEquals(RINGER_MODE_VIBRATE, audio.getRingerMode());
        // During a vibrate silence the option mutes the music stream, taking 7 to 0.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        AlarmItem silent = addSilence(0, 2, true, false);
        RingerController.refreshSilencer(app);
        // With a vibrate silence and a silent one both active, silent wins.
        assertEquals(RINGER_MODE_SILENT, audio.getRingerMode());

        // Once both silences are gone, refresh restores the vibrate ringer and music volume 7
        // saved before the first silence, not the state between the two.
        db.deleteById((int) silent.getId());
        db.deleteById((int) vibrate.getId());
        RingerController.refreshSilencer(app);
        assertEquals(RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aRingerChangedByHandDuringASilenceIsKept() {
        AlarmItem silence = addSilence(0, 2, true, false);
        RingerController.refreshSilencer(app);
        assertEquals(RINGER_MODE_SILENT, audio.getRingerMode());
        // The user switches to vibrate mid-silence, and at the end the ringer is left in vibrate
        // rather than set back to normal.
        audio.setRingerMode(RINGER_MODE_VIBRATE);

        db.deleteById((int) silence.getId());
        RingerController.refreshSilencer(app);
        assertEquals(RINGER_MODE_VIBRATE, audio.getRingerMode());
    }
}
