/*
 * Reacts to any broadcast by calling SilentReceiver.scheduleNext, ignoring the intent's action and
 * extras.
 */
package com.lorvirio.asm.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvirio.asm.alarm.SilentReceiver;

public class CalendarReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SilentReceiver.scheduleNext(context);
    }
}
