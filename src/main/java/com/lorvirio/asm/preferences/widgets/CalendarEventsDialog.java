/*
 * Shows a dialog choosing which calendar events count: all of them, busy ones only, or those
 * containing keywords typed in a text field. It is built from the stored preferences and shown as
 * soon as it is constructed. Nothing is saved until OK, which stores the filter and keywords,
 * refreshes the preference summary and asks SilentReceiver to schedule its next run. The keyword
 * field is enabled only while "containing" is selected, and OK is disabled whenever that option is
 * selected with an empty field.
 */
package com.lorvirio.asm.preferences.widgets;

import android.app.Dialog;
import android.content.Context;
import android.preference.Preference;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import com.lorvirio.asm.R;
import com.lorvirio.asm.alarm.SilentReceiver;
import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.volume.ThemeUtils;

public class CalendarEventsDialog {

    private Dialog dialog;

    private Context context;

    private Preference preference;

    public CalendarEventsDialog(Context context, Preference preference) {
        this.context = context;
        this.preference = preference;

        buildDialog();
    }

    /**
     * Creates a new Dialog on every call and replaces the field. The constructor already calls
     * this, so a further call shows a second dialog.
     */
    public void buildDialog() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.preferences_calendar_events_dialog);

        final RadioButton allButton = (RadioButton)dialog.findViewById(R.id.pce_all);
        final RadioButton busyButton = (RadioButton)dialog.findViewById(R.id.pce_busy);
        final RadioButton containingButton = (RadioButton)dialog.findViewById(R.id.pce_containing);
        final EditText keywords = (EditText) dialog.findViewById(R.id.pce_keywords);
        keywords.setText(AppPreferences.getCalendarKeywords(context));

        // Filter values: 0 = all events, 1 = events containing keywords, 2 = busy events
        if (AppPreferences.getCalendarEventsFilter(context) == 0) {
            allButton.setChecked(true);
            keywords.setEnabled(false);
        } else if (AppPreferences.getCalendarEventsFilter(context) == 1) {
            containingButton.setChecked(true);
            keywords.setEnabled(true);

            try {
                // Places the cursor after the stored keywords so typing appends to them.
                keywords.setSelection(keywords.getText().toString().length());
            } catch (Exception e) {
                // Ignored
            }
        } else {
            busyButton.setChecked(true);
            keywords.setEnabled(false);
        }

        final Button okButton = (Button) dialog.findViewById(R.id.pce_ok);
        // Only "containing" has a listener; it also fires with state false when another option
        // takes the check, which is how choosing all or busy disables the keywords.
        containingButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                keywords.setEnabled(state);

                if (state) {
                    try {
                        keywords.setSelection(keywords.getText().toString().length());
                    } catch (Exception e) {
                        // Ignored
                    }
                }

                // Example: choosing "containing" while the field is empty gives active false;
                // leaving it gives true whatever the text is.
                updateOkButton(okButton, !state || !keywords.getText().toString().equals(""));
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays 0, meaning all events, when neither "containing" nor "busy" is checked.
                int filter = 0;

                if (containingButton.isChecked()) {
                    filter = 1;
                }
                if (busyButton.isChecked()) {
                    filter = 2;
                }

                AppPreferences.setCalendarEventsFilter(context, filter);

                // Keywords are saved whatever the filter is, so typed text survives switching to
                // another option.
                AppPreferences.setCalendarKeywords(context, keywords.getText().toString());
                preference.setSummary(AppPreferences.getCalendarEventsLabel(context));

                dialog.dismiss();
                // Runs after the new filter and keywords are stored, so the scheduling sees the
                // saved values.
                SilentReceiver.scheduleNext(context);
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.pce_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Consumes Enter key events (returning true), so the field never receives a newline.
        keywords.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        keywords.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence,int i, int i2, int i3) {
                // Only "containing" needs keywords, so an empty field disables OK only then.
                updateOkButton(okButton, !containingButton.isChecked() || charSequence.length() != 0);
            }
        });

        dialog.show();
    }

    /**
     * Example: active gives the theme's colorAccent; inactive gives the border_color resource.
     */
    private void updateOkButton(Button okButton, boolean active) {
        okButton.setEnabled(active);

        if (active) {
            okButton.setTextColor(ThemeUtils.getThemeAttrData(context, R.attr.colorAccent));
        } else {
            okButton.setTextColor(ContextCompat.getColor(context, R.color.border_color));
        }
    }

    public Dialog getDialog() {
        return dialog;
    }
}
