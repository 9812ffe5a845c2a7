/*
 * Robolectric tests showing that an SMS from a white-listed number is briefly heard while a widget
 * silence is running. setUp sets the white-list volume, starts an hour-long silence the way the
 * widget does, and checks the ringer is silent. Each test then feeds a raw PDU through
 * AppTests.receiveSms and inspects the AudioManager before and after the main looper's delayed
 * work runs.
 */
package com.lorvirio.asm.incomingSMS;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lorvirio.asm.AppTests;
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
        // Volume 4 is what the notification stream must read while the SMS is heard.
        AppPreferences.setWhiteListVolume(app, 4);
        // a silence started the way the widget does
        AppPreferences.setWidgetSilentEndTime(app, System.currentTimeMillis() + 3600000);
        RingerController.refreshSilencer(app);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    @Test
    public void whiteListedSmsIsHeardDuringSilence() {
        // The contact is stored in national form while the PDU carries the international number,
        // and the two still match.
        SilencerApp.getHelper().addContact("white_list", "Mum", "07700 900123");
        // The ring volume is saved so the test can check it is unchanged once the silence returns.
        int ring = audio.getStreamVolume(AudioManager.STREAM_RING);

        AppTests.receiveSms(PDU);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // The notification stream takes the white-list volume of 4 set in setUp.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));

        // Four seconds of looper time let the delayed restore run, bringing back the silent ringer
        // and leaving the ring volume unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(ring, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void smsStaysSilentUnlessListedAndAllowed() {
        // Without a listed contact the SMS changes nothing.
        AppTests.receiveSms(PDU);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        SilencerApp.getHelper().addContact("white_list", "Mum", "+447700900123");
        // The value "1" allows calls only, as the call tests note, so a listed sender's SMS still
        // stays silent.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("white_list_allows", "1").commit();
        AppTests.receiveSms(PDU);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }
}
