/*
 * Handles the suspend and resume buttons of the silence notification. SUSPEND sets both suspended
 * flags and schedules a task that clears only the "suspended" flag ten seconds later; RESUME
 * clears both. The silencer is then refreshed, and the notification is reposted with the opposite
 * action, so its button toggles.
 */
package com.lorvirio.asm.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.lorvirio.asm.alarm.SilentReceiver.Mode;
import com.lorvirio.asm.counter.RingerController;
import com.lorvirio.asm.preferences.AppPreferences;

public class NotificationReceiver extends BroadcastReceiver {

    private Context context;

    /**
     * Reads the context field stored by onReceive, so it must run after onReceive has set it.
     */
    final Runnable unsuspendTask = new Runnable() {
        public void run() {
            AppPreferences.setSilenceSuspended(context,false);
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;

        int day = intent.getExtras().getInt("day");
        String name = (String) intent.getExtras().get("name");
        int id = intent.getExtras().getInt("id");
        String action = "SUSPEND";

        // Any other action leaves the flags unchanged and reposts the notification with a SUSPEND
        // button.
        switch (intent.getAction()) {
            case "SUSPEND" :
                action = "RESUME";
                AppPreferences.setSilenceSuspended(context,true);
                try {
                    Handler handler = new Handler();
                    // The handler is tied to the receiving thread; any failure to create it is
                    // ignored, and the suspended flag then stays set.
                    handler.postDelayed(unsuspendTask, 10000);
                } catch (Exception ignored) {}
                AppPreferences.setSilenceHasBeenSuspended(context,true);
                break;
            case "RESUME" :
                AppPreferences.setSilenceSuspended(context,false);
                AppPreferences.setSilenceHasBeenSuspended(context,false);
                break;
        }

        RingerController.refreshSilencer(context);

        SilenceNotification notification = new SilenceNotification(context,day,name,id,action);
        // Mode OFF makes SilenceNotification build the silent-state variant that carries the
        // toggled action button.
        notification.showNotification(Mode.OFF.toString());
    }

}
