/*
 * Shows a limit message given by the caller, with a "don't show again" checkbox and a button that
 * leads to PremiumActivity. The silence flag picks which preference the checkbox writes, so
 * silence limits and list limits are muted separately. Accepting closes this dialog before
 * starting the activity. It also closes MainActivity's own dialog when the context is that
 * activity.
 */
package com.lorvirio.asm.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorvirio.asm.MainActivity;
import com.lorvirio.asm.R;
import com.lorvirio.asm.inappbilling.PremiumActivity;
import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.volume.ImageButtonUtils;

//shown when a free limit has been reached, offers the premium version
public class LimitationDialog extends Dialog
{
	public LimitationDialog (final Context context, String limitation, final boolean silence)
	{
		super (context);

		requestWindowFeature (Window.FEATURE_NO_TITLE);
		setContentView (R.layout.limitation_dialog);

		ImageButton icon = (ImageButton) findViewById (R.id.ld_icon);
		ImageButtonUtils.tintButton (getContext (), icon, R.attr.text_color);

		TextView txt = (TextView) findViewById (R.id.ld_txt);
		txt.setText (limitation);

		CheckBox checkBox = (CheckBox) findViewById (R.id.ld_checkbox);
		checkBox.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener ()
		{
			public void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
			{
				// Written on every change, so unchecking the box again turns the message back on.
				if (silence)
					AppPreferences.setSilenceDnsa (context, isChecked);
				else
					AppPreferences.setListDnsa (context, isChecked);
			}
		});

		Button buttonOK = (Button) findViewById (R.id.ld_dialogButtonOK);
		buttonOK.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View v)
			{
				Intent intent = new Intent (context, PremiumActivity.class);
				intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags (Intent.FLAG_ACTIVITY_NO_ANIMATION);
				// This dialog is closed first. CLEAR_TOP then closes any activities that sit above
				// an existing premium screen in the task.
				dismiss ();
				context.startActivity (intent);

				try
				{
					// Any failure here, such as MainActivity having no dialog, is ignored, so the
					// premium screen still opens.
					if (context instanceof MainActivity)
						((MainActivity) context).getDialog ().dismiss ();
				}
				catch (Exception e)
				{
				}
			}
		});

		Button buttonCancel = (Button) findViewById (R.id.ld_dialogButtonCancel);
		buttonCancel.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View v)
			{
				dismiss ();
			}
		});
	}
}
