/*
 * Shows a thanks screen with the version label and the app version joined by a space. The premium
 * line appears only when PremiumPrefs reports premium, and the OK button just closes the dialog.
 */
package com.lorvirio.asm.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lorvirio.asm.R;
import com.lorvirio.asm.inappbilling.PremiumPrefs;
import com.lorvirio.asm.strings.StringResources;

public class ThanksDialog extends Dialog
{
	public ThanksDialog (Context context)
	{
		super (context);

		requestWindowFeature (Window.FEATURE_NO_TITLE);
		setContentView (R.layout.preferences_thanks);

		Button ok = (Button) findViewById (R.id.pt_ok);
		ok.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View view)
			{
				dismiss ();
			}
		});

		TextView version = (TextView) findViewById (R.id.pt_version);

		String v = StringResources.getString (context, R.string.SA_ABOUT_VERSION) + " " + StringResources.getString (context, R.string.APP_VERSION);
		version.setText (v);

		// Only this branch changes the premium line's visibility. Otherwise it stays as the layout
		// defines it.
		if (PremiumPrefs.isPremium (context))
		{
			TextView premium = (TextView) findViewById (R.id.pt_premium);
			premium.setVisibility (View.VISIBLE);
		}
	}
}
