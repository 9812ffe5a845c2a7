package com.lorvirio.asm.strings;

import android.content.Context;

import com.lorvirio.asm.R;
import com.lorvirio.asm.SilencerApp;
import com.lorvirio.asm.database.RangeDatabase;
import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.ui.dialog.AlarmItem;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Utility class to track the starting day of the week and return localized day names
 */

public class WeekDays {

    /**
     * Follows the default locale's calendar. Any day other than Sunday is treated as Monday-first.
     */
    public static boolean isSundayFirst() {
        return Calendar.getInstance().getFirstDayOfWeek() == Calendar.SUNDAY;
    }

    /**
     * Compares the saved week start with the current locale's, as Sunday-first or not. When they
     * differ, stored day indexes need migrateWeekStart.
     */
    public static boolean isWeekStartChanged(Context context) {
        return (AppPreferences.getFirstDay(context) == Calendar.SUNDAY) != isSundayFirst();
    }

    public static int[] getWeekdayNameIds() {

        if (isSundayFirst()) {
            return new int[]{R.string.MA_SUNDAY, R.string.MA_MONDAY, R.string.MA_TUESDAY, R.string.MA_WEDNESDAY, R.string.MA_THURSDAY, R.string.MA_FRIDAY, R.string.MA_SATURDAY};
        } else {
            return new int[]{R.string.MA_MONDAY, R.string.MA_TUESDAY, R.string.MA_WEDNESDAY, R.string.MA_THURSDAY, R.string.MA_FRIDAY, R.string.MA_SATURDAY, R.string.MA_SUNDAY};
        }

    }

    public static int[] getWeekdayAbbrIds() {

        if (isSundayFirst()) {
            return new int[]{R.string.MA_SUNDAY_ABBR, R.string.MA_MONDAY_ABBR, R.string.MA_TUESDAY_ABBR, R.string.MA_WEDNESDAY_ABBR, R.string.MA_THURSDAY_ABBR, R.string.MA_FRIDAY_ABBR, R.string.MA_SATURDAY_ABBR};
        } else {
            return new int[]{R.string.MA_MONDAY_ABBR, R.string.MA_TUESDAY_ABBR, R.string.MA_WEDNESDAY_ABBR, R.string.MA_THURSDAY_ABBR, R.string.MA_FRIDAY_ABBR, R.string.MA_SATURDAY_ABBR, R.string.MA_SUNDAY_ABBR};
        }

    }

    // Rearrange database data after week start day change
    public static int toWeekdayIndex(int oldDayIndex) {

        int index;

        if (Calendar.getInstance().getFirstDayOfWeek() == Calendar.SUNDAY) {
            index = (oldDayIndex == 6) ? 1 : oldDayIndex + 2;
            index--;
        } else {
            index = (oldDayIndex != 0) ? oldDayIndex - 1 : 6;
        }

        return index;

    }

    // Migrating to a different week start day
    public static void migrateWeekStart(Context context) {

        // Loop through all database entries and correct new weekday indexes
        RangeDatabase silenceRepository = SilencerApp.getHelper();
        ArrayList<AlarmItem> items = silenceRepository.getAll();

        for (int i = 0; i < items.size(); i++) {

            int currentDayIndex = items.get(i).getDate();
            int newDayIndex = WeekDays.toWeekdayIndex(currentDayIndex); // New respective day index
            long id = items.get(i).getId();
            // Updates each row by id, so entries sharing a key are each shifted on their own.
            silenceRepository.updateField(id, "day", newDayIndex);

        }

        // Save new week start day after migration
        AppPreferences.setFirstDay(context, Calendar.getInstance().getFirstDayOfWeek());

        // Refresh all keys to update day index
        silenceRepository.refreshKeys();

    }

}
