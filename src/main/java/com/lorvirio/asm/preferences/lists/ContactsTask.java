/*
 * Loads the address book's numbers on a background thread, leaving out numbers already in the
 * chosen list, and shows them in a multi-select dialog with a text filter and a select-all or
 * deselect-all menu. doInBackground goes through fetchContacts to queryContacts, which returns a
 * label-sorted map from label to number; onPostExecute builds the dialog and passes that map to
 * filterContacts, which rebuilds the list adapter from the keys matching the filter text. The
 * fields listView, filterField, filteredNames and dialog are shared by the listeners, so
 * filterContacts and clearFilterFocus need onPostExecute to have set them first. The add button
 * looks up the checked labels in the map and writes their numbers to the store.
 */
package com.lorvirio.asm.preferences.lists;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lorvirio.asm.R;
import com.lorvirio.asm.database.RangeDatabase;
import com.lorvirio.asm.inappbilling.PremiumPrefs;
import com.lorvirio.asm.strings.StringResources;
import com.lorvirio.asm.volume.ImageButtonUtils;
import com.lorvirio.asm.volume.KeyboardUtil;
import com.lorvirio.asm.volume.SilenceLimiter;
import com.lorvirio.asm.volume.ThemeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Retrieve contacts from the address book. Asynchronous.
 * Contacts are displayed in a list with checkboxes, so that a whole bunch of numbers can be added at once.
 * They can be selected or deselected all at once, and narrowed down with a filter for searching.
 */
public class ContactsTask extends AsyncTask {
    private Activity activity;
    private ProgressBar progressBar;
    private PreferencesListAdapter adapter;
    private RangeDatabase store;
    private Dialog dialog;
    private String listType;
    private EditText filterField;
    private PopupMenu selectMenu;
    /**
     * Multiple-choice list whose adapter filterContacts replaces on every filter change.
     */
    private ListView listView;
    /**
     * Rebuilt on each filter call; holds only the labels matching the current filter text.
     */
    private ArrayList<String> filteredNames;
    private ArrayAdapter<String> namesAdapter;

    @Override
    protected Object doInBackground(Object[] objects) {
        // The map is returned as the untyped argument of onPostExecute.
        return fetchContacts(objects);
    }

    public ContactsTask(Activity activity, ProgressBar progressBar, PreferencesListAdapter adapter, RangeDatabase store, String listType) {
        this.activity = activity;
        this.progressBar = progressBar;
        this.adapter = adapter;
        this.store = store;
        this.listType = listType;
    }

    @Override
    protected void onPreExecute() {
        progressBar.setVisibility(View.VISIBLE);
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Object o) {
        progressBar.setVisibility(View.GONE);
        // Created before the empty check, so getDialog may return a dialog that is never shown.
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.preferences_add_contact_dialog);

        listView = (ListView) dialog.findViewById(R.id.pac_dlg_listview);
        // Multiple choice makes the list view keep checked positions, which the add button reads
        // back with getCheckedItemPositions.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(false);

