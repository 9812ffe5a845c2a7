/*
 * Shows a dialog that adds a phone number, with an optional name, to one list in RangeDatabase, or
 * replaces an existing entry when editing is true. The save button writes to the store under key.
 * It then reloads the adapter from the store, so the list matches what was saved. Every way of
 * closing goes through dismiss, which also clears the adapter's selection and redraws its rows.
 */
package com.lorvirio.asm.preferences.lists;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.lorvirio.asm.R;
import com.lorvirio.asm.database.RangeDatabase;
import com.lorvirio.asm.inappbilling.PremiumPrefs;
import com.lorvirio.asm.strings.StringResources;
import com.lorvirio.asm.volume.SilenceLimiter;

public class AddNumberDialog extends Dialog
{
	private Context context;
	private String oldNumber;
	private String oldContactName;
	private boolean editing;
	private PreferencesListAdapter adapter;
	private RangeDatabase store;
	private String key;

	/**
	 * oldNumber and oldContactName fill the fields. oldContactName must be non-null even for a new
	 * entry, because buildLayout compares it with equals. The layout is built here, so the dialog
	 * is ready before show is called.
	 */
	public AddNumberDialog (Context context, String oldNumber, String oldContactName, PreferencesListAdapter adapter, RangeDatabase store, String key, boolean editing)
	{
		super (context);

		this.context = context;
		this.oldNumber = oldNumber;
		this.oldContactName = oldContactName;
		this.adapter = adapter;
		this.store = store;
		this.key = key;
		this.editing = editing;

		buildLayout ();
	}

	private void buildLayout ()
	{
		requestWindowFeature (Window.FEATURE_NO_TITLE);
		setContentView (R.layout.preferences_add_number_dialog);

		final EditText numberField = (EditText) findViewById (R.id.pan_dlg_number);
		numberField.setText (oldNumber);
		numberField.setInputType (InputType.TYPE_CLASS_PHONE);

		final EditText nameField = (EditText) findViewById (R.id.pan_dlg_name);

		final String unknown = StringResources.getString (context, R.string.NT_BARRED_CALL_UNKNOWN);

		// The placeholder name that is saved for blank names is not shown back, so editing such an
		// entry starts with an empty name field.
		if (!oldContactName.equals (unknown))
			nameField.setText (oldContactName);

		Button addButton = (Button) findViewById (R.id.pan_dlg_button);
		addButton.setOnClickListener (new View.OnClickListener ()
		{
			public void onClick (View arg0)
			{
				// Free users can store at most two entries per list. With two already stored,
				// trying to add a third closes this dialog and shows the limit message instead.
				// Edits skip this check because they replace an entry rather than add one.
				if (!editing && store.getContacts (key).size () >= 2 && !PremiumPrefs.isPremium (context))
				{
					dismiss ();

					final String LIMITATION = StringResources.getString (context, R.string.LM_CONTACT);
					SilenceLimiter.showMessage (context, LIMITATION);
				}
				else
				{
					//delete old entry
					if (editing)
						store.deleteNumber (key, oldNumber);

					// When editing, the old entry is already deleted at this point. Saving an edit
					// with an empty number therefore removes the entry instead of replacing it.
					if (!numberField.getText ().toString ().equals (""))
					{
						//store the new number
						String name = nameField.getText ().toString ();

						if (name.equals (""))
							name = unknown;

						store.addContact (key, name, numberField.getText ().toString ());
					}
					// Reloading from the store, rather than inserting one row, makes the rows
					// match exactly what getContacts returns.
					adapter.clear ();
					adapter.addAll (store.getContacts (key));

					dismiss ();
				}
			}
		});

		Button cancelButton = (Button) findViewById (R.id.pan_dlg_cancel_button);
		cancelButton.setOnClickListener (new View.OnClickListener ()
		{
			public void onClick (View v)
			{
				dismiss ();
			}
		});
	}

	public void show ()
	{
		super.show ();
	}

	/**
	 * Overridden so that every close, including cancel and the limit path, unchecks the adapter's
	 * selected entries and redraws the list.
	 */
	public void dismiss ()
	{
		adapter.clearSelection ();
		adapter.notifyDataSetChanged ();
		super.dismiss ();
	}
}
