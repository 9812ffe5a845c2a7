/*
 * Shows a dialog for creating or editing a silence time range, with a start and end time, an
 * optional name, a silent-or-vibrate choice, a repeat mode and a set of weekday toggles. The
 * constructor stores the day, times, name and flags, then setupViews wires the views, and setTimes
 * fills the time fields and builds the day toggles. On OK, the time text is parsed back to minutes
 * and the limits and the name are checked. saveAlarm then collects one item per checked day, or
 * two when the range crosses midnight, into itemsToSave, and saveAlarms hands them to the day
 * tables. dismiss clears the table selections and restores the dimmed main layout.
 */
package com.lorvirio.asm.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lorvirio.asm.AppConstants;
import com.lorvirio.asm.MainActivity;
import com.lorvirio.asm.R;
import com.lorvirio.asm.SilencerApp;
import com.lorvirio.asm.alarm.SilentReceiver;
import com.lorvirio.asm.availability.AvailabilityTable;
import com.lorvirio.asm.notifications2.NotificationAccess;
import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.strings.StringResources;
import com.lorvirio.asm.strings.WeekDays;
import com.lorvirio.asm.ui.dialog.AlarmItem.AlarmState;
import com.lorvirio.asm.volume.ImageButtonUtils;
import com.lorvirio.asm.volume.KeyboardUtil;
import com.lorvirio.asm.volume.SilenceLimiter;
import com.lorvirio.asm.volume.ThemeUtils;
import com.lorvirio.asm.volume.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The Context passed in must be a MainActivity, because the constructor casts it and the handlers
 * call the activity's day fragments, week view and undo panel.
 */
public class RangePickerDialog extends Dialog {

    /**
     * Passed to TimePickerDialog to say whether the touch came from the start views or the end
     * views.
     */
    public enum TimeField {
        MIN,
        MAX
    }

    /**
     * The current mode is held as the tag of repeatText rather than in a field, and isRepeatNone
     * reads it from there.
     */
    private enum RepeatMode {
        NONE,
        TODAY;

        /**
         * Cached because values() builds a new array on every call.
         */
        private static RepeatMode[] vals = values();

        public RepeatMode next() {
            // Cycles through the modes in declaration order. For example, TODAY has ordinal 1, and
            // (1 + 1) % 2 = 0 gives NONE.
            return vals[(this.ordinal() + 1) % vals.length];
        }
    }


    private Context context;
    private MainActivity activity;
    /**
     * The range the dialog opened with. setupDays uses it, not the edited text, to find the same
     * series on other days.
     */
    private int startMinutes;
    private int endMinutes;
    private String silenceName;
    /**
     * Index of the dialog's own weekday, 0 to 6. It is used as an index into dayButtons and to
     * pick the day_N toggles.
     */
    private int dayIndex;
    private EditText nameField;
    private ImageButton nameIconButton;
    private ImageButton removeButton;

    private LinearLayout rangeLayout;

    private ImageButton silentButton;
    private ImageButton vibrateButton;

    private ImageButton nightButton;

    private TextView repeatText;
    private ImageButton repeatArrow;

    private TextView minTimeView;
    private TextView maxTimeView;

    private TextView minSuffixView;
    private TextView maxSuffixView;

    private Dialog timePickerDialog = null;

    /**
     * Items waiting to be written, keyed by the day they belong to. saveAlarm fills it and
     * saveAlarms flushes it.
     */
    private Map<Integer, ArrayList<AlarmItem>> itemsToSave = new HashMap<>();

    /**
     * Numeric suffix of a generated name, or -1 when none is known yet. resolveName draws a random
     * one on first need and then keeps it.
     */
    private int silenceIndex = -1;

    private int[] dayNames;
    private int[] dayNamesAbbr;
    private AvailabilityTable alarmList;
    /**
     * Filled by setupDays in day_0 to day_6 order, so list position equals the day index.
     */
    private ArrayList<ToggleButton> dayButtons = new ArrayList<>();
    private boolean repeat;
    private boolean editing;
    private boolean vibrate;
    /**
     * True when setTimes found the other half of a range split at midnight. The remove and dismiss
     * paths then also act on the next day.
     */
    private boolean coupledItem;


    /**
     * Convenience form for a new range: not editing, repeat on, vibrate off.
     */
    public RangePickerDialog(Context context, int day, int startMinutes, int endMinutes, String silenceName, AvailabilityTable alarmList) {
        this(context, day, startMinutes, endMinutes, silenceName, alarmList, false, true, false);
    }

