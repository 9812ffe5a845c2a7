/*
 * Posts one auto-cancelling notification about a barred call, showing the caller's name or, for an
 * unknown caller, the number. Tapping it opens ListActivity with the int extra "listId" set to 1.
 */
package com.lorvirio.asm.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.lorvirio.asm.R;
import com.lorvirio.asm.preferences.lists.ListActivity;
import com.lorvirio.asm.strings.StringResources;

import java.util.Random;

public class BarredCallNotification {

    private Context context;
    private String name;
    private String number;

    public BarredCallNotification(Context context, String name, String number) {
        this.context = context;
        this.name = name;
        this.number = number;
    }

    public final void showNotification() {

        String title = StringResources.getString(context, R.string.PS_TITLE);
        String message = StringResources.getString(context, R.string.NT_BARRED_CALL) + ": ";
        // Only when the name equals the localized "unknown" text and a number is present does the
        // number replace the name; otherwise the name is shown even if the number is null.
        if (name.equals(StringResources.getString(context, R.string.NT_BARRED_CALL_UNKNOWN)) && (number != null)) {
            message = message + number;
        } else {
            message = message + name;
        }

        Intent intent = new Intent(context, ListActivity.class);
        intent.putExtra("listId", 1);
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated posts share one PendingIntent and
        // refresh its extras rather than create new ones.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_block)
                        .setLargeIcon(largeIcon)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true);

        builder.setContentIntent(contentIntent);

        // nextInt(1001) gives an id from 0 to 1000 inclusive, so calls usually stack as separate
        // notifications; two calls that draw the same id replace each other.
        int id = new Random().nextInt((1000 - 0) + 1) + 0;
        NotificationManager notificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, builder.build());
    }

}
