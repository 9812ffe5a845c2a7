/*
 * Checks that events from the calendars the user chose silence the phone, and that the feature
 * stops after its seven-day trial. Each test registers InstancesProvider under
 * CalendarContract.AUTHORITY and inserts instances through the content resolver. It then sets
 * calendars and filters in AppPreferences and sends the provider-changed broadcast to
 * CalendarReceiver. The scheduled calendar alarm is found by its request code and its intent is
 * delivered to a freshly built AlarmService, with event rows shifted so the service sees the event
 * begun or ended. CalendarQuery.findNextEvent is also called directly to check which event the
 * filters pick.
 */
package com.lorvirio.asm.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Instances;

import com.lorvirio.asm.alarm.AlarmService;
import com.lorvirio.asm.inappbilling.PremiumActivity;
import com.lorvirio.asm.preferences.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/** Job 14: silencing from calendar events, and the calendar trial. */
@RunWith(RobolectricTestRunner.class)
public class CalendarSilenceTest {

    /**
     * One minute in milliseconds. The L keeps every product below in long arithmetic, so offsets
     * such as 3 × 60 × MIN cannot overflow int.
     */
    private static final long MIN = 60 * 1000L;

    private Application app;
    private AudioManager audio;
    private long now;
    private InstancesProvider provider;

    /** The calendar provider's instances: real rows in an in-memory table, queried by time window. */
    public static class InstancesProvider extends ContentProvider {
        /**
         * Opened in onCreate and closed through shutdown in tearDown. A null path keeps it in
         * memory only, so each test's new provider starts empty.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The column name end is quoted here and in the where clause because END is an SQL
            // keyword.
            db.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT,"
                    + " description TEXT, begin INTEGER, \"end\" INTEGER, availability INTEGER)");
            return true;
        }

        /** content://com.android.calendar/instances/when/BEGIN/END gives the instances overlapping it. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // An instance is kept when it begins no later than the window end and ends no earlier
            // than the window start. The caller's selection is ANDed on in parentheses, but only
            // the two window values are bound, so it must carry no placeholders of its own.
            String where = "begin <= ? AND \"end\" >= ?" + (selection == null ? "" : " AND (" + selection + ")");
            // Path segments of instances/when/BEGIN/END are indexed 0 to 3, so segment 3 (END)
            // binds to begin and segment 2 (BEGIN) to end. For a window of 100 to 200, an event
            // from 150 to 250 matches and one from 210 on does not.
            return db.query("instances", projection, where,
                    new String[] {uri.getPathSegments().get(3), uri.getPathSegments().get(2)},
                    null, null, sort == null ? "begin ASC" : sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The returned URI ends in the new row id, which is -1 if SQLite failed to insert.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("instances", null, values)));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // The URI is ignored, so the update applies to every row the selection matches.
            return db.update("instances", values, selection, args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("instances", selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public void shutdown() {
            db.close();
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Creates the provider, runs its onCreate and registers it for the calendar authority, so
        // the app's calendar queries reach this table.
        provider = Robolectric.setupContentProvider(InstancesProvider.class, CalendarContract.AUTHORITY);
        // Every event time in the tests is an offset from this one reading.
        now = System.currentTimeMillis();
    }

    @After
    public void tearDown() {
        provider.shutdown();
    }

    private void addEvent(int calendar, String title, String description, long begin, long end, int availability) {
        ContentValues v = new ContentValues();
        // calendar_id is written as a raw column name; the other keys are the Instances column
        // names, matching the table.
        v.put("calendar_id", calendar);
        v.put(Instances.TITLE, title);
        v.put(Instances.DESCRIPTION, description);
        v.put(Instances.BEGIN, begin);
        v.put(Instances.END, end);
        v.put(Instances.AVAILABILITY, availability);
        // Goes through the content resolver, so the row reaches InstancesProvider by its
        // authority.
        app.getContentResolver().insert(Instances.CONTENT_URI, v);
    }

    /** The user picks calendars in Settings, which starts the trial (SettingsActivity's calendar_list). */
    private void chooseCalendars(long firstSync, String... ids) {
        // The trial's seven days are counted from this first-synchronisation time; calendar ids
        // are stored as strings.
        AppPreferences.setFirstCalendarSynchro(app, firstSync);
        AppPreferences.setCalendarList(app, new HashSet<>(Arrays.asList(ids)));
    }

