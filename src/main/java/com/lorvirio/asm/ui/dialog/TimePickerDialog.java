package com.lorvirio.asm.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorvirio.asm.R;
import com.lorvirio.asm.AppConstants;
import com.lorvirio.asm.volume.ThemeUtils;
import com.lorvirio.asm.volume.TimeUtils;
import com.lorvirio.asm.preferences.AppPreferences;

/**
 * This class shows a number picker dialog and allows the user to select a time.
 */
public class TimePickerDialog extends Dialog {


    private Context context;
    private TextView startTimeView;
    private TextView endTimeView;
    private TextView startAmPmView;
    private TextView endAmPmView;
    private RangePickerDialog.TimeField timeSlot;
    private TimePicker timePicker;
    private int lastHour;
    private int lastMinute;


    public TimePickerDialog(TextView startTimeView, TextView endTimeView, TextView startAmPmView, TextView endAmPmView,
                            RangePickerDialog.TimeField timeSlot, final Context context) {

        super(context, ThemeUtils.getTimePickerStyle(context));

        // Set dialog context and parameters.
        this.context = context;
        this.startTimeView = startTimeView;
        this.endTimeView = endTimeView;
        this.startAmPmView = startAmPmView;
        this.endAmPmView = endAmPmView;
        this.timeSlot = timeSlot;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.number_pickers_dialog);
        boolean is24Hour = AppPreferences.is24HourFormat(context);

        // Get time picker object.
        timePicker = findViewById(R.id.npd_timePicker);

        // Keep the hour unchanged when the minute wraps between 59 and 0.
        this.lastHour = -1;
        this.lastMinute = -1;
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hour, int minute) {
                // TimePicker can carry the hour along when the minute spinner wraps from 0 to 59;
                // restoring the last hour keeps the two fields independent. lastMinute starts at
                // -1, so the first change never resets the hour.
                if(lastMinute==0 && timePicker.getCurrentMinute()==59)
                    timePicker.setCurrentHour(lastHour);
                if(lastMinute==59 && timePicker.getCurrentMinute()==0)
                    timePicker.setCurrentHour(lastHour);
                // Read back after any reset so the next change compares against the hour actually
                // shown.
                lastHour = timePicker.getCurrentHour();
                lastMinute = timePicker.getCurrentMinute();
            }
        });

        // Adjust picker appearance.
        themePickers(timePicker);
        timePicker.setIs24HourView(is24Hour);
        // On API 18 and below the 24-hour layout gets 16 pixels of right padding; the 12-hour
        // layout has none.
        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.JELLY_BEAN_MR2) {
            timePicker.setPadding(0, 0, is24Hour ? 16 : 0, 0);
        }

        // First set the clock time to show in the picker.
        setPickerTime(getSlotMinutes());

        // This is what to do after the time has been set.
        Button okButton = findViewById(R.id.npd_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int minutes = getPickerMinutes();
                // Only the text views for the chosen slot are updated; the other slot keeps its
                // text.
                if(RangePickerDialog.TimeField.MIN.equals(timeSlot)) {
                    TimePickerDialog.this.startTimeView.setText( TimeUtils.formatMinutesOfDay(TimePickerDialog.this.context,
                            minutes, "hh:mm") );
                    // The AM/PM view is written only in 12-hour mode, so in 24-hour mode it keeps
                    // whatever text it already had.
                    if(!AppPreferences.is24HourFormat(TimePickerDialog.this.context))
                        TimePickerDialog.this.startAmPmView.setText( TimeUtils.formatMinutesOfDay(TimePickerDialog.this.context,
                                minutes, "a") );
                } else {
                    TimePickerDialog.this.endTimeView.setText( TimeUtils.formatMinutesOfDay(TimePickerDialog.this.context,
                            minutes, "hh:mm") );
                    if(!AppPreferences.is24HourFormat(TimePickerDialog.this.context))
                        TimePickerDialog.this.endAmPmView.setText( TimeUtils.formatMinutesOfDay(TimePickerDialog.this.context,
                                minutes, "a") );
                }
                TimePickerDialog.this.dismiss();
            }
        });

        // Cancel just closes the dialog.
        Button cancelButton = findViewById(R.id.npd_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerDialog.this.dismiss();
            }
        });

    }

    /*
     * Set the number picker components to the given minutes.
     */
    private void setPickerTime(int minutes) {
        // setHour and setMinute exist only from API 23; older platforms need the deprecated
        // setCurrentHour and setCurrentMinute.
        if(AppConstants.SDK_VERSION<Build.VERSION_CODES.M) { // Older platforms...
            timePicker.setCurrentHour(TimeUtils.minutesToHours(minutes));
            timePicker.setCurrentMinute(TimeUtils.minutesRemainder(minutes));
        } else {
            timePicker.setHour(TimeUtils.minutesToHours(minutes));
            timePicker.setMinute(TimeUtils.minutesRemainder(minutes));
        }
    }

    /*
     * Get time in minutes from the clock picker components.
     */
    private int getPickerMinutes() {
        // Result is minutes since midnight, e.g. hour 14 and minute 30 give 14*60+30 = 870.
        if(AppConstants.SDK_VERSION<Build.VERSION_CODES.M) // Older platforms...
            return timePicker.getCurrentHour()*60 + timePicker.getCurrentMinute();
        else
            return timePicker.getHour()*60 + timePicker.getMinute();
    }

    /*
     * Return minutes value from the slot start or end text view depending on which of the options
     * was selected to trigger the spinner dialog. The value is converted from the given time format
     * to minutes from start of the day.
     */
    private int getSlotMinutes() {
        // In 24-hour mode the AM/PM view's text is still appended, so the parser receives whatever
        // that view holds.
        String timeText =
                RangePickerDialog.TimeField.MIN.equals(timeSlot) ?
                        startTimeView.getText().toString() + startAmPmView.getText().toString() :
                        endTimeView.getText().toString() + endAmPmView.getText().toString();
        return TimeUtils.parseTimeToMinutes(context, timeText);
    }

    private void themePickers(TimePicker picker) {
        // Tint the hour, minute and AM/PM number pickers inside the time picker, looked up by
        // their system ids.
        Resources systemResources = Resources.getSystem();
        // These ids belong to the platform's internal TimePicker layout; getIdentifier returns 0
        // when a name is absent, and findViewById then gives null.
        int iHour = systemResources.getIdentifier("hour", "id", "android");
        int iMinute = systemResources.getIdentifier("minute", "id", "android");
        int iAmPm = systemResources.getIdentifier("amPm", "id", "android");
        NumberPicker npHour = (NumberPicker) picker.findViewById(iHour);
        NumberPicker npMinute = (NumberPicker) picker.findViewById(iMinute);
        NumberPicker npAmPm = (NumberPicker) picker.findViewById(iAmPm);
        ThemeUtils.tintPickerDivider(context, npHour);
        ThemeUtils.tintPickerDivider(context, npMinute);
        ThemeUtils.tintPickerDivider(context, npAmPm);
    }



}
