/*
 * Checks rules that sit under the stored silences, working on the database through SilencerApp's
 * helper and the AppTests store and row helpers. A locale-change broadcast should renumber stored
 * days when the week's first day flips between Sunday and Monday. One-off rows should go once
 * their end has passed. Twelve-hour times should format and parse back. SilenceLimiter decides
 * whether a new or edited silence on chosen days breaks the free limit under each limit version.
 * Days are numbered 0 to 6 from the week's first day, and a night is stored as an evening row
 * ending at END plus a morning row from 0 on the next day.
 */
package com.lorvirio.asm;

import static com.lorvirio.asm.AppTests.row;
import static com.lorvirio.asm.AppTests.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ToggleButton;

import com.lorvirio.asm.alarm.AlarmService;
import com.lorvirio.asm.alarm.SilentReceiver;
import com.lorvirio.asm.database.RangeDatabase;
import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.ui.LimitationDialog;
import com.lorvirio.asm.ui.dialog.AlarmItem;
import com.lorvirio.asm.volume.SilenceLimiter;
import com.lorvirio.asm.volume.TimeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/** Rules under the silence jobs: week-start migration, expiry of one-off silences, the free silence limits. */
@RunWith(RobolectricTestRunner.class)
public class WeekRulesTest {

    private static final int END = AppConstants.maxTime;
    private final Context app = RuntimeEnvironment.getApplication();
    private final RangeDatabase db = SilencerApp.getHelper();

    @After
    public void restoreLocale() {
        // The default locale is JVM-wide and localeChanged alters it, so it is reset after every
        // test.
        Locale.setDefault(Locale.US);
    }

    private static AlarmItem weekly(String name, int day, int min, int max) {
        return row(name, day, min, max, true);
    }

    private void localeChanged(Locale locale) {
        Locale.setDefault(locale);
        // Setting the default locale alone moves nothing; the broadcast starts the migration, and
        // idle runs the receiver queued on the main looper.
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertNightOn(int startDay, int endDay) {
        ArrayList<AlarmItem> rows = db.getAll();
        assertEquals(startDay, rows.get(0).getDate());
        assertEquals(endDay, rows.get(1).getDate());
        // The count for the first row's key stays at 1, so the renumbering adds no duplicate
        // entry.
        assertEquals(1, db.countByKey(rows.get(0).getKey()));
    }

    @Test
    public void storedDaysMoveOnlyWhenTheWeekStartFlipsBetweenSundayAndMonday() {
        Locale.setDefault(Locale.US); // Sunday first: Sunday is day 0
        MainActivity activity = AppTests.startMain();
        store(weekly("Night", 0, 1320, END), weekly("Night", 1, 0, 360)); // Sunday night to Monday

        localeChanged(Locale.CANADA); // Sunday first as well
        assertNightOn(0, 1);
        assertFalse(activity.isFinishing());

        // Sunday moves from 0 to 6 and Monday from 1 to 0, so the night still runs Sunday to
        // Monday. Unlike the Canada change, this flip finishes the open screen.
        localeChanged(Locale.UK); // Monday first: Sunday is day 6
        assertNightOn(6, 0);
        assertTrue(activity.isFinishing());

        localeChanged(Locale.forLanguageTag("en-GB-u-fw-sat")); // Saturday first is shown Monday first
        assertNightOn(6, 0);

        localeChanged(Locale.US);
        assertNightOn(0, 1);
    }

    @Test
    public void oneOffSilencesGoOnceTheyEnd() {
        // The last argument of a one-off row is its end instant measured from now. The
        // yesterday/today "Past" pair ended a minute ago, "Later" ends in an hour and "Trip" in a
        // day.
        long now = TimeUtils.getNowCalendar().getTimeInMillis();
        int today = TimeUtils.getTodayWeekday();
        int yesterday = TimeUtils.previousDay(today);
        int tomorrow = TimeUtils.nextDay(today);
        store(row("Past", yesterday, 1320, END, false, now - 60000), row("Past", today, 0, 60, false, now - 60000),
                row("Later", today, 600, 700, false, now + 3600000), weekly("Weekly", today, 800, 900),
                row("Trip", tomorrow, 600, 700, false, now + 86400000), weekly("Weekly", tomorrow, 800, 900));

        // Showing the days drops the one-off that has ended, both halves of it.
        AlarmService service = AppTests.bindAlarmService();
        // The screen is built only after the rows are stored, so its first load is what runs the
        // cleanup checked below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(db.getByDay(yesterday).isEmpty());
        // Today keeps "Later", which is still running, and the weekly row. The ended "Past" half
        // at 0 to 60 goes together with its evening half from yesterday.
        assertEquals(2, activity.getDayFragment(today).getDayView().getSilences().size());

        // At their end alarms the one-off goes and the weekly one stays.
        for (AlarmItem item : db.getByDay(tomorrow)) {
            // For each of tomorrow's rows, the end alarm (Mode.ON) is scheduled and then found by
            // the row id as request code. Its saved intent is handed straight to the bound
            // service, so the alarm fires ahead of the clock.
            SilentReceiver.scheduleAlarmEntry(app, item, SilentReceiver.Mode.ON);
            PendingIntent alarm = PendingIntent.getService(app, (int) item.getId(), new Intent(app, AlarmService.class),
                    PendingIntent.FLAG_NO_CREATE);
            service.onStartCommand(shadowOf(alarm).getSavedIntent(), 0, 1);
        }
        ArrayList<AlarmItem> left = activity.getDayFragment(tomorrow).getDayView().getSilences();
        // Only the weekly row is left: "Trip" is removed at its end alarm even though its stored
        // end is still a day away.
        assertEquals(1, left.size());
        assertEquals("Weekly", left.get(0).getName());
    }

    @Test
    public void twelveHourTimesReadBackWithOrWithoutASpaceBeforeTheMarker() {
        ShadowSettings.set24HourTimeFormat(false);
        // 870 minutes is 14:30, shown as 02:30 PM in twelve-hour mode. Parsing reads it back, and
        // "12:30AM" without a space maps hour 12 AM to 0, giving 30.
        assertEquals("02:30 PM", TimeUtils.formatMinutesOfDayDefault(app, 870));
        assertEquals(870, TimeUtils.parseTimeToMinutes(app, "02:30 PM"));
        assertEquals(30, TimeUtils.parseTimeToMinutes(app, "12:30AM"));
    }

    private boolean limited(MainActivity activity, boolean editing, boolean overnight, String key, int... days) {
        // Builds the seven day toggles that SilenceLimiter reads, checking index i when i is in
        // days. binarySearch needs days in ascending order, as every caller gives them.
        ArrayList<ToggleButton> toggles = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            ToggleButton toggle = new ToggleButton(activity);
            toggle.setChecked(Arrays.binarySearch(days, i) >= 0);
            toggles.add(toggle);
        }
        return SilenceLimiter.checkSilenceLimits(activity, toggles, editing, overnight, key);
    }

