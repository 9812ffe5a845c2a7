package com.lorvirio.asm.availability;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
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
import com.lorvirio.asm.AppConstants;
import com.lorvirio.asm.alarm.SilentReceiver;
import com.lorvirio.asm.database.RangeDatabase;
import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.counter.RingerController;
import com.lorvirio.asm.strings.StringResources;
import com.lorvirio.asm.strings.WeekDays;
import com.lorvirio.asm.volume.DensityUtil;
import com.lorvirio.asm.volume.ThemeUtils;
import com.lorvirio.asm.volume.TimeUtils;
import com.lorvirio.asm.volume.ImageButtonUtils;
import com.lorvirio.asm.ui.dialog.AlarmItem;
import com.lorvirio.asm.ui.dialog.SilenceGroup;
import com.lorvirio.asm.ui.button.AccentButton;

import java.util.ArrayList;

/**
 * Builds the week view: one table row per distinct entry key, with day labels, time range, active
 * toggle and long-press multi-select. Row state lives on view tags, so rows must be rebuilt
 * through refresh() rather than edited in place.
 */
public class WeekListController {

    private MainActivity activity;
    private RelativeLayout headerLayout;
    private TableLayout tableLayout;
    private RelativeLayout emptyView;
    private RangeDatabase silenceRepository;
    /**
     * Index i here matches the day index stored in the database, so the order must follow the
     * current week start.
     */
    private int[] dayAbbrResIds; // Day abbreviation string ids in week order
    /**
     * Counts distinct keys (rows), not database entries; it drives the header height.
     */
    private int itemCount = 0; // Total number of entries visible onscreen
    /**
     * Sums highlighted days over repeating rows plus one per single-date row; rebuilt on every
     * refresh.
     */
    private int dayCount = 0; // Total number of active days
    private ArrayList<String> selectedKeys = new ArrayList<>();
    private float selectedAlpha = 1f;
    private float dimmedAlpha = 0.5f;
    /**
     * Only updated while something is selected, so it compares against the previous event of the
     * current gesture.
     */
    private int lastTouchAction = 0;
    private boolean selectionMode = false;

