/*
 * Handles the finish button of a calendar-driven silence. It records the next calendar event's
 * description as the suspended calendar id, reschedules the silencer and removes the silence
 * notification.
 */
package com.lorvirio.asm.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvirio.asm.alarm.SilentReceiver;
import com.lorvirio.asm.calendar.CalendarEvent;
import com.lorvirio.asm.calendar.CalendarQuery;
import com.lorvirio.asm.preferences.AppPreferences;

public class NotificationCalendarReceiver extends BroadcastReceiver {

    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        CalendarEvent event = CalendarQuery.findNextEvent(this.context);
        // With no upcoming event, the stored suspended id is left as it was.
        if (event != null) AppPreferences.setCalendarSuspendedId(this.context,event.describe());
        SilentReceiver.scheduleNext(this.context);
        SilenceNotification.cancelNotification(this.context);
    }

}
