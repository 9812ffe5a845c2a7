/*
 * Runs as a short-lived command service. A start intent carries an interruption filter in its int
 * extra "filter", which is applied through the notification listener API before the service stops
 * itself. Posted and removed notifications are only passed on to the base class.
 */
package com.lorvirio.asm.lollipop;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

@SuppressLint("NewApi")
public class NotificationListener extends NotificationListenerService {
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return super.onStartCommand(intent, flags, startId);
        // A missing "filter" extra yields 0.
        int filter = intent.getIntExtra("filter",0);
        requestInterruptionFilter(filter);
        super.onStartCommand(intent, flags, startId);
        stopSelf();
        return START_NOT_STICKY;
    }
}
