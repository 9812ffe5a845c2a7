/*
 * Handles phone-state broadcasts for incoming calls. A ringing call from a black-listed number is
 * ended. While the ringer is silent or in vibrate mode, a white-listed caller, or a repeat caller
 * found in the call log, is made audible by vibrating or by playing the default ringtone through
 * the shared RingtonePlayer at a raised music volume. Any later non-ringing state undoes this. It
 * stops the vibration or the player, restores the music volume and ringer mode, and clears the
 * flags. The ringing flag, the call-on-silence flag, the saved music volume and the earlier
 * vibrate mode are kept in AppPreferences, so the ending broadcast can read what the ringing one
 * stored.
 */
package com.lorvirio.asm.incomingcalls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import com.lorvirio.asm.R;
import com.lorvirio.asm.SilencerApp;
import com.lorvirio.asm.counter.RingerController;
import com.lorvirio.asm.notifications.BarredCallNotification;
import com.lorvirio.asm.notifications.RepeatCallersNotification;
import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.preferences.lists.ListEntry;
import com.lorvirio.asm.strings.StringResources;
import com.lorvirio.asm.volume.VolumeUtils;
import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

public class CallBarrer extends BroadcastReceiver {
	/**
	 * Compared against EXTRA_STATE to tell a ringing call from any other state.
	 */
	private static final String ringingState = TelephonyManager.EXTRA_STATE_RINGING;

	private AudioManager audioManager;
	private RingtonePlayer tonePlayer;
	private Vibrator vibrator;
	/**
	 * Both flags are reset at the start of every broadcast.
	 */
	private boolean whiteListed;
	private boolean blockedCall;
	private RingerModeController ringerController;
	private Context context;

	/**
	 * Starts as the unknown-caller string and is replaced by the black-list entry name; endCall
	 * passes it to the blocked-call notification.
	 */
	private String callerName;

	@Override
	public void onReceive(Context context, Intent intent) {
		blockedCall = false;
		whiteListed = false;

		if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
			String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			// Without an incoming number nothing is handled, including the end-of-call restore
			// below.
			if (number == null) return;
			
			audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			ringerController = new RingerModeController(context, audioManager, 
					AppPreferences.isLollipopNotificationMode(context));
			callerName = StringResources.getString(context, R.string.NT_BARRED_CALL_UNKNOWN);
			
			if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(ringingState)) {
				// A repeated RINGING broadcast for the same call is ignored until a non-ringing
				// state clears the stored flag.
				if (AppPreferences.isRinging(context)) return;
				else AppPreferences.setRinging(context, true);
				
				// check incoming call for black/white list
				blockedCall = isBlackListed(context, number);
				// Both lookups run before branching, and the black list takes precedence over the
				// white list.
				whiteListed = isWhiteListed(number);
				
				if (blockedCall) {
					endCall(context, number);
				}
				else if (ringerController.isSilenced(context) || ringerController.isVibrateMode(context)) {
					// Continues only for allow values 0 and 1; SMSBarrer accepts 0 and 2.
					if (AppPreferences.getWhiteListAllows(context) != 0 && AppPreferences.getWhiteListAllows(context) != 1) return;
					
					// && binds tighter than ||: silenced with the white list disabled, or vibrate
					// with the vibrate white list disabled, ends handling.
					if (ringerController.isSilenced(context) && AppPreferences.isDisableWhiteList(context) ||
						ringerController.isVibrateMode(context) && AppPreferences.isDisableWhiteListVibrate(context)) return;
					
					if(AppPreferences.isWhiteListRestrictedActivation(context) &&
							RingerController.getSilencerCount(context) <= 0) return;
					
					if (whiteListed) {
						startRinging(context);
					}
					else if (AppPreferences.isRepeatCallers(context) &&
							!ringerController.isVibrateMode(context) &&
							hasRecentCalls(context, number)) {
						if (AppPreferences.isNotificationRepeatCallers(context)) {
							showCallerName(context, number);
						}
						startRinging(context);
					}
				}
			}
			else {
				// Any state other than ringing (answered or idle) clears the flag and undoes
				// startRinging.
				AppPreferences.setRinging(context, false);
				
				// Set only at the end of startRinging, so calls it did not handle skip the
				// restore.
				if (AppPreferences.isWhiteListedCallOnSilence(context)) {
					// The volume-0 path vibrates only. Below API 28 it never changed the ringer,
					// so the ringer mode is restored only from API 28.
					if (AppPreferences.getWhiteListVolume(context) == 0) {
						vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
				        vibrator.cancel();
				        AppPreferences.setWhiteListedCallOnSilence(context, false);
						AppPreferences.setWhiteListPhoneVibrating(context, false);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
							if (AppPreferences.isWhiteListVibrateMode(context)) {
								AppPreferences.setWhiteListVibrateMode(context, false);
								ringerController.applyRingerMode(AudioManager.RINGER_MODE_VIBRATE);
							}
							else {
								ringerController.applyRingerMode(AudioManager.RINGER_MODE_SILENT);
							}
						}
					}
					else {
						// Restores the music volume that startRinging saved before raising it.
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 
								AppPreferences.getMusicVolume(context), 0);
						
						// The player is static and shared; exceptions from it are ignored so the
						// ringer mode below is still restored.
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
						
						// The saved vibrate flag wins. Otherwise only from API 28, where
						// startRinging switched a silent ringer to normal, is silent set again.
						if (AppPreferences.isWhiteListVibrateMode(context)) {
							AppPreferences.setWhiteListVibrateMode(context, false);
							ringerController.applyRingerMode(AudioManager.RINGER_MODE_VIBRATE);
						}
						else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
							ringerController.applyRingerMode(AudioManager.RINGER_MODE_SILENT);
						}
						
