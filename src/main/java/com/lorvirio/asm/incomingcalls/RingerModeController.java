package com.lorvirio.asm.incomingcalls;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.service.notification.NotificationListenerService;

import com.lorvirio.asm.lollipop.NotificationListener;
import com.lorvirio.asm.preferences.AppPreferences;

public class RingerModeController {
    private AudioManager audioManager;
    private Context context;
    private boolean useNotificationListener;
    
    public RingerModeController(Context context, AudioManager audioManager,
                          boolean useNotificationListener) {
        this.context = context;
        this.audioManager = audioManager;
        this.useNotificationListener = useNotificationListener;
    }

    public void applyRingerMode(int mode) {
        // In notification-listener mode, silent and normal are done through the interruption
        // filter: all for normal, priority for silent. Vibrate still uses the ringer mode
        // directly.
        if (useNotificationListener && mode != AudioManager.RINGER_MODE_VIBRATE) {
            // the ringer stays normal; the notification listener applies the
            // matching interruption filter instead
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            
            Intent i = new Intent(context, NotificationListener.class);
            int filter = ((mode != AudioManager.RINGER_MODE_SILENT) ?
                    NotificationListenerService.INTERRUPTION_FILTER_ALL : NotificationListenerService.INTERRUPTION_FILTER_PRIORITY);
            
            i.putExtra("filter", filter);
            context.startService(i);
        } else {
            audioManager.setRingerMode(mode);
        }
    }

    public boolean isSilenced(Context context) {
        if (useNotificationListener) {
            // Here silence means the priority interruption filter. On API 21 the stored ringer
            // mode is read instead of the live one.
            return (AppPreferences.getInterruptionFilter(this.context) == NotificationListenerService.INTERRUPTION_FILTER_PRIORITY);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            return (AppPreferences.getRingerMode(context) ==
            		AudioManager.RINGER_MODE_SILENT);
        } else {
           return (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT);
        }
    }
    
    public boolean isVibrateMode(Context context) {
        return (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);
    }
}
