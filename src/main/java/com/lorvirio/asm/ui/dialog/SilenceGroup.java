/*
 * Wraps the first entry of a group and forwards name, key, state text and flags to it. The group
 * keeps its own start, end and day list, which callers adjust as they merge further entries into
 * the row.
 */
package com.lorvirio.asm.ui.dialog;

import java.util.ArrayList;

/**
 * One row of the week list: the entries sharing a key, shown as one time range on a set of days.
 * The first entry supplies the key, name, state and flags; start and end begin as its times and
 * are widened when a range split at midnight is joined again.
 */
public class SilenceGroup {

    private AlarmItem first;
    private ArrayList<Integer> days;
    private int start;
    private int end;

    public SilenceGroup(AlarmItem first, ArrayList<Integer> days) {
        this.first = first;
        // The caller's list is kept as is, so addDay appends to that same list.
        this.days = days;
        // Later entries never change these values; only setStart and setEnd do.
        this.start = first.getStartTime();
        this.end = first.getEndTime();
    }

    public int getStart() { return start; }

    public void setStart(int start) { this.start = start; }

    public int getEnd() { return end; }

    public void setEnd(int end) { this.end = end; }

    /**
     * There is no duplicate check: adding a day already present lists it twice.
     */
    public void addDay(int day) { days.add(day); }

    public ArrayList<Integer> getDays() { return days; }

    public boolean isActive() { return first.isActive(); }

    /**
     * True for a vibrate silence (stored in the entry's vibrate flag).
     */
    public boolean isVibrate() { return first.isEnabled(); }

    /**
     * True for a weekly silence (stored in the entry's repeat flag).
     */
    public boolean isRepeating() { return first.isSingleUse(); }

    public String getStateText() { return first.getStateText(); }

    public String getName() { return first.getName(); }

    public String getKey() { return first.getKey(); }

}
