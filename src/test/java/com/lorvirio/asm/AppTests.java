package com.lorvirio.asm;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.lorvirio.asm.alarm.AlarmService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared start-up for the tests: the app's launcher activity, with its AlarmService bound as on a device. */
public final class AppTests {

    private AppTests() {
    }

    /** Makes bindService hand MainActivity the real AlarmService binder, as the platform does. */
    public static AlarmService bindAlarmService() {
        AlarmService service = Robolectric.buildService(AlarmService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AlarmService.class),
                service.onBind(new Intent()));
        return service;
    }

    public static MainActivity startMain() {
        bindAlarmService();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }
}
