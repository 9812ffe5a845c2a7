package com.lorvirio.asm.ui.dialog;

import android.content.Context;

import com.lorvirio.asm.R;
import com.lorvirio.asm.AppConstants;
import com.lorvirio.asm.volume.ThemeUtils;
import com.lorvirio.asm.volume.TimeUtils;

import java.io.Serializable;

/**
 * This class represents an alarm, its status, and scheduling.
 */
public class AlarmItem implements Serializable, Comparable{

	/**
	 * ACTIVE selects the accent colour and "ON" text; INACTIVE selects the normal text colour and
	 * "OFF".
	 */
	public enum AlarmState {
		ACTIVE, INACTIVE
	}

	private long id;
	private String key;
	private String name;
	private int date;
	/**
	 * Minutes since midnight, split into hour and minute with minutesToHours and minutesRemainder.
	 */
	private int startTime;		// Minutes since midnight.
	private int endTime;		// Minutes since midnight.
	private AlarmState state;
	private boolean repeated;
	private int repeatDays;
	private boolean vibrate;
	private long nextTrigger;


	public AlarmItem(String name, int date, int startTime, int endTime, AlarmState state,
	boolean repeated, int repeatDays, long nextTrigger, boolean vibrate) {
	    this.name = name;
		this.date = date;
		this.startTime = startTime;
		this.endTime = endTime;
        this.state = state;
		this.repeated = repeated;
		this.repeatDays = repeatDays;
		this.vibrate = vibrate;
		// A repeating alarm always stores Long.MAX_VALUE as its next trigger, so the passed value
		// is ignored.
		this.nextTrigger = repeated? Long.MAX_VALUE : nextTrigger;
    }

    public String getKey() { return key; }

    public void setKey(String key) { this.key = key; }

	public long getId() {
		return id;
	}

    public void setId(long id) {
        this.id = id;
    }

    public String getName() { return name; }

    public int getDate() { return date; }

    public int getStartTime() { return startTime; }

    public int getEndTime() { return endTime; }

    /** True when the silence repeats every week (column "repeated"). */
    public boolean isSingleUse() { return repeated; }

    public AlarmState getState() { return state; }

    /**
     * Throws NullPointerException if the alarm was built with a null state.
     */
    public boolean isActive() { return state.equals(AlarmState.ACTIVE); }

    public String getStateText() { return isActive() ? "ON" : "OFF"; }

    public int getColor(Context context) {
	    return isActive() ?
                ThemeUtils.getThemeAttrData(context, R.attr.colorAccent) :
                ThemeUtils.getThemeAttrData(context, R.attr.text_color);
	}

    public int getRepeatDays() {
        return repeatDays;
    }

    public long getNextTrigger() {
        return nextTrigger;
    }

    /** True for a vibrate silence, false for a silent one (column "vibrate"). */
    public boolean isEnabled() {
	    return vibrate;
    }

    /*
     * Check whether the alarm could be triggered as per time regardless of whether it is currently
     * somehow disabled. The current time is taken two seconds ahead.
     */
    public boolean isDueNow() {
		// Both window bounds are built on the alarm's own date at second 0 of their minute.
		long slotMillis = TimeUtils.triggerMillisForDay(getDate(),
                TimeUtils.minutesToHours(getStartTime()), TimeUtils.minutesRemainder(getStartTime()), 0);
		long endMillis = TimeUtils.triggerMillisForDay(getDate(),
                TimeUtils.minutesToHours(getEndTime()), TimeUtils.minutesRemainder(getEndTime()), 0);
		// An end at maxTime is stretched by 59 seconds so the window covers that whole minute.
		if(getEndTime()==AppConstants.maxTime)
            endMillis += 59*1000;
		// Taking the time two seconds ahead lets a check made just before the start still count as
		// due.
		long currentMillis = System.currentTimeMillis() + 2000;
		// Both bounds are exclusive: a current time exactly at the start or end is not due.
		return slotMillis < currentMillis && currentMillis < endMillis;
    }

    @Override
    public int compareTo(Object o) {
        // Every pair of alarms compares as equal, so sorting leaves their order unchanged.
        return 0;
    }

}
