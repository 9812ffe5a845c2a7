/*
 * Converts between minutes of the day, clock strings, app weekday indices and Calendar fields, and
 * computes when a silence should fire. App weekdays run from 0 to 6 starting at the first day of
 * the week chosen by WeekDays.isSundayFirst, and toCalendarWeekday and fromCalendarWeekday
 * translate them to and from Calendar constants. Trigger times flow from text or a minute count
 * through computeTriggerMillis to either today's time or nextCalendarOccurrence, and isDueNow then
 * compares them with the clock. The formatting helpers follow either the system's or the app's
 * 24-hour setting.
 */
package com.lorvirio.asm.volume;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.lorvirio.asm.AppConstants;
import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.strings.WeekDays;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeUtils {

    public static String formatTimestamp(Context context, long millis)
    {
        String date = "";
        // Any formatting failure yields the empty string. The AM/PM marker is not included;
        // formatAmPm supplies it.
        try
        {
            date = formatClock(new Date(millis), DateFormat.is24HourFormat(context));
        }
        catch (Exception e)
        {

        }

        return date;
    }


    public static String formatMinutesOfDay(Context context, int minutesOfDay, String format)
    {
        // For example, 605 minutes gives 10 hours and 605 - 600 = 5 minutes, so the result is
        // "10:05".
        String time = String.format("%02d:%02d", TimeUnit.MINUTES.toHours(minutesOfDay), TimeUnit.MINUTES.toMinutes(minutesOfDay) - TimeUnit.HOURS.toMinutes(TimeUnit.MINUTES.toHours(minutesOfDay)));

        // Under the app's 12-hour setting the default pattern turns "10:05" into "10:05 AM".
        if(!AppPreferences.is24HourFormat(context))
            time = reformatTime(time, format);

        return time;
    }


    public static String formatMinutesOfDayDefault(Context context, int minutesOfDay)
    {
        return formatMinutesOfDay(context, minutesOfDay, "hh:mm a");
    }


    public static String reformatTime(String time, String format)
    {
        // The input must be in H:mm form; if parsing fails, the input string is returned
        // unchanged.
        SimpleDateFormat dfs = new SimpleDateFormat("H:mm");

        try
        {
            Date parsedTime = dfs.parse(time);
            // Locale.US keeps the AM/PM markers in English, which is the form parseTimeToMinutes
            // looks for.
            SimpleDateFormat displayFormat = new SimpleDateFormat(format, Locale.US);
            time = displayFormat.format(parsedTime);
        }
        catch (ParseException e)
        {
        }

        return time;
    }


    public static int parseTimeToMinutes(Context context, String time)
    {
        int minutes;

        // The text must contain a colon. Which form is parsed depends on the app's 24-hour
        // setting, not the system's.
        String[] split = time.split(":");

        if(AppPreferences.is24HourFormat(context))
        {
            int hours = Integer.valueOf(split[0]);
            minutes = hours * 60 + Integer.valueOf(split[1]);
        }
        else
        {
            int hours = Integer.valueOf(split[0]);

            // 12 AM maps to hour 0 and 12 PM stays at 12: "12:30 AM" gives 30, and "1:15 PM" gives
            // 13*60 + 15 = 795.
            if(split[1].contains("PM"))
                hours = hours == 12 ? hours : 12 + hours;
            else
                hours = hours == 12 ? 0 : hours;

            // The minute part is parsed once the marker and any space before it are removed.
            minutes = hours * 60 + Integer.valueOf(split[1].replace("AM", "").replace("PM", "").trim());
        }

        return minutes;
    }

    public static int minutesToHours(int time)
    {
        return (int)TimeUnit.MINUTES.toHours(time);
    }

    public static int minutesRemainder(int time)
    {
        // For example, 605 gives 605 - 600 = 5.
        return (int)(TimeUnit.MINUTES.toMinutes(time) - TimeUnit.HOURS.toMinutes(TimeUnit.MINUTES.toHours(time)));
    }

    public static long computeTriggerMillisFromText(Context context, int dayId, String timeText, boolean repeated)
    {
        return computeTriggerMillis(dayId, parseTimeToMinutes(context, timeText), repeated);
    }

    public static long computeTriggerMillis(int dayId, int minutesOfDay, boolean repeated)
    {
        return computeTriggerMillisOn(dayId, minutesToHours(minutesOfDay), minutesRemainder(minutesOfDay), 0, repeated);
    }

    /**
     * Computes the trigger time from saved day-of-week and time values.
     * For today the time on today is returned, otherwise the next occurrence of the day.
     */
    public static long computeTriggerMillisOn(int dayId, int hour, int minute, int second, boolean repeated) {
        // Repeating silences get Long.MAX_VALUE, so they never count as due by time.
        if (repeated) {
            return Long.MAX_VALUE;
        }

        // For today the computed time may already be past; isDueNow then reports it as due instead
        // of moving it a week ahead.
        if (dayId == getTodayWeekday()) {
            return triggerMillisForDay(dayId, hour, minute, second);
        }

        return nextCalendarOccurrence(dayId, hour, minute, second).getTimeInMillis();
    }

    public static boolean isDueNow(long triggerInMillis)
    {
        // Times up to two seconds in the future already count as due.
        return triggerInMillis <= System.currentTimeMillis() + 2000L;
    }

    public static long triggerMillisForDay(int dayId, int hour, int minute, int second)
    {
        Calendar c = getNowCalendar();
        // Setting DAY_OF_WEEK keeps the current week; the only caller passes today's weekday, so
        // the date stays today.
        c.set(Calendar.DAY_OF_WEEK, toCalendarWeekday(dayId));
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);

        return c.getTimeInMillis();
    }

    public static Calendar nextCalendarOccurrence(int dayId, int hour, int minute, int second) {
        Calendar c = getNowCalendar();
        // the end-of-day time is scheduled as 23:59:59
        if (second != 30 && hour * 60 + minute == AppConstants.maxTime) {
            hour = 23;
            minute = 59;
            second = 59;
        }

        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);

        int calendarDayId = toCalendarWeekday(dayId);
        // If the weekday is today but the time has already passed, one day is added so that the
        // loop lands a week later: on Monday at 10:00, Monday 09:00 resolves to the following
        // Monday.
        if (c.get(Calendar.DAY_OF_WEEK) == calendarDayId
                && c.getTimeInMillis() <= System.currentTimeMillis()) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }

        // At most six steps are needed to reach the target weekday.
        while (c.get(Calendar.DAY_OF_WEEK) != calendarDayId) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }

        return c;
    }

    public static int toCalendarWeekday(int dayId)
    {
        // Sunday first: index 0 maps to Calendar.SUNDAY (1). Monday first: index 0 maps to MONDAY
        // (2) and index 6 maps to SUNDAY (1).
        if(WeekDays.isSundayFirst())
            return dayId + 1;
        else
            return dayId == 6 ? 1 : dayId + 2;
    }


    public static int fromCalendarWeekday(int calendarDay)
    {
        // Inverse of toCalendarWeekday: with Monday first, Calendar.SUNDAY (1) maps back to index
        // 6.
        if(WeekDays.isSundayFirst())
            return calendarDay - 1;
        else
            return calendarDay == 1 ? 6 : calendarDay - 2;
    }


    public static String formatDayDate(int dayId) {
        return formatDayLabel(dayId, false, true);
    }

    public static String formatDayLabel(int dayId, boolean includeDayName, boolean includeYear)
    {
        Calendar c = Calendar.getInstance();
        long dayMillis = c.getTimeInMillis();

        // Today's weekday uses the current moment; any other day uses its next occurrence at
        // midnight.
        if(TimeUtils.toCalendarWeekday(dayId) != c.get(Calendar.DAY_OF_WEEK))
            dayMillis = nextCalendarOccurrence(dayId, 0, 0, 0).getTimeInMillis();

        Date dayDate = new Date(dayMillis);

        if(!includeYear)
            return getDateFormatWithoutYear().format(dayDate);
        else
        {
            String date = SimpleDateFormat.getDateInstance().format(dayDate);
            // The weekday name is added only when the year is shown.
            date = includeDayName ? new SimpleDateFormat("EEE").format(dayDate) + " " + date : date;

            return date;
        }
    }

    private static java.text.DateFormat getDateFormatWithoutYear()
    {
        SimpleDateFormat sdf=(SimpleDateFormat) java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
        String pattern=sdf.toPattern();
        // The regex removes the run of y together with the separators and quoted literals next to
        // it, so "MMM d, y" becomes "MMM d".
        String patternWithoutYear = pattern.replaceAll("([^\\p{Alpha}']|('[\\p{Alpha}]+'))*y+([^\\p{Alpha}']|('[\\p{Alpha}]+'))*", "");
        sdf.applyPattern(patternWithoutYear);

        return sdf;
    }

    public static int getTodayWeekday()
    {
        return fromCalendarWeekday(getNowCalendar().get(Calendar.DAY_OF_WEEK));
    }


    public static int previousDay(int dayId)
    {
        // Indices wrap at the ends of the week: previousDay takes 0 to 6, and nextDay takes 6 to
        // 0.
        return dayId == 0 ? 6 : dayId - 1;
    }


    public static int nextDay(int dayId)
    {
        return dayId == 6 ? 0 : dayId + 1;
    }

    public static Calendar getNowCalendar()
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());

        return c;
    }


    public static String formatClock(Date date, boolean use24Format)
    {
        // Hours are not zero-padded and no AM/PM marker is added; formatAmPm provides it
        // separately, or "" in 24-hour mode.
        return use24Format ? new SimpleDateFormat("H:mm").format(date) : new SimpleDateFormat("h:mm").format(date);
    }


    public static String formatAmPm(Date date, boolean use24Format)
    {
        return use24Format ? "" : new SimpleDateFormat("a", Locale.US).format(date);
    }


    public static String formatDate(Context context, Date date, boolean longFormat)
    {
        String dateText = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(date);

        // The long form replaces the medium date with a version that has an abbreviated month, no
        // year and no weekday.
        if(longFormat)
            dateText = DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
        else
        {
            if(dateText.length() < 15) // short dates get an abbreviated weekday prefix
            {
                // Weekday names longer than three characters are cut to three characters plus a
                // period.
                String day = new SimpleDateFormat("EEE").format(date);

                try {
                    if(day.length() > 3)
                        day = day.substring(0, 3) + ".";
                } catch (Exception e) {

                }

                dateText = day + " " + dateText;
            }
        }

        return dateText;
    }

}
