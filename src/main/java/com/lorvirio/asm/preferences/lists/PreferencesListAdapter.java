/*
 * Backs the list of stored contacts for one list key and handles taps on its rows. It keeps its
 * own copy of the entries, items, in reverse order of the list held by ArrayAdapter. getView reads
 * rows from that copy, so the last stored entry shows first. A long press turns on selection mode
 * and toggles a row into checkedItems. Later taps toggle rows until none are checked, which ends
 * the mode and hides the activity's footer. Outside selection mode, a tap opens AddNumberDialog to
 * edit that entry.
 */
package com.lorvirio.asm.preferences.lists;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvirio.asm.R;
import com.lorvirio.asm.database.RangeDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class PreferencesListAdapter extends ArrayAdapter
{
	/**
	 * checkedItems holds the same ListEntry objects as items, so setChecked through either list
	 * changes the shared entry.
	 */
	private ArrayList<ListEntry> items, checkedItems = new ArrayList();
	private ListActivity activity;
	private RangeDatabase store;
	private boolean selectionMode = false;
	private String listKey;
	private AddNumberDialog dialog;
	private ViewHolder holder;
	private ListView listView;

	/**
	 * Sends ArrayAdapter.add through addItem so that items stays in step with the base list.
	 */
	public void add (Object object)
	{
		addItem ((ListEntry) object);
	}

	public PreferencesListAdapter (ListActivity activity, ArrayList<ListEntry> list, RangeDatabase store, String listKey)
	{
		super (activity, 0, list);
		this.activity = activity;
		this.store = store;
		this.listKey = listKey;

		// For a list [A, B, C], items becomes [C, B, A], while the base adapter keeps [A, B, C].
		items = new ArrayList<ListEntry> ();
		items.addAll (list);

		Collections.reverse (items);
	}

	public ArrayList<ListEntry> getCheckedItems()
	{
		return checkedItems;
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent)
	{
		// holder is one shared field that is overwritten on every call, so it only refers to the
		// row being bound in this call.
		listView = (ListView) parent;

		if (convertView == null)
		{
			// Listeners are attached only when a row is first inflated. Recycled rows keep them
			// and find their current entry through the checkbox tag, which is why every bind sets
			// the tag again.
			convertView = LayoutInflater.from (getContext ()).inflate (R.layout.preferences_list_item, parent, false);

			holder = new ViewHolder ();

			holder.layout = (RelativeLayout) convertView.findViewById (R.id.pli_relativeLayout);
			holder.checkBox = (CheckBox) convertView.findViewById (R.id.preferencesListCheckBox);
			holder.nameView = (TextView) convertView.findViewById (R.id.pli_name);
			holder.numberView = (TextView) convertView.findViewById (R.id.pli_number);

			convertView.setTag (holder);

			final PreferencesListAdapter adapter = this;

			holder.checkBox.setOnClickListener (new View.OnClickListener ()
			{
				public void onClick (View v)
				{
					// The tap has already flipped the box, so its new state is copied to the entry
					// rather than toggled a second time.
					if (selectionMode)
					{
						CheckBox checkBox = (CheckBox) v;
						ListEntry entry = (ListEntry) checkBox.getTag ();

						entry.setChecked (checkBox.isChecked ());

						if (checkBox.isChecked ())
						{
							checkedItems.add (entry);
							checkBox.setVisibility (View.VISIBLE);
						}
						else
						{
							checkedItems.remove (entry);
							checkBox.setVisibility (View.INVISIBLE);
						}

						notifyActivityChanged ();

						// Unchecking the last row ends selection mode, so the next tap opens the
						// editor again.
						if (checkedItems.size () == 0)
						{
							activity.hideFooter ();
							selectionMode = false;
						}
					}
					else
					{
						CheckBox checkBox = (CheckBox) v.findViewById (R.id.preferencesListCheckBox);

						ListEntry entry = (ListEntry) checkBox.getTag ();
						dialog = new AddNumberDialog (activity, entry.getNumber (), entry.getName (), adapter, store, listKey, true);
						dialog.show ();
					}
				}
			});

			View.OnLongClickListener onLongClick = new View.OnLongClickListener ()
			{
				public boolean onLongClick (View v)
				{
					CheckBox checkBox = (CheckBox) v.findViewById (R.id.preferencesListCheckBox);

					final ListEntry entry = (ListEntry) checkBox.getTag ();

					// A long press toggles the row and always enters selection mode and shows the
					// footer, even when the toggle has just unchecked the row.
					if (checkBox.isChecked ())
					{
						checkBox.setChecked (false);
						checkBox.setVisibility (View.INVISIBLE);
						checkedItems.remove (entry);
					}
					else
					{
						checkBox.setChecked (true);
						checkBox.setVisibility (View.VISIBLE);
						checkedItems.add (entry);
					}

					entry.setChecked (checkBox.isChecked ());
					activity.showFooter ();

					selectionMode = true;

					notifyActivityChanged();

					return true;
				}
			};

			// Set on both the row view and its inner layout, so a long press anywhere on the row
			// reaches the same handler.
			convertView.setOnLongClickListener (onLongClick);
			holder.layout.setOnLongClickListener (onLongClick);

			holder.layout.setOnClickListener (new View.OnClickListener ()
			{
				public void onClick (View view)
				{
					if (selectionMode)
					{
						CheckBox checkBox = (CheckBox) view.findViewById (R.id.preferencesListCheckBox);
						final ListEntry entry = (ListEntry) checkBox.getTag ();

						if (checkBox.isChecked ())
						{
							checkBox.setChecked (false);
							checkBox.setVisibility (View.INVISIBLE);
							checkedItems.remove (entry);
						}
						else
						{
							checkBox.setChecked (true);
							checkBox.setVisibility (View.VISIBLE);
							checkedItems.add (entry);
						}

						entry.setChecked (checkBox.isChecked ());

						notifyActivityChanged ();

						if (checkedItems.size () == 0)
						{
							activity.hideFooter ();
							selectionMode = false;
						}
					}
					else
					{
						CheckBox checkBox = (CheckBox) view.findViewById (R.id.preferencesListCheckBox);

						ListEntry entry = (ListEntry) checkBox.getTag ();
						dialog = new AddNumberDialog (activity, entry.getNumber (), entry.getName (), adapter, store, listKey, true);
						dialog.show ();
					}
				}
			});
		}
		else
			holder = (ViewHolder) convertView.getTag ();

		// Reads from the reversed copy, so position 0 is the last entry of the base list.
		ListEntry entry = items.get (position);

		holder.nameView.setText (entry.getName ());
		holder.numberView.setText (entry.getNumber ());
		// Check state and visibility are taken from the entry, so a recycled view never keeps the
		// mark of the row it showed before.
		holder.checkBox.setChecked (entry.isChecked ());
		holder.checkBox.setVisibility (entry.isChecked () ? View.VISIBLE : View.INVISIBLE);

		holder.nameView.setTag (entry);
		holder.numberView.setTag (entry);
		holder.checkBox.setTag (entry);

		// This listener is replaced on every bind. Tapping the activity's main layout hides the
		// footer and reloads the list from the store, and that reload also drops any selection
		// through clear.
		RelativeLayout mainLayout = (RelativeLayout) activity.findViewById (R.id.plc_main_rl);
		mainLayout.setOnClickListener (new View.OnClickListener ()
		{
			public void onClick (View view)
			{
				activity.hideFooter ();
				addAll (store.getContacts (listKey));
			}
		});

		return convertView;
	}

	public void addItem (ListEntry newEntry)
	{
		// Inserting at the front of items while the base list appends at its end keeps items the
		// reverse of the base list.
		items.add (0, newEntry);
		super.add (newEntry);
	}

	public void addAll (Collection list)
	{
		// The activity receives the new count before the lists are refilled.
		activity.updateEmptyView (list.size ());

		// clear also empties checkedItems and ends selection mode, so every reload starts with
		// nothing selected.
		clear ();
		items.addAll (list);
		Collections.reverse (items);
		super.addAll (list);
	}

	public void clear ()
	{
		checkedItems.clear ();
		items.clear ();
		selectionMode = false;
		super.clear ();
	}
	
	public void clearSelection()
	{
		// Only unchecks the entries and updates the footer's edit button. Rows redraw when the
		// caller calls notifyDataSetChanged, as AddNumberDialog.dismiss does.
		for (int i = 0; i < checkedItems.size(); i++)
			checkedItems.get (i).setChecked (false);
		
		checkedItems.clear ();
		selectionMode = false;
		notifyActivityChanged ();
	}

	private void notifyActivityChanged()
	{
		activity.getFooterController ().updateEditButton ();
	}

	public AddNumberDialog getDialog()
	{
		return dialog;
	}

	private class ViewHolder
	{
		RelativeLayout layout;
		CheckBox checkBox;
		TextView nameView, numberView;
	}
}
