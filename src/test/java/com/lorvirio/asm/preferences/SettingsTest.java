/*
 * Robolectric tests of the settings screen, opened from the main screen's drawer, where each
 * sub-screen appears as a dialog holding its own preference list. Helpers find a preference row by
 * key, tap it, pick entries in the list dialogs it opens, and read back summaries. Each tap idles
 * the main looper so that clicks, dialogs and stored values settle before the tests assert. A
 * calendar provider is registered before every opening, so the calendar screen lists fixed test
 * calendars.
 */
package com.lorvirio.asm.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lorvirio.asm.AppTests;
import com.lorvirio.asm.MainActivity;
import com.lorvirio.asm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 22: the settings screen, opened from the drawer of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The device calendars: "Work" and "Home" visible, "Hidden" not. */
    public static class Calendars extends AppTests.QueryProvider {
        /**
         * Every query returns the same three calendars in the caller's projection. The fourth
         * value is 1 for the visible ones, so the projection must have four columns for the rows
         * to fit.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"1", "Work", "me@example.com", "1"});
            cursor.addRow(new Object[] {"2", "Hidden", "me@example.com", "0"});
            cursor.addRow(new Object[] {"3", "Home", "me@example.com", "1"});
            return cursor;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SettingsActivity openSettings(MainActivity main) {
        // The provider is registered before the screen opens, so the calendar preferences read
        // these rows.
        Robolectric.setupContentProvider(Calendars.class, CalendarContract.AUTHORITY);
        return AppTests.openFromDrawer(main, R.string.SA_TITLE, SettingsActivity.class);
    }

    /** Taps the sub-screen row with this key and returns the list of the screen it shows. */
    private static ListView screen(SettingsActivity settings, String key) {
        // Tapping a sub-screen row opens that screen as a dialog, and the newest dialog's list is
        // the one returned.
        tap((ListView) settings.findViewById(android.R.id.list), key);
        return ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
    }

    private static int position(ListView list, String key) {
        // A linear search of the adapter that returns −1 when no preference has the key, which
        // makes row return null.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                return i;
            }
        }
        return -1;
    }

    /** The row view of the preference with this key, or null when the screen has no such row. */
    private static View row(ListView list, String key) {
        int i = position(list, key);
        // A view built without a recycled row shows the preference's current summary and state.
        return i < 0 ? null : list.getAdapter().getView(i, null, list);
    }

    private static void tap(ListView list, String key) {
        int i = position(list, key);
        // An item click on the row triggers the preference's own click handling.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle();
    }

    private static String summary(ListView list, String key) {
        return ((TextView) row(list, key).findViewById(android.R.id.summary)).getText().toString();
    }

    /** Taps an entry of the shown list dialog (ListPreference or MultiSelectListPreference). */
    private static AlertDialog choose(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        // Works for single and multi choice dialogs alike, because both show their choices in the
        // dialog's list view.
        choices.performItemClick(choices.getAdapter().getView(position, null, choices), position, position);
        idle();
        return dialog;
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    @Test
    public void themeChangeRestartsSettingsAndMainUsesIt() {
        SettingsActivity settings = openSettings(AppTests.startMain());
        ListView general = screen(settings, "general_screen");
        tap(general, "theme");
        // Choosing entry 0 leaves the settings open.
        choose(0);
        assertFalse(settings.isFinishing());

        tap(general, "theme");
        // Entry 4 finishes the settings and starts them again, and the restarted settings and a
        // new main screen both use the light theme.
        choose(4);
        assertTrue(settings.isFinishing());
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), restart.getComponent().getClassName());
        Activity restarted = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
        assertEquals(R.style.silencer_light_android_Settings, (int) shadowOf(restarted).callGetThemeResId());
        assertEquals(R.style.silencer_light_android, (int) shadowOf(AppTests.startMain()).callGetThemeResId());
    }

    @Test
    public void backClosesAnOpenDrawerAndUpLeavesOnce() {
        SettingsActivity settings = openSettings(AppTests.startMain());
        View drawer = AppTests.openDrawer(settings);
        // Back with the drawer open only closes the drawer: nothing finishes and no activity
        // starts.
        settings.onBackPressed();
        assertEquals(View.GONE, drawer.getVisibility());
        assertFalse(settings.isFinishing());
        assertNull(shadowOf(settings).getNextStartedActivity());

        // Up finishes the settings and starts the main screen exactly once.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void notificationTypeDialogOnlyWhenTurnedOn() {
        SettingsActivity settings = openSettings(AppTests.startMain());
        ListView general = screen(settings, "general_screen");
        Dialog screen = ShadowDialog.getLatestDialog();
        // Notifications start out on, with the normal type.
        assertEquals(settings.getString(R.string.SA_NOTIFICATION_TYPE_NORMAL), summary(general, "notification_start"));

        // The first tap turns the option off without a dialog, so the newest dialog is still the
        // sub-screen; the second tap turns it on and asks for the type.
        tap(general, "notification_start");
        assertEquals(screen, ShadowDialog.getLatestDialog());
        tap(general, "notification_start");
        Dialog type = ShadowDialog.getLatestDialog();
        // Picking persistent closes the type dialog, stores the choice and updates the summary.
        click(type, R.id.pnt_persistent);

        assertFalse(type.isShowing());
        assertTrue(AppPreferences.isNotificationStartPersistent(settings));
        assertEquals(settings.getString(R.string.SA_NOTIFICATION_TYPE_PERSISTENT), summary(general, "notification_start"));
    }

    @Test
    public void repeatCallersOkSetsSummaryAndCancelTurnsItOff() {
        SettingsActivity settings = openSettings(AppTests.startMain());
        ListView whiteList = screen(settings, "white_list_screen");
        tap(whiteList, "repeat_callers");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.prc_calls)).setValue(3);
        ((NumberPicker) dialog.findViewById(R.id.prc_minutes)).setValue(10);
        // OK with 3 calls in 10 minutes turns repeat callers on and writes both numbers into the
        // summary.
        click(dialog, R.id.prc_ok);

        assertTrue(AppPreferences.isRepeatCallers(settings));
        assertEquals(settings.getString(R.string.SA_PROFILE_REPEAT_CALLERS_SUMMARY, "3", "10"), summary(whiteList, "repeat_callers"));

        // The first tap turns the option off and the second turns it on again, opening the dialog;
        // Cancel leaves it off and unchecked.
        tap(whiteList, "repeat_callers");
        tap(whiteList, "repeat_callers");
        click(ShadowDialog.getLatestDialog(), R.id.prc_cancel);
        assertFalse(((CheckBox) row(whiteList, "repeat_callers").findViewById(android.R.id.checkbox)).isChecked());
        assertFalse(AppPreferences.isRepeatCallers(settings));
    }

    @Test
    public void whiteListAllowsAndVolume() {
        MainActivity main = AppTests.startMain();
        // Notification-listener mode is off, so the white-list screen shows the volume row; with
        // it on, the row is absent.
        AppPreferences.setLollipopNotificationMode(main, false);
        SettingsActivity settings = openSettings(main);
        ListView whiteList = screen(settings, "white_list_screen");
        // The summary starts at the first entry, and choosing entry 1 stores 1 and shows that
        // entry.
        assertEquals(settings.getResources().getStringArray(R.array.pref_white_list_allows_entries)[0], summary(whiteList, "white_list_allows"));
        tap(whiteList, "white_list_allows");
        choose(1);
        assertEquals(1, AppPreferences.getWhiteListAllows(settings));
        assertEquals(settings.getResources().getStringArray(R.array.pref_white_list_allows_entries)[1], summary(whiteList, "white_list_allows"));

        View volume = row(whiteList, "ring_volume");
        // The row's icon toggles between a positive volume and 0.
        volume.findViewById(R.id.ps_icon).performClick();
        assertTrue(AppPreferences.getWhiteListVolume(settings) > 0);
        volume.findViewById(R.id.ps_icon).performClick();
        assertEquals(0, AppPreferences.getWhiteListVolume(settings));

        AppPreferences.setLollipopNotificationMode(main, true);
        SettingsActivity listenerMode = openSettings(main);
        assertNull(row(screen(listenerMode, "white_list_screen"), "ring_volume"));
    }

    @Test
    public void calendarsFromProviderAndSelectionSummary() {
        SettingsActivity settings = openSettings(AppTests.startMain());
        ListView calendars = screen(settings, "google_calendar_screen");
        assertTrue(row(calendars, "calendar_show").isEnabled());
        tap(calendars, "calendar_list");
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The hidden calendar is left out, so two remain, with Home second.
        assertEquals(2, picker.getListView().getAdapter().getCount());
        assertEquals("Home", picker.getListView().getAdapter().getItem(1).toString());
        // Selecting Work and confirming makes its name the summary. Adding Home turns the summary
        // into a count of 2 and records a first sync time.
        choose(0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Work", summary(calendars, "calendar_list"));

        tap(calendars, "calendar_list");
        choose(1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(settings.getString(R.string.GG_CALENDARS_NUMBER, "2"), summary(calendars, "calendar_list"));
        assertEquals(2, AppPreferences.getCalendarList(settings).size());
        assertTrue(AppPreferences.getFirstCalendarSynchro(settings) > 0);

        tap(calendars, "calendar_show");
        // The show option opens an app in the calendar category.
        assertTrue(shadowOf(settings).getNextStartedActivity().hasCategory(Intent.CATEGORY_APP_CALENDAR));
        // A week after the first calendar sync the free calendar options lock.
        AppPreferences.setFirstCalendarSynchro(settings, System.currentTimeMillis() - 8 * AlarmManager.INTERVAL_DAY);
        assertFalse(row(screen(settings, "google_calendar_screen"), "calendar_list").isEnabled());
    }

    @Test
    public void eventsFilterNeedsKeywordsOnlyWhenContaining() {
        SettingsActivity settings = openSettings(AppTests.startMain());
        ListView calendars = screen(settings, "google_calendar_screen");
        // The dialog opens from a click on the row's own layout rather than from an item click on
        // the list.
        row(calendars, "calendar_silent_events").findViewById(R.id.pce_pref_rl).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText keywords = dialog.findViewById(R.id.pce_keywords);
        View ok = dialog.findViewById(R.id.pce_ok);

        click(dialog, R.id.pce_containing);
        // Containing with no keywords disables OK, while All needs no keywords.
        assertFalse(ok.isEnabled());
        keywords.setText("meeting");
        assertTrue(ok.isEnabled());
        click(dialog, R.id.pce_all);
        keywords.setText("");
        assertTrue(ok.isEnabled());

        click(dialog, R.id.pce_containing);
        keywords.setText("meeting");
        click(dialog, R.id.pce_ok);
        // Containing is stored as filter 1, and the summary adds the keywords after its label.
        assertEquals(1, AppPreferences.getCalendarEventsFilter(settings));
        View events = row(calendars, "calendar_silent_events");
        assertEquals(settings.getString(R.string.GG_CALENDAR_SILENT_EVENTS_1) + ": meeting",
                ((TextView) events.findViewById(R.id.pce_pref_summary)).getText().toString());
    }
}
