/*
 * Posts a one-time notification that sends non-premium users to the premium screen for the
 * calendar feature. A stored flag records that it was shown, so later calls do nothing while that
 * flag stays set.
 */
package com.lorvirio.asm.calendar;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.lorvirio.asm.R;
import com.lorvirio.asm.inappbilling.PremiumActivity;
import com.lorvirio.asm.inappbilling.PremiumPrefs;
import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.strings.StringResources;

public class CalendarNotifier {
    private Context context;

    public CalendarNotifier(Context context) {
        this.context = context;
    }

    public final void showPremiumNotification() {
        if (!PremiumPrefs.isPremium(context)) {
            if (!AppPreferences.isCalendarNotification(context)) {
                String title = StringResources.getString(context, R.string.PM_CALENDAR);
                String text = StringResources.getString(context, R.string.LM_WIDGET);

                Intent notificationIntent = new Intent(context, PremiumActivity.class);
                // Request code 0 with FLAG_UPDATE_CURRENT means a repeat call reuses the same
                // pending intent and updates it instead of making a new one.
                PendingIntent contentIntent = PendingIntent.getActivity(
                        context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Bitmap picture = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

                int smallIconId = R.drawable.ic_alarm_add;

                // setAutoCancel removes the notification once the user taps it to open the premium
                // screen.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setSmallIcon(smallIconId)
                        .setLargeIcon(picture)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setAutoCancel(true)
                        ;
                // A fixed ID, so posting again replaces the earlier notification instead of adding
                // a second one.
                int notificationId = 1111;

                builder.setContentIntent(contentIntent);
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(notificationId, builder.build());

                // The flag is set only after notify returns, and it is the guard that keeps the
                // notification from being shown again.
                AppPreferences.setCalendarNotification(context, true);
            }
        }
    }
}
