package com.lorvirio.asm;

import java.lang.reflect.Field;

/**
 * The app under test. Robolectric starts a fresh Application for every test, as a new process
 * would be; the static database helper of the last test is dropped first, so each test opens its
 * own database through SilencerApp.onCreate.
 */
public class TestSilencerApp extends SilencerApp {

    @Override
    public void onCreate() {
        try {
            Field helper = SilencerApp.class.getDeclaredField("helper");
            helper.setAccessible(true);
            helper.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
