/*
 * Wires the add button on a list screen to a small submenu offering three ways to add a number: a
 * typed-entry dialog, the contacts picker and the call log. The add button toggles the submenu and
 * a mask view together, and tapping the mask only hides them. Each option's row and its icon share
 * one listener, which starts the action and then toggles the submenu shut. Opening the submenu
 * reloads the adapter from the database for this list key and asks the activity to hide its
 * footer.
 */
package com.lorvirio.asm.preferences.widgets;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.lorvirio.asm.R;
import com.lorvirio.asm.database.RangeDatabase;
import com.lorvirio.asm.preferences.lists.AddNumberDialog;
import com.lorvirio.asm.preferences.lists.ListActivity;
import com.lorvirio.asm.preferences.lists.PreferencesListAdapter;
import com.lorvirio.asm.volume.ImageButtonUtils;

public class AddItemMenu {

    private RelativeLayout submenu;

    private RelativeLayout mask;

    private ListActivity activity;

    private RangeDatabase repository;

    private PreferencesListAdapter itemList;

    private String listKey;

    private AddNumberDialog addDialog;

    /**
     * Every view is looked up in the activity's current layout. If an id is absent, findViewById
     * gives null and bindListeners fails with a NullPointerException, so the layout must be set
     * before this runs.
     */
    public AddItemMenu(ListActivity activity, PreferencesListAdapter itemList, RangeDatabase repository, String listKey) {
        this.activity = activity;
        this.repository = repository;
        this.itemList = itemList;
        this.listKey = listKey;

        submenu = (RelativeLayout) this.activity.findViewById(R.id.pfb_submenu_rl);
        mask = (RelativeLayout) this.activity.findViewById(R.id.plwa_mask);
        bindListeners();
    }

    private void bindListeners() {

        mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSubmenu();
            }
        });

        ImageButton addButton = (ImageButton) activity.findViewById(R.id.pfb_add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSubmenu();
            }
        });

        View.OnClickListener addNumberListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty number and name with false is the typed-entry case; BottomToolbar opens
                // the same dialog with a selected entry's values and true. The instance is kept so
                // getAddDialog can hand it out.
                addDialog = new AddNumberDialog(AddItemMenu.this.activity, "", "", AddItemMenu.this.itemList, AddItemMenu.this.repository, AddItemMenu.this.listKey, false);
                addDialog.show();

                // The submenu was open when this option was tapped, so toggling here closes it
                // together with the mask.
                toggleSubmenu();
            }
        };

        RelativeLayout addNumberRl = (RelativeLayout) activity.findViewById(R.id.pfb_input_number_rl);
        addNumberRl.setOnClickListener(addNumberListener);

        ImageButton addNumberButton = (ImageButton) activity.findViewById(R.id.pfb_input_number_button);
        ImageButtonUtils.tintButton(activity, addNumberButton, R.attr.text_color);
        addNumberButton.setOnClickListener(addNumberListener);

        View.OnClickListener contactsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddItemMenu.this.activity.addFromContacts();

                toggleSubmenu();
            }
        };

        RelativeLayout searchContactsRl = (RelativeLayout) activity.findViewById(R.id.pfb_contacts_rl);
        searchContactsRl.setOnClickListener(contactsListener);

        ImageButton searchContactsButton = (ImageButton) activity.findViewById(R.id.pfb_contacts_button);
        ImageButtonUtils.tintButton(activity, searchContactsButton, R.attr.text_color);
        searchContactsButton.setOnClickListener(contactsListener);

        View.OnClickListener callLogListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddItemMenu.this.activity.addFromCallLog();
                toggleSubmenu();
            }
        };

        RelativeLayout callLogRl = (RelativeLayout) activity.findViewById(R.id.pfb_call_log_rl);
        callLogRl.setOnClickListener(callLogListener);

        ImageButton callLogButton = (ImageButton) activity.findViewById(R.id.pfb_call_log_button);
        ImageButtonUtils.tintButton(activity, callLogButton, R.attr.text_color);
        callLogButton.setOnClickListener(callLogListener);
    }

    /**
     * Mask and submenu always receive the same visibility, so the mask is shown exactly while the
     * submenu is. Example: if the submenu is GONE, both become VISIBLE, then the list is reloaded
     * and the footer hidden.
     */
    private void toggleSubmenu() {
        int visibility = submenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        submenu.setVisibility(visibility);
        mask.setVisibility(visibility);

        // Reads back the new state so the reload and footer hiding happen only on opening, never
        // on closing.
        if (submenu.getVisibility() == View.VISIBLE) {
            itemList.addAll(repository.getContacts(listKey));
            activity.hideFooter();
        }
    }

    /**
     * Unlike toggleSubmenu, this only hides the views and does not reload the list.
     */
    private void hideSubmenu() {
        submenu.setVisibility(View.GONE);
        mask.setVisibility(View.GONE);
    }

    /**
     * Null until an add option is first tapped; after that it holds the most recently created
     * dialog.
     */
    public AddNumberDialog getAddDialog() {
        return addDialog;
    }
}
