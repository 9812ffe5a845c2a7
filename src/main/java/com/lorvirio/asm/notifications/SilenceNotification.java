/*
 * Builds and posts the single silence-status notification under id 0, which cancelNotification
 * removes. showNotification picks the title, text, sub-text and icon from the silence name and
 * mode. In OFF mode the text is the remaining time, taken from the next calendar event or from the
 * stored range. When an OFF notification qualifies, it gets one broadcast button wired to
 * NotificationReceiver, or for the calendar id to NotificationCalendarReceiver. The button carries
 * day, name, id and the action string, so the receiver can repost the toggled state.
 */
package com.lorvirio.asm.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.lorvirio.asm.MainActivity;
import com.lorvirio.asm.R;
import com.lorvirio.asm.SilencerApp;
import com.lorvirio.asm.alarm.SilentReceiver.Mode;
import com.lorvirio.asm.calendar.CalendarEvent;
import com.lorvirio.asm.calendar.CalendarQuery;
import com.lorvirio.asm.counter.RingerController;
import com.lorvirio.asm.database.RangeDatabase;
import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.strings.StringResources;
import com.lorvirio.asm.volume.TimeUtils;

public class SilenceNotification {

    private Context context;
    private int silenceId;
    private String name;
    private int day;
    private String action;

    /**
     * action is the broadcast action the button sends, "SUSPEND" or "RESUME" as handled by
     * NotificationReceiver; the database lookup uses the absolute value of silenceId.
     */
    public SilenceNotification(Context context,int day,String name,int silenceId,String action) {
        this.context = context;
        this.silenceId = silenceId;
        this.day = day;
        this.name = name;
        this.action = action;
    }

    /**
     * mode is compared with Mode.OFF.toString(); any other non-null value gives the plain
     * end-of-silence notification with the volume-up icon and no button.
     */
    public final void showNotification(String mode) {

        if (mode == null) return;

        String title = StringResources.getString(context, R.string.PS_TITLE);

        // A non-empty name that does not start with the localized template prefix becomes the
        // title; template-style and empty names keep the app title.
        if (name != null && !name.equals("") && !name.startsWith(StringResources.getString(context,R.string.SILENCE_NAME_TEMPLATE))) {
            title = name;
        }

        // The stored English default names are swapped for their localized forms.
        if (title.equals("Weekly silence")) title = StringResources.getString(context,R.string.MA_WEEKLY_SILENCE);
        if (title.equals("Single silence")) title = StringResources.getString(context,R.string.MA_SINGLE_SILENCE);

        String subText = StringResources.getString(context, R.string.NT_END);
        int icon = R.drawable.ic_volume_up;
        String message;

        if (mode.equals(Mode.OFF.toString())) {
            String remaining = getRemainingText(silenceId);
            subText = StringResources.getString(context, R.string.NT_START);
            // When no remaining time can be described, getRemainingText returns "" and the start
            // sub-text doubles as the main text.
            message = remaining.equals("") ? subText : remaining;
            icon = R.drawable.ic_volume_off;
        } else {
            message = subText;
        }

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for opening the main
        // screen.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(icon)
                        .setLargeIcon(largeIcon)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setSubText(subText)
                        .setAutoCancel(true);
        builder.setContentIntent(contentIntent);

        if (mode.equals(Mode.OFF.toString())) {

            // The suspend or finish button appears only with at most one active silencer, the main
            // screen paused and no widget silence set; otherwise a plain notification is posted.
            if (RingerController.getSilencerCount(context) <= 1) {
                if (AppPreferences.isMainActivityPaused(context)) {
                    if (!AppPreferences.hasWidgetSilentEndTime(context)) {
                        try {
                            builder.mActions.clear();
                            builder.setColor(ContextCompat.getColor(context,R.color.colorPrimary));
                        } catch (Exception ignored) {}

                        // id 99999 marks a silence that comes from the calendar
                        Class<?> receiver = NotificationReceiver.class;
                        if (silenceId == 99999) receiver = NotificationCalendarReceiver.class;

                        // The extras mirror this notification's fields so the receiver can rebuild
                        // it with the toggled action.
                        Intent suspendIntent = new Intent(context, receiver);
                        suspendIntent.putExtra("day", day);
                        suspendIntent.putExtra("name", name);
                        suspendIntent.putExtra("id", silenceId);
                        suspendIntent.setAction(this.action);
                        // The fixed request code 999999 with FLAG_UPDATE_CURRENT means reposting
                        // with the same receiver and action updates the extras of the existing
                        // PendingIntent.
                        PendingIntent suspend = PendingIntent.getBroadcast(context,999999,suspendIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        String actionText = StringResources.getString(context,R.string.SA_NOTIFICATION_SUSPEND);
                        if (silenceId == 99999) actionText = StringResources.getString(context,R.string.SA_NOTIFICATION_FINISH);
                        int actionIcon = R.drawable.ic_pause_circle_outline;
                        int smallIcon = icon;

                        // In the suspended state (the button sends RESUME), the notification shows
                        // a play button, a pause small icon and a badge on the title, and tapping
                        // it opens nothing.
                        if (action.equals("RESUME")) {
                            actionText = StringResources.getString(context,R.string.SA_NOTIFICATION_RESUME);
                            actionIcon = R.drawable.ic_play_circle_outline;
                            smallIcon = R.drawable.ic_pause_circle_outline;
                            title = title + " [" + StringResources.getString(context,R.string.MA_SCHEDULE_BADGE) + "]";
                            builder.setContentIntent(null);
                        }

                        builder
                                .setContentTitle(title)
                                .setSmallIcon(smallIcon)
                                .addAction(actionIcon,actionText,suspend);

                        // A persistent start notification cannot be swiped away and loses its tap
                        // target, whatever its suspended state.
                        if (AppPreferences.isNotificationStartPersistent(context)) {
                            builder.setOngoing(true);
                            builder.setContentIntent(null);
                        }

                    }
                }
            }
        }
        NotificationManager notificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is shared by every silence notification, so each post replaces the previous one.
        notificationManager.notify(0, builder.build());
    }

    /**
     * Returns "" whenever nothing can be described, including on any exception. For the calendar
     * id, the text is the "till" prefix plus the formatted event end, used only when that format
     * is non-empty. Otherwise the range row's "max" column is passed with day to describeRange.
     */
    private String getRemainingText(int silenceId) {
        String text = "";
        try {
            if (silenceId == 99999) {
                CalendarEvent event = CalendarQuery.findNextEvent(context);
                if (event != null) {
                    if (!TimeUtils.formatTimestamp(context, event.getEnd()).equals(""))
                        text = StringResources.getString(context, R.string.NT_START_TILL) + " " + TimeUtils.formatTimestamp(context, event.getEnd());
                }
            } else {
                RangeDatabase database = SilencerApp.getHelper();
                // Negative ids read the same row as their absolute value, e.g. -7 and 7 both query
                // row 7.
                Cursor cursor = database.queryById(Math.abs(silenceId));
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    int max = cursor.getInt(cursor.getColumnIndex("max"));
                    text = database.describeRange(day, max);
                }
                cursor.close();
            }
        } catch (Exception ignored) {}
        return text;
    }

    /**
     * Any exception while cancelling id 0 is ignored.
     */
    public static void cancelNotification(Context context) {
        try {
            NotificationManager notificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(0);
        } catch (Exception ignored) {}
    }
}
