/*
 * Creates a single RangeDatabase when the application starts and shares it through a static
 * getter, which returns null before onCreate has run.
 */
package com.lorvirio.asm;

import android.app.Application;

import com.lorvirio.asm.database.RangeDatabase;

public class SilencerApp extends Application {

    private static RangeDatabase helper = null;

    @Override
    public void onCreate() {
        super.onCreate();

        if(helper == null) {
            helper = new RangeDatabase(this);
        }
    }

    public static RangeDatabase getHelper() {
        return helper;
    }
}
