/*
 * Manages the whitelist ring volume kept in AppPreferences and converts it for the ring or music
 * stream. setDefaultVolume fills the preference once. The getters read it back, except in Lollipop
 * notification mode, where the current ring stream level is used instead.
 */
package com.lorvirio.asm.volume;

import android.content.Context;
import android.media.AudioManager;

import com.lorvirio.asm.preferences.AppPreferences;

public class VolumeUtils {

    public static void setDefaultVolume(Context context)
    {
        // Runs only while no volume is stored, so a value already saved is kept.
        if(!AppPreferences.hasWhiteListVolume(context))
        {
            // A vibrate whitelist ringer mode stores a volume of 0.
            if(AppPreferences.hasWhiteListRingerMode(context) && AppPreferences.getWhiteListRingerMode(context) == AudioManager.RINGER_MODE_VIBRATE)
                AppPreferences.setWhiteListVolume(context, 0);
            else
            {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int preferredVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);

                try
                {
                    // Half the maximum, rounded up, so a maximum of 7 gives 4. In normal ringer
                    // mode the current ring level replaces it, and an exception keeps the value
                    // assigned last.
                    preferredVolume = (int) Math.ceil(((double) audioManager.getStreamMaxVolume(AudioManager.STREAM_RING) / 2));

                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
                        preferredVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                }
                catch (Exception e)
                {

                }

                AppPreferences.setWhiteListVolume(context, preferredVolume);
            }
        }
    }


    public static int getScaledVolume(AudioManager audioManager, Context context)
    {
        int whitelisted = AppPreferences.getWhiteListVolume(context);

        if(AppPreferences.isLollipopNotificationMode(context))
        {
            // In vibrate mode the ringer is switched to normal just long enough to read the ring
            // level, then set back to vibrate.
            if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
            {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                whitelisted = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            }
            else
                whitelisted = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        }

        final int musicMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final int ringMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);

        // Rescales the ring level to the music range: level 4 with a music maximum of 15 and a
        // ring maximum of 7 gives ceil(60 / 7) = 9.
        return (int)Math.ceil((double) whitelisted * musicMaxVolume / ringMaxVolume);
    }


    public static int getRingVolume(AudioManager audioManager, Context context)
    {
        int whitelisted = AppPreferences.getWhiteListVolume(context);

        // Unlike getScaledVolume, this reads the ring level without changing the ringer mode, and
        // it returns the level unscaled.
        if (AppPreferences.isLollipopNotificationMode(context))
            whitelisted = audioManager.getStreamVolume(AudioManager.STREAM_RING);

        return whitelisted;
    }

}
