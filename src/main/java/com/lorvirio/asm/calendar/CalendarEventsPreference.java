/*
 * Shows a settings row for calendar-based silencing, with a summary label and a button that
 * switches between silent and vibrate mode. onCreateView inflates the row, fills the summary from
 * stored preferences and wires both click handlers. Clicking the row opens a CalendarEventsDialog,
 * and getDialog later returns that dialog. The mode button flips the stored mode, updates its icon
 * and asks RingerController to refresh. Every icon update also recomputes whether the row is
 * enabled, and setEnabled tints the button to match.
 */
package com.lorvirio.asm.calendar;

import android.app.Dialog;
import android.content.Context;
import android.preference.Preference;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvirio.asm.R;
import com.lorvirio.asm.counter.RingerController;
import com.lorvirio.asm.inappbilling.PremiumPrefs;
import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.preferences.widgets.CalendarEventsDialog;
import com.lorvirio.asm.volume.ImageButtonUtils;

public class CalendarEventsPreference extends Preference {
    private Context context;
    private View preferenceView;
    
    private Preference owner;
    private CalendarEventsDialog dialogHelper;
    private ImageButton modeButton;

    public CalendarEventsPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }
    
    public CalendarEventsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
    
    public CalendarEventsPreference(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        preferenceView = inflater.inflate(R.layout.preferences_calendar_events, parent, false);
        setSummary(AppPreferences.getCalendarEventsLabel(context));

        modeButton = (ImageButton) preferenceView.findViewById(R.id.pce_pref_mode);
        updateModeIcon(AppPreferences.isCalendarSilentMode(context));
        
        // Kept in a field because inside the click listener below, this refers to the listener,
        // not the preference.
        owner = this;

        RelativeLayout preferenceLayout = (RelativeLayout) preferenceView.findViewById(R.id.pce_pref_rl);
        preferenceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog helper is made on each click and replaces the one that getDialog
                // returns.
                dialogHelper = new CalendarEventsDialog(context, owner);
            }
        });

        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is drawn for the flipped value before it is stored; the next line reads
                // the old value again, so both lines use the same new mode.
                updateModeIcon(!AppPreferences.isCalendarSilentMode(context));
                AppPreferences.setCalendarSilentMode(context, !AppPreferences.isCalendarSilentMode(context));
                RingerController.refreshSilencer(context);
            }
        });
        
        return preferenceView;
    }

    @Override
    public void setSummary(CharSequence summary) {
        // preferenceView is null until onCreateView runs, so an earlier call throws and the catch
        // drops the summary without any message.
        try {
            final TextView summaryView = (TextView) preferenceView.findViewById(R.id.pce_pref_summary);
            summaryView.setText(summary);
        } catch (Exception e) {
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        int color = R.attr.button_fg_color;
        if (enabled) {
            color = R.attr.colorAccent;
        }
        try {
            ImageButtonUtils.tintButton(context, modeButton, color);
        } catch (Exception e) {
        }
    }

    private void updateModeIcon(boolean inMute) {
        int resource = R.drawable.ic_volume_off;
        if (!inMute) {
            resource = R.drawable.ic_vibration;
        }
        
        modeButton.setImageDrawable(ContextCompat.getDrawable(context, resource));

        // The row is enabled only when calendars are selected, and for non-premium users only
        // while a calendar sync is not due at the current time.
        if (PremiumPrefs.isPremium(context) || !AppPreferences.isCalendarSyncDue(context, System.currentTimeMillis())) {
            setEnabled(AppPreferences.hasCalendarList(context));
        } else {
            setEnabled(false);
        }
    }

    public Dialog getDialog() {
        if (dialogHelper != null) {
            return dialogHelper.getDialog();
        } else {
            return null;
        }
    }
}