    public RangePickerDialog(Context context, int day, int startMinutes, int endMinutes, String silenceName, AvailabilityTable alarmList,
                             boolean editing, boolean repeat, boolean vibrate) {
        super(context);
        this.context = context;
        // Throws ClassCastException if the dialog is opened from a context that is not
        // MainActivity.
        this.activity = (MainActivity) this.context;
        this.dayIndex = day;
        this.startMinutes = startMinutes;
        this.endMinutes = endMinutes;
        this.silenceName = silenceName;
        this.alarmList = alarmList;
        this.editing = editing;
        this.repeat = repeat;
        this.vibrate = vibrate;
        this.dayNames = WeekDays.getWeekdayNameIds();
        this.dayNamesAbbr = WeekDays.getWeekdayAbbrIds();
        try {
            // For a name made of the template plus a number, such as the template followed by 7,
            // silenceIndex becomes 7. A remainder that is not an integer throws inside the try,
            // and the index stays -1.
            if (this.silenceName.startsWith(StringResources.getString(this.context, R.string.SILENCE_NAME_TEMPLATE)))
                silenceIndex = Integer.parseInt(this.silenceName.replace(StringResources.getString(this.context, R.string.SILENCE_NAME_TEMPLATE), ""));
        } catch (Exception ignore) {
        }

        // The platform requires window features to be requested before setContentView adds
        // content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.range_picker);

        setupViews();

        // Applied after the content view is set so that the window attributes already exist to be
        // copied.
        setFullWidth(this.getWindow());
    }

