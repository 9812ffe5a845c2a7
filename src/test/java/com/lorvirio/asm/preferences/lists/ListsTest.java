/*
 * Drives the white and black list screens through Robolectric, with one content provider answering
 * for both the address book and the call log. Each test opens a list from the main screen's
 * drawer, adds entries through the add menu's dialogs, and checks the rows the list adapter
 * renders and what the helper stores. The free version keeps two entries per list, so every add
 * path (typed number, contacts, call log) is pushed past that limit and must show the
 * LimitationDialog while keeping the first two. Helpers idle the main looper after taps, because
 * dialogs and list updates land only after posted tasks run.
 */
package com.lorvirio.asm.preferences.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvirio.asm.AppTests;
import com.lorvirio.asm.R;
import com.lorvirio.asm.SilencerApp;
import com.lorvirio.asm.ui.LimitationDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job 23: the white and black lists, opened from the drawer of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /** The address book (Ann; Bob with two numbers; Cid without one; Dee) and the call log. */
    public static class Phone extends AppTests.QueryProvider {
        /**
         * Picks the table by URI: the contacts and call log URIs get fixed cursors, and any other
         * URI is treated as a phone-number lookup keyed by the contact id in args[0].
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor c = new MatrixCursor(new String[] {"_id", "display_name", "has_phone_number"});
                c.addRow(new Object[] {"1", "Ann", "1"});
                c.addRow(new Object[] {"2", "Bob", "1"});
                // Cid's has_phone_number is 0 and the number branch below gives id 3 no rows, so
                // Cid has nothing to offer.
                c.addRow(new Object[] {"3", "Cid", "0"});
                c.addRow(new Object[] {"4", "Dee", "1"});
                return c;
            }
            if (uri.equals(CallLog.Calls.CONTENT_URI)) {
                MatrixCursor c = new MatrixCursor(new String[] {"number", "name", "numbertype"});
                // Four rows: Eve's number twice, one unnamed seven-digit number and the two-digit
                // 12; the call-log test expects only two spinner entries from them.
                c.addRow(new Object[] {"5550505", "Eve", 2});
                c.addRow(new Object[] {"5550606", null, 0});
                c.addRow(new Object[] {"12", null, 0});
                c.addRow(new Object[] {"5550505", "Eve", 2});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[] {"data1", "data2"});
            // data2 is the phone type; 2 and 3 are TYPE_MOBILE and TYPE_WORK in
            // ContactsContract.CommonDataKinds.Phone, which is why Bob's second number is offered
            // as "Bob (Work)".
            if (args[0].equals("1")) {
                c.addRow(new Object[] {"5550101", 2});
            } else if (args[0].equals("2")) {
                c.addRow(new Object[] {"5550202", 2});
                c.addRow(new Object[] {"5550203", 3});
            } else if (args[0].equals("4")) {
                c.addRow(new Object[] {"5550404", 2});
            }
            return c;
        }
    }

    /**
     * Runs every task queued on the paused main looper, so the effects of a click are visible
     * before the next step reads the screen.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        // Both authorities map to the same provider class; query tells the tables apart by URI.
        Robolectric.setupContentProvider(Phone.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(Phone.class, CallLog.AUTHORITY);
        // The loader tasks run their background part at once; the result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Opens the drawer of the main screen and taps the row with this title; builds the screen it starts. */
    private static ListActivity openList(int title) {
        return AppTests.openFromDrawer(AppTests.startMain(), title, ListActivity.class);
    }

    /** Taps the add button, then the item with this id in its menu. */
    private static void addMenu(ListActivity list, int item) {
        // The menu's rows are found through the activity, so the second findViewById can click the
        // chosen entry directly once the add button has opened it.
        list.findViewById(R.id.pfb_add_button).performClick();
        list.findViewById(item).performClick();
        idle();
    }

    /**
     * Adds one entry through the typed-number dialog: fills number and name in the newest dialog
     * and confirms.
     */
    private static void addNumber(ListActivity list, String number, String name) {
        addMenu(list, R.id.pfb_input_number_rl);
        // The newest dialog is the one the menu tap opened, which holds only because addMenu idled
        // the looper first.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pan_dlg_number)).setText(number);
        ((EditText) dialog.findViewById(R.id.pan_dlg_name)).setText(name);
        dialog.findViewById(R.id.pan_dlg_button).performClick();
        idle();
    }

    /** The rows the list shows, as "name number". */
    private static List<String> rows(ListActivity list) {
        ListView view = list.findViewById(R.id.preferencesListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so the text reflects current
            // data and not a recycled view.
            View row = view.getAdapter().getView(i, null, view);
            rows.add(((TextView) row.findViewById(R.id.pli_name)).getText() + " " + ((TextView) row.findViewById(R.id.pli_number)).getText());
        }
        return rows;
    }

    private static void assertLimitShown(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Checks the newest dialog, so any dialog opened after the limit notice would fail this
        // even if the notice were still up.
        assertTrue(dialog instanceof LimitationDialog && dialog.isShowing());
        assertEquals(activity.getString(R.string.LM_CONTACT), ((TextView) dialog.findViewById(R.id.ld_txt)).getText().toString());
    }

    @Test
    public void addsNumberAndRefusesEmptyOne() {
        ListActivity list = openList(R.string.LA_WHITE_TITLE);
        // plc_empty is the placeholder visible while the list has no rows.
        assertEquals(View.VISIBLE, list.findViewById(R.id.plc_empty).getVisibility());
        // A number left empty is refused even with a name: nothing reaches the white_list table.
        addNumber(list, "", "Nobody");
        assertEquals(0, SilencerApp.getHelper().getContacts("white_list").size());

        addNumber(list, "5550101", "");
        // A blank name is shown as "Unknown" in the row.
        assertEquals(List.of("Unknown 5550101"), rows(list));
        assertEquals(View.GONE, list.findViewById(R.id.plc_empty).getVisibility());
        // The entry added on the white list screen does not land in the black_list table.
        assertEquals(0, SilencerApp.getHelper().getContacts("black_list").size());
    }

    @Test
    public void freeListHoldsTwoNumbersAndEditsStillWork() {
        ListActivity list = openList(R.string.LA_WHITE_TITLE);
        addNumber(list, "5550101", "Ann");
        addNumber(list, "5550202", "Bob");
        // The third add exceeds the free limit of two: the limit notice appears and the list keeps
        // Ann and Bob in their order.
        addNumber(list, "5550303", "Cid");
        assertLimitShown(list);
        assertEquals(List.of("Ann 5550101", "Bob 5550202"), rows(list));

        // Long press selects a row; edit opens it with its number, delete drops the selection.
        ListView view = list.findViewById(R.id.preferencesListView);
        view.getAdapter().getView(0, null, view).performLongClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.plwa_toolbar_bottom).getVisibility());
        list.findViewById(R.id.tbb_editButton).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("5550101", ((EditText) edit.findViewById(R.id.pan_dlg_number)).getText().toString());
        ((EditText) edit.findViewById(R.id.pan_dlg_number)).setText("5550909");
        edit.findViewById(R.id.pan_dlg_button).performClick();
        // The edited number replaces the old one in place; name and row order stay the same.
        assertEquals(List.of("Ann 5550909", "Bob 5550202"), rows(list));

        view.getAdapter().getView(0, null, view).performLongClick();
        list.findViewById(R.id.tbb_deleteButton).performClick();
        assertEquals(List.of("Bob 5550202"), rows(list));
        // With the selection gone the bottom toolbar turns INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, list.findViewById(R.id.plwa_toolbar_bottom).getVisibility());

        // Clearing the number in the edit dialog drops the entry from the list too.
        view.getAdapter().getView(0, null, view).performLongClick();
        list.findViewById(R.id.tbb_editButton).performClick();
        edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.pan_dlg_number)).setText("");
        edit.findViewById(R.id.pan_dlg_button).performClick();
        assertEquals(List.of(), rows(list));
    }

    @Test
    public void contactsOfferOnlyNewNumbersUpToTheLimit() {
        // Dee's only number is stored on the black list before the screen opens, so the contacts
        // dialog must leave it out.
        SilencerApp.getHelper().addContact("black_list", "Dee", "5550404");
        ListActivity list = openList(R.string.LA_BLACK_TITLE);
        addMenu(list, R.id.pfb_contacts_rl);
        ListView names = ShadowDialog.getLatestDialog().findViewById(R.id.pac_dlg_listview);
        // Offered: Ann 5550101, Bob 5550202 and Bob 5550203; Cid has no number and Dee's is
        // already listed, so the count is 3.
        assertEquals(3, names.getAdapter().getCount());
        assertEquals("Bob (Work)", names.getAdapter().getItem(2));
        for (int i = 0; i < 3; i++) {
            // Ticks all three offered numbers; with Dee already stored only one more fits under
            // the limit of two.
            names.performItemClick(names.getAdapter().getView(i, null, names), i, i);
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.pac_dlg_button).performClick();

        assertLimitShown(list);
        // Only the first ticked number, Ann's, is added; both of Bob's are refused and the limit
        // notice shows.
        assertEquals(List.of("Ann 5550101", "Dee 5550404"), rows(list));
    }

    @Test
    public void callLogNeedsPermissionAndKeepsTheLimit() {
        ListActivity list = openList(R.string.LA_WHITE_TITLE);
        addMenu(list, R.id.pfb_call_log_rl);
        // Without READ_CALL_LOG granted, the screen answers with the empty-call-log toast.
        assertEquals(list.getString(R.string.LA_CALL_LOG_TOAST_EMPTY), ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        addMenu(list, R.id.pfb_call_log_rl);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner calls = dialog.findViewById(R.id.pacl_dlg_spinner);
        // Four call-log rows yield two entries, and the entry at index 1 is the unnamed 5550606,
        // which the list then shows as "Unknown".
        assertEquals(2, calls.getAdapter().getCount());
        calls.setSelection(1);
        idle();
        dialog.findViewById(R.id.pacl_dlg_button).performClick();
        assertEquals(List.of("Unknown 5550606"), rows(list));

        addNumber(list, "5550101", "Ann");
        addMenu(list, R.id.pfb_call_log_rl);
        // Confirms the call-log dialog while the list already holds two entries, so the limit
        // notice must show and the count stays 2.
        ShadowDialog.getLatestDialog().findViewById(R.id.pacl_dlg_button).performClick();
        assertLimitShown(list);
        assertEquals(2, rows(list).size());
    }
}
