/*
 * Robolectric tests of how incoming calls are handled during a silence, driven by phone-state
 * broadcasts sent as telephony sends them. Black-listed callers are ended through
 * TelecomManager.endCall, which the EndCallRecorder shadow counts. White-listed callers lift the
 * silence and play the ringtone until the call goes idle. Repeat callers are checked against a
 * call-log provider the test fills. setUp resets the shared end counter and registers the default
 * ringtone with the media player shadow, because each test expects a fresh count and a playable
 * ringtone.
 */
package com.lorvirio.asm.incomingcalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.lorvirio.asm.AppTests;
import com.lorvirio.asm.R;
import com.lorvirio.asm.SilencerApp;
import com.lorvirio.asm.counter.RingerController;
import com.lorvirio.asm.database.RangeDatabase;
import com.lorvirio.asm.preferences.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

/** Incoming calls during a silence: black list, white list and repeat callers (jobs 15-17). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallBarrerTest.EndCallRecorder.class)
public class CallBarrerTest {

    /**
     * Short names for the telephony states that the broadcasts carry.
     */
    private static final String RINGING = TelephonyManager.EXTRA_STATE_RINGING;
    private static final String IDLE = TelephonyManager.EXTRA_STATE_IDLE;

    /** Counts the calls ended; Robolectric's own TelecomManager shadow keeps no record. */
    @Implements(TelecomManager.class)
    public static class EndCallRecorder extends ShadowTelecomManager {
        /**
         * The count is static and outlives a test, so setUp sets it back to 0.
         */
        static int ended;

        @Implementation
        @Override
        public boolean endCall() {
            ended++;
            return true;
        }
    }

    /** The phone's call log, holding the rows a test puts in it. */
    public static class CallLogProvider extends AppTests.QueryProvider {
        /**
         * Two columns, number and date, which the repeat-caller tests fill with one row each.
         */
        final MatrixCursor rows = new MatrixCursor(new String[] {CallLog.Calls.NUMBER, CallLog.Calls.DATE});

        /**
         * Ignores every query argument and returns the same cursor, so any call-log query sees all
         * the rows added.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return rows; }
    }

    private Application app;
    private AudioManager audio;
    private RangeDatabase lists;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        lists = SilencerApp.getHelper();
        EndCallRecorder.ended = 0;
        // the default ringtone can be played
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo());
    }

    /** Sends the phone-state broadcast as telephony does; a null number is the copy without it. */
    private void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        // The number extra is added only when given, which reproduces the numberless first copy of
        // the broadcast.
        if (number != null) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        // Idling delivers the broadcast and runs the work it posts before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a silence the way the widget does: its mode, an end time ahead, then the silencer refresh. */
    private void startSilence(boolean vibrate) {
        AppPreferences.setWidgetMode(app, vibrate);
        AppPreferences.setWidgetSilentEndTime(app, System.currentTimeMillis() + 3600000);
        RingerController.refreshSilencer(app);
        // A true mode gives the vibrate ringer, and false gives silent.
        assertEquals(vibrate ? AudioManager.RINGER_MODE_VIBRATE : AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
    }

    private static String text(Notification notification) {
        // Assumes the notification has text; a missing EXTRA_TEXT would throw here.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void blackListedCallIsEndedAndNotified() {
        lists.addContact("black_list", "Spam Ltd", "+44 20 7946 0018");
        phoneState(RINGING, "+44 20 7946 0018");

        // The call is ended exactly once, and the first notification names the black-listed
        // contact after the barred-call text.
        assertEquals(1, EndCallRecorder.ended);
        Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.NT_BARRED_CALL) + ": Spam Ltd", text(posted));
    }

    @Test
    public void whiteListedCallRingsThroughSilence() {
        lists.addContact("white_list", "Mum", "+44 7700 900123");
        AppPreferences.setWhiteListVolume(app, 4);
        // The music volume is saved so the test can check it is restored after the call.
        int music = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        startSilence(false);

        // The number arrives without spaces but matches the contact stored with them.
        phoneState(RINGING, "+447700900123");
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertTrue(RingtonePlayer.getPlayer().isPlaying());
        // ring level 4 of 7 on the 15-step music stream
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        phoneState(IDLE, "+447700900123");
        // When the call goes idle, the ringer returns to silent and the music volume to its saved
        // value.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(music, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void whiteListedCallDuringVibrateSilenceReturnsToVibrate() {
        lists.addContact("white_list", "Mum", "+44 7700 900123");
        AppPreferences.setWhiteListVolume(app, 4);
        startSilence(true);

        phoneState(RINGING, "+447700900123");
        assertTrue(RingtonePlayer.getPlayer().isPlaying());
        phoneState(IDLE, "+447700900123");
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

        // notification-listener mode keeps the vibrate ringer through the call, then restores it
        AppPreferences.setLollipopNotificationMode(app, true);
        phoneState(RINGING, "+447700900123");
        assertTrue(RingtonePlayer.getPlayer().isPlaying());
        phoneState(IDLE, "+447700900123");
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void repeatCallerRingsWithNotification() throws Exception {
        AppPreferences.setRepeatCallers(app, true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        // The call log holds one call from this number one minute (60,000 ms) ago. Reading it
        // needs READ_CALL_LOG, which is granted just above.
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY).rows
                .addRow(new Object[] {"+447700900456", System.currentTimeMillis() - 60000});
        startSilence(false);

        // The national form of the number rings through against the international form in the log.
        phoneState(RINGING, "07700 900456");
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // the caller's name is looked up off the main thread before the notification is posted
        Notification posted = null;
        // The lookup runs on another thread that the looper does not drive, so the test polls with
        // real sleeps: at most 50 × 100 ms, or 5 s, for notification 654321.
        for (int i = 0; i < 50 && posted == null; i++) {
            Thread.sleep(100);
            posted = shadowOf(notifications()).getNotification(654321);
        }
        // The notification text is the number exactly as it was broadcast.
        assertEquals("07700 900456", text(posted));
    }

    @Test
    public void repeatCallerNeedsARecentCall() {
        AppPreferences.setRepeatCallers(app, true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY).rows
                .addRow(new Object[] {"+447700900456", System.currentTimeMillis() - 6 * 60000});
        startSilence(false);

        phoneState(RINGING, "+447700900456");
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    @Test
    public void listsMatchNumbersWrittenEitherWay() {
        lists.addContact("black_list", "Spam Ltd", "+44 20 7946 0018");
        // a blank name is stored as "Unknown", as the list screens do
        lists.addContact("black_list", app.getString(R.string.NT_BARRED_CALL_UNKNOWN), "020 7946 0018");
        // Adding the same number in another form leaves a single entry, holding the form given
        // last.
        assertEquals(Arrays.asList("020 7946 0018"), lists.getNumbers("black_list"));
        // A number that differs in its last digit does not match.
        assertNull(lists.findContact("black_list", "020 7946 0019"));

        phoneState(RINGING, "+442079460018");
        assertEquals(1, EndCallRecorder.ended);
        Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
        // With the stored name being the unknown placeholder, the notification shows the incoming
        // number instead.
        assertEquals(app.getString(R.string.NT_BARRED_CALL) + ": +442079460018", text(posted));
    }

    @Test
    public void numberlessAndRepeatedRingingBroadcastsEndTheCallOnce() {
        lists.addContact("black_list", "Spam Ltd", "+44 20 7946 0018");
        // telephony sends each state twice: first without the number, then with it
        phoneState(RINGING, null);
        phoneState(RINGING, "+44 20 7946 0018");
        phoneState(RINGING, "+44 20 7946 0018");

        // Neither the numberless copy nor the repeated ringing broadcast ends the call or posts a
        // notification a second time.
        assertEquals(1, EndCallRecorder.ended);
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void whiteListSettingsGateCallsDuringSilence() {
        lists.addContact("white_list", "Mum", "+44 7700 900123");
        // a silence set by hand: no silence of the app is running
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);

        setWhiteListAllows("2");  // SMS only
        phoneState(RINGING, "+447700900123");
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        phoneState(IDLE, "+447700900123");

        setWhiteListAllows("1");  // calls only, but only while a silence of the app runs
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("white_list_restricted_activation", true).commit();
        phoneState(RINGING, "+447700900123");
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        phoneState(IDLE, "+447700900123");

        // Once a silence of the app is running, the same call with the same settings rings
        // through.
        startSilence(false);
        phoneState(RINGING, "+447700900123");
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    private void setWhiteListAllows(String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("white_list_allows", value).commit();
    }
}
