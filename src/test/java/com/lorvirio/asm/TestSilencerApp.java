/*
 * Sets up the test application in three steps before the real startup runs. It moves the JVM
 * default time zone and clears a private static of SilencerApp by reflection. Then the startup
 * that follows builds its state from scratch.
 */
package com.lorvirio.asm;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The app under test. Robolectric starts a fresh Application for every test, as a new process
 * would be; the static database helper of the last test is dropped first, so each test opens its
 * own database through SilencerApp.onCreate. The time zone is set so that the local clock reads
 * about noon: silences that tests build from "now" then never straddle midnight.
 */
public class TestSilencerApp extends SilencerApp {

    @Override
    public void onCreate() {
        // The offset is 12 minus the current UTC hour. At 15:xx UTC the zone becomes GMT-3, and at
        // 02:xx UTC it becomes GMT+10, so the local clock reads 12:xx. The offset always stays
        // within -11 to +12, and %+d always writes the sign.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
        try {
            Field helper = SilencerApp.class.getDeclaredField("helper");
            helper.setAccessible(true);
            // The field is static, so set takes a null object. A missing field surfaces as an
            // unchecked error that stops the test run.
            helper.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
