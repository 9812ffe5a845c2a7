package com.lorvirio.asm.incomingcalls;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

import com.lorvirio.asm.preferences.AppPreferences;

public class RingtonePlayer {
    /**
     * The player is static so receivers can stop a ringtone started by a different instance. Each
     * new RingtonePlayer stops a playing one and then replaces it.
     */
    private static MediaPlayer player = null;
    private Context context;
    public static MediaPlayer getPlayer() {
    	return player;
    }
    public RingtonePlayer(Context context, int ringtoneType) {
        this.context = context;
        stop();
        try {
            player = MediaPlayer.create(context, RingtoneManager.getDefaultUri(ringtoneType));
        }
        catch (Exception e) {
        }
    }

    public void play() {
    	AppPreferences.setWhiteListMediaPlaying(context, true);
        if (player != null) player.start();
    }

    public void stop() {
        // The playing flag keeps a player that was already released elsewhere from being stopped a
        // second time.
        if (player != null && AppPreferences.isWhiteListMediaPlaying(context)) {
        	player.stop();
        	player.reset();
        	player.release();
        }
        AppPreferences.setWhiteListMediaPlaying(context, false);
    }
}
