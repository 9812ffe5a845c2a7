/*
 * Fills a multi-select preference with the device calendars from CalendarQuery, showing their
 * names and storing their ids as the values. Rows are skipped when they have no name or id, when
 * their owner contains the excluded owner, or when their visibility is not "1". When the query
 * returns no cursor, both lists stay empty.
 */
package com.lorvirio.asm.preferences;

import android.content.Context;
import android.database.Cursor;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;

import com.lorvirio.asm.calendar.CalendarQuery;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class CalendarListPreference extends MultiSelectListPreference {
    public CalendarListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        List<String> entries = new ArrayList<>();
        List<String> entryValues = new ArrayList<>();
        Cursor calendars = CalendarQuery.queryCalendars(context);
        if (calendars != null) {
            while (calendars.moveToNext()) {
                // Columns are read by position: id, name, owner, visibility.
                String id = calendars.getString(0);
                String name = calendars.getString(1);
                String owner = calendars.getString(2);
                String visibility = calendars.getString(3);
                if ((name == null) || (id == null)) continue;
                // A missing owner counts as empty and a missing visibility as "1", so such rows
                // are kept unless the other checks reject them.
                if (owner == null) owner = "";
                if (visibility == null) visibility = "1";
                if ((owner.contains(CalendarQuery.excludedOwner)) || (!visibility.equals("1"))) continue;
                entries.add(name);
                entryValues.add(id);
            }
            calendars.close();
        }
        // Entries and values are added in step, so index i in both arrays refers to the same
        // calendar.
        this.setEntries(entries.toArray(new CharSequence[entries.size()]));
        this.setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));
    }
}
