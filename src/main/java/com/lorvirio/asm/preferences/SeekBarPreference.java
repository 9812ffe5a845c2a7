/*
 * Shows a ring-volume slider with a mute icon button and stores the chosen level as the white-list
 * volume in AppPreferences. Releasing the slider and tapping the icon both save the value, then
 * play a two-second ringtone preview through the music stream. The music volume is saved before
 * the preview and restored when it stops. lastVolume remembers the last non-zero level so the icon
 * can unmute to it. The int handled by persistValue is stored under the preference's own key,
 * apart from the white-list volume.
 */
package com.lorvirio.asm.preferences;

import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.Preference;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.lorvirio.asm.R;
import com.lorvirio.asm.incomingcalls.RingtonePlayer;
import com.lorvirio.asm.volume.ImageButtonUtils;
import com.lorvirio.asm.volume.ThemeUtils;
import com.lorvirio.asm.volume.VolumeUtils;

@SuppressWarnings("unused")
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private ImageButton iconButton;
    private SeekBar seekBar;
    private Context context;
    private View view;
    /**
     * Value last passed to persistValue; it serves as the fallback when the persisted int is
     * restored.
     */
    private int currentValue;
    private Handler handler;
    private RingtonePlayer player;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public SeekBarPreference(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Rebuilds the row each time the view is created: the slider's maximum follows the ring
     * stream's maximum, and its progress starts from the stored white-list volume.
     */
    @Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = layoutInflater.inflate(R.layout.preference_seekbar, parent, false);

        seekBar = (SeekBar) view.findViewById(R.id.ps_seekbar);
        iconButton = (ImageButton) view.findViewById(R.id.ps_icon);
        iconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon button toggles mute: from 0 it restores lastVolume, otherwise it keeps
                // the current volume as lastVolume and sets 0.
                int newVolume = 0;
                if (seekBar.getProgress() == 0) newVolume = lastVolume;
                else lastVolume = seekBar.getProgress();
                seekBar.setProgress(newVolume);
                AppPreferences.setWhiteListVolume(context, seekBar.getProgress());
                previewVolume(seekBar.getProgress());
                notifyChanged();
            }
        });

        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        seekBar.setMax(manager.getStreamMaxVolume(AudioManager.STREAM_RING));
        int loadedVolume = loadVolume();
        seekBar.setProgress(loadedVolume);
        // A stored 0 leaves lastVolume at its default of 1, so the first unmute sets volume 1.
        if (loadedVolume != 0) lastVolume = loadedVolume;
        seekBar.setOnSeekBarChangeListener(this);

        if (ThemeUtils.isLightTheme(context)) ImageButtonUtils.tintButton(context,iconButton,R.attr.text_color);
        return view;
    }

    /**
     * Zero shows the vibration icon and any other value the volume icon; the tint is reapplied
     * after every swap.
     */
    private void updateIcon(int value) {
        int iconId = R.drawable.ic_volume_up;
        if(value == 0) iconId = R.drawable.ic_vibration;
        iconButton.setImageDrawable(ContextCompat.getDrawable(context, iconId));
        ImageButtonUtils.tintButton(getContext(),iconButton,R.attr.text_color);
    }

    /**
     * Starts at 1 so that unmuting never restores 0.
     */
    private int lastVolume = 1;

    private int loadVolume() {
        int value = AppPreferences.getWhiteListVolume(context);
        updateIcon(value);
        return value;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Vibrates for 200 ms when progress reaches 0 while the stored volume is still non-zero.
        // This also fires on the icon button's setProgress(0), since that button saves the value
        // afterwards.
        if (AppPreferences.getWhiteListVolume(context) != 0) {
            if (progress == 0) {
                try {
                    ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
                } catch (Exception ignored) {}
            }
        }
        updateIcon(progress);
    }

    public void onStartTrackingTouch(SeekBar seekBar) {}

    public void onStopTrackingTouch(SeekBar seekBar) {
        // Before saving, a non-zero stored volume becomes lastVolume, e.g. dragging from 5 to 0
        // leaves lastVolume at 5 for the icon to restore.
        if (AppPreferences.getWhiteListVolume(context) != 0) lastVolume = AppPreferences.getWhiteListVolume(context);
        AppPreferences.setWhiteListVolume(context,seekBar.getProgress());
        previewVolume(seekBar.getProgress());
        notifyChanged();
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // With restoreValue, the persisted int is read with currentValue as its fallback;
        // otherwise defaultValue is cast to Integer.
        persistValue(restoreValue ? getPersistedInt(currentValue) : (Integer) defaultValue);
    }

    /**
     * Writes only when the preference is persistent, and redraws only when the value changes.
     */
    public void persistValue(int value) {
        if (shouldPersist()) persistInt(value);
        if (value != currentValue) {
            currentValue = value;
            notifyChanged();
        }
    }

    /**
     * Posted two seconds after a preview starts to end it.
     */
    final Runnable stopRunnable = new Runnable() {
        public void run() {
            stopPreview();
        }
    };

    /**
     * When the media-playing flag is set, the pending stop is removed and the running preview
     * stopped first, which clears the flag. A volume of 0 plays nothing.
     */
    private void previewVolume(int volume) {

        if (AppPreferences.isWhiteListMediaPlaying(context)) {
            if (handler != null) handler.removeCallbacks(stopRunnable);
            stopPreview();
        }

        if ((volume != 0) && !AppPreferences.isWhiteListMediaPlaying(context)) {
            try {
                final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // The current music volume is saved so stopPreview can put it back.
                AppPreferences.setMusicVolume(context, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, VolumeUtils.getScaledVolume(audioManager, context), 0);
                player = new RingtonePlayer(context, RingtoneManager.TYPE_RINGTONE);
                player.play();
                handler = new Handler();
                // Each preview gets a new Handler, and stopRunnable ends it after 2000 ms; any
                // exception while starting is ignored.
                handler.postDelayed(stopRunnable, 2000);
            } catch (Exception ignored) {}
        }

    }

    /**
     * The music volume is restored and the flag cleared even when no player was stopped.
     */
    private void stopPreview() {
        if ((player != null) && (AppPreferences.isWhiteListMediaPlaying(context))) {
            player.stop();
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, AppPreferences.getMusicVolume(context), 0);
        AppPreferences.setWhiteListMediaPlaying(context, false);
    }

}
