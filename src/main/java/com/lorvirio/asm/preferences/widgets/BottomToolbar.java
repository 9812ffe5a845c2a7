/*
 * Handles the bottom toolbar shown while list items are checked, with delete, edit and back
 * actions. Each action ends by reloading the adapter from the database for listKey and hiding the
 * activity's footer. updateEditButton dims and disables the edit button unless exactly one item is
 * checked.
 */
package com.lorvirio.asm.preferences.widgets;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.lorvirio.asm.AppConstants;
import com.lorvirio.asm.R;
import com.lorvirio.asm.database.RangeDatabase;
import com.lorvirio.asm.preferences.lists.AddNumberDialog;
import com.lorvirio.asm.preferences.lists.ListActivity;
import com.lorvirio.asm.preferences.lists.ListEntry;
import com.lorvirio.asm.preferences.lists.PreferencesListAdapter;

public class BottomToolbar {

    private Toolbar toolbar;

    private ListActivity activity;

    private PreferencesListAdapter itemList;

    private RangeDatabase repository;

    private String listKey;

    private AddNumberDialog editDialog;

    private ImageButton deleteButton;

    private ImageButton editButton;

    private ImageButton backButton;

    private Dialog dialog = null;

    /**
     * The toolbar is found in the activity, but the three buttons are found in the passed view, so
     * that view must contain them.
     */
    public BottomToolbar(ListActivity activity, View view, PreferencesListAdapter itemList, RangeDatabase repository, String listKey) {
        this.activity = activity;
        this.itemList = itemList;
        this.repository = repository;
        this.listKey = listKey;

        toolbar = (Toolbar) this.activity.findViewById(R.id.plwa_toolbar_bottom);
        LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tool_bar_bottom, null);

        deleteButton = (ImageButton) view.findViewById(R.id.tbb_deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes every checked number before the single reload below, so the refreshed
                // list no longer shows them. Example: two checked entries give two deleteNumber
                // calls and then one getContacts call.
                for (int i = 0; i < BottomToolbar.this.itemList.getCheckedItems().size(); i++) {
                    String number = BottomToolbar.this.itemList.getCheckedItems().get(i).getNumber();
                    BottomToolbar.this.repository.deleteNumber(BottomToolbar.this.listKey, number);
                }

                BottomToolbar.this.itemList.addAll(BottomToolbar.this.repository.getContacts(BottomToolbar.this.listKey));
                BottomToolbar.this.activity.hideFooter();
                // The reload may change the checked set, so the edit button's state is evaluated
                // again.
                updateEditButton();
            }
        });

        editButton = (ImageButton) view.findViewById(R.id.tbb_editButton);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the first checked entry. This relies on updateEditButton leaving edit
                // enabled only with exactly one checked item; with none checked, get(0) throws.
                ListEntry entry = BottomToolbar.this.itemList.getCheckedItems().get(0);

                editDialog = new AddNumberDialog(BottomToolbar.this.activity, entry.getNumber(), entry.getName(),
                                                BottomToolbar.this.itemList, BottomToolbar.this.repository,
                                                BottomToolbar.this.listKey, true);
                editDialog.show();

                // Dialog.show returns at once, so this reload reads the database as it stands when
                // the dialog opens, before any edit made in it.
                BottomToolbar.this.itemList.addAll(BottomToolbar.this.repository.getContacts(BottomToolbar.this.listKey));
                BottomToolbar.this.activity.hideFooter();
                updateEditButton();
            }
        });

        backButton = (ImageButton) view.findViewById(R.id.tbb_backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BottomToolbar.this.activity.hideFooter();
                BottomToolbar.this.itemList.addAll(BottomToolbar.this.repository.getContacts(BottomToolbar.this.listKey));
            }
        });
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Example: one checked item gives fullAlpha and enabled; zero or three give dimAlpha and
     * disabled. Any exception is swallowed and leaves the button as it was.
     */
    public void updateEditButton() {
        try {
            boolean active = itemList.getCheckedItems().size() == 1;
            float alpha = active ? AppConstants.fullAlpha : AppConstants.dimAlpha;
            editButton.setAlpha(alpha);
            editButton.setEnabled(active);
        } catch (Exception e) {
            // Ignored
        }
    }
}
