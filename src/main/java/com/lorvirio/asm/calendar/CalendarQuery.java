/*
 * Reads calendars and event instances from the Android calendar provider. queryCalendars returns a
 * cursor over the columns of calendarProjection, which countVisibleCalendars and getCalendarName
 * read by index. findNextEvent takes the calendar IDs stored in AppPreferences and queries
 * instances in a window of about the next hour. It then filters them by the stored keyword or busy
 * mode and by the suspended event key, and builds one CalendarEvent from the rows it keeps.
 */
package com.lorvirio.asm.calendar;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.lorvirio.asm.preferences.AppPreferences;

import java.util.ArrayList;

public class CalendarQuery {
    /**
     * Column order matters: callers read index 0 as ID, 1 as display name, 2 as owner account and
     * 3 as the visible flag.
     */
    private static final String[] calendarProjection = new String[] {
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.OWNER_ACCOUNT,
            CalendarContract.Calendars.VISIBLE
    };

    /**
     * Calendars whose owner account contains this text are left out of the visible count.
     */
    public static String excludedOwner = "group.v.calendar.google.com";

    public static Cursor queryCalendars(Context context) {
        Uri.Builder builder = CalendarContract.Calendars.CONTENT_URI.buildUpon();
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.query(builder.build(), calendarProjection, null, null, null);
    }

    public static int countVisibleCalendars(Context context) {
        int calendarsTotal = 0;
        Cursor cursor = queryCalendars(context);
        // A calendar counts only when owner and visibility are both non-null, the owner does not
        // contain excludedOwner, and visibility reads as "1".
        while (cursor.moveToNext()) {
            // Get the field values
            String accountName = cursor.getString(2);
            String visibility  = cursor.getString(3);
            if (accountName != null && visibility != null) {
                if (!accountName.contains(excludedOwner)) {
                    if (visibility.equals("1")) {
                        ++calendarsTotal;
                    }
                }
            }
        }
        cursor.close();
        return calendarsTotal;
    }

    public static String getCalendarName(Context context, long id) {
        String displayName = "";

        Cursor cursor = queryCalendars(context);
        if (cursor.moveToFirst()) {
            // Scans every row without stopping, so if several rows share the ID the last one wins;
            // an unknown ID leaves the empty string.
            do {
                long calendarId = cursor.getLong(0);
                if (id == calendarId) {
                    displayName = cursor.getString(1);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return displayName;
    }

    public static CalendarEvent findNextEvent(Context context) {
        long currentTime = System.currentTimeMillis();
        long lookAhead = AlarmManager.INTERVAL_HOUR;
        
        CalendarEvent event = null;
        long beginTime = 0;
        long endTime = 0;
        long eventId = 0;
        long eventDuration = 0;
        String eventTitle = "";

        ArrayList<String> calendarIds = AppPreferences.getCalendarList(context);
        if (calendarIds.isEmpty()) {
            return null;
        }

        String calendarIdList = calendarIds.get(0);
        // Joins the IDs with commas for the IN clause, e.g. [3, 7] becomes "3, 7".
        for (int i = 1; i < calendarIds.size(); i++) {
            calendarIdList = calendarIdList + ", " + calendarIds.get(i);
        }

        // Construct the query with the desired date range
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, currentTime);
        // The window runs from now to one hour plus five seconds ahead, i.e. now + 3,605,000 ms.
        ContentUris.appendId(builder, currentTime + lookAhead + 5000);

        // Submit the query
        Uri uri = builder.build();

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(
                uri, new String[] {
                        CalendarContract.Instances._ID,
                        CalendarContract.Instances.TITLE,
                        CalendarContract.Instances.DESCRIPTION,
                        CalendarContract.Instances.BEGIN,
                        CalendarContract.Instances.END,
                        CalendarContract.Instances.AVAILABILITY,
                }, "calendar_id IN (" + calendarIdList + ")", null, null);
        cursor.moveToFirst();

        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        
        for (int i = 0; i < cursor.getCount(); i++) {
            int mode = AppPreferences.getCalendarEventsFilter(context);
            boolean includeEvent = true;
            // Mode 1 keeps events whose title, or failing that whose description, contains a
            // keyword. Mode 2 keeps only events marked busy, but keeps the event when availability
            // is null. Any other mode keeps every event.
            if (mode == 1) {
                includeEvent = false;
                String title = cursor.getString(1);
                if (title != null) {
                    includeEvent = matchesKeyword(context, title);
                }
                if (!includeEvent) {
                    String description = cursor.getString(2);
                    if (description != null) {
                        includeEvent = matchesKeyword(context, description);
                    }
                }
            } else if (mode == 2) {
                String availability = cursor.getString(5);
                if (availability != null) {
                    includeEvent = availability.equals(String.valueOf(CalendarContract.Instances.AVAILABILITY_BUSY));
                }
            }

            // Leave out the event that matches the stored event key
            if ((cursor.getString(3) + cursor.getString(1) + cursor.getString(4))
                    .equals(AppPreferences.getCalendarSuspendedId(context))) {
                // The key is begin, title and end joined as text, the same form that
                // CalendarEvent.describe() builds.
                includeEvent = false;
            }

            if (!includeEvent) {
                cursor.moveToNext();
                continue;
            }

            long curBegin = Long.parseLong(cursor.getString(3));
            long curEnd = Long.parseLong(cursor.getString(4));

            // A row is considered only if it starts no later than the earliest start kept so far.
            // It replaces the kept event if it also ends later; otherwise only beginTime moves
            // earlier. E.g. A (100-200) is kept first, then B (50-150) only sets beginTime to 50,
            // so the result has A's ID and title with begin 50 and end 200.
            if (beginTime == 0 || (curBegin <= beginTime)) {
                if (curEnd > endTime) {
                    beginTime = curBegin;
                    endTime = curEnd;
                    eventId = Long.parseLong(cursor.getString(0));
                    eventTitle = cursor.getString(1);
                    // Length in whole minutes, e.g. an event of 5,400,000 ms gives 90.
                    eventDuration = (Long.parseLong(cursor.getString(4)) - Long.parseLong(cursor.getString(3))) / (60 * 1000);
                } else {
                    beginTime = curBegin;
                }
            }

            cursor.moveToNext();
        }
        cursor.close();

        // beginTime stays 0 when every row was filtered out, so null is returned.
        if (beginTime != 0 && endTime != 0) {
            event = new CalendarEvent(eventId, beginTime, endTime, eventDuration, eventTitle);
        }
        return event;
    }

    private static boolean matchesKeyword(Context context, String text) {
        if (text == null) {
            return false;
        }

        String keyword = AppPreferences.getCalendarKeywords(context);
        // All whitespace is removed before splitting on commas, so "Gym, team call" gives "Gym"
        // and "teamcall". Empty parts from doubled commas are skipped, and matching ignores case.
        keyword = keyword.replaceAll("\\s+", "");
        String[] keywordParts = keyword.split(",");
        for (int j = 0; j < keywordParts.length; j++) {
            String part = keywordParts[j];
            if (!part.equals("")) {
                if (text.toLowerCase().contains(part.toLowerCase())) {
                    return true;
                }
            }
        }

        return false;
    }
}
