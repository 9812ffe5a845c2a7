/*
 * Robolectric tests of the app's range database, reached through SilencerApp.getHelper(), covering
 * how silences are stored, grouped and looked up. A silence running past midnight is kept as two
 * rows: one up to END on its day, one from the day's first minute on the next day. Both rows share
 * a key, so the key addresses the whole silence, and every key lookup, count and removal below
 * relies on that grouping. Rows are seeded through AppTests.store(row(...)), whose final flag
 * marks weekly rows, as the comments on the seeded rows say. The last test rebuilds the first
 * schema to drive the upgrade path.
 */
package com.lorvirio.asm.database;

import static com.lorvirio.asm.AppTests.row;
import static com.lorvirio.asm.AppTests.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;

import com.lorvirio.asm.AppConstants;
import com.lorvirio.asm.AppTests;
import com.lorvirio.asm.R;
import com.lorvirio.asm.SilencerApp;
import com.lorvirio.asm.strings.StringResources;
import com.lorvirio.asm.ui.dialog.AlarmItem;
import com.lorvirio.asm.volume.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** The key and matching rules of the silence table, and ranges split at midnight. */
@RunWith(RobolectricTestRunner.class)
public class RangeDatabaseTest {

    /**
     * The last minute of a day as the app defines it. Rows that run on past midnight end here.
     */
    private static final int END = AppConstants.maxTime;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The app-wide helper, so rows saved through the main screen's dialog land in the same table
     * these queries read.
     */
    private final RangeDatabase db = SilencerApp.getHelper();

