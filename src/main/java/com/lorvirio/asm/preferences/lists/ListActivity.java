/*
 * Shows one stored number list, chosen by the listId extra: 0 selects the white list and any other
 * value the black list. onCreate loads that list's entries from the shared store into a
 * PreferencesListAdapter and builds the top and bottom toolbars, the add menu and the navigation
 * drawer around it. addFromContacts and addFromCallLog start the background tasks that later write
 * into the same store and adapter. showFooter and hideFooter swap which toolbar is visible, and
 * onDestroy dismisses any dialog that the helpers or tasks still hold.
 */
package com.lorvirio.asm.preferences.lists;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lorvirio.asm.R;
import com.lorvirio.asm.SilencerApp;
import com.lorvirio.asm.database.RangeDatabase;
import com.lorvirio.asm.preferences.widgets.AddItemMenu;
import com.lorvirio.asm.preferences.widgets.BottomToolbar;
import com.lorvirio.asm.strings.StringResources;
import com.lorvirio.asm.ui.navigation.NavigationDrawer;
import com.lorvirio.asm.ui.toolbar.TopToolbar;
import com.lorvirio.asm.volume.ThemeUtils;

import java.util.ArrayList;

/**
 * Class represents address book list in preferences. Adapts according to which
 * list is to be displayed - either blacklist or whitelist.
 */
public class ListActivity extends AppCompatActivity {
  private PreferencesListAdapter adapter;
  private RangeDatabase store;
  private String listType;

  private ContactsTask contactsTask;
  private CallLogTask callLogTask;

  private NavigationDrawer navigationController;
  private TopToolbar toolbarController;
  private BottomToolbar footerController;
  private AddItemMenu optionsController;
  private int listId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    listId = this.getIntent().getIntExtra("listId", 0);
    // The theme is set before super.onCreate and setContentView so the inflated views use it.
    setTheme(ThemeUtils.getThemeStyle(this));
    super.onCreate(savedInstanceState);
    setContentView(R.layout.preferences_list_white_activity);

    int stringResource = (listId == 0) ? R.string.LA_WHITE_TITLE : R.string.LA_BLACK_TITLE;

    toolbarController = new TopToolbar(this, stringResource);

    Toolbar toolbar = toolbarController.getToolbar();

    setSupportActionBar(toolbar);
    setTitle(StringResources.getString(this, stringResource));

    ActionBar actionBar = getSupportActionBar();
    // Any exception here is printed and onCreate continues without the up arrow.
    try {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    catch (Exception e) {
      System.out.println("DEBUG: Exception when creating action bar");
    }

    // This string is the key shared by the store, the adapter, the toolbars and both add tasks.
    listType = (listId == 0) ? "white_list" : "black_list";

    store = SilencerApp.getHelper();
    ArrayList<ListEntry> list = store.getContacts(listType);
    ListView listView = (ListView) findViewById(R.id.preferencesListView);
    // With no stored entries the empty view is shown in place of the list.
    updateEmptyView(list.size());
    adapter = new PreferencesListAdapter(this, list, store, listType);
    listView.setAdapter(adapter);
    footerController = new BottomToolbar(this, findViewById(android.R.id.content), adapter, store, listType);
    optionsController = new AddItemMenu(this, adapter, store, listType);

    // Drawer mode 1 stands for the white list and 2 for the black list; onResume repeats the same
    // mapping to highlight the drawer item.
    int mode = (listId == 0) ? 1 : 2;
    navigationController = new NavigationDrawer(this, toolbar, mode);
  }

  public void updateEmptyView(int size) {
    RelativeLayout emptyView = (RelativeLayout) findViewById(R.id.plc_empty);
    // A size of zero shows the empty view with a background picked by listId; any other size hides
    // it.
    int visibility = (size > 0) ? View.GONE : View.VISIBLE;
    if (visibility == View.VISIBLE) {
      emptyView.setBackgroundResource((listId == 0) ? R.drawable.ic_people_background : R.drawable.ic_block_background);
    }
    emptyView.setVisibility(visibility);
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        result = true;
        break;
      default:
        result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  public BottomToolbar getFooterController() {
    return footerController;
  }

  /**
   * The footer and the top toolbar trade places, and hideFooter reverses it.
   */
  public void showFooter() {
    footerController.getToolbar().setVisibility(View.VISIBLE);
    toolbarController.getToolbar().setVisibility(View.INVISIBLE);
  }

  public void hideFooter() {
    footerController.getToolbar().setVisibility(View.INVISIBLE);
    toolbarController.getToolbar().setVisibility(View.VISIBLE);
  }

  private void loadContacts() {
    ProgressBar progressBar = (ProgressBar) findViewById(R.id.plw_progressBar);
    contactsTask = new ContactsTask(this, progressBar, adapter, store, listType);
    // The argument reaches fetchContacts, which does not use it.
    contactsTask.execute(this);
  }

  private void loadCallLog() {
    ProgressBar progressBar = (ProgressBar) findViewById(R.id.plw_progressBar);
    // A new task replaces the field each time, so onDestroy only reaches the most recent task's
    // dialog.
    callLogTask = new CallLogTask(this, progressBar, adapter, store, listType);
    callLogTask.execute(this);
  }

  public void addFromContacts() {
    loadContacts();
  }

  public void addFromCallLog() {
    loadCallLog();
  }

  @Override
  protected void onResume() {
    int mode = (listId == 0) ? 1 : 2;
    if (navigationController != null) {
      navigationController.getDrawer().setSelection(mode);
    }
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    // Back closes an open drawer first and leaves the activity only when the drawer is closed.
    if (navigationController != null && navigationController.getDrawer().isDrawerOpen()) {
      navigationController.getDrawer().closeDrawer();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The first exception stops the remaining dismissals and is ignored.
    try {
      if (optionsController != null && optionsController.getAddDialog() != null) {
        optionsController.getAddDialog().dismiss();
      }
      if (navigationController != null && navigationController.getWidgetDialog() != null) {
        navigationController.getWidgetDialog().dismiss();
      }
      if (adapter != null && adapter.getDialog() != null) {
        adapter.getDialog().dismiss();
      }
      if (contactsTask != null && contactsTask.getDialog() != null) {
        contactsTask.getDialog().dismiss();
      }
      if (callLogTask != null && callLogTask.getDialog() != null) {
        callLogTask.getDialog().dismiss();
      }
      toolbarController.dismissDialogs();
    } catch (Exception e) {
      // ignore
    }
  }

}