    /** The provider's change broadcast; it names the receiver, as Robolectric drops the manifest filter's data. */
    private void calendarChanged() {
        app.sendBroadcast(new Intent(Intent.ACTION_PROVIDER_CHANGED, CalendarContract.CONTENT_URI)
                .setClass(app, CalendarReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The calendar alarm (request code 99999), checked to fire in the minute of {@code at}; the app keeps the clock's milliseconds. */
    private Intent calendarAlarm(long at) {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // The first alarm with this code is accepted when its trigger is under a second after
            // at and less than a minute before it. The method returns null when no calendar alarm
            // is scheduled.
            if (intent.getIntExtra("requestCode", 0) == 99999) {
                assertTrue(alarm.getTriggerAtMs() < at + 1000 && alarm.getTriggerAtMs() > at - MIN);
                return intent;
            }
        }
        return null;
    }

    @Test
    public void nextEventOfChosenCalendarSilencesThePhone() {
        // Only calendar 3 is chosen, so the nearer gym event in calendar 7 is skipped, and the
        // trial starts now.
        addEvent(3, "Team meeting", "", now + 30 * MIN, now + 90 * MIN, Instances.AVAILABILITY_BUSY);
        addEvent(7, "Gym", "", now + 10 * MIN, now + 20 * MIN, Instances.AVAILABILITY_BUSY);
        chooseCalendars(now, "3");

        calendarChanged();
        Intent start = calendarAlarm(now + 30 * MIN);
        assertEquals("OFF", start.getStringExtra("mode"));
        assertEquals("Team meeting", start.getStringExtra("name"));
        // Scheduling alone does not touch the ringer before the alarm fires.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        // Half an hour on, the meeting has begun when its alarm fires (the rows move, not the clock).
        ContentValues moved = new ContentValues();
        moved.put(Instances.BEGIN, now - MIN);
        moved.put(Instances.END, now + 59 * MIN);
        // Rows are picked by title because the provider ignores the URI and applies only the
        // selection.
        app.getContentResolver().update(Instances.CONTENT_URI, moved, "title = ?", new String[] {"Team meeting"});
        // The alarm's own intent goes to a newly built service, as it would when the alarm goes
        // off.
        Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1);

        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0);
        assertEquals("Team meeting", shown.extras.getString(Notification.EXTRA_TITLE));
        // The end alarm sits at the moved end, 59 minutes from now, so the service read the event
        // again when it fired.
        Intent end = calendarAlarm(now + 59 * MIN);
        assertEquals("ON", end.getStringExtra("mode"));

        // An hour on, the meeting is over when its end alarm fires: the ringer comes back.
        moved.put(Instances.BEGIN, now - 61 * MIN);
        moved.put(Instances.END, now - MIN);
        app.getContentResolver().update(Instances.CONTENT_URI, moved, "title = ?", new String[] {"Team meeting"});
        Robolectric.buildService(AlarmService.class, end).create().startCommand(0, 1);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void afterTheTrialWeekTheCalendarAsksForPremiumInsteadOfSilencing() {
        // The event is under way now, but the trial began eight days ago, already past its seven.
        addEvent(3, "Team meeting", "", now - 5 * MIN, now + 40 * MIN, Instances.AVAILABILITY_BUSY);
        chooseCalendars(now - 8 * AlarmManager.INTERVAL_DAY, "3");

        calendarChanged();

        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // No calendar alarm is set; notification 1111 is posted instead, and its tap opens
        // PremiumActivity.
        assertNull(calendarAlarm(now));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification prompt = shadowOf(nm).getNotification(1111);
        assertEquals(PremiumActivity.class.getName(),
                shadowOf(prompt.contentIntent).getSavedIntent().getComponent().getClassName());

        // Posted once only: the next calendar change does not bring it back.
        nm.cancelAll();
        // After cancelAll, any new post would make the count 1, so 0 shows it is not posted again.
        calendarChanged();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void trialEndingDuringTheEventAlreadyStopsItsSilence() {
        // With no first synchronisation stored, this is false. Once one is stored, it turns true
        // only strictly past seven days: at exactly 7 × 86,400,000 ms it is false, and one
        // millisecond later it is true.
        assertFalse(AppPreferences.isCalendarSyncDue(app, now));
        AppPreferences.setFirstCalendarSynchro(app, now);
        assertFalse(AppPreferences.isCalendarSyncDue(app, now + 7 * AlarmManager.INTERVAL_DAY));
        assertTrue(AppPreferences.isCalendarSyncDue(app, now + 7 * AlarmManager.INTERVAL_DAY + 1));

        // The trial is still running now, but runs out before the event ends.
        addEvent(3, "Team meeting", "", now - 5 * MIN, now + 40 * MIN, Instances.AVAILABILITY_BUSY);
        // The trial began seven days less 20 minutes ago, so it ends 20 minutes from now, inside
        // an event that runs 40 more minutes. The test expects no silence and the premium prompt.
        chooseCalendars(now - 7 * AlarmManager.INTERVAL_DAY + 20 * MIN, "3");
        calendarChanged();

        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1111));
    }

