/*
 * Edits the repeat-callers rule: a number of calls from 2 to 5 within a number of minutes from 1
 * to 60. OK stores both picker values and writes them into the preference summary. Cancelling,
 * whether by the cancel button or by any other cancel of the dialog, unchecks the preference and
 * turns the setting off. The preference passed in must be a CheckBoxPreference, otherwise the cast
 * in the cancel listener throws.
 */
package com.lorvirio.asm.preferences.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;

import com.lorvirio.asm.R;
import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.strings.StringResources;
import com.lorvirio.asm.volume.ThemeUtils;

public class RepeatCallersDialog {

    private Dialog dialog;

    private Context context;

    private Preference preference;

    public RepeatCallersDialog(Context context, Preference preference) {
        this.context = context;
        this.preference = preference;

        buildDialog();
    }

    public void buildDialog() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.preferences_repeat_callers);

        final NumberPicker callsPicker = (NumberPicker) dialog.findViewById(R.id.prc_calls);
        callsPicker.setMinValue(2);
        callsPicker.setMaxValue(5);
        // The range is set before the stored value is applied, so the value is placed within 2 to
        // 5.
        callsPicker.setValue(AppPreferences.getRepeatCallersCalls(context));
        ThemeUtils.tintPickerDivider(context, callsPicker);

        final NumberPicker minutesPicker = (NumberPicker) dialog.findViewById(R.id.prc_minutes);
        minutesPicker.setMinValue(1);
        minutesPicker.setMaxValue(60);
        minutesPicker.setValue(AppPreferences.getRepeatCallersMinutes(context));
        ThemeUtils.tintPickerDivider(context, minutesPicker);

        Button okButton = (Button) dialog.findViewById(R.id.prc_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppPreferences.setRepeatCallersCalls(context, callsPicker.getValue());
                AppPreferences.setRepeatCallersMinutes(context, minutesPicker.getValue());
                // The summary is built from the values read back from preferences. Example: 3
                // calls and 15 minutes fill the format string with "3" and "15".
                preference.setSummary(StringResources.formatString(context, R.string.SA_PROFILE_REPEAT_CALLERS_SUMMARY,
                                                        new String[] {String.valueOf(AppPreferences.getRepeatCallersCalls(context)),
                                                                        String.valueOf(AppPreferences.getRepeatCallersMinutes(context))}));
                dialog.dismiss();
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.prc_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // cancel() triggers the OnCancelListener below, the same path taken by other
                    // cancels of the dialog.
                    dialog.cancel();
                    dialog.dismiss();
                } catch (Exception e) {
                    // Ignore
                }
            }
        });

        dialog.show();
        // Attached right after show(), before the user can act. OK dismisses without cancelling,
        // so only cancelling turns the setting off.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {

                ((CheckBoxPreference) preference).setChecked(false);
                // Stores the setting as off alongside the unchecked box, so the two stay in
                // agreement.
                AppPreferences.setRepeatCallers(context, false);
            }
        });
    }

    public Dialog getDialog() {
        return dialog;
    }
}