    private void setupViews() {
        // Dims the activity behind the dialog. dismiss sets it back to AppConstants.fullAlpha.
        activity.getContentLayout().setAlpha(0.2f);
        repeatText = (TextView) findViewById(R.id.rp_repeat);
        repeatArrow = (ImageButton) findViewById(R.id.rp_repeat_arrow);
        // Initial mode from the constructor flag. For a new range, setupDays later overwrites this
        // tag with TODAY.
        RepeatMode repeatMode = (repeat) ? RepeatMode.TODAY : RepeatMode.NONE;
        repeatText.setTag(repeatMode);

        rangeLayout = (LinearLayout) findViewById(R.id.rp_ll);
        nameField = (EditText) findViewById(R.id.rp_name);
        {
            nameField.setSingleLine();
            // Only a user-chosen name is put in the field. Generated or predefined names leave it
            // empty, so resolveName builds a generated name again on save.
            if (!(silenceName.startsWith(StringResources.getString(context, R.string.SILENCE_NAME_TEMPLATE)) || AppConstants.silenceNames.contains(silenceName))) {
                nameField.setText(silenceName);
            }

            // Enter clears focus, and the focus listener then hides the keyboard. Returning false
            // lets the key event carry on to the field.
            nameField.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        nameField.clearFocus();
                    }
                    return false;
                }
            });
        }

        nameIconButton = (ImageButton) findViewById(R.id.widget_home);


        // The icon uses the accent tint while there is no custom name, and the text colour once
        // there is one.
        int color = (
                silenceName.equals("")
                        || silenceName.startsWith(
                        StringResources.getString(context, R.string.SILENCE_NAME_TEMPLATE))
                        || AppConstants.silenceNames.contains(
                        silenceName)
        ) ? R.attr.colorAccent : R.attr.text_color;
        ImageButtonUtils.tintButton(context, nameIconButton, color);

        nameIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameField.requestFocus();
            }
        });
        // The tag records whether the icon has been switched to the text colour, so the watcher
        // re-tints only when the text moves between empty and non-empty.
        nameIconButton.setTag(false);
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field gives the accent tint and tag false. The first character typed
                // after that gives the text colour and tag true. Later characters change nothing.
                // Any failure while tinting is ignored.
                try {
                    if (s.length() == 0) {
                        ImageButtonUtils.tintButton(context, nameIconButton, R.attr.colorAccent);
                        nameIconButton.setTag(false);
                    } else if (!(boolean) nameIconButton.getTag()) {
                        ImageButtonUtils.tintButton(context, nameIconButton, R.attr.text_color);
                        nameIconButton.setTag(true);
                    }
                } catch (Exception ignore) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        nameField.addTextChangedListener(watcher);

        // Focus decides whether the soft keyboard is shown or hidden, so clearing focus elsewhere
        // also closes it.
        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    KeyboardUtil.showKeyboard(context);
                } else {
                    KeyboardUtil.hideKeyboard(context, v);
                }
            }
        });

        tintTimeButtons();

        minTimeView = (TextView) findViewById(R.id.minTime);
        maxTimeView = (TextView) findViewById(R.id.maxTime);
        minSuffixView = (TextView) findViewById(R.id.minTime_suffix);
        maxSuffixView = (TextView) findViewById(R.id.maxTime_suffix);

        nightButton = (ImageButton) findViewById(R.id.rp_nightButton);


        // Must run after the four time views and nightButton are assigned, because it writes the
        // views and updateNightIcon reads them. Passing true builds the day toggles on this first
        // call.
        setTimes(this.startMinutes, this.endMinutes, true);

        // A single gesture delivers several touch events. The null-or-not-showing check keeps it
        // to one picker at a time. Returning false leaves the event unconsumed.
        View.OnTouchListener minTimeListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (timePickerDialog == null || !timePickerDialog.isShowing()) {
                    // The picker receives all four time views and the field it was opened for.
                    timePickerDialog = new TimePickerDialog(minTimeView, maxTimeView, minSuffixView, maxSuffixView, TimeField.MIN, getContext());
                    timePickerDialog.show();
                }
                return false;
            }
        };
        minTimeView.setOnTouchListener(minTimeListener);
        minSuffixView.setOnTouchListener(minTimeListener);

        View.OnTouchListener maxTimeListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (timePickerDialog == null || !timePickerDialog.isShowing()) {
                    timePickerDialog = new TimePickerDialog(minTimeView, maxTimeView, minSuffixView, maxSuffixView, TimeField.MAX, getContext());
                    timePickerDialog.show();
                }
                return false;
            }
        };
        maxTimeView.setOnTouchListener(maxTimeListener);
        maxSuffixView.setOnTouchListener(maxTimeListener);

        ImageButtonUtils.tintButton(context, nightButton, R.attr.colorAccent);

        // Any edit of a time or suffix text re-runs updateNightIcon, so the icon and day labels
        // follow whatever value lands in the views.
        TextWatcher timeWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateNightIcon();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        minTimeView.addTextChangedListener(timeWatcher);
        maxTimeView.addTextChangedListener(timeWatcher);

        minSuffixView.addTextChangedListener(timeWatcher);
        maxSuffixView.addTextChangedListener(timeWatcher);

        // Swaps the two times. For example, 22:00 to 06:00 becomes 06:00 to 22:00. setTimes is
        // called with false, so the checked days are kept.
        nightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -- Swap start and end times
                int startTime = TimeUtils.parseTimeToMinutes(
                        context,
                        minTimeView.getText().toString()
                                + minSuffixView.getText().toString());
                int endTime = TimeUtils.parseTimeToMinutes(
                        context,
                        maxTimeView.getText().toString()
                                + maxSuffixView.getText().toString());

                // If the new start is AppConstants.minTime or the new end is AppConstants.maxTime,
                // setTimes may again replace it with the stored paired item's time.
                setTimes(endTime, startTime, false);
            }
        });

        silentButton = (ImageButton) findViewById(R.id.rp_silentButton);
        // Acts only on a real change of mode. updateSilentButtons then moves the accent tint to
        // the chosen button.
        silentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vibrate) {
                    vibrate = false;
                    updateSilentButtons();
                }
            }
        });

        vibrateButton = (ImageButton) findViewById(R.id.rp_vibrateButton);
        vibrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!vibrate) {
                    vibrate = true;
                    updateSilentButtons();
                }
            }
        });

        updateSilentButtons();

        // Saving runs only when requestNotificationAccess returns true. Otherwise the click does
        // nothing further here.
        Button okButton = ((Button) findViewById(R.id.dialogButtonOK));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NotificationAccess.requestNotificationAccess(context, true)) {
                    boolean ok = true;
                    AlarmState state = AlarmState.ACTIVE;
                    boolean repeating = true;

                    int startTime = TimeUtils.parseTimeToMinutes(
                            context,
                            minTimeView.getText().toString()
                                    + minSuffixView.getText().toString());
                    int endTime = TimeUtils.parseTimeToMinutes(
                            context,
                            maxTimeView.getText().toString()
                                    + maxSuffixView.getText().toString());

                    String editedName = "";
                    // When editing with a selection, the state, the repeating flag and the lookup
                    // key come from the first selected item. Otherwise the defaults are ACTIVE,
                    // true and an empty key.
                    if (alarmList != null && alarmList.getSelectedItems().size() > 0) {
                        if (editing) {
                            AlarmItem item = alarmList.getSelectedItems().get(0);
                            state = item.getState();
                            repeating = item.isSingleUse();
                            editedName = SilencerApp.getHelper().keyFor(item);
                        }
                    }

                    // Receives the day toggles, the editing flag, whether the range crosses
                    // midnight and the edited key. When it reports the limit as reached, the
                    // handler stops without saving or dismissing.
                    boolean limitReached = SilenceLimiter.checkSilenceLimits(
                            activity
                            , dayButtons
                            , editing
                            , isEndBeforeStart()
                            , editedName);

                    if (!limitReached) {

                        String silenceName = nameField.getText().toString();
                        // An empty name passes, because resolveName generates one. A non-empty
                        // name that the helper reports as not free, given the edited key, shows a
                        // toast and blocks the save.
                        if (!(silenceName.equals("") || SilencerApp.getHelper().isNameFree(silenceName, editedName))) {
                            Toast.makeText(getContext(), R.string.RP_SILENCE_NAME_ERROR, Toast.LENGTH_LONG).show();
                            ok = false;
                        }
                        if (ok) {
                            boolean updateSeries = (repeat && editing);
                            // Falls back to the dialog's own day when no toggle is checked.
                            int firstDay = getFirstCheckedDay();
                            // Single-use path: taken when not editing a repeated series and either
                            // repeat is off or the edited item does not repeat. Only the first
                            // checked day is saved, and its trigger time is the end of the range.
                            if (!updateSeries && (isRepeatNone() || !repeating)) {
                                // {Non-repeated alarms}
                                // A range that crosses midnight ends on the next day
                                int endDay = isEndBeforeStart() ? TimeUtils.nextDay(firstDay) : firstDay;
                                // The trigger moment is built from the end time text on endDay.
                                // For a range of 23:00 to 01:00 on day d, that is 01:00 on
                                // nextDay(d).
                                long triggerMillis = TimeUtils.computeTriggerMillisFromText(
                                        context, endDay, (maxTimeView.getText().toString() + maxSuffixView.getText().toString()), false);
                                // A single-use range whose end moment is already due is refused
                                // with a toast. The dialog stays open so the times can be changed.
                                if (TimeUtils.isDueNow(triggerMillis)) {
                                    Toast.makeText(getContext(), R.string.RP_REPEAT_SINGLE_EXPIRED, Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // Drops the current selection from the table before the new items
                                // are collected.
                                if (alarmList != null) alarmList.dismissSelected();

                                // Range ends on the same day
                                if (!isEndBeforeStart()) {
                                    saveAlarm(firstDay
                                                    , startTime
                                                    , endTime
                                                    , state
                                                    , false
                                                    , triggerMillis
                                    );
                                }
                                // Range crosses midnight: split it over two days
                                else {
                                    // Both halves get the same trigger moment, which is the end of
                                    // the whole range rather than the end of each half.
                                    saveAlarm(firstDay
                                            , startTime
                                            , AppConstants.maxTime
                                            , state
                                            , false
                                            , triggerMillis
                                    );

                                    saveAlarm(TimeUtils.nextDay(firstDay)
                                            , AppConstants.minTime
                                            , endTime
                                            , state
                                            , false
                                            , triggerMillis);
                                }

                                // Save changes
                                saveAlarms();
                                dismiss();
                                return;
                            }
                            // The old series is removed by its key before the checked days are
                            // written back. Each day table is then reloaded inside the loop so it
                            // no longer shows the removed rows.
                            if (editing) {
                                SilencerApp.getHelper().removeByKey(activity, editedName);
                            }
                            // For example, with days 1 and 3 checked and a range of 22:00 to
                            // 02:00, four items are collected: 22:00 to maxTime on day 1, minTime
                            // to 02:00 on nextDay(1), and the same pair for day 3 and nextDay(3).
                            for (int day = 0; day < dayButtons.size(); day++) {
                                if (editing) {
                                    activity.getDayFragment(day).getDayView().reload();
                                }

                                // { Repeated Alarms }
                                if (dayButtons.get(day).isChecked()) {
                                    // Range ends on the same day
                                    if (!isEndBeforeStart()) {
                                        // Repeated items are stored with Long.MAX_VALUE as their
                                        // time, while single-use items get the computed trigger
                                        // moment.
                                        saveAlarm(day
                                                , startTime
                                                , endTime
                                                , state
                                                , repeating
                                                , Long.MAX_VALUE);
                                    }
                                    // Range crosses midnight: split it over two days
                                    else {
                                        saveAlarm(day
                                                , startTime
                                                , AppConstants.maxTime
                                                , state
                                                , repeating
                                                , Long.MAX_VALUE);

                                        saveAlarm(TimeUtils.nextDay(day)
                                                , AppConstants.minTime
                                                , endTime
                                                , state
                                                , repeating
                                                , Long.MAX_VALUE);
                                    }
                                }
                            }
                            saveAlarms();
                            dismiss();
                        }
                    }
                }
            }
        });
        ((Button) findViewById(R.id.dialogButtonCancel))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel saves nothing. The overridden dismiss still clears the table
                        // selections and restores the main layout.
                        dismiss();
                    }
                });

        // Tinted with the text colour. Its visibility is changed only when a selection exists, and
        // otherwise the layout's own value stays.
        removeButton = (ImageButton) findViewById(R.id.rp_removeButton);
        ImageButtonUtils.tintButton(this.getContext(), removeButton, R.attr.text_color);
        if (alarmList.getSelectedItems() != null && !alarmList.getSelectedItems().isEmpty()) {
            removeButton.setVisibility(editing ? View.VISIBLE : View.INVISIBLE);
        }
        // With no selection at click time, the button just hides itself.
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alarmList.getSelectedItems() != null && !alarmList.getSelectedItems().isEmpty()) {
                    AlarmItem item = alarmList.getSelectedItems().get(0);

                    // hide() and show() on the undo panel bracket each removal, so every item
                    // added in between belongs to one undo.
                    activity.getUndoPanel().hide();
                    // For a repeated range, every stored item with the selected item's key goes to
                    // the undo panel. The days are then unchecked and OK is clicked.
                    if (repeat) {
                        String name = SilencerApp.getHelper().keyFor(item);

                        activity.getUndoPanel().addDeletedItems(SilencerApp.getHelper().getByKey(name));

                        setAllDays(false);
                        // With no day checked, OK's repeated path removes the series by its key
                        // when editing and collects no new item, so this click deletes the series.
                        // OK's own checks still run first and can stop it.
                        okButton.performClick();
                    } else {
                        if (alarmList != null) {
                            // Collects what was removed, so that one undo can restore both halves
                            // of a range split at midnight.
                            ArrayList<AlarmItem> items = new ArrayList<>();
                            alarmList.removeItem(item);
                            alarmList.reload();
                            items.add(item);
                            if (coupledItem) {
                                try {
                                    // Looks up the half that runs to AppConstants.maxTime and
                                    // removes it from the next day's table. Any failure is
                                    // ignored, and only the first item is then offered for undo.
                                    AlarmItem nextDayItem = (SilencerApp.getHelper().findMatching(
                                            dayIndex, AppConstants.maxTime, silenceName, false,
                                            item.isEnabled()));
                                    AvailabilityTable secondaryList = activity
                                            .getDayFragment(TimeUtils.nextDay(dayIndex)).getDayView();

                                    secondaryList.removeItem(nextDayItem);
                                    items.add(nextDayItem);
                                    secondaryList.reload();
                                } catch (Exception ignore) {
                                }
                            }
                            activity.getUndoPanel().addDeletedItems(items);
                        }
                        activity.getWeekView().refresh();
                        dismiss();
                    }
                    // Shown for both branches. In the repeated branch this happens after the
                    // programmatic OK click has run.
                    activity.getUndoPanel().show();
                } else {
                    v.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Builds one item under the resolved name and queues it under its day. Nothing is written to
     * the tables until saveAlarms runs.
     */
    private void saveAlarm(int day, int startTime, int endTime, AlarmState state, boolean repeated, long timeInMillis) {
        AlarmItem item = new AlarmItem(
                resolveName()
                , day
                , startTime
                , endTime
                , state
                , repeated
                , 0
                , timeInMillis
                , vibrate);

        // Do not save item with the same start and end times
        if (item.getStartTime() != item.getEndTime()) {
            // Remove the item to be overwritten,
            // then overwrite it (by saving it)
            AlarmItem overwrittenAlarm = SilencerApp.getHelper().findDuplicate(item);
            // A duplicate is removed from the table of its own date, which can differ from the day
            // being saved. The new item then takes its place.
            if (overwrittenAlarm != null) {
                AvailabilityTable overwrittenAlarmList = activity.getDayFragment(
                        overwrittenAlarm.getDate()).getDayView();
                overwrittenAlarmList.removeItem(overwrittenAlarm);
            }

            // The list for a day is created on its first item. Further items for that day, such as
            // the second half of another crossing range, are appended to it.
            if (itemsToSave.get(day) != null) {
                itemsToSave.get(day).add(item);
            } else {
                itemsToSave.put(day, new ArrayList<>(Arrays.asList(item)));
            }
        }
    }

    /**
     * Flushes itemsToSave to the day tables, refreshes the helper's keys and the week view, and
     * reschedules when nothing was queued.
     */
    private void saveAlarms() {
        // Every day's new items are stored before any day gets its rows; when a range spans two
        // days, both halves are in the database before either day table shows them.
        for (Map.Entry<Integer, ArrayList<AlarmItem>> entry : itemsToSave.entrySet()) {
            activity.getDayFragment(entry.getKey()).getDayView().addAbsentSilences(entry.getValue());
        }

        for (Map.Entry<Integer, ArrayList<AlarmItem>> entry : itemsToSave.entrySet()) {
            activity.getDayFragment(entry.getKey()).getDayView().appendItems(entry.getValue());
        }

        // Runs after both passes, so the helper sees every new item before the week view redraws.
        SilencerApp.getHelper().refreshKeys();
        activity.getWeekView().refresh();

        // When nothing was queued, for example when the remove path unchecked every day, the
        // receiver is asked to schedule its next run from what remains.
        if (itemsToSave.isEmpty()) {
            SilentReceiver.scheduleNext(activity);
        }
    }

    /**
     * Returns the typed name or, when the field is empty, the template plus silenceIndex. The
     * index is drawn once and then kept, so every day and both halves of one save share the same
     * generated name.
     */
    private String resolveName() {
        if (nameField.getText().toString().equals("")) {
            if (silenceIndex == -1) {
                // Only drawn when the constructor could not parse a suffix from the original name
                // and no earlier call has drawn one.
                silenceIndex = SilencerApp.getHelper().randomId();
            }
        }

        // The field text is read again rather than cached, so a name typed after an earlier call
        // takes effect.
        return nameField.getText().toString().equals("") ?
                StringResources
                        .getString(context, R.string.SILENCE_NAME_TEMPLATE)
                        + silenceIndex
                : nameField.getText()
                .toString();
    }

    /**
     * Shows the given range. It may first widen a half-range to the full range it belongs to, and
     * optionally rebuilds the day toggles.
     */
    private void setTimes(int startTime, int endTime, boolean setUpDays) {
        try {
            // A start of minTime may be the second half of a range split at midnight, so the
            // stored item's start replaces it and the dialog shows the whole range; coupledItem
            // records that a paired item exists on the other day.
            if (startTime == AppConstants.minTime) {
                AlarmItem pairedItem = SilencerApp.getHelper().findMatching(
                        dayIndex
                        , startTime
                        , silenceName
                        , repeat
                        , vibrate);

                if (pairedItem != null) {
                    startTime = pairedItem.getStartTime();

                    coupledItem = true;
                }
            } else if (endTime == AppConstants.maxTime) {
                AlarmItem pairedItem = SilencerApp.getHelper().findMatching(
                        dayIndex
                        , endTime
                        , silenceName
                        , repeat
                        , vibrate);
                if (pairedItem != null) {
                    endTime = pairedItem.getEndTime();

                    coupledItem = true;
                }
            }
        } catch (Exception e) {
        }

        setMinTime(startTime);
        setMaxTime(endTime);
        // True only on the first call from setupViews. The night swap passes false so that the
        // user's checked days survive.
        if (setUpDays) {
            setupDays();
        }
        // Called directly because on the first call the text watchers are not attached yet.
        updateNightIcon();
    }

    /**
     * Writes the "hh:mm" text to the start view. The AM/PM suffix is set only in 12-hour mode, and
     * the parser reads the time and suffix texts concatenated.
     */
    private void setMinTime(int minutesOfDay) {
        minTimeView.setText(TimeUtils.formatMinutesOfDay(
                context,
                minutesOfDay,
                "hh:mm"));

        if (!AppPreferences.is24HourFormat(context)) {
            minSuffixView.setText(TimeUtils.formatMinutesOfDay(
                    context,
                    minutesOfDay,
                    "a"));
        }
    }

    private void setMaxTime(int minutesOfDay) {
        maxTimeView.setText(TimeUtils.formatMinutesOfDay(
                context,
                minutesOfDay,
                "hh:mm"));

        if (!AppPreferences.is24HourFormat(context)) {
            maxSuffixView.setText(TimeUtils.formatMinutesOfDay(
                    context,
                    minutesOfDay,
                    "a"));
        }
    }

    /**
     * Copies the current window attributes so that other settings are kept, then stretches the
     * dialog to full width while keeping its height to its content.
     */
    private void setFullWidth(Window window) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(window.getAttributes());

        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        window.setAttributes(params);
    }

    /**
     * Only tints the four plus and minus buttons. No listeners are attached to them here.
     */
    private void tintTimeButtons() {
        ImageButtonUtils.tintButton(
                getContext(),
                (ImageButton) findViewById(R.id.rp_min_plus_button),
                R.attr.text_color);

        ImageButtonUtils.tintButton(
                getContext(),
                (ImageButton) findViewById(R.id.rp_min_minus_button),
                R.attr.text_color);

        ImageButtonUtils.tintButton(
                getContext(),
                (ImageButton) findViewById(R.id.rp_max_plus_button),
                R.attr.text_color);

        ImageButtonUtils.tintButton(
                getContext(),
                (ImageButton) findViewById(R.id.rp_max_minus_button),
                R.attr.text_color);
    }

    /**
     * @param mode visibility mode of next day label
     */
    private void updateDayButtons(int mode) {
        // The toggles are found by the resource names day_0 to day_6. With VISIBLE, each label
        // gets a second line naming the following day, and day 6 wraps to day 0. The text shrinks
        // from 14 sp to 12 sp to fit.
        for (int day = 0; day < 7; day++) {
            int id = getContext().getResources().getIdentifier(
                    "day_" + day, "id", getContext().getPackageName());
            ToggleButton toggle = (ToggleButton) findViewById(id);

            String label = StringResources.getString(context, dayNamesAbbr[day]);
            if (mode == View.VISIBLE) {
                int nextDayIndex = day + 1 == dayNamesAbbr.length ? 0 : day + 1;
                label += "\n" + StringResources.getString(context, dayNamesAbbr[nextDayIndex]);
            }

            toggle.setTextOff(label);
            toggle.setTextOn(label);
            toggle.setText(label);
            // The tag is the first three characters of the full day name. updateRepeatLabel prints
            // it for each checked day.
            toggle.setTag(StringResources.getString(context, dayNames[day]).subSequence(0, 3));

            float textSize = mode == View.VISIBLE ? 12f : 14f;
            try {
                toggle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Rebuilds dayButtons from scratch, attaches the toggle listeners, and checks the days that
     * belong to the edited series.
     */
    private void setupDays() {
        dayButtons.clear();
        // Resets the labels to single-day form before any checking happens. updateNightIcon sets
        // them again whenever the range crosses midnight.
        updateDayButtons(View.GONE);

        AlarmItem selectedItem = null;
        if (editing) {
            // When editing, the first selected item of alarmList is required, because its active
            // state is compared with each other day's item.
            selectedItem = alarmList.getSelectedItems().get(0);
        }

        for (int day = 0; day < 7; day++) {
            int id = getContext().getResources().getIdentifier(
                    "day_" + day, "id", getContext().getPackageName());
            final ToggleButton toggle = (ToggleButton) findViewById(id);

            // The dialog's own day is marked with the accent colour even before it is checked.
            if (day == dayIndex) {
                toggle.setTextColor(ThemeUtils.getThemeAttrData(context, R.attr.colorAccent));
            }

            // Every check change moves focus off the name field, re-tints the toggle and refreshes
            // the repeat label. Programmatic setChecked calls trigger it too.
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    rangeLayout.requestFocus();

                    int color = isChecked ? R.attr.colorAccent : R.attr.text_color;
                    buttonView.setTextColor(ThemeUtils.getThemeAttrData(context, color));

                    updateRepeatLabel();
                    updateNameState();
                }
            });
            // Runs after the toggle has flipped. In NONE mode the toggles act as a single choice.
            // In repeat mode for a new range, unchecking the last day is undone, so one day stays
            // checked.
            toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToggleButton selectedDay = (ToggleButton) v;


                    // For example, in NONE mode with day 2 checked, clicking day 5 unchecks all
                    // days and leaves only day 5 checked.
                    if (isRepeatNone()) {
                        setAllDays(false);
                        selectedDay.setChecked(true);
                    } else if ((getCheckedDays().size() == 0) && !editing) {
                        selectedDay.setChecked(true);
                    }
                }
            });
            dayButtons.add(toggle);

            // While editing a single-use item, every toggle is disabled and drawn in the
            // background colour, so the day cannot be changed.
            if (editing) {
                if (!repeat) {
                    toggle.setEnabled(false);
                    toggle.setTextColor(ThemeUtils.getThemeAttrData(context, R.attr.bg_color));
                }

                // Obtain the alarm item that matches the selected item,
                // but on another day, to determine whether to enable that other day.
                AlarmItem modifiableOverlappingItem = SilencerApp.getHelper().findRepeatedItem(day, startMinutes, endMinutes, silenceName, vibrate);

                // Other days with the same start and end are enabled and checked only when their
                // item has the same active state as the selected one.
                if (repeat && dayIndex != day && modifiableOverlappingItem != null) {
                    if (modifiableOverlappingItem.isActive() == selectedItem.isActive()) {
                        // Only days whose item has the same active state as the selected one
                        toggle.setEnabled(true);
                        dayButtons.get(day).setChecked(true);
                    }
                }
            }
        }
        // The selected day is always checked
        if (repeat) {
            dayButtons.get(dayIndex).setChecked(true);
        }

        updateRepeatLabel();
        updateNameState();

        // A new range always starts in TODAY mode with a clickable label and arrow that cycle
        // through the modes. When editing, the mode cannot be changed.
        if (!editing) {
            ImageButtonUtils.tintButton(getContext(), repeatArrow, R.attr.colorAccent);
            repeatText.setTag(RepeatMode.TODAY);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rangeLayout.requestFocus();

                    // Moves to the next mode, stores it back in the tag, and resets the days to
                    // the dialog's own day.
                    RepeatMode repeatMode = ((RepeatMode) repeatText.getTag()).next();
                    repeatText.setTag(repeatMode);
                    applyRepeatMode(repeatMode);

                    updateNameState();
                    updateRepeatLabel();
                }
            };
            repeatText.setOnClickListener(listener);
            repeatArrow.setOnClickListener(listener);
        } else {
            repeatText.setTextColor(ThemeUtils.getThemeAttrData(context, R.attr.text_color));
            // When editing, the arrow is visible only for a repeating item.
            int visibility = isRepeatNone() ? View.GONE : View.VISIBLE;
            repeatArrow.setVisibility(visibility);
        }
    }

    /**
     * Returns the checked toggles in day order. Its positions are not day indexes.
     */
    private ArrayList<ToggleButton> getCheckedDays() {
        ArrayList<ToggleButton> checked = new ArrayList<>();
        for (int day = 0; day < dayButtons.size(); day++) {
            if (dayButtons.get(day).isChecked()) {
                checked.add(dayButtons.get(day));
            }
        }
        return checked;
    }

    /**
     * Returns the lowest checked day index.
     */
    private int getFirstCheckedDay() {
        for (int day = 0; day < dayButtons.size(); day++) {
            if (dayButtons.get(day).isChecked()) {
                return day;
            }
        }
        // Reached when no toggle is checked, for example when a repeated series is edited down to
        // no days.
        return dayIndex;
    }

    /**
     * Resets the day buttons so that only the dialog's day is checked.
     *
     * @param repeatMode the newly selected {@link RepeatMode}
     */
    private void applyRepeatMode(RepeatMode repeatMode) {
        // Either mode leaves exactly the dialog's own day checked. The mode itself is read later
        // by the day click handler, the label and the OK path.
        switch (repeatMode) {
            case NONE:
                setAllDays(false);
                dayButtons.get(dayIndex).setChecked(true);
                break;
            case TODAY:
                setAllDays(false);
                dayButtons.get(dayIndex).setChecked(true);
                break;
        }
    }

    /**
     * Reads the mode from repeatText's tag, which setupViews sets before any caller runs.
     */
    private boolean isRepeatNone() {
        return repeatText.getTag().equals(RepeatMode.NONE);
    }

    private void updateNameState() {
        boolean nameEdited = !nameField.getText().toString().equals("");
        if (nameEdited) {
        }
    }

    /**
     * Finds the toggles by resource name rather than through dayButtons. Each setChecked fires the
     * change listener, so the label is rebuilt for every toggle that changes.
     */
    private void setAllDays(boolean checked) {
        for (int day = 0; day < 7; day++) {
            int id = getContext().getResources().getIdentifier(
                    "day_" + day, "id", getContext().getPackageName());
            ((ToggleButton) findViewById(id)).setChecked(checked);
        }
    }


    /**
     * Builds the repeat label from the mode and the checked days. For example, in repeat mode with
     * days 0 and 2 checked, the label is the RP_REPEAT_EVERY text followed by each day's
     * three-letter tag and a period.
     */
    private void updateRepeatLabel() {
        // Editing a repeated series with every day unchecked shows the RP_REPEAT_NEVER text and
        // hides the arrow, because saving would then remove the series.
        if (editing && getCheckedDays().size() == 0 && repeat) {
            repeatText.setText(StringResources.getString(context,
                    R.string.RP_REPEAT_NEVER));
            repeatArrow.setVisibility(View.GONE);
        } else {
            // In NONE mode the arrow is hidden, and the label is the single-use text plus the date
            // of the first checked day.
            int visibility = !isRepeatNone() ? View.VISIBLE : View.GONE;
            repeatArrow.setVisibility(visibility);
            String text = isRepeatNone() ?
                    StringResources.getString(context, R.string.RP_REPEAT_SINGLE)
                            + " "
                            + TimeUtils.formatDayDate(getFirstCheckedDay())
                    : StringResources.getString(context, R.string.RP_REPEAT_EVERY);

            // { Repeating }
            if (!isRepeatNone()) {
                // { Every Day }
                if (getCheckedDays().size() == 7) {
                    text = StringResources.getString(context, R.string.RP_REPEAT_EVERY_DAY);
                }
                // { One to Six Days of Week }
                else {
                    // With one to six days checked, the tags are appended in day order. With all
                    // seven, they are replaced by the every-day text.
                    for (int i = 0; i < getCheckedDays().size(); i++) {
                        text += " " + getCheckedDays().get(i).getTag() + ".";
                    }
                }
            }

            repeatText.setText(text);
        }
    }

    /**
     * Whether the end time is earlier than the start time, meaning the range
     * runs from the start time on the selected day to the end time on the next day.
     */
    private boolean isEndBeforeStart() {
        // Equal times give false and are treated as a same-day range, which saveAlarm then drops.
        // A start of 23:00 with an end of 01:00 gives true.
        return TimeUtils.parseTimeToMinutes(
                context,
                minTimeView.getText().toString() + minSuffixView.getText().toString()
        ) > TimeUtils.parseTimeToMinutes(
                context,
                maxTimeView.getText().toString() + maxSuffixView.getText().toString());
    }

    /**
     * Clears the selections that the dialog relied on, restores the main layout and closes any
     * open time picker.
     */
    @Override
    public void dismiss() {
        // Clear the selected item
        try {
            // The next day's table is cleared only when a midnight pair was found. Any failure in
            // this block is ignored, so the alpha restore and the real dismiss still run.
            if (coupledItem) {
                activity.getDayFragment(
                        TimeUtils.nextDay(dayIndex)).getDayView().clearSelection();
            }
            if (alarmList != null) {
                alarmList.clearSelection();
            }
            activity.getWeekView().clearSelection();
        } catch (Exception ignore) {
        }

        // Restores the dimming applied at the start of setupViews.
        activity.getContentLayout().setAlpha(AppConstants.fullAlpha);
        super.dismiss();
        // Closed after the dialog itself, so a picker left open is not kept on screen without its
        // parent.
        if (timePickerDialog != null) {
            timePickerDialog.dismiss();
        }
    }

    /**
     * Exactly one of the silent and vibrate buttons carries the accent tint, matching the vibrate
     * flag.
     */
    private void updateSilentButtons() {
        if (vibrate) {
            ImageButtonUtils.tintButton(context, silentButton, R.attr.button_fg_color);
            ImageButtonUtils.tintButton(context, vibrateButton, R.attr.colorAccent);
        } else {
            ImageButtonUtils.tintButton(context, silentButton, R.attr.colorAccent);
            ImageButtonUtils.tintButton(context, vibrateButton, R.attr.button_fg_color);
        }
    }

    /**
     * Called on every time or suffix text change and after each setTimes call.
     */
    private void updateNightIcon() {
        // A crossing range shows one icon and two-line day labels, since each checked day then
        // also covers the next date. A same-day range shows the other icon and single-line labels.
        int labelVisibility = isEndBeforeStart() ? View.VISIBLE : View.GONE;
        int drawable = isEndBeforeStart() ? R.drawable.ic_brightness_3 : R.drawable.ic_action_sun;
        nightButton.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(context, drawable));
        ImageButtonUtils.tintButton(context, nightButton, R.attr.colorAccent);

        // Rewrites every day label and text size, but does not change which days are checked.
        updateDayButtons(labelVisibility);
    }
}
