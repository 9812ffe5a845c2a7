/*
 * A title-less info dialog about the widget, whose OK button only dismisses it. Without a premium
 * widget purchase it shows the trial text, and below Android M it appends an extra installation
 * note to the existing installation text.
 */
package com.lorvirio.asm.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lorvirio.asm.R;
import com.lorvirio.asm.inappbilling.PremiumPrefs;
import com.lorvirio.asm.strings.StringResources;

public class WidgetDialog extends Dialog {

	public WidgetDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.widget_dialog);

        Button dialogButton = (Button) findViewById(R.id.wd_ok);
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

        if (!PremiumPrefs.hasWidget(context)) {
            TextView trialText = (TextView) findViewById(R.id.wd_trial_text);
            trialText.setVisibility(View.VISIBLE);
        }

		// The extra sentence is appended to the text the layout already holds, separated by a
		// space.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            TextView textInstallation = (TextView) findViewById(R.id.wd_text_installation);
            textInstallation.setText(textInstallation.getText() + " " + StringResources.getString(getContext(), R.string.WI_DLG_TEXT_OLD_INSTALLATION));
		}
	}

}