        // whenever an item in the contact list is clicked, make filter field lose focus
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clearFilterFocus();
            }
        });

        // The map is the TreeMap from queryContacts, so its keys come out sorted by label.
        final Map<String, String> map = (Map<String, String>) o;
        if (!map.isEmpty()) {
            // An empty filter matches every key, since every string contains the empty string.
            filterContacts(map, "");

            Button addButton = (Button) dialog.findViewById(R.id.pac_dlg_button);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // loop through all items in list (including those that are off screen, such as scrolled off)
                    // and add those with checkbox checking them to the set of selected items
                    SparseBooleanArray checked = listView.getCheckedItemPositions();
                    ArrayList<String> selectedItems = new ArrayList<String>();
                    if (checked != null) {
                        for (int i = 0; i < checked.size(); i++) {
                            if (checked.valueAt(i)) {
                                // The checked position is resolved through the list view's current
                                // adapter, and the row's label is the key used to find its number
                                // in the map.
                                selectedItems.add(listView.getAdapter().getItem(checked.keyAt(i)).toString());
                            }
                        }
                    }
                    // For non-premium users entries are added one at a time, re-reading the list
                    // size each time; with one stored and three checked, the first is added, the
                    // size reaches two, and the dialog closes with the limit message. If this loop
                    // ends without reaching the cap, control continues to the loop below.
                    if (!PremiumPrefs.isPremium(activity)) {
                        for (int i = 0; i < selectedItems.size(); i++) {
                            // get number of entries in current list
                            int listSize = store.getContacts(listType).size();
                            if (listSize < 2) {
                                String name = selectedItems.get(i);
                                String phone = map.get(name);
                                store.addContact(listType, name, phone);
                                adapter.addAll(store.getContacts(listType));
                            } else {
                                dialog.dismiss();
                                SilenceLimiter.showMessage(activity, StringResources.getString(activity, R.string.LM_CONTACT));
                                return;
                            }
                        }
                    }
                    // add in reverse order
                    for (int i = selectedItems.size() - 1; i >= 0; i--) {
                        String name = selectedItems.get(i);
                        String phone = map.get(name);
                        store.addContact(listType, name, phone);
                    }
                    // A single adapter refresh after all the writes.
                    adapter.addAll(store.getContacts(listType));
                    dialog.dismiss();
                }
            });
            Button cancelButton = (Button) dialog.findViewById(R.id.pac_dlg_cancel_button);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // Avoids attaching a dialog window to an activity that is already finishing.
            if (!activity.isFinishing()) {
                dialog.show();
            }
        } else {
            Toast toast = Toast.makeText(activity, StringResources.getString(activity, R.string.LA_CONTACTS_TOAST_EMPTY), Toast.LENGTH_SHORT);
            toast.show();
        }

        // This setup runs even when the map is empty and the dialog was not shown.
        filterField = (EditText) dialog.findViewById(R.id.pac_filter);
        final TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Each keystroke rebuilds the adapter from the full map; any exception while
                    // filtering is dropped so typing keeps working.
                    filterContacts(map, s.toString());
                } catch (Exception e) {
                    // ignore errors while filtering
                }
            }
        };
        filterField.addTextChangedListener(watcher);

        // whenever enter is pressed, make the filter field lose focus
        filterField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false lets the key keep its normal handling.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    filterField.clearFocus();
                return false;
            }
        });

        // show the soft keyboard while the filter field has focus, hide it otherwise
        filterField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // show keyboard
                    KeyboardUtil.showKeyboard(activity);
                } else {
                    // hide keyboard
                    KeyboardUtil.hideKeyboard(activity, v);
                }
            }
        });

        ImageButton menuButton = (ImageButton) dialog.findViewById(R.id.pac_dlg_menu_button);
        ImageButtonUtils.tintButton(activity, menuButton, R.attr.text_color);
        // The wrapper gives the popup the style chosen by ThemeUtils instead of the activity's
        // own.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(activity, ThemeUtils.getPopupStyle(activity));
        selectMenu = new PopupMenu(wrapper, menuButton);
        selectMenu.getMenuInflater().inflate(R.menu.contact_select_all, selectMenu.getMenu());
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFilterFocus();

                // The listener is set again on every menu button click; only the latest one is
                // used.
                selectMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        boolean checked;
                        // A menu item whose order is 1 clears every check; any other item checks
                        // every row.
                        switch (item.getOrder()) {
                            case 1:
                                checked = false;
                                break;
                            default:
                                checked = true;
                                break;
                        }
                        // Only rows of the current, possibly filtered, adapter are changed.
                        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
                            listView.setItemChecked(i, checked);
                        }
                        // Returning false reports the menu click as not handled.
                        return false;
                    }
                });
                selectMenu.show();
            }
        });

        ImageButton searchButton = (ImageButton) dialog.findViewById(R.id.pac_dlg_search_button);
        ImageButtonUtils.tintButton(activity, searchButton, R.attr.text_color);
        // Requesting focus fires the focus listener above, which shows the keyboard.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show keyboard
                filterField.requestFocus();
            }
        });
        super.onPostExecute(o);
    }

    protected Map<String, String> fetchContacts(Object[] objects) {
        return queryContacts();
    }

    /**
     * Queries the phone's address book for all numbers. Excludes numbers currently in the list.
     *
     * @return      A map of contact names associated with their numbers
     */
    private Map<String, String> queryContacts() {
        // Numbers already in the list; they are excluded by exact string match, so a differently
        // formatted copy of the same number is not excluded.
        ArrayList<String> current = store.getNumbers(listType);
        // Labels are unique keys, so a second number under the same label replaces the first.
        Map<String, String> map = new TreeMap<String, String>();
        ContentResolver cr = activity.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        try {
            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    // HAS_PHONE_NUMBER is read as a string and parsed; only contacts with a value
                    // above zero get a per-contact phone query.
                    if (Integer.parseInt(cur.getString(
                            cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                        Cursor pCur = cr.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{id}, null);
                        while (pCur.moveToNext()) {
                            String phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                            // if the contact already has a different number in the map,
                            // append the number type to the label
                            String displayName = name;

                            // PhoneNumberUtils.compare treats differently formatted copies of the
                            // same number as equal, so they get no suffix; Ann's first number is
                            // stored as "Ann" and a different work number as "Ann (Work)".
                            if (map.containsKey(name) && !PhoneNumberUtils.compare(map.get(name), phone)) {
                                try {
                                    // type is mobile, home, or work
                                    int type = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                    displayName = name + " (" + (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(activity.getResources(), type, "") + ")";
                                }
                                catch (Exception e) {
                                    // skip label type when exception occurs
                                }
                            }
                            // only add to map if it is not in the current list
                            if (!current.contains(phone)) {
                                map.put(displayName, phone);
                            }
                        }
                        pCur.close();
                    }
                }
            }
            cur.close();
        }
        catch (Exception e) {
            // The map is still returned, holding whatever entries were read before the failure.
            System.out.println("DEBUG: Exception when retrieving contacts");
        }
        return map;
    }

    /**
     * Iterates through a list of all contacts' names, adding those that match criteria to filtered array.
     * @param map       Map of all contacts that could be added
     * @param filter    String to use in filter
     */
    private void filterContacts(Map<String, String> map, String filter) {
        // A new list each call, so the previous adapter keeps its own data.
        filteredNames = new ArrayList<String>();
        Iterator itr = map.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            // Case-insensitive substring match: filter "an" matches both "Ann" and "Dana".
            if (((String) entry.getKey()).toLowerCase().contains(filter.toLowerCase())) {
                filteredNames.add((String) entry.getKey());
            }
        }
        // A new adapter is set every time, and row positions now refer to the filtered labels.
        namesAdapter = new ArrayAdapter<String>(activity, R.layout.preferences_contact_list_view, filteredNames);
        listView.setAdapter(namesAdapter);
    }

    /**
     * Focus on an invisible element - then filter field will lose focus.
     */
    private void clearFilterFocus() {
        // Moving focus to the layout pulls it off the filter field, whose focus listener then
        // hides the keyboard.
        LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.pac_dlg_ll);
        ll.requestFocus();
        filterField.clearFocus();
    }

    /**
     * Returns null until onPostExecute has run.
     */
    public Dialog getDialog() {
        return dialog;
    }

}
