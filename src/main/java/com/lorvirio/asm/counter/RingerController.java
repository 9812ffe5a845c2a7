/*
 * Decides the ringer mode from due schedule entries, a running calendar event and a widget
 * silence, then applies it together with media, Wi-Fi and Bluetooth settings. refreshSilencer is
 * the entry point: while no silence is counted it snapshots the user's ringer, music volume and
 * radio states, then collects entries due now and computes the mode. saveState then either applies
 * the silence or takes a fallback path that restores the snapshot, and stores the running-silence
 * count. That count links successive calls, since the snapshot is taken only while it is 0. All
 * methods are static and keep their state in the default SharedPreferences, including
 * "current_silencer_*" keys used to recognise changes the silencer made itself.
 */
package com.lorvirio.asm.counter;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;

import com.lorvirio.asm.SilencerApp;
import com.lorvirio.asm.lollipop.NotificationListener;
import com.lorvirio.asm.notifications2.NotificationAccess;
import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.ui.dialog.AlarmItem;
import com.lorvirio.asm.volume.SdkChecks;
import com.lorvirio.asm.volume.TimeUtils;

import java.util.ArrayList;

public class RingerController {

    /**
     * Number of active silence sources stored by saveState; reads 0 before it is first written.
     */
    public static int getSilencerCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("running_silences", 0);
    }

    /**
     * Appends a calendar item to the caller's list when a calendar event is running, so the list
     * may grow by one during this call.
     */
    public static int computeRingerMode(Context context, ArrayList<AlarmItem> items) {
        int ringerMode = AudioManager.RINGER_MODE_NORMAL;
        if (AppPreferences.isCalendarRunning(context)) {
            // This item represents a running calendar event. It vibrates only when calendar
            // silent mode is off, so it lowers the mode to vibrate rather than silent.
            items.add(new AlarmItem("", 0, 0, 0, AlarmItem.AlarmState.ACTIVE,
                    false, 0, Long.MAX_VALUE, !AppPreferences.isCalendarSilentMode(context)));
        }
        // Base mode: a widget silence gives VIBRATE or SILENT according to widget mode. Otherwise
        // it is NORMAL when SdkChecks.isLollipop() is true or items exist. Only before Lollipop
        // with no items is the backed-up ringer_mode_init used. The item loop can only lower this
        // base.
        if (AppPreferences.hasWidgetSilentEndTime(context)) {
            if (AppPreferences.isWidgetMode(context))
                ringerMode = AudioManager.RINGER_MODE_VIBRATE;
            else
                ringerMode = AudioManager.RINGER_MODE_SILENT;
        } else if (SdkChecks.isLollipop() || (!SdkChecks.isLollipop() && items.size() > 0)) {
            ringerMode = AudioManager.RINGER_MODE_NORMAL;
        } else {
            ringerMode = PreferenceManager.getDefaultSharedPreferences(context)
                    .getInt("ringer_mode_init", AudioManager.RINGER_MODE_NORMAL);
        }

        // Any silent item wins and gives SILENT. Vibrate items can only take NORMAL down to
        // VIBRATE. For example, items vibrate, silent, vibrate end at SILENT.
        for (int i = 0; i < items.size(); i++) {
            //a silent item forces silent, a vibrate item drops normal to vibrate
            if (items.get(i).isEnabled()) {
                // A widget-chosen SILENT stays SILENT, since vibrate items change only NORMAL.
                if (ringerMode == AudioManager.RINGER_MODE_NORMAL)
                    ringerMode = AudioManager.RINGER_MODE_VIBRATE;
            } else
                ringerMode = AudioManager.RINGER_MODE_SILENT;
        }
        return ringerMode;
    }

    /**
     * Returns an empty list, never null, when the schedule is disabled; otherwise it returns
     * today's active entries that report isDueNow.
     */
    public static ArrayList<AlarmItem> getEnabledAlarms(Context context) {
        ArrayList<AlarmItem> items = new ArrayList<>();
        if (AppPreferences.isScheduleEnabled(context)) {
            int day = TimeUtils.getTodayWeekday();
            ArrayList<AlarmItem> entries = SilencerApp.getHelper().getActiveByDay(day);
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).isDueNow()) {
                    items.add(entries.get(i));
                }
            }
        }
        return items;
    }

    public static void refreshSilencer(Context context) {
        //common initialization
        if (getSilencerCount(context) == 0) {
            // The snapshot is taken only when no silence was counted, so it records the user's
            // state rather than one the silencer applied.
            backupRingerState(context);
        }
        //calc alarms
        ArrayList<AlarmItem> items = getEnabledAlarms(context);
        //ignore that if suspended
        if (AppPreferences.isSilenceSuspended(context))
            items.clear();
        //count taken before the calendar item may be added
        int alarmCount = items.size();
        // Suspension empties only the schedule items; a running calendar event and a widget
        // silence still affect the mode.
        int ringerMode = computeRingerMode(context, items);
        // alarmCount excludes the calendar item, because calendarRunning counts it separately in
        // saveState.
        saveState(context, alarmCount, ringerMode);
    }

    /**
     * If any source is active, the mode is applied with media and radio settings; if none is, the
     * fallback restores the user's state.
     */
    private static void saveState(Context context, int alarmCount, int ringerMode) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        //changing volume, wifi, bluetooth
        int widgetRunning = AppPreferences.hasWidgetSilentEndTime(context) ? 1 : 0;
        int calendarRunning = AppPreferences.isCalendarRunning(context) ? 1 : 0;
        if (alarmCount + widgetRunning + calendarRunning > 0) {
            applyModeSettings(context, ringerMode);
        } else {
            applyFallbackMode(context, ringerMode);
        }
        //counting silences
        if (alarmCount < 0)
            alarmCount = 0;
        // Example: two due entries plus a running calendar event give 3; the next refresh backs up
        // again only after this drops to 0.
        int count = alarmCount + widgetRunning + calendarRunning;
        sPref.edit().putInt("running_silences", count).apply();
    }

    /**
     * SILENT is saved as NORMAL so a later restore never leaves the phone silent; music volume and
     * the Wi-Fi and Bluetooth on-states are saved alongside it.
     */
    private static void backupRingerState(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        if (ringerMode == AudioManager.RINGER_MODE_SILENT)
            ringerMode = AudioManager.RINGER_MODE_NORMAL;
        sPref.edit().putInt("ringer_mode_init", ringerMode).apply();
        sPref.edit().putInt("stream_volume", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)).apply();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Any Wi-Fi state other than DISABLED, including enabling, counts as on.
        if (wifiManager != null)
            sPref.edit().putBoolean("wifi_state", wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED).apply();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null)
            sPref.edit().putBoolean("bluetooth_state", adapter.isEnabled()).apply();
    }

    /**
     * Changes the ringer, then applies the matching media, Wi-Fi and Bluetooth preferences for
     * SILENT or VIBRATE; other modes change only the ringer.
     */
    private static void applyModeSettings(Context context, int ringerMode) {
        changeRingerMode(context, ringerMode);
        // SILENT uses the plain preferences and VIBRATE the *Vibrate ones; a preference that is
        // off restores the feature rather than leaving it as it is.
        if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
            //applying and caching settings
            if (AppPreferences.isDisableMedia(context))
                muteStream(context);
            else
                unmuteStream(context);
            //wifi
            if (AppPreferences.isDisableWifi(context)) {
                disableWifi(context);
            } else
                enableWifi(context);
            //bluetooth
            if (AppPreferences.isDisableBluetooth(context)) {
                disableBluetooth(context);
            } else
                enableBluetooth(context);
        } else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            //applying and caching settings
            if (AppPreferences.isDisableMediaVibrate(context))
                muteStream(context);
            else
                unmuteStream(context);
            //wifi
            if (AppPreferences.isDisableWifiVibrate(context)) {
                disableWifi(context);
            } else
                enableWifi(context);
            //bluetooth
            if (AppPreferences.isDisableBluetoothVibrate(context)) {
                disableBluetooth(context);
            } else
                enableBluetooth(context);
        }
    }

    private static void applyFallbackMode(Context context, int ringerMode) {
        applyRingerModeSafely(context, ringerMode);
        restoreRadios(context);
    }

    /**
     * Restores only the features that a silent or vibrate preference controls, so the others stay
     * as the user left them.
     */
    private static void restoreRadios(Context context) {
        if (AppPreferences.isDisableMedia(context) || AppPreferences.isDisableMediaVibrate(context))
            unmuteStream(context);
        if (AppPreferences.isDisableWifi(context) || AppPreferences.isDisableWifiVibrate(context))
            enableWifi(context);
        if (AppPreferences.isDisableBluetooth(context) || AppPreferences.isDisableBluetoothVibrate(context))
            enableBluetooth(context);
    }

    /**
     * Stores the mode read back from AudioManager, not the requested one, so applyRingerModeSafely
     * can tell whether the user has changed it since.
     */
    private static void setRingerModeAndSave(Context context, int ringerMode) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setRingerMode(ringerMode);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("current_silencer_ringer_mode", audioManager.getRingerMode()).apply();
    }

    public static void changeRingerMode(Context context, int ringerMode) {
        // Nothing changes when NotificationAccess.requestNotificationAccess(context, false)
        // returns false.
        if (!NotificationAccess.requestNotificationAccess(context, false))
            return;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // In Lollipop notification mode, silence is expressed through NotificationListener's
        // interruption filter: PRIORITY for SILENT and ALL otherwise. A VIBRATE ringer is first
        // moved to NORMAL unless VIBRATE is the target.
        if (SdkChecks.isLollipop() && AppPreferences.isLollipopNotificationMode(context)) {
            AppPreferences.setInterruptionFilter(context, NotificationListenerService.INTERRUPTION_FILTER_PRIORITY);
            if (ringerMode != AudioManager.RINGER_MODE_VIBRATE &&
                    audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
            Intent intent = new Intent(context, NotificationListener.class);
            int filter = NotificationListenerService.INTERRUPTION_FILTER_ALL;
            if (ringerMode == AudioManager.RINGER_MODE_SILENT)
                filter = NotificationListenerService.INTERRUPTION_FILTER_PRIORITY;
            intent.putExtra("filter", filter);
            context.startService(intent);
            AppPreferences.setInterruptionFilter(context, filter);
            //only vibrate still needs the ringer mode change below
            if (ringerMode != AudioManager.RINGER_MODE_VIBRATE)
                return;
        }
        // On API 21 exactly, the mode stored in AppPreferences decides whether to act, not the
        // device's current mode.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP && AppPreferences.getRingerMode(context) != ringerMode) {
            setRingerModeAndSave(context, ringerMode);
            AppPreferences.setRingerMode(context, ringerMode);
        } else {
            // The ring volume is saved only while the ringer is NORMAL, which gives
            // applyRingerModeSafely an audible value to restore.
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                AppPreferences.setRingVolume(context, audioManager.getStreamVolume(AudioManager.STREAM_RING));
            }
            if (audioManager.getRingerMode() != ringerMode) {
                // On API 22, a change from VIBRATE to SILENT passes through NORMAL first.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 && audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE &&
                        ringerMode == AudioManager.RINGER_MODE_SILENT)
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                setRingerModeAndSave(context, ringerMode);
            }
        }
    }

    /**
     * Restores a ringer mode when no silence is active. Before Lollipop it acts only if the device
     * still shows the mode the silencer last set; when SdkChecks.isLollipop() is true it acts
     * regardless.
     */
    public static void applyRingerModeSafely(Context context, int ringerMode) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        //only act while the ringer mode is still the one set by the silencer
        boolean changedByUser = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("current_silencer_ringer_mode", AudioManager.RINGER_MODE_NORMAL) != audioManager.getRingerMode();
        if (SdkChecks.isLollipop() || !changedByUser) {
            if (SdkChecks.isLollipop() && AppPreferences.isLollipopNotificationMode(context)) {
                int filter = NotificationListenerService.INTERRUPTION_FILTER_ALL;
                if (ringerMode == AudioManager.RINGER_MODE_SILENT)
                    filter = NotificationListenerService.INTERRUPTION_FILTER_PRIORITY;
                // The listener service is started only when the filter differs from the stored
                // one, so repeated refreshes do not restart it.
                if (AppPreferences.getInterruptionFilter(context) != filter) {
                    if (!NotificationAccess.requestNotificationAccess(context, false))
                        return;
                    Intent intent = new Intent(context, NotificationListener.class);
                    intent.putExtra("filter", filter);
                    context.startService(intent);
                }
                AppPreferences.setInterruptionFilter(context, filter);
                // Continues only while the device is in VIBRATE, so that the ringer is set below.
                if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE)
                    return;
            }
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP && AppPreferences.getRingerMode(context) != ringerMode) {
                audioManager.setRingerMode(ringerMode);
                AppPreferences.setRingerMode(context, ringerMode);
            } else if (audioManager.getRingerMode() != ringerMode || AppPreferences.getRingerMode(context) != ringerMode) {
                // Acts when either the device mode or the stored mode differs. After landing in
                // NORMAL, the ring volume saved by changeRingerMode is put back, e.g. from 0 to 5.
                audioManager.setRingerMode(ringerMode);
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL &&
                        audioManager.getStreamVolume(AudioManager.STREAM_RING) != AppPreferences.getRingVolume(context))
                    audioManager.setStreamVolume(AudioManager.STREAM_RING,
                            AppPreferences.getRingVolume(context), 0);
            }
        }
    }

    private static void muteStream(Context context) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Only an actual mute records current_silencer_stream_volume, the read-back level,
            // which unmuteStream uses to recognise its own mute; exceptions are ignored.
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putInt("current_silencer_stream_volume", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)).apply();
            }
        } catch (Exception ignored) {
        }
    }

    private static void unmuteStream(Context context) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
            // Restores the backed-up stream_volume only while music is still at 0 and equals the
            // recorded mute level. Example: after a mute recorded as 0, a volume of 0 restores a
            // saved 7, but if the user raised it to 3 nothing changes. With neither key written
            // both read 5, so a volume of 0 is left alone.
            if (sPref.getInt("current_silencer_stream_volume", 5) == audioManager.getStreamVolume(
                    AudioManager.STREAM_MUSIC) && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        sPref.getInt("stream_volume", 5), 0);
            }
        } catch (Exception ignored) {
        }
    }

    private static void disableWifi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null)
            return;
        // Acts only when Wi-Fi is not already disabled.
        if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED)
            wifiManager.setWifiEnabled(false);
    }

    private static void enableWifi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null)
            return;
        // Acts only from the disabled state; the backed-up wifi_state decides the new value, true
        // when never saved, so Wi-Fi comes back only if it was on before.
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED)
            wifiManager.setWifiEnabled(PreferenceManager.getDefaultSharedPreferences(context).
                    getBoolean("wifi_state", true));
    }

    private static void disableBluetooth(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Devices without a Bluetooth adapter return here; otherwise only an enabled adapter is
        // turned off.
        if (adapter == null)
            return;
        if (adapter.isEnabled())
            adapter.disable();
    }

    private static void enableBluetooth(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return;
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Turns Bluetooth on only when it is off and the backup recorded it as on; without a
        // backup the default false leaves it off.
        if (!adapter.isEnabled() && sPref.getBoolean("bluetooth_state", false))
            adapter.enable();
    }
}