    public WeekListController(MainActivity mainActivity, View rootView) {

        ScrollView sv = (ScrollView) rootView.findViewById(R.id.tw_scrollView);

        // Clear the selection when the list is tapped
        sv.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // With nothing selected, touches are left entirely to the scroll view.
                if (selectedKeys.size() != 0) {

                    try {

                        // Ignore the ActionUp event that ends a scroll
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            // A lift that follows a drag ends a scroll, so the selection is kept;
                            // only a tap clears it.
                            if (lastTouchAction != MotionEvent.ACTION_MOVE) {
                                clearSelection();
                            }
                        }

                        lastTouchAction = motionEvent.getAction();

                    } catch (Exception e) {
                        // Do nothing
                    }

                }
                // Never consumes the event, so scrolling keeps working while a selection is
                // active.
                return false;

            }

        });

        activity = mainActivity;
        headerLayout = (RelativeLayout) rootView.findViewById(R.id.tw_headerRelativeLayout);
        tableLayout = (TableLayout) rootView.findViewById(R.id.tw_availableTableLayout);
        emptyView = (RelativeLayout) rootView.findViewById(R.id.tw_empty);
        silenceRepository = SilencerApp.getHelper();
        dayAbbrResIds = WeekDays.getWeekdayAbbrIds();
        // Runs after every field is assigned, because refresh() uses the table, header and
        // repository.
        refresh();

    }

    /**
     * Rebuilds every row from the database. The selection list is left as it is, but new rows
     * start unselected (tag 0).
     */
    public void refresh() {

        clearRows();

        // Get list of all entries in database
        ArrayList<AlarmItem> allItems = silenceRepository.getAllSorted();

        // Local array to hold entry keys
        ArrayList<String> keyList = new ArrayList<>();

        // Populate the table rows
        for (int i = 0; i < allItems.size(); i++) {

            String key = allItems.get(i).getKey(); // Get key

            // Entries sharing a key form one row, so each key is handled only at its first
            // occurrence in the sorted list.
            if (!keyList.contains(key)) { // Prevent the addition of duplicates

                ArrayList<AlarmItem> keyItems = silenceRepository.getByKey(key); // Get all entries with matching key
                addRow(keyItems);
                keyList.add(key);
                itemCount++;

            }

        }

        // Fix the header/table layout size
        updateHeaderHeight();

        // Make the empty view visible if the table is empty
        int visibility = allItems.size() == 0 ? View.VISIBLE : View.GONE;
        // Checks the raw entry count, which is zero exactly when no rows were added.
        emptyView.setVisibility(visibility);

        if (AppPreferences.isScheduleWeekView(activity)) RingerController.refreshSilencer(activity);

    }

    /**
     * keyItems must be non-empty, because its first entry supplies the key, colour and vibrate
     * flag for the whole row.
     */
    private void addRow(ArrayList<AlarmItem> keyItems) {

        // Inflate availability table row layout
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.availability_table_week_item, null);

        // Add key as a tag
        AlarmItem item = keyItems.get(0);
        row.setTag(item.getKey());
        final SilenceGroup group = new SilenceGroup(item, new ArrayList<Integer>());

        // Populate the day array
        for (int i = 0; i < keyItems.size(); i++) {

            AlarmItem entry = keyItems.get(i);

            int day = entry.getDate();

            // An entry starting at minTime is the after-midnight half of a split range. Its
            // partner from the database supplies the real start and the day the range began on.
            if (entry.getStartTime() == AppConstants.minTime) {

                // Search DB for the second entry match
                AlarmItem matchingItem = silenceRepository.findMatching(
                        entry.getDate(),
                        entry.getStartTime(),
                        entry.getName(),
                        entry.isSingleUse(),
                        entry.isEnabled()
                );

                if (matchingItem != null) {

                    group.setStart(matchingItem.getStartTime());
                    day = matchingItem.getDate();

                }

            } else if (entry.getEndTime() == AppConstants.maxTime) {

                // Search DB for the second entry match
                AlarmItem matchingItem = silenceRepository.findMatching(
                        entry.getDate(),
                        entry.getEndTime(),
                        entry.getName(),
                        entry.isSingleUse(),
                        entry.isEnabled()
                );

                if (matchingItem != null) {

                    group.setEnd(matchingItem.getEndTime());

                }

            }

            group.addDay(day); // Active on this day

        }

        // Bind data
        Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/Futura.ttf");
        int color = item.getColor(activity);
        TextView textView = (TextView) row.findViewById(R.id.atwi_item_min);
        textView.setTextColor(color);
        textView.setText(TimeUtils.formatMinutesOfDay(activity, group.getStart(), "hh:mm"));
        textView.setTypeface(tf);
        TextView textView2 = (TextView) row.findViewById(R.id.atwi_item_sep);
        textView2.setTextColor(color);
        textView2 = (TextView) row.findViewById(R.id.atwi_item_max);
        textView2.setTextColor(color);
        textView2.setText(TimeUtils.formatMinutesOfDay(activity, group.getEnd(), "hh:mm"));
        textView2.setTypeface(tf);

        // Bind data
        TextView minSuffix = (TextView) row.findViewById(R.id.atwi_item_min_suffix);
        TextView maxSuffix = (TextView) row.findViewById(R.id.atwi_item_max_suffix);

        if (AppPreferences.is24HourFormat(activity)) {

            // Hide time suffix
            minSuffix.setVisibility(View.GONE);
            maxSuffix.setVisibility(View.GONE);

        } else {

            // Bind data
            minSuffix.setTextColor(color);
            minSuffix.setText(TimeUtils.formatMinutesOfDay(activity, group.getStart(), "a"));
            maxSuffix.setTextColor(color);
            maxSuffix.setText(TimeUtils.formatMinutesOfDay(activity, group.getEnd(), "a"));

        }

        // Bind data
        final RelativeLayout rowLayout = (RelativeLayout) row.findViewById(R.id.atwi_rl);
        RelativeLayout frequencyLayout = (RelativeLayout) row.findViewById(R.id.atwi_rp_frequency);
        // Tag must stay an Integer because toggleSelection casts it. Tag 0 means unselected and 1
        // means selected.
        rowLayout.setTag(0); // Indicates list item selection state (0:false 1:true)
        rowLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (selectionMode) {

                    // Select list item (option strip is in selection mode)
                    toggleSelection(rowLayout, group);

                    // Deselecting the last row leaves selection mode.
                    if (selectedKeys.size() == 0) {

                        activity.getEditPanel().hide(); // Set to list mode
                        selectionMode = false;

                    }

                } else {

                    try {

                        // Select list item (option strip is not in selection mode)
                        toggleSelection(rowLayout, group);
                        activity.getEditPanel().performEdit();

                    } catch (Exception e) {

                        // Do nothing

                    }

                }

            }

        });
        // Inactive groups are drawn at half opacity. Selecting a row raises it to full opacity,
        // and clearSelection dims it again.
        rowLayout.setAlpha(group.isActive() ? selectedAlpha : dimmedAlpha);

        // Set repeating/single icon
        final AccentButton accentButton = new AccentButton(
                activity,
                (ImageButton) row.findViewById(R.id.atwi_active_button)
        );

        // If this silence uses a vibration ringer, reflect this in the image button
        if (group.isVibrate()) {
            accentButton.getButton().setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_vibration));
        }

        TextView stateTextView = (TextView) row.findViewById(R.id.atwi_active_state);
        ImageButton imageButton;

        if (group.isRepeating()) {

            // Only show active button if there is more than one occurrence of that entry
            accentButton.getButton().setVisibility(View.VISIBLE);
            stateTextView.setVisibility(View.VISIBLE);

            // Enable accentButton instead of enabling button
            accentButton.setButtonEnabled(true);
            // Enabled first, then set to the real state, so the button always ends matching
            // group.isActive().
            accentButton.setButtonEnabled(group.isActive());

            // Set active state
            stateTextView.setText(group.getStateText());

            // Set click events to toggle active button disabled state
            accentButton.getButton().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Toggle active state
                    boolean isActive = accentButton.isButtonEnabled();
                    accentButton.setButtonEnabled(!isActive);
                    // Writes the new state to every entry with this key, then rebuilds the list so
                    // the alpha and state text follow it.
                    toggleActive(group, !isActive);
                    refresh();

                }

            });

        } else {

            // Change list entry UI to display inactive and single state
            rowLayout.setBackgroundResource(
                    ThemeUtils.getThemeAttrResourceId(activity, R.attr.layout_border_unique)
            );

            imageButton = (ImageButton) row.findViewById(R.id.atwi_active_unique_button);

            // If this single silence uses a vibration ringer, reflect this in the image button
            if (item.isEnabled()) {
                imageButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_vibration));
            }

            ImageButtonUtils.tintButton(activity, imageButton, R.attr.text_color);
            imageButton.setVisibility(View.VISIBLE);

        }

        // Bind data
        textView = (TextView) row.findViewById(R.id.atwi_frequency_text);
        String name = group.getName();

        // Names that start with the template text get no label at all.
        if (name.startsWith(StringResources.getString(activity, R.string.SILENCE_NAME_TEMPLATE))) {

            // Hide frequency layout
            textView.setVisibility(View.GONE);

        } else {

            // Show frequency layout
            if (name.equals("Weekly silence")) {
                name = StringResources.getString(activity, R.string.MA_WEEKLY_SILENCE);
            }

            if (name.equals("Single silence")) {
                name = StringResources.getString(activity, R.string.MA_SINGLE_SILENCE);
            }

            textView.setText(name);

            // Dim the default entry names
            if (name.equals(StringResources.getString(activity, R.string.MA_WEEKLY_SILENCE))
                    || name.equals(StringResources.getString(activity, R.string.MA_SINGLE_SILENCE))) {
                // The default names are dimmed to 0.4 so that user-chosen names stand out.
                textView.setAlpha(0.4f);
            }

        }

        // Bind or hide day layout
        if (group.isRepeating()) {

            setDayLabels(row, group.getDays(), group.getStart(), group.getEnd()); // Set day label styles

        } else {

            // A single-date row adds exactly one, whatever its stored day.
            dayCount++; // Count the single date as one day
            frequencyLayout.setVisibility(View.GONE);

            // Show date text for all one-off (date) entries
            TextView dateTextView = (TextView) row.findViewById(R.id.atwi_date_text);
            dateTextView.setVisibility(View.VISIBLE);

            // A single entry uses the day value of its first day as the date to show.
            String date = TimeUtils.formatDayLabel(group.getDays().get(0), true, true);
            dateTextView.setText(date);

        }

        // Set OnLongClickListener
        rowLayout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                toggleSelection(rowLayout, group); // Select list item

                // Long press enters selection mode. If it deselected the only row, the check below
                // leaves the mode again right away.
                if (!selectionMode) {
                    activity.getEditPanel().show(); // Set to selection mode
                    selectionMode = true;
                }

                if (selectedKeys.size() == 0) {
                    activity.getEditPanel().hide(); // Set to list mode
                    selectionMode = false;
                }

                return true; // Consume the long click

            }

        });

        // Finally add the populated row to the table.
        tableLayout.addView(row);

    }

    public int getDayCount() {
        return dayCount;
    }

    /**
     * Styles the seven day labels. The loop is fixed at 7, so dayAbbrResIds and the atwi_day_0..6
     * ids must both cover indexes 0 to 6.
     */
    private void setDayLabels(View row, ArrayList<Integer> days, int min, int max) {

        // Get all identifiers
        for (int i = 0; i < 7; i++) {

            // Day textView element
            TextView textView = (TextView) row.findViewById(
                    activity.getResources().getIdentifier(
                            "atwi_day_" + i,
                            "id",
                            activity.getPackageName()
                    )
            );

            String text = StringResources.getString(activity, dayAbbrResIds[i]);

            // Set the consecutive day abbreviation
            if (min > max) {
                int j = (i + 1 == dayAbbrResIds.length) ? 0 : i + 1;
                text += "\n" + StringResources.getString(activity, dayAbbrResIds[j]);
            }

            textView.setText(text);

            if (days.contains(i)) {

                dayCount++; // Increment day count
                textView.setTextColor(ThemeUtils.getThemeAttrData(activity, R.attr.text_color));

            } else {

                textView.setTextColor(ThemeUtils.getThemeAttrData(activity, R.attr.text_bg_color));

            }

            // Two-line labels use 12sp instead of 14sp so that they fit.
            float size = min > max ? 12 : 14;

            try {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            } catch (Exception e) {
                // Do nothing
            }

        }

    }

    private void toggleActive(SilenceGroup group, boolean newState) {

        int modeValue = newState ? 1 : 0;
        silenceRepository.updateByKey(group.getKey(), "mode", modeValue);
        // Runs after the mode update so the keys reflect the new values, and then the next alarm
        // is rescheduled from the stored data.
        silenceRepository.refreshKeys();

        SilentReceiver.scheduleNext(activity);

    }

    private void clearRows() {

        // Remove all rows from the table
        tableLayout.removeAllViews();

        // Reset variables
        itemCount = 0;
        // Both counters are reset here, because refresh() and addRow only increment them.
        dayCount = 0;

        updateHeaderHeight();

    }

    private void updateHeaderHeight() {

        // Resize header layout to the number of entries
        int c = itemCount == 0 ? 1 : itemCount;

        ViewGroup.LayoutParams rlParams = headerLayout.getLayoutParams();
        rlParams.height = c * DensityUtil.dpToPx(activity, 130);
        headerLayout.setLayoutParams(rlParams);

    }

    public ArrayList<String> getSelectedKeys() {
        return selectedKeys;
    }

    /**
     * Restores the unselected border of every selected row that still exists. Keys whose entries
     * or rows are gone are skipped.
     */
    public void clearSelection() {

        for (int i = 0; i < selectedKeys.size(); i++) {

            String key = selectedKeys.get(i);
            ArrayList<AlarmItem> list = silenceRepository.getByKey(key);

            if (list.size() > 0) {

                AlarmItem data = list.get(0);
                View row = tableLayout.findViewWithTag(key);

                if (row != null) {

                    RelativeLayout rowLayout = (RelativeLayout) row.findViewById(R.id.atwi_rl);

                    if (rowLayout != null) {

                        int resId = data.isSingleUse() ? R.attr.layout_border : R.attr.layout_border_unique;
                        rowLayout.setBackgroundResource(ThemeUtils.getThemeAttrResourceId(activity, resId));
                        rowLayout.setTag(0);

                        // Active rows are already at full opacity, so only inactive ones need
                        // dimming.
                        if (!data.isActive()) {
                            rowLayout.setAlpha(dimmedAlpha);
                        }

                    }

                }

            }

        }

        selectedKeys.clear();

        activity.getEditPanel().updateButtons(); // Update the toolbar buttons
        activity.getEditPanel().hide(); // Set to list mode
        selectionMode = false;

    }

    private void toggleSelection(RelativeLayout rowLayout, SilenceGroup group) {

        int resId;
        boolean selecting = (int) rowLayout.getTag() == 0; // Toggle (0:false 1:true)

        if (selecting) {

            resId = group.isRepeating() ? R.attr.layout_border_selected : R.attr.layout_border_unique_selected;
            rowLayout.setTag(1);
            selectedKeys.add(group.getKey());
            rowLayout.setAlpha(selectedAlpha);

        } else {

            resId = group.isRepeating() ? R.attr.layout_border : R.attr.layout_border_unique;
            rowLayout.setTag(0);
            // Removes by value (a String), not by index.
            selectedKeys.remove(group.getKey());
            rowLayout.setAlpha(group.isActive() ? selectedAlpha : dimmedAlpha);

        }

        rowLayout.setBackgroundResource(ThemeUtils.getThemeAttrResourceId(activity, resId));

        activity.getEditPanel().updateButtons(); // Update the toolbar buttons

    }

}