    @Test
    public void freeLimitIsTwoADayWithoutTheMorningEndsOfNights() {
        MainActivity activity = AppTests.startMain(); // a first start takes limit version 3
        // Day 1 holds the evening halves of nights A and B; day 2 holds their morning halves plus
        // C.
        store(weekly("A", 1, 1320, END), weekly("B", 1, 1380, END), weekly("A", 2, 0, 60), weekly("B", 2, 0, 120),
                weekly("C", 2, 600, 700));

        // On day 2 only C counts, because morning ends of nights are left out, so a second silence
        // fits. Day 1 already has two, so a third is refused and the LimitationDialog shows.
        assertFalse(limited(activity, false, false, "", 2));
        assertTrue(limited(activity, false, false, "", 1));
        assertTrue(ShadowDialog.getLatestDialog() instanceof LimitationDialog);
        // Editing night A on day 1 passes because A's own key is left out of the count.
        assertFalse(limited(activity, true, true, db.keyFor(weekly("A", 1, 1320, END)), 1));
    }

    @Test
    public void olderLimitVersionsCountAllDaysOrThreeADayWithTheNextMorning() {
        for (int day = 0; day < 7; day++) {
            // Fourteen rows: A and B on every day of the week.
            store(weekly("A", day, 60, 120), weekly("B", day, 180, 240));
        }
        MainActivity activity = AppTests.startMain();
        String a = db.keyFor(weekly("A", 0, 60, 120));

        // At fourteen silence days, any new day is refused. Re-saving A over all seven days passes
        // because A's own rows drop out of the total.
        AppPreferences.setLimitationVersion(activity, 2); // fourteen silence days in all
        assertTrue(limited(activity, false, false, "", 3));
        assertFalse(limited(activity, true, false, a, 0, 1, 2, 3, 4, 5, 6));

        // Days 2 and 3 each hold two silences, so a plain one fits. An overnight one also lands on
        // the next mornings, which takes day 3 to four, so it is refused. As an edit of A, A's
        // rows drop out and day 3 stays at three.
        AppPreferences.setLimitationVersion(activity, 1); // three a day, a night also on the next day
        assertFalse(limited(activity, false, false, "", 2, 3));
        assertTrue(limited(activity, false, true, "", 2, 3));
        assertFalse(limited(activity, true, true, a, 2, 3));
    }
}
