/*
 * Drives the main screen's silence editing through its real views and dialogs. After each action
 * it checks up to three places: a day's table in the pager, the week list table, and the rows
 * stored in SilencerApp's helper. Every helper clicks and then idles the main looper so posted
 * work runs before the next lookup, and reads ShadowDialog.getLatestDialog right after the action
 * that opens a dialog, since that call returns only the newest one. Times are minutes since
 * midnight; 19 * 60 = 1140 is 19:00. Toolbar edits and deletes act on a row selected by long
 * click, and deletes are undone from the deleted panel.
 */
package com.lorvirio.asm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.ui.dialog.AlarmItem;
import com.lorvirio.asm.volume.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;

/** Adding, editing, removing and toggling silences on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SilenceEditingTest {

    private static void idle() {
        // Runs everything posted to the main looper; without it, dialogs and table refreshes
        // queued by a click would not yet show.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the main screen in day view. */
    private static MainActivity startDayView() {
        AppPreferences.setScheduleWeekView(RuntimeEnvironment.getApplication(), false);
        return AppTests.startMain();
    }

    /** Taps the day's tab. */
    private static void tapTab(MainActivity activity, int day) {
        // The tabs view's first child is the strip, whose children are the weekday tabs in index
        // order.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        strip.getChildAt(day).performClick();
        idle();
    }

    private static ViewGroup dayTable(MainActivity activity, int day) {
        // This indexes the pager's children by weekday, so it relies on each day's page being the
        // pager child at that index.
        return activity.getPager().getChildAt(day).findViewById(R.id.availableTableLayout);
    }

    private static ViewGroup weekTable(MainActivity activity) {
        return activity.findViewById(R.id.tw_availableTableLayout);
    }

    /** Opens the add dialog by the add button. */
    private static Dialog openAdd(MainActivity activity) {
        activity.findViewById(R.id.addImageButton).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Sets the dialog's start (minTime) or end (maxTime) through its time picker. */
    private static void pickTime(Dialog dialog, int fieldId, int minutes) {
        // The time fields open their picker on touch rather than click, so a single ACTION_DOWN is
        // dispatched; the picker is then the newest dialog.
        dialog.findViewById(fieldId).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Dialog picker = ShadowDialog.getLatestDialog();
        TimePicker timePicker = picker.findViewById(R.id.npd_timePicker);
        // The minute count is split into hour and minute, e.g. 1140 gives 19 and 0; npd_ok writes
        // the time back to the field.
        timePicker.setHour(minutes / 60);
        timePicker.setMinute(minutes % 60);
        picker.findViewById(R.id.npd_ok).performClick();
    }

    private static void pressOk(Dialog dialog) {
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        idle();
    }

    /** Adds the default silence (08:00 to 18:00) on the shown day, under the given name. */
    private static void addDefault(MainActivity activity, String name) {
        // Only the name is set, so the silence keeps the dialog's default times.
        Dialog dialog = openAdd(activity);
        ((EditText) dialog.findViewById(R.id.rp_name)).setText(name);
        pressOk(dialog);
    }

    private static void longClickRow(ViewGroup table, int row, int layoutId) {
        // A long click on the row's layout selects it, which brings up the toolbar whose buttons
        // act on that row.
        table.getChildAt(row).findViewById(layoutId).performLongClick();
        idle();
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void addDialogShowsRowsAndSchedulesTheSilence() {
        MainActivity activity = startDayView();
        // A silence from ten minutes ahead, on the day that time falls on.
        Calendar start = Calendar.getInstance();
        // Starting ten minutes ahead makes this silence's start the next scheduled alarm. The day
        // and the minute of day are both read from the shifted time, so near midnight they move
        // together: 23:55 becomes 00:05 of the next day, minute 5.
        start.add(Calendar.MINUTE, 10);
        // fromCalendarWeekday converts Calendar's DAY_OF_WEEK into the weekday index used by the
        // tabs and tables.
        int day = TimeUtils.fromCalendarWeekday(start.get(Calendar.DAY_OF_WEEK));
        int minutes = start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE);
        tapTab(activity, day);

        Dialog dialog = openAdd(activity);
        // In a new silence's dialog there is nothing to remove, so the remove button is hidden.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.rp_removeButton).getVisibility());
        pickTime(dialog, R.id.minTime, minutes);
        // The end wraps within the day: starting at minute 1430, 1430 + 30 = 1460, and 1460 % 1440
        // = 20, i.e. 00:20.
        pickTime(dialog, R.id.maxTime, (minutes + 30) % 1440);
        ((EditText) dialog.findViewById(R.id.rp_name)).setText("Lunch");
        pressOk(dialog);

        // After OK the dialog closes, one row shows in both the day and week tables, and the next
        // alarm carries the "name" and "mode" extras.
        assertEquals(false, dialog.isShowing());
        assertEquals(1, dayTable(activity, day).getChildCount());
        assertEquals(1, weekTable(activity).getChildCount());
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals("Lunch", shadowOf(next.operation).getSavedIntent().getStringExtra("name"));
        assertEquals("OFF", shadowOf(next.operation).getSavedIntent().getStringExtra("mode"));
    }

    @Test
    public void editDialogChangesTheStoredSilence() {
        MainActivity activity = startDayView();
        int today = TimeUtils.getTodayWeekday();
        addDefault(activity, "Work");

        longClickRow(dayTable(activity, today), 0, R.id.ati_rl);
        click(activity, R.id.tbb_editButton);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the end changes; the start stays at the default 480, i.e. 08:00.
        pickTime(dialog, R.id.maxTime, 19 * 60);
        pressOk(dialog);

        // Editing updates the stored row instead of adding one, so that weekday still holds a
        // single row.
        ArrayList<AlarmItem> stored = SilencerApp.getHelper().getByDay(today);
        assertEquals(1, stored.size());
        assertEquals(8 * 60, stored.get(0).getStartTime());
        assertEquals(19 * 60, stored.get(0).getEndTime());
        assertEquals(1, dayTable(activity, today).getChildCount());
    }

    @Test
    public void removedSilencesComeBackByUndo() {
        MainActivity activity = startDayView();
        int today = TimeUtils.getTodayWeekday();
        ViewGroup table = dayTable(activity, today);
        addDefault(activity, "Work");

        // Remove in the dialog a tap on the row opens.
        table.getChildAt(0).findViewById(R.id.ati_rl).performClick();
        // A plain tap, unlike a long click, opens the row's dialog, which now shows the remove
        // button.
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.rp_removeButton).performClick();
        idle();
        assertEquals(0, table.getChildCount());
        // Every delete path below shows the deleted panel, whose undo writes the silence back.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.am_deleted_panel).getVisibility());
        click(activity, R.id.am_deleted_undo);
        assertEquals(1, table.getChildCount());

        // Delete in the day toolbar.
        longClickRow(table, 0, R.id.ati_rl);
        click(activity, R.id.tbb_deleteButton);
        assertEquals(0, table.getChildCount());
        // A delete from the day view also clears the week list.
        assertEquals(0, weekTable(activity).getChildCount());
        click(activity, R.id.am_deleted_undo);
        assertEquals(1, table.getChildCount());
        assertEquals(1, weekTable(activity).getChildCount());

        // Delete in the week toolbar, in week view.
        AppPreferences.setScheduleWeekView(activity, true);
        // The layout is chosen when the screen starts, so a new main screen is started after the
        // preference changes.
        activity = AppTests.startMain();
        longClickRow(weekTable(activity), 0, R.id.atwi_rl);
        click(activity, R.id.tbwb_deleteButton);
        assertEquals(0, weekTable(activity).getChildCount());
        // The week toolbar's delete removes the stored row as well, and undo restores it.
        assertEquals(0, SilencerApp.getHelper().getAll().size());
        click(activity, R.id.am_deleted_undo);
        assertEquals(1, weekTable(activity).getChildCount());
        assertEquals(1, SilencerApp.getHelper().getAll().size());
    }

    @Test
    public void silenceAndScheduleSwitchOnAndOff() {
        MainActivity activity = startDayView();
        int today = TimeUtils.getTodayWeekday();
        addDefault(activity, "Work");

        // The row's active button toggles the stored active flag; the inactive row reads OFF and
        // its layout is drawn at half alpha.
        dayTable(activity, today).getChildAt(0).findViewById(R.id.ati_active_button).performClick();
        idle();
        // The row is looked up again after idling, so the assertions read it as the table shows it
        // now.
        View row = dayTable(activity, today).getChildAt(0);
        assertEquals(false, SilencerApp.getHelper().getAll().get(0).isActive());
        assertEquals("OFF", ((TextView) row.findViewById(R.id.ati_active_state)).getText().toString());
        assertEquals(0.5f, row.findViewById(R.id.ati_rl).getAlpha(), 0.01f);
        row.findViewById(R.id.ati_active_button).performClick();
        idle();
        assertEquals(true, SilencerApp.getHelper().getAll().get(0).isActive());

        // The schedule switch is found by searching the whole content view tree.
        Switch schedule = findSwitch(activity.findViewById(android.R.id.content));
        schedule.performClick();
        idle();
        assertEquals(false, AppPreferences.isScheduleEnabled(activity));
        // Switching the schedule off dims am_mask to 0.4 and shows the off toast; switching it on
        // restores alpha 1 with the on toast.
        assertEquals(0.4f, activity.findViewById(R.id.am_mask).getAlpha(), 0.01f);
        assertEquals(activity.getString(R.string.MA_TOAST_SCHEDULE_OFF), ShadowToast.getTextOfLatestToast());
        schedule.performClick();
        idle();
        assertEquals(true, AppPreferences.isScheduleEnabled(activity));
        assertEquals(1f, activity.findViewById(R.id.am_mask).getAlpha(), 0.01f);
        assertEquals(activity.getString(R.string.MA_TOAST_SCHEDULE_ON), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bothHalvesOfANightFollowItsRow() {
        MainActivity activity = startDayView();
        int today = TimeUtils.getTodayWeekday();
        ViewGroup tomorrow = dayTable(activity, TimeUtils.nextDay(today));
        Dialog dialog = openAdd(activity);
        dialog.findViewById(R.id.rp_nightButton).performClick(); // 18:00 to 08:00 the next morning
        pressOk(dialog);
        // The night silence also puts a row in tomorrow's table, for its morning half.
        assertEquals(1, tomorrow.getChildCount());

        // Toggling today's half also turns tomorrow's half OFF.
        dayTable(activity, today).getChildAt(0).findViewById(R.id.ati_active_button).performClick();
        idle();
        assertEquals("OFF", ((TextView) tomorrow.getChildAt(0).findViewById(R.id.ati_active_state)).getText().toString());

        longClickRow(dayTable(activity, today), 0, R.id.ati_rl);
        // Deleting today's row removes both halves from the database, and undo restores both,
        // stored as two rows and listed as one in the week table.
        click(activity, R.id.tbb_deleteButton);
        assertEquals(0, tomorrow.getChildCount());
        assertEquals(0, SilencerApp.getHelper().getAll().size());
        click(activity, R.id.am_deleted_undo);
        assertEquals(1, tomorrow.getChildCount());
        assertEquals(2, SilencerApp.getHelper().getAll().size());
        assertEquals(1, weekTable(activity).getChildCount());
    }

    @Test
    public void nameInUseIsRefused() {
        MainActivity activity = startDayView();
        addDefault(activity, "Work");
        Dialog dialog = openAdd(activity);
        // The start is moved to 06:00 so the times differ from the existing silence, leaving the
        // clashing name as the only reason for refusal.
        pickTime(dialog, R.id.minTime, 6 * 60);
        ((EditText) dialog.findViewById(R.id.rp_name)).setText("Work");
        pressOk(dialog);

        // On a name clash the dialog stays open with the error toast, and nothing new is stored.
        assertEquals(activity.getString(R.string.RP_SILENCE_NAME_ERROR), ShadowToast.getTextOfLatestToast());
        assertEquals(true, dialog.isShowing());
        assertEquals(1, SilencerApp.getHelper().getAll().size());
    }

    @Test
    public void oneOffSilenceKeepsItsDateUnlessItHasEnded() {
        MainActivity activity = startDayView();
        int today = TimeUtils.getTodayWeekday();
        // Yesterday 23:00 to today 00:00 has already ended.
        tapTab(activity, TimeUtils.previousDay(today));
        // rp_repeat switches the new silence to one-off. With an end of 0 before the start of
        // 1380, the silence runs from yesterday 23:00 to today's midnight, which has already
        // passed, so it is refused with the expired toast.
        Dialog dialog = openAdd(activity);
        dialog.findViewById(R.id.rp_repeat).performClick();
        pickTime(dialog, R.id.minTime, 23 * 60);
        pickTime(dialog, R.id.maxTime, 0);
        pressOk(dialog);
        assertEquals(activity.getString(R.string.RP_REPEAT_SINGLE_EXPIRED), ShadowToast.getTextOfLatestToast());
        assertEquals(true, dialog.isShowing());
        assertEquals(0, SilencerApp.getHelper().getAll().size());

        // Tomorrow's is kept once, and the week list shows its date.
        dialog.dismiss();
        // The refused dialog was dismissed by hand before this tab change, since refusal leaves it
        // open.
        tapTab(activity, TimeUtils.nextDay(today));
        dialog = openAdd(activity);
        // Tomorrow's one-off silence keeps the default times, which have not ended yet, so it is
        // stored with tomorrow's weekday as its date.
        dialog.findViewById(R.id.rp_repeat).performClick();
        pressOk(dialog);
        AlarmItem stored = SilencerApp.getHelper().getAll().get(0);
        assertEquals(TimeUtils.nextDay(today), stored.getDate());
        assertEquals(false, stored.isSingleUse()); // the stored "repeated" flag
        // For a one-off silence the week row shows its date label.
        TextView date = weekTable(activity).getChildAt(0).findViewById(R.id.atwi_date_text);
        assertEquals(View.VISIBLE, date.getVisibility());
        assertEquals(TimeUtils.formatDayLabel(TimeUtils.nextDay(today), true, true), date.getText().toString());
    }

    /** The drawer's schedule switch: the only Switch on the screen. */
    private static Switch findSwitch(View view) {
        // A depth-first search that returns the first Switch found and null if the tree holds
        // none.
        if (view instanceof Switch) {
            return (Switch) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Switch found = findSwitch(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
