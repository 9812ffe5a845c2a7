/*
 * Checks that, with listener mode switched on, a silence is applied by starting the notification
 * listener service with a "filter" extra instead of by changing the ringer mode. Each test sets up
 * state through the app's own scheduling, database and preference calls. It then reads, through
 * Robolectric's shadow of the application, what the app started: the listener settings screen
 * while access is missing, or listener service starts that carry the filter. Build.VERSION.SDK_INT
 * is forced to API 22 only after scheduling, so scheduling still runs at the runner's level. It is
 * restored after every test.
 */
package com.lorvirio.asm;

import static android.media.AudioManager.RINGER_MODE_NORMAL;
import static android.service.notification.NotificationListenerService.INTERRUPTION_FILTER_ALL;
import static android.service.notification.NotificationListenerService.INTERRUPTION_FILTER_PRIORITY;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.lorvirio.asm.alarm.AlarmService;
import com.lorvirio.asm.alarm.SilentReceiver;
import com.lorvirio.asm.counter.RingerController;
import com.lorvirio.asm.database.RangeDatabase;
import com.lorvirio.asm.lollipop.NotificationListener;
import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.ui.dialog.AlarmItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Notification-listener mode: silences go through the listener's interruption filter. The ringer
 * side of it runs on Lollipop only, so those tests make the device report API 22.
 */
@RunWith(RobolectricTestRunner.class)
public class ListenerModeTest {

    /**
     * These fields are built again for each test instance; listener is the component that every
     * access grant and every filter lookup below is matched against.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final RangeDatabase db = SilencerApp.getHelper();
    private final ComponentName listener = new ComponentName(app, NotificationListener.class);

    @Before
    public void setUp() {
        // Listener mode is what sends a silence to the interruption filter rather than the ringer,
        // so it is switched on before every test.
        AppPreferences.setLollipopNotificationMode(app, true);
    }

    @After
    public void restoreApiLevel() {
        // SDK_INT is a static field, so without this reset the Lollipop level set by runAsLollipop
        // would carry over into later tests in the same process; getApiLevel gives the level the
        // runner was configured with.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
    }

    private static void runAsLollipop() {
        // LOLLIPOP_MR1 is API 22, the level the class comment says the ringer side needs.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /** Stores a weekly silent silence running from this minute and returns its start alarm's intent. */
    private Intent silenceNowStartAlarm() {
        // Mode.OFF with a silence starting this minute makes the start alarm the next one
        // AlarmManager holds.
        SilentReceiver.scheduleAlarmEntry(app, AppTests.silenceNow(), SilentReceiver.Mode.OFF);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The scheduled PendingIntent is unwrapped through its shadow to the Intent it would
        // deliver, so a test can hand it to AlarmService directly instead of waiting for the alarm
        // to fire.
        return shadowOf(shadowOf(alarmManager).peekNextScheduledAlarm().operation).getSavedIntent();
    }

    private void grantAccess() {
        // This secure setting is where Android lists the granted notification listeners; writing
        // the flattened component name marks this listener as allowed.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", listener.flattenToString());
    }

    /** The filter of the next listener start, 0 when the listener was not started. */
    private int nextListenerFilter() {
        // getNextStartedService consumes one recorded start per call, so the loop discards every
        // start for another component, and each call only sees starts not read by an earlier call.
        Intent intent = shadowOf(app).getNextStartedService();
        while (intent != null && !listener.equals(intent.getComponent())) {
            intent = shadowOf(app).getNextStartedService();
        }
        // 0 stands for "no listener start", and a start without the extra also reads as 0; the
        // third refresh in endingTheSilenceLiftsTheFilterOnce relies on this.
        return intent == null ? 0 : intent.getIntExtra("filter", 0);
    }

    @Test
    public void silenceAsksForAccessThenSetsThePriorityFilterInsteadOfTheRinger() {
        Intent settings = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        // Gives the listener-settings action a resolvable activity in Robolectric's package
        // manager, so the app's start of that screen can be observed.
        ResolveInfo settingsScreen = new ResolveInfo();
        settingsScreen.activityInfo = new ActivityInfo();
        settingsScreen.activityInfo.packageName = "com.android.settings";
        settingsScreen.activityInfo.name = "com.android.settings.Settings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(settings, settingsScreen);
        Intent start = silenceNowStartAlarm();
        runAsLollipop();

        // Running AlarmService with the alarm's own intent has the same effect as the alarm
        // firing; the start id is 1.
        Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1);
        // Without access, the first run opens the listener settings screen, enables the listener
        // component and leaves the ringer alone.
        assertEquals(settings.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(listener));
        assertEquals(RINGER_MODE_NORMAL, audio.getRingerMode());

        // After access is granted, the same start intent produces a listener start with the
        // priority filter, and the ringer still stays normal.
        grantAccess();
        Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1);
        assertEquals(INTERRUPTION_FILTER_PRIORITY, nextListenerFilter());
        assertEquals(RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void endingTheSilenceLiftsTheFilterOnce() {
        grantAccess();
        silenceNowStartAlarm();
        runAsLollipop();
        // refreshSilencer works out which silence is current; with one running from this minute,
        // it starts the listener with the priority filter.
        RingerController.refreshSilencer(app);
        assertEquals(INTERRUPTION_FILTER_PRIORITY, nextListenerFilter());

        // Deleting every stored row ends the running silence; deleteById takes an int, hence the
        // cast.
        for (AlarmItem item : db.getAll()) {
            db.deleteById((int) item.getId());
        }
        RingerController.refreshSilencer(app);
        // The first refresh after the silence ends lifts the filter to ALL. The second finds the
        // filter already lifted and starts no listener, which nextListenerFilter reports as 0.
        assertEquals(INTERRUPTION_FILTER_ALL, nextListenerFilter());
        RingerController.refreshSilencer(app);
        assertEquals(0, nextListenerFilter());
    }

    @Test
    public void whiteListedSmsLiftsTheFilterForAWhileAndLeavesTheRingerNormal() {
        // a listener-mode silence holds the priority filter
        AppPreferences.setInterruptionFilter(app, INTERRUPTION_FILTER_PRIORITY);
        // Putting this number on the white list is what lets the SMS below through the held
        // filter.
        db.addContact("white_list", "Ann", "5551234");
        // an SMS-DELIVER from 5551234 saying "A"
        AppTests.receiveSms("00040781551532F40000522011410000000141");
        // The white-listed SMS lifts the filter to ALL straight away.
        assertEquals(INTERRUPTION_FILTER_ALL, nextListenerFilter());

        // Advancing the main looper by four seconds runs the delayed work that puts the priority
        // filter back; in listener mode the ringer is never touched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(INTERRUPTION_FILTER_PRIORITY, nextListenerFilter());
        assertEquals(RINGER_MODE_NORMAL, audio.getRingerMode());
    }
}
