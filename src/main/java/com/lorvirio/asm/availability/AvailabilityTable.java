/*
 * Shows one weekday's silence periods as rows in a table, keeps those rows in step with the
 * RangeDatabase, and lets the user select, toggle or dismiss them. showItems is the hub: it clears
 * the rows, sorts the list, writes any items missing from the database, inflates one row per item,
 * then reloads the silences field from the database for that day. Rows are found again by a view
 * tag holding the item id, and each row's inner layout carries a 0/1 tag that marks whether it is
 * selected. Periods split across midnight are handled through findMatching lookups, and changes to
 * them are pushed to the previous or next day's table through MainActivity. The context must be a
 * MainActivity, since many paths cast it to reach the list panel, the week view and the other day
 * fragments.
 */
package com.lorvirio.asm.availability;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lorvirio.asm.MainActivity;
import com.lorvirio.asm.R;
import com.lorvirio.asm.SilencerApp;
import com.lorvirio.asm.alarm.SilentReceiver;
import com.lorvirio.asm.counter.RingerController;
import com.lorvirio.asm.database.RangeDatabase;
import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.strings.StringResources;
import com.lorvirio.asm.ui.button.AccentButton;
import com.lorvirio.asm.ui.dialog.AlarmItem;
import com.lorvirio.asm.volume.DensityUtil;
import com.lorvirio.asm.volume.ImageButtonUtils;
import com.lorvirio.asm.volume.ThemeUtils;
import com.lorvirio.asm.volume.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AvailabilityTable {

    /**
     * Orders items by start time, then by end time; for example (600, 700) against (600, 650)
     * returns 50, so the item ending at 650 sorts first.
     */
    public static class ItemComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareItems((AlarmItem)o1, (AlarmItem)o2);
        }
        public int compareItems(AlarmItem leftItem, AlarmItem rightItem) {
            if (leftItem.getStartTime() == rightItem.getStartTime()) {
                return leftItem.getEndTime() - rightItem.getEndTime();
            }
            return leftItem.getStartTime() - rightItem.getStartTime();
        }
    }

    private Context context;
    private int day;
    /**
     * Number of rows currently in the table; updateHeight uses it to size the header.
     */
    private int rowCount = 0;
    /**
     * This day's items as last read from the database; it stays null until showItems or removeItem
     * has run.
     */
    private ArrayList<AlarmItem> silences;
    private TableLayout itemTable;
    private RelativeLayout emptyView;
    private RangeDatabase silenceManager;
    private RelativeLayout headerLayout;
    private ArrayList<AlarmItem> selectedItems = new ArrayList<>();
    private float activeAlpha = 1, inactiveAlpha = 0.5f;
    /**
     * Last touch action seen on the scroll view, used to tell a tap from the end of a scroll.
     */
    private int lastTouchAction = 0;
    /**
     * True while the list panel is shown for multi-selection, which changes what a plain click on
     * a row does.
     */
    private boolean actionMode = false;
    private boolean is24HourFormat;

    public AvailabilityTable(Context context, View root, int day) {
        final ScrollView scrollView = findViewById(root, R.id.scrollView);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A tap on empty scroll area clears the selection, but only when the UP event was
                // not preceded by a MOVE, so ending a scroll keeps the selection; returning false
                // lets the scroll view still handle the event.
                if (selectedItems.size() != 0) {
                    try {
                        if (event.getAction() == MotionEvent.ACTION_UP &&
                            lastTouchAction != MotionEvent.ACTION_MOVE) {
                            clearSelection();
                        }
                        lastTouchAction = event.getAction();
                    } catch (Exception ignore) {}
                }
                return false;
            }
        });
        headerLayout = findViewById(root, R.id.headerRelativeLayout);
        itemTable = findViewById(root, R.id.availableTableLayout);
        emptyView = findViewById(root, R.id.td_empty);
        this.context = context;
        this.day = day;
        silenceManager = SilencerApp.getHelper();
    }

    private <T extends View> T findViewById(View view, int id) {
        return view.findViewById(id);
    }

    // Getters & Setters

    public boolean is24HourFormat() {
        return is24HourFormat;
    }

    public void set24HourFormat(boolean is24HourFormat) {
        this.is24HourFormat = is24HourFormat;
    }

    public ArrayList<AlarmItem> getSilences() {
        return silences;
    }

    public ArrayList<AlarmItem> getSelectedItems() {
        return selectedItems;
    }

    public void addSelectedItem(AlarmItem item) {
        selectedItems.add(item);
    }

    // Methods

    public void addAbsentSilences(ArrayList<AlarmItem> list) {
        // Alarms are rescheduled only when the database reports that something was actually added.
        if (silenceManager.addAllAbsent(list)) {
            SilentReceiver.scheduleNext(context);
        }
    }
    private void addRows(ArrayList<AlarmItem> items) {
        // Missing items are written to the database before any row is built, so the findMatching
        // lookups in addRow can see them.
        addAbsentSilences(items);
        for (int i = 0; i < items.size(); i++) {
            addRow(items.get(i));
        }
    }
    public ArrayList<AlarmItem> dismissSelected() {
        // The result starts as a copy of the selection because clearSelection below empties
        // selectedItems; counterparts found on neighbouring days are appended, so the caller
        // receives every removed piece.
        ArrayList<AlarmItem> alarmItems = new ArrayList<>();
        alarmItems.addAll(selectedItems);
        // remove selected items and get bundled items to dismiss
        for (int i = 0; i < selectedItems.size(); i++) {
            removeItem(selectedItems.get(i));
            AlarmItem counterpart = findCounterpart(selectedItems.get(i));
            if (counterpart != null) {
                alarmItems.add(counterpart);
            }
        }
        // By this point removeItem has refreshed silences from the database, so showItems rebuilds
        // from data that no longer holds the dismissed items.
        clearSelection();
        showItems(silences);
        return alarmItems;
    }
    /**
     * Looks for the other half of a period split across a day boundary. A match on the item's
     * start time is handled as the previous day's piece and a match on its end time as the next
     * day's; the end-time lookup runs only if the start-time lookup found nothing. Any exception
     * is swallowed, and whatever was found up to that point is returned.
     */
    private AlarmItem findCounterpart(AlarmItem item) {
        AlarmItem counterpart = null;
        try {
            counterpart = SilencerApp.getHelper().findMatching(day, item.getStartTime(), item.getName(),
                        item.isSingleUse(), item.isEnabled());
            if (counterpart != null) {
                removeItem(counterpart);
                getPreviousDayTable().reload();
            } else {
                counterpart = SilencerApp.getHelper().findMatching(day, item.getEndTime(), item.getName(),
                        item.isSingleUse(), item.isEnabled());
                if (counterpart != null) {
                    removeItem(counterpart);
                    getNextDayTable().reload();
                }
            }
        } catch (Exception ignore) {}
        return counterpart;
    }

    /**
     * Deletes the item by id, reloads this day's silences, cancels the item's alarms, schedules
     * the next one and removes the row whose tag equals the item id; a null item does nothing.
     */
    public void removeItem(AlarmItem item) {
        if (item != null) {
            silenceManager.deleteById((int) item.getId());
            silences = silenceManager.getByDay(day);
            ArrayList<AlarmItem> list = new ArrayList<>();
            list.add(item);
            SilentReceiver.cancelAlarms(context, list);
            SilentReceiver.scheduleNext(context);
            View row = itemTable.findViewWithTag(item.getId());
            itemTable.removeView(row);
        }
    }

    private void setItemMode(AlarmItem item, boolean mode) {
        // The mode is stored as 1 or 0 in the "mode" column; the week view is then refreshed and
        // the next alarm rescheduled so they reflect the change.
        int active = mode ? 1 : 0;
        silenceManager.updateField(item.getId(), "mode", active);
        ((MainActivity)context).getWeekView().refresh();
        SilentReceiver.scheduleNext(context);
    }

    public void showItems(ArrayList<AlarmItem> items) {
        clearRows();
        // Sorting happens in place, so the caller's list is reordered as well.
        Collections.sort(items, new ItemComparator());
        addRows(items);

        // The live ringer state is refreshed only for today's table, only when the schedule is
        // enabled, and only when silencing is not suspended.
        if (AppPreferences.isScheduleEnabled(context)) {
            if (day == TimeUtils.getTodayWeekday()) {
                if (!AppPreferences.isSilenceSuspended(context)) {
                    RingerController.refreshSilencer(context);
                }
            }
        }

        // Reloaded after addRows so that silences also holds any items that addAbsentSilences just
        // inserted.
        silences = silenceManager.getByDay(day);
        clearSelection();
        // The empty placeholder follows the database contents, not the count of the list that was
        // passed in.
        int emptyVisibility = silences.size() == 0 ? View.VISIBLE : View.GONE;
        emptyView.setVisibility(emptyVisibility);
    }
    /**
     * Requires silences to have been loaded already by showItems, reload or removeItem; the items
     * are added to that list and the whole table is rebuilt.
     */
    public void appendItems(ArrayList<AlarmItem> items) {
        silences.addAll(items);
        showItems(silences);
    }

    private void addRow(final AlarmItem item) {
        // Get start time to display
        int minVal = item.getStartTime();
        AlarmItem beforeBundleItem =
                SilencerApp.getHelper().findMatching(day, item.getStartTime(), item.getName(),
                        item.isSingleUse(), item.isEnabled());
        boolean startBundled = beforeBundleItem != null;
        if (startBundled) {
            minVal = beforeBundleItem.getStartTime();
        }
        // Get end time to display
        int maxVal = item.getEndTime();
        AlarmItem afterBundleItem =
                SilencerApp.getHelper().findMatching(day, item.getEndTime(), item.getName(),
                        item.isSingleUse(), item.isEnabled());
        boolean endBundled = afterBundleItem != null;
        if (endBundled) {
            maxVal = afterBundleItem.getEndTime();
        }
        // Add row (inflate layout and modify variables)
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.availability_table_item, null);
        // The item id tag is what removeItem and clearSelection use to find this row again.
        view.setTag(item.getId());
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Futura.ttf");
        int textColor = item.getColor(context);
        TextView tv = findViewById(view, R.id.ati_item_min);
        tv.setTextColor(textColor);
        tv.setText(TimeUtils.formatMinutesOfDay(context, minVal, "hh:mm"));
        tv.setTypeface(typeface);
        if (startBundled) {
            tv.setTextColor(ThemeUtils.getThemeAttrData(context, R.attr.text_color));
            tv.setAlpha(0.3f);
        }
        TextView sepText = findViewById(view, R.id.ati_item_sep);
        sepText.setTextColor(textColor);
        if (startBundled || endBundled) {
            sepText.setTextColor(ThemeUtils.getThemeAttrData(context, R.attr.text_color));
            sepText.setAlpha(0.3f);
        }
        tv = findViewById(view, R.id.ati_item_max);
        tv.setTextColor(textColor);
        tv.setText(TimeUtils.formatMinutesOfDay(context, maxVal, "hh:mm"));
        tv.setTypeface(typeface);
        if (endBundled) {
            tv.setTextColor(ThemeUtils.getThemeAttrData(context, R.attr.text_color));
            tv.setAlpha(0.3f);
        }
        TextView minSuffixTV = findViewById(view, R.id.ati_item_min_suffix);
        TextView maxSuffixTV = findViewById(view, R.id.ati_item_max_suffix);
        // The preference is read here instead of the is24HourFormat field; in 12-hour mode the "a"
        // pattern fills the suffix views with the AM/PM marker.
        if (AppPreferences.is24HourFormat(context)) {
            minSuffixTV.setVisibility(View.GONE);
            maxSuffixTV.setVisibility(View.GONE);
        } else {
            minSuffixTV.setTextColor(textColor);
            minSuffixTV.setText(TimeUtils.formatMinutesOfDay(context, minVal, "a"));
            if (startBundled) {
                minSuffixTV.setTextColor(ThemeUtils.getThemeAttrData(context, R.attr.text_color));
                minSuffixTV.setAlpha(0.3f);
            }
            maxSuffixTV.setTextColor(textColor);
            maxSuffixTV.setText(TimeUtils.formatMinutesOfDay(context, maxVal, "a"));
            if (endBundled) {
                maxSuffixTV.setTextColor(ThemeUtils.getThemeAttrData(context, R.attr.text_color));
                maxSuffixTV.setAlpha(0.3f);
            }
        }

        final RelativeLayout rl = findViewById(view, R.id.ati_rl);
        // Tag 0 means not selected and tag 1 means selected; toggleSelection flips it.
        rl.setTag(0);
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In selection mode a click toggles the row, and selection mode ends when the last
                // row is deselected. Otherwise the selection is replaced by this item alone and
                // the panel is asked to edit it, with any exception ignored.
                if (actionMode) {
                    toggleSelection(rl, item);
                    // No longer in selection mode
                    if (selectedItems.size() == 0) {
                        ((MainActivity)context).getListPanel().hide();
                        actionMode = false;
                    }
                } else {
                    try {
                        clearSelection();
                        toggleSelection(rl, item);
                        ((MainActivity)context).getListPanel().performEdit();
                    } catch (Exception ignore) {}
                }
            }
        });
        // Inactive items are drawn at half opacity.
        rl.setAlpha(item.isActive() ? activeAlpha : inactiveAlpha);

        final AccentButton accentButton = new AccentButton(context,
                findViewById(view, R.id.ati_active_button));
        if (item.isEnabled()) {
            Drawable icon = getDrawable(R.drawable.ic_vibration);
            accentButton.getButton().setImageDrawable(icon);
        }
        TextView stateText = findViewById(view, R.id.ati_active_state);

        // Only repeating items get the toggle button and state text. Toggling writes the new
        // mode, rebuilds this page, and then applies the same mode to any bundled pieces on the
        // neighbouring days.
        if (item.isSingleUse()) {
            accentButton.getButton().setVisibility(View.VISIBLE);
            stateText.setVisibility(View.VISIBLE);
            accentButton.setButtonEnabled(item.isActive());
            stateText.setText(item.getStateText());
            accentButton.getButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean mode = accentButton.isButtonEnabled();
                    accentButton.setButtonEnabled(!mode);
                    setItemMode(item, !mode);
                    showItems(silenceManager.getByDay(day));
                    applyModeToPair(item, !mode);
                }
            });
        } else {
            // Items for which isSingleUse is false get the alternate border and a static tinted
            // icon instead of a toggle.
            rl.setBackgroundResource(ThemeUtils.getThemeAttrResourceId(context, R.attr.layout_border_unique));
            ImageButton uniqueButton = findViewById(view, R.id.ati_active_unique_button);
            if (item.isEnabled()) {
                Drawable icon = getDrawable(R.drawable.ic_vibration);
                uniqueButton.setImageDrawable(icon);
            }
            ImageButtonUtils.tintButton(context, uniqueButton, R.attr.text_color);
            uniqueButton.setVisibility(View.VISIBLE);
        }

        TextView nameText = findViewById(view, R.id.ati_frequency_text);
        String name = item.getName();
        // Names that begin with the template string are hidden. The two fixed English default
        // names are swapped for their localized strings and dimmed to alpha 0.4, so user-given
        // names stand out.
        if (name.startsWith(StringResources.getString(context, R.string.SILENCE_NAME_TEMPLATE))) {
            nameText.setVisibility(View.GONE);
        } else {
            if (name.equals("Weekly silence")) {
                name = StringResources.getString(context, R.string.MA_WEEKLY_SILENCE);
            }
            if (name.equals("Single silence")) {
                name = StringResources.getString(context, R.string.MA_SINGLE_SILENCE);
            }
            nameText.setText(name);
            if (name.equals(StringResources.getString(context, R.string.MA_WEEKLY_SILENCE))
                    || name.equals(StringResources.getString(context, R.string.MA_SINGLE_SILENCE))) {
                nameText.setAlpha(0.4f);
            }
        }

        rl.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long click both toggles the row and opens selection mode; if the toggle left
                // nothing selected, the panel is hidden again at once.
                toggleSelection(rl, item);
                // Enter selection mode
                if (!actionMode) {
                    ((MainActivity)context).getListPanel().show();
                    actionMode = true;
                }
                // No longer in selection mode
                if (selectedItems.size() == 0) {
                    ((MainActivity)context).getListPanel().hide();
                    actionMode = false;
                }
                return true;
            }
        });
        // Each added row grows the header by one row height.
        itemTable.addView(view);
        rowCount++;
        updateHeight();
    }

    private void clearRows() {
        itemTable.removeAllViews();
        rowCount = 0;
        updateHeight();
    }
    private void updateHeight() {
        // The header keeps at least one row's height; for example, 3 rows give 3 × 90dp = 270dp,
        // and 0 rows give 90dp.
        int k = rowCount == 0 ? 1 : rowCount;
        ViewGroup.LayoutParams headerParams = headerLayout.getLayoutParams();
        headerParams.height = k * DensityUtil.dpToPx(context, 90);
        headerLayout.setLayoutParams(headerParams);
    }

    public void clearSelection() {
        // Return to normal UI
        for (int i = 0; i < selectedItems.size(); i++) {
            AlarmItem item = selectedItems.get(i);
            View childView = itemTable.findViewWithTag(item.getId());
            if (childView == null) {
                continue;
            }
            RelativeLayout rl = findViewById(childView, R.id.ati_rl);
            if (rl == null) {
                continue;
            }
            // The border is reset to match the row type, and inactive items go back to half
            // opacity because toggleSelection set them to full opacity when they were selected.
            int attr = item.isSingleUse() ? R.attr.layout_border : R.attr.layout_border_unique;
            rl.setBackgroundResource(ThemeUtils.getThemeAttrResourceId(context, attr));
            rl.setTag(0);
            if (!item.isActive()) {
                rl.setAlpha(inactiveAlpha);
            }
        }
        // Clearing always hides the list panel and leaves selection mode, even when nothing was
        // selected.
        selectedItems.clear();
        ((MainActivity)context).getListPanel().updateButtons();
        // No longer in selection mode
        ((MainActivity)context).getListPanel().hide();
        actionMode = false;
    }

    private void toggleSelection(RelativeLayout rl, AlarmItem item) {
        int attr;
        // Selecting shows the item at full opacity even when it is inactive, so the selected state
        // is visible.
        if ((int)rl.getTag() == 0) {
            attr = item.isSingleUse() ? R.attr.layout_border_selected : R.attr.layout_border_unique_selected;
            rl.setTag(1);
            selectedItems.add(item);
            rl.setAlpha(activeAlpha);
        } else {
            attr = item.isSingleUse() ? R.attr.layout_border : R.attr.layout_border_unique;
            rl.setTag(0);
            selectedItems.remove(item);
            if (!item.isActive()) {
                rl.setAlpha(inactiveAlpha);
            }
        }
        rl.setBackgroundResource(ThemeUtils.getThemeAttrResourceId(context, attr));
        // selectedItems is kept in comparator order after every change, so panel actions see the
        // items sorted by time.
        Collections.sort(selectedItems, new ItemComparator());
        ((MainActivity)context).getListPanel().updateButtons();
    }

    // Bundling

    private void applyModeToPair(AlarmItem item, boolean mode) {
        // Unlike findCounterpart, both lookups run here, so a start-time match and an end-time
        // match each receive the new mode and the matching neighbouring table is reloaded;
        // exceptions are swallowed.
        try {
            AlarmItem counterpart = SilencerApp.getHelper().findMatching(day, item.getStartTime(), item.getName(),
                    item.isSingleUse(), item.isEnabled());
            if (counterpart != null) {
                setItemMode(counterpart, mode);
                getPreviousDayTable().reload();
            }
            counterpart = SilencerApp.getHelper().findMatching(day, item.getEndTime(), item.getName(),
                    item.isSingleUse(), item.isEnabled());
            if (counterpart != null) {
                setItemMode(counterpart, mode);
                getNextDayTable().reload();
            }
        } catch (Exception ignore) {}
    }

    /**
     * Reaches the table of the day before through MainActivity's fragment for
     * TimeUtils.previousDay(day).
     */
    private AvailabilityTable getPreviousDayTable() {
        return ((MainActivity)context).getDayFragment(
                TimeUtils.previousDay(day)).getDayView();
    }
    private AvailabilityTable getNextDayTable() {
        return ((MainActivity)context).getDayFragment(
                TimeUtils.nextDay(day)).getDayView();
    }

    /**
     * Rebuilds the whole table from this day's current database rows.
     */
    public void reload() {
        showItems(silenceManager.getByDay(day));
    }

    private Drawable getDrawable(int drawable) {
        return ContextCompat.getDrawable(context, drawable);
    }

}
