package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the obfuscated support-library NotificationCompat: d is the builder and c the big
 * text style, both on the framework classes.
 */
public class ab {
    private static final String CHANNEL_ID = "default";

    /**
     * The builder. Actions wait in v until build, so clearing v drops them. From API 26 the
     * notifications go to one channel, of low importance because none of them sets a sound.
     */
    public static class d {
        public List<Notification.Action> v = new ArrayList<Notification.Action>();
        private final Notification.Builder builder;

        public d(Context context) {
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getApplicationInfo().loadLabel(context.getPackageManager()),
                        NotificationManager.IMPORTANCE_LOW));
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }
        }

        /** Small icon. */
        public d a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Large icon. */
        public d a(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        /** Title. */
        public d a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Text. */
        public d b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Sub text. */
        public d c(CharSequence text) {
            builder.setSubText(text);
            return this;
        }

        /** Auto cancel. */
        public d b(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** Ongoing. */
        public d a(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        /** Content intent. */
        public d a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Color. */
        public d b(int color) {
            builder.setColor(color);
            return this;
        }

        /** Adds an action button. */
        public d a(int icon, CharSequence title, PendingIntent intent) {
            v.add(new Notification.Action(icon, title, intent));
            return this;
        }

        /** Style. */
        public d a(c style) {
            builder.setStyle(style.style);
            return this;
        }

        /** build. */
        public Notification a() {
            for (Notification.Action action : v) {
                builder.addAction(action);
            }
            return builder.build();
        }
    }

    /** The big text style. */
    public static class c {
        private final Notification.BigTextStyle style = new Notification.BigTextStyle();

        /** Big text. */
        public c a(CharSequence text) {
            style.bigText(text);
            return this;
        }
    }
}
