/*
 * Presents a two-choice dialog, normal or persistent notification, preselected from the stored
 * preference. A change in the persistent button's checked state is written at once and the
 * preference summary is updated to match. Tapping either button closes the dialog, so there is no
 * separate confirm step.
 */
package com.lorvirio.asm.preferences.widgets;

import android.app.Dialog;
import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.lorvirio.asm.R;
import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.strings.StringResources;

public class NotificationTypeDialog {

    private Dialog dialog;

    private Context context;

    private Preference preference;

    public NotificationTypeDialog(Context context, Preference preference) {
        this.context = context;
        this.preference = preference;

        buildDialog();
    }

    public void buildDialog() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.preferences_notification_type);

        RadioButton normalButton = (RadioButton) dialog.findViewById(R.id.pnt_normal);
        RadioButton persistentButton = (RadioButton) dialog.findViewById(R.id.pnt_persistent);

        if (AppPreferences.isNotificationStartPersistent(context)) {
            persistentButton.setChecked(true);
        } else {
            normalButton.setChecked(true);
        }

        // Fires both when persistent becomes checked and when it loses the check to normal, so
        // this single listener covers both choices. The summary is taken from the value read back
        // after the write.
        persistentButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AppPreferences.setNotificationStartPersistent(context, compoundButton.isChecked());

                preference.setSummary(AppPreferences.isNotificationStartPersistent(context)
                        ? StringResources.getString(context, R.string.SA_NOTIFICATION_TYPE_PERSISTENT)
                        : StringResources.getString(context, R.string.SA_NOTIFICATION_TYPE_NORMAL));
            }
        });

        // A tap on a CompoundButton first changes its checked state, firing the listener above,
        // and then runs this, so the choice is saved before the dialog closes.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };

        persistentButton.setOnClickListener(clickListener);
        // Tapping the option that is already selected changes nothing and just closes the dialog.
        normalButton.setOnClickListener(clickListener);

        dialog.show();
    }

    public Dialog getDialog() {
        return dialog;
    }
}