    @Test
    public void rangeEndingBeforeItsStartIsSavedAsTwoRowsUnderOneKey() {
        // Secure settings list the app's notification listener as enabled before the main screen
        // opens, so the add flow runs as it would with that access granted.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/com.lorvirio.asm.lollipop.NotificationListener");
        AppTests.startMain().findViewById(R.id.addImageButton).performClick();
        // Idling the main looper lets the click's dialog be built before getLatestDialog fetches
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rp_nightButton).performClick(); // 08:00-18:00 becomes 18:00-08:00
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ArrayList<AlarmItem> rows = db.getAll();
        assertEquals(2, rows.size());
        // Row order from getAll is not relied on, so the half starting at 1080 (18 × 60, i.e.
        // 18:00) is picked as the first half.
        AlarmItem first = rows.get(rows.get(0).getStartTime() == 1080 ? 0 : 1);
        AlarmItem second = rows.get(rows.get(0) == first ? 1 : 0);
        // The first half runs to END, and the second takes the next day from minTime to 480 (8 ×
        // 60, i.e. 08:00).
        assertEquals(END, first.getEndTime());
        assertEquals(TimeUtils.nextDay(first.getDate()), second.getDate());
        assertEquals(AppConstants.minTime, second.getStartTime());
        assertEquals(480, second.getEndTime());
        assertEquals(first.getKey(), second.getKey());
        // countByKey counts silences rather than rows: the two halves here count once.
        assertEquals(1, db.countByKey(first.getKey()));
    }

    @Test
    public void keysJoinTheHalvesOfOneSilenceOnly() {
        // Weekly Night rows share one key, so its four rows count as two silences; the two one-off
        // Trip pairs have the same name yet get separate keys.
        store(row("Night", 6, 1320, END, true), row("Night", 0, 0, 360, true), // weekly, across the week's end
                row("Night", 1, 1320, END, true), row("Night", 2, 0, 360, true),
                row("Trip", 3, 1320, END, false), row("Trip", 4, 0, 360, false), // one-off
                row("Trip", 5, 1320, END, false), row("Trip", 6, 0, 360, false), // another one-off
                row("Nap", 0, 0, 120, true));

        // keyFor returns the key stored with the row that has these values, which is then used to
        // fetch every row of the same silence.
        String night = db.keyFor(row("Night", 0, 0, 360, true));
        assertEquals(4, db.getByKey(night).size());
        assertEquals(2, db.countByKey(night));
        // Only the Trip pair on days 3 and 4 comes back for this key, not the other Trip pair on
        // days 5 and 6.
        String trip = db.keyFor(row("Trip", 4, 0, 360, false));
        assertEquals(2, db.getByKey(trip).size());
        assertEquals(1, db.countByKey(trip));
        assertEquals(1, db.getByKey(db.keyFor(row("Nap", 0, 0, 120, true))).size());

        // Removing by key deletes all four Night rows, leaving 9 − 4 = 5.
        db.removeByKey(app, night);
        assertEquals(5, db.getAll().size());
        assertTrue(db.getByKey(night).isEmpty());
    }

    @Test
    public void lookupsMatchNameFlagsAndTimes() {
        store(row("Night", 6, 1320, END, true), row("Night", 0, 0, 360, true), row("Trip", 3, 600, 700, false));

        // Given the end of one half, findMatching returns the other half: day 6 at END leads to
        // day 0, and day 0 at minute 0 leads back across the week's end to day 6.
        assertEquals(0, db.findMatching(6, END, "Night", true, false).getDate());
        assertEquals(6, db.findMatching(0, 0, "Night", true, false).getDate());
        // Both boolean arguments must match flags stored on the rows; flipping either one gives
        // null, as does an unknown name.
        assertNull(db.findMatching(0, 0, "Night", true, true));
        assertNull(db.findMatching(0, 0, "Night", false, false));
        assertNull(db.findMatching(0, 0, "Day", true, false));

        // findRepeatedItem only finds weekly rows: the exact values of the one-off Trip row still
        // give null.
        assertNotNull(db.findRepeatedItem(6, 1320, END, "Night", false));
        assertNull(db.findRepeatedItem(3, 600, 700, "Trip", false));
        // findDuplicate needs every value to match, so an end of 710 instead of 700 finds nothing.
        assertNotNull(db.findDuplicate(row("Trip", 3, 600, 700, false)));
        assertNull(db.findDuplicate(row("Trip", 3, 600, 710, false)));

        String night = db.keyFor(row("Night", 6, 1320, END, true));
        // With an empty key a used name is taken. With the key of the silence that owns the name
        // it is free, but another silence's key does not free it.
        assertFalse(db.isNameFree("Night", ""));
        assertTrue(db.isNameFree("Night", night));
        assertFalse(db.isNameFree("Trip", night));
        assertTrue(db.isNameFree("Walk", ""));
    }

    @Test
    public void continuationAfterMidnightDecidesNeighbourAndText() {
        store(row("Night", 6, 1320, END, true), row("Night", 0, 0, 360, true),
                row("Long", 1, 1320, END, true), row("Long", 2, 0, END, true));

        // The half ending at END on day 6 and the half starting at 0 on day 0 continue each other,
        // so both report an active neighbour; day 0 at 360 has none.
        assertTrue(db.hasActiveNeighbor(6, END));
        assertTrue(db.hasActiveNeighbor(0, 0));
        assertFalse(db.hasActiveNeighbor(0, 360));
        // Because the day-6 half continues into day 0, the text gives the end of the continuation,
        // 360 (06:00), with the till-tomorrow wording.
        assertEquals(text(R.string.NT_START_TILL_TOMORROW) + " " + TimeUtils.formatMinutesOfDayDefault(app, 360),
                db.describeRange(6, END));
        // Long continues into a row that covers all of day 2, so the text has no end time at all.
        assertEquals(text(R.string.NT_START), db.describeRange(1, END));
        // No row continues day 3 at 1020, so the plain till text shows 17:00 itself.
        assertEquals(text(R.string.NT_START_TILL) + " " + TimeUtils.formatMinutesOfDayDefault(app, 1020),
                db.describeRange(3, 1020));

        // Setting mode to 0 on the day-6 half stops it counting as an active neighbour, and the
        // text falls back to that half's own end.
        db.updateField(db.findMatching(6, END, "Night", true, false).getId(), "mode", 0);
        assertFalse(db.hasActiveNeighbor(6, END));
        assertEquals(text(R.string.NT_START_TILL) + " " + TimeUtils.formatMinutesOfDayDefault(app, END),
                db.describeRange(6, END));
    }

    @Test
    public void upgradeFromFirstSchemaDropsDuplicatesAndWritesKeys() {
        // The table is rebuilt in the first schema, with no key column and with the third row an
        // exact copy of the first.
        SQLiteDatabase old = db.getWritableDatabase();
        old.execSQL("drop table range_items");
        old.execSQL("create table range_items(id integer primary key, name TEXT, day TINYINT UNSIGNED, min SMALLINT UNSIGNED, "
                + "max SMALLINT UNSIGNED, mode BOOLEAN, repeated BOOLEAN, step SMALLINT UNSIGNED, expiration BIGINT)");
        String insert = "insert into range_items(name, day, min, max, mode, repeated, step, expiration) values(?, ?, ?, ?, 1, 1, 0, ?)";
        old.execSQL(insert, new Object[]{"Night", 1, 1320, END, Long.MAX_VALUE});
        old.execSQL(insert, new Object[]{"Night", 2, 0, 360, Long.MAX_VALUE});
        old.execSQL(insert, new Object[]{"Night", 1, 1320, END, Long.MAX_VALUE});
        // Marking the file as version 1 and closing it makes the next access reopen the database
        // and run the upgrade.
        old.setVersion(1);
        db.close();

        ArrayList<AlarmItem> rows = db.getAll();
        // The duplicate is gone, the rows read back disabled, and the two halves share a newly
        // written key.
        assertEquals(2, rows.size());
        assertFalse(rows.get(0).isEnabled());
        assertNotNull(rows.get(0).getKey());
        assertEquals(rows.get(0).getKey(), rows.get(1).getKey());
    }

    /**
     * Resolves a string id through StringResources, the same way the database builds its texts.
     */
    private String text(int id) {
        return StringResources.getString(app, id);
    }
}
