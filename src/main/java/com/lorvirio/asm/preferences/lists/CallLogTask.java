/*
 * Loads recent call-log numbers on a background thread, then lets the user pick one in a dialog
 * and add it to a stored list. doInBackground goes through fetchEntries to queryCallLog, which
 * builds an insertion-ordered map from display label to number, newest call first. onPostExecute
 * runs on the UI thread with that map: an empty map only shows a toast, otherwise it builds a
 * dialog whose spinner lists the labels. Picking a spinner row stores its number in
 * selectedNumber, which the add button then writes to the store under the typed or default name,
 * with a two-entry cap for non-premium users.
 */
package com.lorvirio.asm.preferences.lists;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.lorvirio.asm.R;
import com.lorvirio.asm.database.RangeDatabase;
import com.lorvirio.asm.inappbilling.PremiumPrefs;
import com.lorvirio.asm.strings.StringResources;
import com.lorvirio.asm.volume.SilenceLimiter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Retrieve call log entries from phone. Asynchronous.
 */
public class CallLogTask extends AsyncTask {
    private Activity activity;
    private ProgressBar progressBar;
    private PreferencesListAdapter adapter;
    private RangeDatabase store;
    private Dialog dialog;
    /**
     * Key passed to every store call, selecting which stored list is read and written.
     */
    private String listType;
    /**
     * Set by the spinner listener and read by the add button; stays null until the spinner reports
     * a selection.
     */
    private String selectedNumber;

    @Override
    protected Object doInBackground(Object[] objects) {
        // The returned map comes back as the untyped argument of onPostExecute, which casts it.
        return fetchEntries(objects);
    }

    public CallLogTask(Activity activity, ProgressBar progressBar, PreferencesListAdapter adapter, RangeDatabase store, String listType) {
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
        // The dialog is created even when the map turns out empty, so getDialog can return a
        // dialog that was never shown.
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.preferences_add_call_log_dialog);
        final Spinner spinner = (Spinner) dialog.findViewById(R.id.pacl_dlg_spinner);
        final EditText nameField = (EditText) dialog.findViewById(R.id.pacl_dlg_name);
        // Relies on doInBackground returning the LinkedHashMap from queryCallLog; its insertion
        // order becomes the spinner order.
        final LinkedHashMap<String, String> map = (LinkedHashMap<String, String>) o;
        if (!map.isEmpty()) {
            // Building the list from keySet keeps the map's newest-first order, so the first
            // spinner row is the most recent call.
            final ArrayAdapter ad = new ArrayAdapter (activity, R.layout.preferences_spinner_row, new ArrayList(map.keySet()));
            spinner.setAdapter(ad);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String item = (String) parent.getItemAtPosition(position);
                    selectedNumber = map.get(item);
                    // When a label equals its own number (no cached name), the name field is
                    // cleared so the add button falls back to the unknown name; a row such as "Ann
                    // (Work)" fills the field with that label.
                    String label = (selectedNumber.equals(item)) ? "" : item;
                    nameField.setText(label);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            Button addButton = (Button) dialog.findViewById(R.id.pacl_dlg_button);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // get number of entries in current list
                    int listSize = store.getContacts(listType).size();

                    // The count is read from the store on every click, so with two entries already
                    // stored a non-premium user gets the limit message and nothing is added.
                    if (listSize >= 2 && !PremiumPrefs.isPremium(activity)) {
                        // free users are limited to two entries per list
                        dialog.dismiss();
                        SilenceLimiter.showMessage(activity, StringResources.getString(activity, R.string.LM_CONTACT));
                    } else {
                        // if nameField is blank, substitute Unknown in its place
                        String name = nameField.getText().toString();
                        // Only an exactly empty field gets the default; a field of spaces is
                        // stored as typed.
                        if (name.equals("")) {
                            name = StringResources.getString(activity, R.string.NT_BARRED_CALL_UNKNOWN);
                        }
                        // Uses the number from the latest spinner selection, not the current text
                        // of the name field.
                        store.addContact(listType, name, selectedNumber);
                        // Hands the store's full list for this type back to the adapter after the
                        // write.
                        adapter.addAll(store.getContacts(listType));
                        dialog.dismiss();
                    }
                }
            });
            Button cancelButton = (Button) dialog.findViewById(R.id.pacl_dlg_cancel_button);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // Avoids attaching a dialog window to an activity that is already going away.
            if (!activity.isFinishing()) {
                dialog.show();
            }
        } else {
            Toast toast = Toast.makeText(activity, StringResources.getString(activity, R.string.LA_CALL_LOG_TOAST_EMPTY), Toast.LENGTH_SHORT);
            toast.show();
        }
        super.onPostExecute(o);
    }

    protected Map<String, String> fetchEntries(Object[] objects) {
        return queryCallLog();
    }

    /**
     * Queries the phone's call log for recent numbers, newest first.
     *
     * @return      A map of numbers associated with names (or with the numbers themselves, if none)
     */
    private LinkedHashMap<String, String> queryCallLog() {
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        // Before Android M the permission is granted at install; from M on the runtime grant is
        // checked, and without it the empty map leads to the empty-list toast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity.checkCallingOrSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            Cursor cursor = null;
            try {
                // A null projection returns every column; sorting by date descending makes the
                // newest calls come first.
                cursor = activity.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null,
                        CallLog.Calls.DATE +  " DESC");
                while (cursor.moveToNext()) {
                    String phone = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                    // If associated name is blank, associate the number with itself
                    String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));

                    // Numbers of two characters or fewer are skipped entirely.
                    if (phone.length() > 2) {
                        if (name != null && !name.equals("")) {
                            try {
                                int numberType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE));
                                // Custom and mobile numbers get no suffix. Other types give labels
                                // such as "Ann (label)".
                                if (numberType != ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM && numberType != ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                                    // append number type (mobile, work, home) to name
                                    name = name + " (" + (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(activity.getResources(), numberType, "") + ")";
                                }
                            }
                            catch (Exception e) {
                                // skip label type when exception occurs
                            }
                        } else {
                            // A label equal to its number is what onItemSelected uses to detect a
                            // call with no name.
                            name = phone;
                        }
                        // if the phone number is unique in the map, put it in
                        if (!map.containsValue(phone)) {
                            map.put(name, phone);
                        }
                    }
                }
                cursor.close();
            }
            catch (Exception e) {
                // A failure while reading closes the cursor here instead.
                if (cursor != null) cursor.close();
                // The map is still returned, holding whatever rows were read before the failure.
                System.out.println("DEBUG: Exception when retrieving call log");
            }
        }
        return map;
    }

    /**
     * Returns null until onPostExecute has run.
     */
    public Dialog getDialog() {
        return dialog;
    }
}