						// Cleared last, so a later non-ringing broadcast does no second restore.
						AppPreferences.setWhiteListedCallOnSilence(context, false);
					}
				}
			}
		}
	}
	
	/**
	 * Vibrate mode with white-list volume 0 returns at once, because the ringer already vibrates
	 * for the call.
	 */
	public void startRinging(Context context) {
		boolean vibMode = ringerController.isVibrateMode(context);
		if (vibMode && AppPreferences.getWhiteListVolume(context) == 0) return;
		
		// From API 28 a silent ringer is made normal before playing. The earlier vibrate flag is
		// saved in either mode so the end of the call can restore it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			if (!vibMode) {
				ringerController.applyRingerMode(AudioManager.RINGER_MODE_NORMAL);
			}
			AppPreferences.setWhiteListVibrateMode(context, vibMode);
		}
		
		// Pattern {0, 1000, 1500} starts at once, vibrates 1000 ms and pauses 1500 ms; repeat
		// index 0 loops it until cancel.
		if (AppPreferences.getWhiteListVolume(context) == 0) {
           vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
           long[] vibPattern = {0, 1000, 1500};
           vibrator.vibrate(vibPattern, 0);
           this.context = context;
           AppPreferences.setWhiteListPhoneVibrating(this.context, true);
		}
		else {
           // Outside notification-listener mode, the vibrate mode is recorded and the ringer is
           // set silent while the ringtone plays; the end-of-call branch sets vibrate again from
           // that flag.
           if (vibMode && !AppPreferences.isLollipopNotificationMode(context)) {
        	   AppPreferences.setWhiteListVibrateMode(context, vibMode);
        	   ringerController.applyRingerMode(AudioManager.RINGER_MODE_SILENT);
           }
           
           // The current music volume is stored before the scaled level replaces it, for restoring
           // at the end of the call.
           AppPreferences.setMusicVolume(context, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
           int scaledVolume = VolumeUtils.getScaledVolume(audioManager, context);
           audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, scaledVolume, 0);
           // Creating a RingtonePlayer stops any ringtone the shared player is still playing
           // before loading the default ringtone.
           tonePlayer = new RingtonePlayer(context, RingtoneManager.TYPE_RINGTONE);
           tonePlayer.play();
       	   // From API 28 the ringtone is also stopped after 20000 ms, even if the call is still
       	   // ringing.
       	   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
       		   Handler handler = new Handler();
       		   handler.postDelayed(stopPlayerTask, 20000);
       	   }
		}
        
        // Marks the call so the non-ringing branch knows there is something to undo.
        AppPreferences.setWhiteListedCallOnSilence(context, true);
	}
	
	/**
	 * RingtonePlayer.stop releases the player only while the media-playing flag is set. A player
	 * the end-of-call branch has already released, clearing that flag, is not released a second
	 * time.
	 */
	final Runnable stopPlayerTask = new Runnable() {
        public void run() {
     	   if (tonePlayer != null) {
     	       tonePlayer.stop();
     	   }
        }
     };
     
     /**
      * Cancels vibration only when the stored vibrating flag is set; context is non-null only
      * after the vibrate path of startRinging.
      */
     final Runnable cancelVibrationTask = new Runnable() {
         public void run() {
        	 if (context != null) {
	        	 try {
		        	 if (AppPreferences.isWhiteListPhoneVibrating(context)) {
		        		 Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		        		 v.cancel();
		        	 }
	        	 }
	        	 catch (Exception ex) {
	        	 }
        	 }
       }
    };

	/**
	 * Ends the call with TelecomManager from API 28 (ANSWER_PHONE_CALLS), and below that through
	 * the hidden getITelephony method, using reflection. Any failure is only logged, and in that
	 * case no notification is shown.
	 */
	private void endCall(Context context, String number) {
		TelephonyManager telephonyService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall();
			} else {
				Method m = Class.forName(telephonyService.getClass().getName())
						.getDeclaredMethod("getITelephony");

				m.setAccessible(true);
				ITelephony telephony = (ITelephony) m
						.invoke(telephonyService);
				telephony.endCall();
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// The blocked-call notification is shown only for black-listed calls, and by default
			// when the notification_block preference was never stored.
			if (blockedCall && prefs.getBoolean("notification_block", true)) {
				new BarredCallNotification(context, callerName, number)
						.showNotification();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Besides the result, a match copies the entry's name into callerName for the notification.
     */
    private boolean isBlackListed(Context context, String number) {
        if (number != null) {
            ListEntry blackListed = SilencerApp.getHelper().findContact("black_list", number);
            
            if (blackListed != null) {
                callerName = blackListed.getName();
                return true;
            }
        }
        return false;
    }
   
   private boolean isWhiteListed(String number) {
		if (number != null) {
			ListEntry whiteListed = SilencerApp.getHelper().findContact("white_list", number);
			if (whiteListed != null) {
				return true;
			}
		}
		return false;
	}
   
   /**
    * Counts the incoming call as 1 and walks the call log newest first, adding 1 per matching
    * number. It stops at the first entry older than the window. Example: 5 minutes and 2 calls;
    * one logged call from the same number 3 minutes ago gives count 2 and returns true. A number
    * of 2 or fewer characters, or no READ_CALL_LOG permission from API 23, gives false.
    */
   private boolean hasRecentCalls(Context context, String number) {
	   long currentMilliseconds = System.currentTimeMillis();
	   
	   if (number == null || number.length() <= 2 ||
			   (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
			   context.checkCallingOrSelfPermission(
						android.Manifest.permission.READ_CALL_LOG) != 
						PackageManager.PERMISSION_GRANTED)) return false;
	   
	   try {
		   Cursor c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " DESC");
		   int count = 1;
		   while (c.moveToNext()) {
			   String num = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
			   long milliseconds = Long.parseLong(c.getString(c.getColumnIndex(
					   CallLog.Calls.DATE)));
			   
			   if (currentMilliseconds - milliseconds > 
			   			AppPreferences.getRepeatCallersMinutes(context) * 60 * 1000) {
				   break;
			   }
			   
			   // PhoneNumberUtils.compare matches numbers despite formatting differences.
			   if (PhoneNumberUtils.compare(number, num)) {
				   count++;
			   }
			   if (count >= AppPreferences.getRepeatCallersCalls(context)) {
			         c.close();
				   return true;
			   }
		   }
		   c.close();
	   } catch(Exception e) {
		   // Any failure reading the log gives false, so the caller stays silenced.
		   System.out.println("DEBUG: Exception when retrieving call log");
	   }
	   
	   return false;
   }
   
   public static void showCallerName(Context context, final String callerNumber) {
       // Looks up the contact name in the background; falls back to the number itself
       Thread notificationThread = new Thread(new Runnable(){
        	@Override
			public void run() {
	    	   String name = callerNumber;
	    	   Cursor contactLookup = null;
	    	   try {
		    	   contactLookup = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, 
		    			    		   Uri.encode(callerNumber)), 
		    			    		   new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME }, 
		    			    		   null, null, null);

		           if (contactLookup != null && contactLookup.moveToFirst()) {
		            name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		           }
	    	   }
	    	   catch (Exception e) {
	    		   
	    	   }
	    	   
	           // The cursor is closed on both the success and exception paths before the
	           // notification, which is shown even when no contact name was found.
	           if (contactLookup != null && !contactLookup.isClosed()) {
	           contactLookup.close();
	           }

	           RepeatCallersNotification rcn = new RepeatCallersNotification(context, name);
	           rcn.showNotification();
			}
           });
        notificationThread.start();
    }
}
