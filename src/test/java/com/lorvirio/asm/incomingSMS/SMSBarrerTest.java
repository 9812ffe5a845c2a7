package com.lorvirio.asm.incomingSMS;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Telephony;

import com.lorvirio.asm.SilencerApp;
import com.lorvirio.asm.counter.RingerController;
import com.lorvirio.asm.preferences.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** A white-listed SMS is heard during a silence (job 18). */
@RunWith(RobolectricTestRunner.class)
public class SMSBarrerTest {

    /**
     * GSM SMS-DELIVER with the text "Hi" from +447700900123: no service centre, first octet 04,
     * 12 digits of an international number in swapped nibbles, PID, DCS, time stamp, 2 septets.
     */
    private static final String PDU = "00040C91447700091032000052101121436500" + "02C834";

    private Application app;
    private AudioManager audio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        // the app's database outlives each test's application
        SilencerApp.getHelper().getWritableDatabase().delete("white_list", null, null);
        AppPreferences.setWhiteListVolume(app, 4);
        // a silence started the way the widget does
        AppPreferences.setWidgetSilentEndTime(app, System.currentTimeMillis() + 3600000);
        RingerController.refreshSilencer(app);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    /** Hands the receiver the message as the radio layer broadcasts it. */
    private void receiveSms() {
        byte[] pdu = new byte[PDU.length() / 2];
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) Integer.parseInt(PDU.substring(2 * i, 2 * i + 2), 16);
        }
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", new Object[] {pdu});
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void whiteListedSmsIsHeardDuringSilence() {
        SilencerApp.getHelper().addContact("white_list", "Mum", "07700 900123");
        int ring = audio.getStreamVolume(AudioManager.STREAM_RING);

        receiveSms();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(ring, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void smsStaysSilentUnlessListedAndAllowed() {
        receiveSms();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        SilencerApp.getHelper().addContact("white_list", "Mum", "+447700900123");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("white_list_allows", "1").commit();
        receiveSms();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }
}
