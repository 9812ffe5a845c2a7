/*
 * Posts an auto-cancelling warning notification whose title is the repeat-callers string and whose
 * text is the message given at construction.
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
import com.lorvirio.asm.strings.StringResources;

public class RepeatCallersNotification {

    private Context context;
    private String message;

    public RepeatCallersNotification(Context context,String message) {
        this.context = context;
        this.message = message;
    }

    public final void showNotification() {

        String title = StringResources.getString(context,R.string.SA_PROFILE_REPEAT_CALLERS);
        // The content intent wraps an empty Intent that names no component or action.
        Intent intent = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_action_warning)
                        .setLargeIcon(largeIcon)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true);
        builder.setContentIntent(contentIntent);
        NotificationManager notificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 654321 makes each new post replace the previous one instead of stacking,
        // unlike the random ids used for barred calls.
        notificationManager.notify(654321, builder.build());
    }

}