    @Test
    public void eventsFilterPicksAllBusyOrKeywordEvents() {
        // Calendar 3 holds Standup (free, keyword in its description, minutes 10 to 20), two busy
        // lunches from minute 20 ending at 50 and 55, and Tomorrow two hours ahead. Review sits in
        // calendar 4, which is never chosen.
        addEvent(3, "Standup", "weekly SYNC", now + 10 * MIN, now + 20 * MIN, Instances.AVAILABILITY_FREE);
        addEvent(3, "Lunch", null, now + 20 * MIN, now + 50 * MIN, Instances.AVAILABILITY_BUSY);
        addEvent(3, "Lunch long", null, now + 20 * MIN, now + 55 * MIN, Instances.AVAILABILITY_BUSY);
        addEvent(4, "Review", "sync", now + 5 * MIN, now + 15 * MIN, Instances.AVAILABILITY_BUSY);
        addEvent(3, "Tomorrow", "sync", now + 2 * 60 * MIN, now + 3 * 60 * MIN, Instances.AVAILABILITY_BUSY);
        AppPreferences.setCalendarList(app, new HashSet<>(Collections.singleton("3")));

        // With the default filter, the earliest-beginning event wins even though it is free.
        assertEquals("Standup", CalendarQuery.findNextEvent(app).getTitle());
        AppPreferences.setCalendarEventsFilter(app, 2);
        CalendarEvent busy = CalendarQuery.findNextEvent(app);
        // Filter 2 keeps busy events only. Both lunches begin at minute 20, and the one ending
        // later, at 55, is picked.
        assertEquals("Lunch long", busy.getTitle());
        assertEquals(now + 55 * MIN, busy.getEnd());

        AppPreferences.setCalendarEventsFilter(app, 1);
        // Filter 1 matches keywords whatever their case, and blank items in the comma list are
        // dropped, so " , Sync " matches "weekly SYNC".
        AppPreferences.setCalendarKeywords(app, " , Sync ");
        assertEquals("Standup", CalendarQuery.findNextEvent(app).getTitle());
        // A keyword can match the title too: "LUNCH" picks the longer lunch, as the busy filter
        // did.
        AppPreferences.setCalendarKeywords(app, "x, LUNCH");
        assertEquals("Lunch long", CalendarQuery.findNextEvent(app).getTitle());
        // A list with no real keyword matches nothing, so no event is returned.
        AppPreferences.setCalendarKeywords(app, " , ");
        assertNull(CalendarQuery.findNextEvent(app));

        // An event the user ended from the notification is skipped.
        AppPreferences.setCalendarEventsFilter(app, 2);
        // The suspended id is the event's describe() string. The longer lunch is skipped, and the
        // other lunch, ending at 50, is picked.
        AppPreferences.setCalendarSuspendedId(app, busy.describe());
        assertEquals("Lunch", CalendarQuery.findNextEvent(app).getTitle());
    }
}
