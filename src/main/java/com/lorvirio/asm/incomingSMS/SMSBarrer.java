/*
 * Makes an incoming SMS audible when the ringer is silent or in vibrate mode and the sender is on
 * the white list. onReceive first passes several preference gates, then reads the first message
 * from the intent and checks its sender addresses. For a match, ringForSms either sets vibrate
 * mode (white-list volume 0) or switches to normal mode, saving the ring and notification volumes
 * before raising them. The fields set by onReceive and ringForSms are read by restoreVolumeTask
 * 4000 ms later, which puts the volumes and the earlier vibrate or silent mode back and finishes
 * the pending broadcast.
 */
package com.lorvirio.asm.incomingSMS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.lorvirio.asm.SilencerApp;
import com.lorvirio.asm.counter.RingerController;
import com.lorvirio.asm.incomingcalls.RingerModeController;
import com.lorvirio.asm.incomingcalls.RingtonePlayer;
import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.preferences.lists.ListEntry;
import com.lorvirio.asm.volume.VolumeUtils;

public class SMSBarrer extends BroadcastReceiver {
	/**
	 * Set only by ringForSms, so it stays null until a white-listed message arrives; the tasks
	 * check it before reading preferences.
	 */
	private Context context;
	/**
	 * Captured before the ringer is touched; the tasks use it to pick vibrate or silent when
	 * restoring.
	 */
	private boolean isVibrateMode;
    private Vibrator vibrator;
    private AudioManager audioManager;
    private RingerModeController ringerController;
    /**
     * Both saved volumes are written only when the white-list volume is non-zero, and
     * restoreVolumeTask reads them under that same condition.
     */
    private int savedRingVolume;
	private int savedNotificationVolume;
	/**
	 * Obtained from goAsync in ringForSms and finished by restoreVolumeTask.
	 */
	private PendingResult pendingResult;

    public void onReceive(Context context, Intent intent) {
    	// Continues only for allow values 0 and 2; CallBarrer accepts 0 and 1, so value 0 enables
    	// both receivers.
    	if (AppPreferences.getWhiteListAllows(context) != 0 && AppPreferences.getWhiteListAllows(context) != 2) return;
    	
    	audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    	ringerController = new RingerModeController(context, audioManager, AppPreferences.isLollipopNotificationMode(context));
    	isVibrateMode = ringerController.isVibrateMode(context);
    	
    	// && binds tighter than ||, so either pair stops the receiver: silenced with the white
    	// list disabled, or vibrate mode with the vibrate white list disabled.
    	if (ringerController.isSilenced(context) && AppPreferences.isDisableWhiteList(context) ||
    			isVibrateMode && AppPreferences.isDisableWhiteListVibrate(context)) return;
    	// With restricted activation the silencer count must be positive, so a count of 0 or below
    	// ends here.
    	if(AppPreferences.isWhiteListRestrictedActivation(context) &&
    			RingerController.getSilencerCount(context) <= 0) return;
    	
        // In normal ringer mode there is nothing to override.
        if (!ringerController.isSilenced(context) && !isVibrateMode) return;
        
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            try {
                SmsMessage msg = null;
            	// Only the first message part is read, since only its sender is needed; msg stays
            	// null when the intent carries no parts.
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            		if(messages.length > 0) {
            			msg = messages[0];
            		}
            	}
            	else {
                    Object pdus[] = (Object[])bundle.get("pdus");
                    if(pdus.length > 0) {
                    	msg = SmsMessage.createFromPdu((byte[])pdus[0]);
                    }
            	}
                
                // A match on either the display address or the raw originating address is enough.
                if (msg != null && (isWhiteListed(msg.getDisplayOriginatingAddress()) || 
                		isWhiteListed(msg.getOriginatingAddress()))) {
                	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                		ringForSms(context);
                	}
                	else {
	                	ringForSms(context);
                	}
                }
            } catch(Exception e) {}
        }
    }
    
   /**
    * A null number is never listed; otherwise any entry found in the white_list table counts as a
    * match.
    */
   private boolean isWhiteListed(String number) {
	if (number != null) {
		ListEntry whiteListed = SilencerApp.getHelper().findContact("white_list", number);
		if (whiteListed != null) {
			return true;
		}
	}
	return false;
}
   
   private void ringForSms(Context context) {
   	   this.context = context;
   	   // Volume 0 means vibration only, set straight on the AudioManager instead of through the
   	   // controller, so no volumes are saved.
   	   if (AppPreferences.getWhiteListVolume(context) == 0) {
	   	   audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
	   	}
	   	else {
	   	   ringerController.applyRingerMode(AudioManager.RINGER_MODE_NORMAL);
	   	   // Volumes are read after the switch to normal, so the values restored later are those
	   	   // in effect in normal mode.
	   	   savedRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
	       savedNotificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
	       // One computed level is applied to both the ring and notification streams.
	       int volume = VolumeUtils.getRingVolume(audioManager, context);
	       audioManager.setStreamVolume(AudioManager.STREAM_RING, volume, 0);
	       audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, 0);
	   	}
    	// After 4000 ms the volumes and the earlier silent or vibrate mode are restored. The
    	// broadcast is kept pending until then, so the process stays alive for the task.
    	pendingResult = goAsync();
    	// The Handler uses the looper of the thread running the receiver, so the restore runs on
    	// that thread.
    	Handler handler = new Handler();
	    handler.postDelayed(restoreVolumeTask, 4000);
   }
   
   /**
    * Undoes ringForSms in reverse: volumes first (only in the non-zero case), then vibrate or
    * silent mode, and finally finishes the broadcast kept alive by goAsync.
    */
   final Runnable restoreVolumeTask = new Runnable() {
       public void run() {
    	   if (context != null && AppPreferences.getWhiteListVolume(context) != 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_RING, savedRingVolume, 0);
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, savedNotificationVolume, 0);
    	   }
    	   if (ringerController != null) {
	           if (isVibrateMode) {
	               ringerController.applyRingerMode(AudioManager.RINGER_MODE_VIBRATE);
	           }
	           else {
	        	   ringerController.applyRingerMode(AudioManager.RINGER_MODE_SILENT);
	           }
	       }
    	   if (pendingResult != null) pendingResult.finish();
       }
    };
    
    /**
     * Stops a white-listed alert: cancels vibration in the volume-0 case; otherwise restores the
     * saved music volume, releases the shared RingtonePlayer media player, and returns the ringer
     * to vibrate or silent.
     */
    final Runnable stopAlarmTask = new Runnable() {
       public void run() {
    	   if (context != null && AppPreferences.getWhiteListVolume(context) == 0) {
    		   vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
       	       vibrator.cancel();
    	   }
    	   else {
    		   audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 
    				   AppPreferences.getMusicVolume(context), 0);
    		   
    		   MediaPlayer mp = RingtonePlayer.getPlayer();
         	   if (mp != null) {
         		   try {
	         		   mp.stop();
	         		   mp.reset();
	         		   mp.release();
	         		   AppPreferences.setWhiteListMediaPlaying(context, false);
         		   }
         		   catch (Exception e) {
         		   }
         	   }
           
	           if (ringerController != null) {
	               if (isVibrateMode) {
	        	       ringerController.applyRingerMode(AudioManager.RINGER_MODE_VIBRATE);
	               }
	               else {
	            	   ringerController.applyRingerMode(AudioManager.RINGER_MODE_SILENT);
	               }
	           }
    	   }
       }
    };
}
