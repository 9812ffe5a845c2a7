/*
 * Stores silencing time ranges in the range_items table and two name/number contact lists,
 * black_list and white_list, in one SQLite file. Each range row holds a weekday 0 to 6 and start
 * and end minutes of the day. A range that crosses midnight is kept as two rows on adjacent days,
 * one ending at maxTime and one starting at minTime. buildKey gives both halves the same key
 * string, so getByKey, countByKey, updateByKey and removeByKey handle them as one. Public methods
 * open the database themselves, while the private variants that take a database handle let
 * onUpgrade's migration run on the handle it is given.
 */
package com.lorvirio.asm.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.PhoneNumberUtils;

import com.lorvirio.asm.AppConstants;
import com.lorvirio.asm.R;
import com.lorvirio.asm.SilencerApp;
import com.lorvirio.asm.alarm.SilentReceiver;
import com.lorvirio.asm.preferences.lists.ListEntry;
import com.lorvirio.asm.strings.StringResources;
import com.lorvirio.asm.ui.dialog.AlarmItem;
import com.lorvirio.asm.volume.TimeUtils;

import java.util.ArrayList;
import java.util.Random;

public class RangeDatabase extends SQLiteOpenHelper {

    /**
     * Used only to read string resources in describeRange; removeByKey takes its own context
     * argument instead.
     */
    private Context context;

    public RangeDatabase(Context aContext) {
        // SQLiteOpenHelper opens the file lazily on the first getReadableDatabase or
        // getWritableDatabase call and runs onCreate or onUpgrade then, so raising this version
        // number is what makes onUpgrade run.
        super(aContext, "silencerDB.db", null, 3);
        context = aContext;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new file gets the version 3 layout at once, including the vibrate and key columns that
        // onUpgrade adds to older files.
        String query = "create table range_items" + "(id integer primary key, name TEXT, day TINYINT UNSIGNED, min SMALLINT UNSIGNED, max SMALLINT UNSIGNED, mode BOOLEAN, " +
                                                    "repeated BOOLEAN, step SMALLINT UNSIGNED, expiration BIGINT, vibrate BOOLEAN, key TEXT);";
        db.execSQL(query);
        // Both contact tables share one layout. Methods taking a tableName put it into the SQL
        // text as is, so it has to be one of these table names.
        query = "create table black_list" + "(id integer primary key, name TEXT, number TEXT);";
        db.execSQL(query);

        query = "create table white_list" + "(id integer primary key, name TEXT, number TEXT);";
        db.execSQL(query);
    }

    // Quotes a value as an SQL string literal so that quotes in it cannot break the statement.
    private static String quote(String value) {
        // String.valueOf turns a null into the text null, which is then quoted, so a null value is
        // compared as that text rather than as SQL NULL.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Returns true if at least one item was inserted. Items whose id already has a row are
     * skipped, and inserted items receive a new id from SQLite rather than keeping the one that
     * was checked.
     */
    public boolean addAllAbsent(ArrayList<AlarmItem> items) {
        boolean inserted = false;
        for (int i = 0; i < items.size(); i++) {
            if (insertIfAbsent(getWritableDatabase(), items.get(i))) {
                inserted = true;
            }
        }
        return inserted;
    }

    private boolean insertIfAbsent(SQLiteDatabase db, AlarmItem item) {
        boolean inserted = false;
        Cursor cursor = queryByIdIn(db, (int) item.getId());
        // The item is inserted only when no row has its id, which is narrowed to int for the
        // lookup; the cursor is closed on both branches.
        if (cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            insertItem(db, item);
            inserted = true;
        } else if (cursor != null) {
            cursor.close();
        }
        return inserted;
    }

    /**
     * No existence check is made, so passing the same list twice stores each range twice under
     * fresh ids.
     */
    public void insertAll(ArrayList<AlarmItem> items) {
        for (int i = 0; i < items.size(); i++) {
            insertItem(getWritableDatabase(), items.get(i));
        }
    }

    /**
     * No id column is put, so SQLite assigns the row id; db.insert returns it, or -1 on failure,
     * and that value is written back into the item.
     */
    private void insertItem(SQLiteDatabase db, AlarmItem item) {
        ContentValues values = new ContentValues();

        values.put("name", item.getName());
        values.put("day", item.getDate());
        values.put("min", item.getStartTime());
        values.put("max", item.getEndTime());
        values.put("mode", item.isActive());
        // Getter and column names differ: isSingleUse goes to repeated, getRepeatDays to step,
        // getNextTrigger to expiration and isEnabled to vibrate. readItem and readList map the
        // columns back the same way, so all three must change together.
        values.put("repeated", item.isSingleUse());
        values.put("step", item.getRepeatDays());
        values.put("expiration", item.getNextTrigger());
        values.put("vibrate", item.isEnabled());
        long id = db.insert("range_items", null, values);
        item.setId(id);
        // The key is set on the object only, and this insert does not write the key column;
        // updateKeys and updateField write it.
        item.setKey(buildKey(db, item));
    }

    /**
     * Computes the key from the item and its neighbor rows in the current database without writing
     * anything.
     */
    public String keyFor(AlarmItem item) {
        return buildKey(getReadableDatabase(), item);
    }

    /**
     * Key layout is start + end + repeat flag + vibrate flag + active flag + days + name, with
     * no separators. For example start 480, end 1020, flags 0,1,1, day 3, name "Work" gives
     * "480102001 13Work" without the space. Different field values can therefore produce the same
     * key.
     */
    private String buildKey(SQLiteDatabase db, AlarmItem item) {
        String keyStart = Integer.toString(item.getStartTime());
        String keyEnd = Integer.toString(item.getEndTime());
        String keyRepeated = item.isSingleUse() ? "1" : "0";
        String keyVibrate = item.isEnabled() ? "1" : "0";
        String active = item.isActive() ? "1" : "0";
        // A single-use range leaves the day out of its key.
        String keyDays = item.isSingleUse() ? "" : Integer.toString(item.getDate());
        // A range that begins at minTime may continue one that ended at maxTime the day
        // before. In that case it takes the start time and day of the earlier row, so both halves
        // get the same key.
        if (item.getStartTime() == AppConstants.minTime) {
            // Suppose rows exist on day 2 from 1320 to maxTime and on day 3 from minTime to 360,
            // with the same name and flags, not single use, and with 1320 and 360 being neither
            // minTime nor maxTime. The day-3 row takes start 1320 and day 2 here. The day-2 row
            // takes end 360 below. Both keys then read 1320360, then the flags, then 2, then the
            // name.
            AlarmItem match = findMatchingIn(db, item.getDate(), item.getStartTime(), item.getName(), item.isSingleUse(), item.isEnabled());

            if (match != null) {
                keyStart = Integer.toString(match.getStartTime());
                if (!item.isSingleUse()) {
                    keyDays = Integer.toString(match.getDate());
                }
            }
        } else if (item.getEndTime() == AppConstants.maxTime) {
            AlarmItem match = findMatchingIn(db, item.getDate(), item.getEndTime(), item.getName(), item.isSingleUse(), item.isEnabled());
            if (match != null) {
                keyEnd = Integer.toString(match.getEndTime());
            }
        }

        return keyStart + keyEnd + keyRepeated + keyVibrate + active + keyDays + item.getName();
    }

    /**
     * Writes one int column, rereads the row and rebuilds its key, because start, end, day, name
     * and the three flags all feed the key. The item that is returned comes from readItem, so no
     * id or key is set on it.
     */
    public AlarmItem updateField(long id, String columnName, int value) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(columnName, value);
        // The update runs before the reread so that the rebuilt key sees the new value.
        db.update("range_items", values, "id=" + id, null);
        AlarmItem item = readItem(db, (int) id);

        values.clear();
        values.put("key", buildKey(db, item));
        db.update("range_items", values, "id=" + id, null);
        return item;
    }

    /**
     * Returns the number of rows deleted, 0 if the id is absent. No alarms are cancelled here,
     * unlike in removeByKey.
     */
    public Integer deleteById(int id) {
        SQLiteDatabase db = getWritableDatabase();

        return db.delete("range_items", "id LIKE \"" + id + "\"", null);
    }

    public Cursor queryById(int id) {
        return queryByIdIn(getReadableDatabase(), id);
    }

    /**
     * Returns an open cursor that the caller must close.
     */
    private Cursor queryByIdIn(SQLiteDatabase db, int id) {
        return db.rawQuery("select * from range_items WHERE id LIKE " + id, null);
    }

    /**
     * Returns null when no row has the id. The id and key columns are not read, so the item
     * carries neither; findMatchingIn sets the id afterwards.
     */
    public AlarmItem readItem(SQLiteDatabase database, int id) {
        AlarmItem item = null;

        Cursor cursor = queryByIdIn(database, id);

        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            String name = cursor.getString(cursor.getColumnIndex("name"));
            int dayNumber = cursor.getInt(cursor.getColumnIndex("day"));
            int min = cursor.getInt(cursor.getColumnIndex("min"));
            int max = cursor.getInt(cursor.getColumnIndex("max"));
            // Any positive mode value maps to ACTIVE, and 0 maps to INACTIVE.
            AlarmItem.AlarmState state = (cursor.getInt(cursor.getColumnIndex("mode")) > 0) ? AlarmItem.AlarmState.ACTIVE : AlarmItem.AlarmState.INACTIVE;
            boolean repeated = cursor.getInt(cursor.getColumnIndex("repeated")) > 0;
            int step = cursor.getInt(cursor.getColumnIndex("step"));
            long next = cursor.getLong(cursor.getColumnIndex("expiration"));
            boolean vibrate = cursor.getInt(cursor.getColumnIndex("vibrate")) > 0;
            if (cursor != null) {
                cursor.close();
            }

            item = new AlarmItem(name, dayNumber, min, max, state, repeated, step, next, vibrate);
        }

        return item;
    }

    public ArrayList<AlarmItem> getAll() {
        // There is no ORDER BY, so rows come back in SQLite's order; getAllSorted orders them by
        // day, min and max.
        return queryAll(getReadableDatabase());
    }

    private ArrayList<AlarmItem> queryAll(SQLiteDatabase db) {
        String query = "select * from range_items";
        return readList(db, query);
    }

    /**
     * findMatching is called through the app-wide database instance rather than this one. Rows
     * that continue a range from the day before are not counted.
     */
    public int countRemaining(int dayOfWeek) {
        // findMatching returns null unless the start time is minTime or maxTime, so only rows
        // starting at one of those times can be removed from the count.
        ArrayList<AlarmItem> active = getByDay(dayOfWeek);
        for (int i = 0; i < active.size(); i++) {
            AlarmItem alarmItem = active.get(i);
            AlarmItem smallerDummy = SilencerApp.getHelper().findMatching(alarmItem.getDate(), alarmItem.getStartTime(), alarmItem.getName(), alarmItem.isSingleUse(), alarmItem.isEnabled());
            if (smallerDummy != null) {
                active.remove(alarmItem);
                // The element is removed by object and i is stepped back so that the row which
                // slides into position i is still checked.
                i--;
            }
        }

        return active.size();
    }

    public ArrayList<AlarmItem> getByDay(int weekday) {
        // Rows are not filtered by mode here; getActiveByDay keeps only the active ones.
        String query = "select * from range_items WHERE day LIKE " + weekday;
        return readList(getReadableDatabase(), query);
    }

    /**
     * Every list query goes through this reader, which gives each row an AlarmItem with its id and
     * key set. The query must return every column read below, since a missing column makes
     * getColumnIndex return -1.
     */
    private ArrayList<AlarmItem> readList(SQLiteDatabase db, String query) {
        ArrayList<AlarmItem> result = new ArrayList<>();

        Cursor cursor = db.rawQuery(query, null);

        // On an empty cursor moveToFirst fails and isAfterLast is true, so an empty table gives an
        // empty list.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            int dayNumber = cursor.getInt(cursor.getColumnIndex("day"));
            int min = cursor.getInt(cursor.getColumnIndex("min"));
            int max = cursor.getInt(cursor.getColumnIndex("max"));
            AlarmItem.AlarmState state = (cursor.getInt(cursor.getColumnIndex("mode")) > 0) ? AlarmItem.AlarmState.ACTIVE : AlarmItem.AlarmState.INACTIVE;
            boolean repeated = cursor.getInt(cursor.getColumnIndex("repeated")) > 0;
            int step = cursor.getInt(cursor.getColumnIndex("step"));
            long next = cursor.getLong(cursor.getColumnIndex("expiration"));
            boolean vibrate = cursor.getInt(cursor.getColumnIndex("vibrate")) > 0;
            String key = cursor.getString(cursor.getColumnIndex("key"));

            AlarmItem item = new AlarmItem(name, dayNumber, min, max, state, repeated, step, next, vibrate);
            item.setId(id);
            item.setKey(key);
            result.add(item);
            cursor.moveToNext();
        }
        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    private boolean exists(SQLiteDatabase database, AlarmItem item) {
        // Returns true when a row with equal day, start, end, repeated flag, vibrate flag and name
        // exists.
        return queryMatching(database, item).size() > 0;
    }

    public AlarmItem findDuplicate(AlarmItem item) {
        ArrayList<AlarmItem> items = queryMatching(getReadableDatabase(), item);
        return items.size() == 0 ? null : items.get(0);
    }

    /**
     * Day, start, end and both flags must match exactly, and the name is compared with LIKE, which
     * SQLite treats as case-insensitive for ASCII letters. mode, step and expiration play no part.
     */
    private ArrayList<AlarmItem> queryMatching(SQLiteDatabase database, AlarmItem item) {
        int repeatedFlag = item.isSingleUse() ? 1 : 0;
        int vibrateFlag = item.isEnabled() ? 1 : 0;
        String query = "select * from range_items WHERE day LIKE " + item.getDate() + " AND min LIKE " + item.getStartTime() + " AND max LIKE " + item.getEndTime() + " AND repeated = " + repeatedFlag +
                " AND vibrate = " + vibrateFlag + " AND name LIKE " + quote(item.getName());
        return readList(database, query);
    }

    public ArrayList<AlarmItem> getActiveByDay(int weekday) {
        ArrayList<AlarmItem> result = new ArrayList<>();
        ArrayList<AlarmItem> weekdays = getByDay(weekday);
        for (int i = 0; i < weekdays.size(); i++) {
            AlarmItem item = weekdays.get(i);
            if (item.isActive()) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Returns the first row of that weekday whose repeated flag (isSingleUse) is set and whose
     * times, name and vibrate flag (isEnabled) equal the arguments, or null if there is none.
     * Unlike queryMatching, the name comparison here is case-sensitive.
     */
    public AlarmItem findRepeatedItem(int weekDay, int startTime, int endTime, String name, boolean vibrate) {
        ArrayList<AlarmItem> items = getByDay(weekDay);
        AlarmItem result = null;
        for (int i = 0; i < items.size(); i++) {
            AlarmItem item = items.get(i);
            if (item.isSingleUse() &&
                        item.getStartTime() == startTime &&
                        item.getEndTime() == endTime &&
                        item.getName().equals(name) &&
                        item.isEnabled() == vibrate) {

                result = item;
                break;
            }
        }

        return result;
    }

    /**
     * Deletes the weekday's rows whose expiration TimeUtils.isDueNow reports as due, and returns
     * true if any were deleted. Each delete goes through deleteById while this cursor is still
     * open.
     */
    public boolean removeExpired(int weekDay) {
        boolean removed = false;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from range_items WHERE day LIKE " + weekDay, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            long expiration = cursor.getLong(cursor.getColumnIndex("expiration"));

            if (TimeUtils.isDueNow(expiration)) {
                deleteById(id);
                removed = true;
            }
            cursor.moveToNext();
        }
        if (cursor != null) {
            cursor.close();
        }

        return removed;
    }

    public AlarmItem findMatching(int date, int boundaryTime, String name, boolean repeated, boolean vibrate) {
        return findMatchingIn(getReadableDatabase(), date, boundaryTime, name, repeated, vibrate);
    }

    /**
     * Scans the adjacent-day rows from queryNeighbor for the first one with the same name,
     * repeated flag and vibrate flag. It then rereads that row and sets its id. The result is null
     * when boundaryTime is neither minTime nor maxTime, when nothing matches, or when an exception
     * is raised before a match, since the exception is not passed on.
     */
    private AlarmItem findMatchingIn(SQLiteDatabase database, int date, int boundaryTime, String name, boolean repeated, boolean vibrate) {

        AlarmItem result = null;
        Cursor cursor = queryNeighbor(database, date, boundaryTime);
        if (cursor != null) {
            try {
                int id;
                String newName;
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    id = cursor.getInt(cursor.getColumnIndex("id"));
                    newName = cursor.getString(cursor.getColumnIndex("name"));
                    boolean newRepeated = cursor.getInt(cursor.getColumnIndex("repeated")) > 0;
                    boolean newVibrate = cursor.getInt(cursor.getColumnIndex("vibrate")) > 0;
                    // name is the receiver here, so it must not be null.
                    if (name.equals(newName) && repeated == newRepeated && vibrate == newVibrate) {
                        result = readItem(database, id);
                        result.setId(id);
                        break;
                    }

                    cursor.moveToNext();
                }
            } catch (Exception e) {
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns true if an active row (mode = 1) on the adjacent day continues the range across
     * midnight at boundaryTime. For any other boundaryTime no query runs, so the result is false.
     */
    public boolean hasActiveNeighbor(int date, int boundaryTime) {
        Cursor cursor = queryActiveNeighbor(date, boundaryTime);
        boolean result = (cursor != null && cursor.getCount() != 0);
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    // Ranges on the adjacent day that continue this one across midnight.
    private Cursor queryNeighbor(SQLiteDatabase db, int date, int boundaryTime) {
        Cursor cursor = null;
        // Days wrap within 0 to 6: boundary maxTime on day 6 looks at day 0, and minTime on day 0
        // looks at day 6. Any other boundaryTime leaves the cursor null, which callers check.
        if (boundaryTime == AppConstants.maxTime) {
            date = date == 6 ? 0 : date + 1;
            String tomorrowQuery = "select * from range_items WHERE day LIKE " + date + " AND min LIKE " + AppConstants.minTime;
            cursor = db.rawQuery(tomorrowQuery, null);
        } else if (boundaryTime == AppConstants.minTime) {
            date = date == 0 ? 6 : date - 1;
            String yesterdayQuery = "select * from range_items WHERE day LIKE " + date + " AND max LIKE " + AppConstants.maxTime;
            cursor = db.rawQuery(yesterdayQuery, null);
        }

        return cursor;
    }

    /**
     * Runs the same lookup as queryNeighbor on the readable database, keeping only rows with mode
     * = 1.
     */
    private Cursor queryActiveNeighbor(int date, int boundaryTime) {
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();
        if (boundaryTime == AppConstants.maxTime) {
            date = date == 6 ? 0 : date + 1;
            String tomorrowQuery = "select * from range_items WHERE day LIKE " + date + " AND min LIKE " + AppConstants.minTime + " AND mode = 1";
            cursor = db.rawQuery(tomorrowQuery, null);
        } else if (boundaryTime == AppConstants.minTime) {
            date = date == 0 ? 6 : date - 1;
            String yesterdayQuery = "select * from range_items WHERE day LIKE " + date + " AND max LIKE " + AppConstants.maxTime + " AND mode = 1";
            cursor = db.rawQuery(yesterdayQuery, null);
        }

        return cursor;
    }

    /**
     * If an active range continues past midnight, the text shows the latest end time on the next
     * day. If that end is maxTime as well, a plain "start" text is used instead. Without a
     * continuation, boundaryTime itself is formatted.
     */
    public String describeRange(int date, int boundaryTime) {
        // This start-till prefix is kept only in the branch without a continuation; the other
        // branch replaces it.
        String result = StringResources.getString(context, R.string.NT_START_TILL) + " ";
        Cursor cursor = queryActiveNeighbor(date, boundaryTime);

        if (cursor != null && cursor.getCount() != 0) {
            // endTime starts at 0 and takes the largest max among the continuing rows, so rows
            // ending at 300 and 360 give 360.
            int endTime = 0;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                endTime = Math.max(endTime, cursor.getInt(cursor.getColumnIndex("max")));
                cursor.moveToNext();
            }

            if (cursor != null) {
                cursor.close();
            }

            result = endTime == AppConstants.maxTime ? StringResources.getString(context, R.string.NT_START) :
                    StringResources.getString(context, R.string.NT_START_TILL_TOMORROW) + " " +
                            TimeUtils.formatMinutesOfDayDefault(context, endTime);

        } else {
            if (cursor != null) cursor.close();
            result += TimeUtils.formatMinutesOfDayDefault(context, boundaryTime);
        }
        return result;
    }

    /**
     * Deletes any entry whose number PhoneNumberUtils.compare treats as equal, then inserts the
     * new pair. The method returns true even if db.insert fails and returns -1.
     */
    public boolean addContact(String tableName, String contactName, String phoneNumber) {
        ListEntry existing = findContact(tableName, phoneNumber);
        if (existing != null) {
            // Deleting by the stored text removes every row holding that exact number, not only
            // the entry that was found.
            deleteNumber(tableName, existing.getNumber());
        }

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("name", contactName);
        values.put("number", phoneNumber);
        db.insert(tableName, null, values);

        return true;
    }

    public ArrayList<ListEntry> getContacts(String tableName) {
        ArrayList<ListEntry> contacts = new ArrayList<ListEntry>();

        SQLiteDatabase db = getReadableDatabase();
        // Entries are sorted descending by lower-cased name, so findContact returns the matching
        // entry whose name comes last alphabetically.
        String query = "select * from " + tableName + " order by LOWER(name) DESC";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String number = cursor.getString(cursor.getColumnIndex("number"));
            contacts.add(new ListEntry(name, number));
            cursor.moveToNext();
        }
        if (cursor != null) {
            cursor.close();
        }

        return contacts;
    }

    public ArrayList<String> getNumbers(String tableName) {
        ArrayList<String> numbers = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        // Numbers are returned as stored, in table order, without normalization.
        String query = "select * from " + tableName;
        Cursor cursor = db.rawQuery( query, null );

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            numbers.add(cursor.getString(cursor.getColumnIndex("number")));
            cursor.moveToNext();
        }
        if (cursor != null) {
            cursor.close();
        }

        return numbers;
    }

    public Integer deleteNumber(String tableName, String number) {
        SQLiteDatabase db = getWritableDatabase();

        // Returns the number of deleted rows; the quoted number is matched with LIKE.
        return db.delete(tableName, "number LIKE " + quote(number), null);
    }

    /**
     * Returns a new ListEntry copied from the first matching entry in getContacts order, or null
     * if none matches. Entries with a null number are skipped.
     */
    public ListEntry findContact(String tableName, String number) {
        ListEntry foundContact = null;
        ArrayList<ListEntry> contacts = getContacts(tableName);

        for (int i = 0; i < contacts.size(); i++) {
            ListEntry contact = contacts.get(i);
            String contactNumber = contact.getNumber();
            if (contactNumber != null) {
                // Stored '#' is shown as 'N' before the comparison; the returned entry carries
                // the stored number, so deleteNumber matches it.
                contactNumber = contactNumber.replaceAll("#", "N");
                if (PhoneNumberUtils.compare(contactNumber, number)) {
                    foundContact = new ListEntry(contact.getName(), contact.getNumber());
                    break;
                }
            }
        }

        return foundContact;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps add up: a version 1 file gets both columns and the migration, while a version
        // 2 file gets only the key step.
        if (oldVersion < 2) {
            // Existing rows take vibrate false from the DEFAULT clause.
            String upgradeQuery = "ALTER TABLE range_items ADD COLUMN vibrate BOOLEAN DEFAULT FALSE";
            db.execSQL(upgradeQuery);
        }
        if (oldVersion < 3) {
            String upgradeQuery = "ALTER TABLE range_items ADD COLUMN key TEXT";
            db.execSQL(upgradeQuery);
            // The migration uses the db handed to onUpgrade, because calling getWritableDatabase
            // from inside onUpgrade throws IllegalStateException.
            migrateItems(db);
        }
    }

    public void migrateItems(SQLiteDatabase database) {
        // Removes duplicate rows. With identical rows 1 and 2, row 1 is deleted and then not
        // reinserted, since row 2 still matches it. Row 2 is deleted next, finds no match and is
        // reinserted under a new id, so one copy remains.
        ArrayList<AlarmItem> items = queryAll(database);
        for (int i = 0; i < items.size(); i++) {
            AlarmItem item = items.get(i);
            database.delete("range_items", "id LIKE \"" + item.getId() + "\"", null);

            if (!exists(database, item)) {
                insertIfAbsent(database, item);
            }
        }
        // Keys are computed only after every row is back in place, because buildKey reads neighbor
        // rows. Items skipped as duplicates still hold a deleted id, so their updates match no
        // row.
        updateKeys(database, items);
    }

    public void refreshKeys() {
        // Rebuilds the key column of every row from the current data, including changes made by
        // updateByKey, which leaves keys as they were.
        updateKeys(getWritableDatabase(), getAll());
    }

    /**
     * Writes each key to its row and sets it on the item. A key can depend on rows of the adjacent
     * day, so the result assumes all rows are already stored.
     */
    private void updateKeys(SQLiteDatabase db, ArrayList<AlarmItem> items) {
        for (int i = 0; i < items.size(); i++) {
            AlarmItem item = items.get(i);
            String key = buildKey(db, item);

            ContentValues values = new ContentValues();
            values.put("key", key);
            db.update("range_items", values, "id=" + item.getId(), null);
            item.setKey(key);
        }
    }

    public ArrayList<AlarmItem> getAllSorted() {
        String query = "select * from range_items order by day,min,max";
        return readList(getReadableDatabase(), query);
    }

    public ArrayList<AlarmItem> getByKey(String key) {
        // The key is compared with LIKE, which ignores ASCII case; both halves of a
        // midnight-crossing range come back together.
        String query = "select * from range_items WHERE key LIKE " + quote(key);
        return readList(getReadableDatabase(), query);
    }

    /**
     * Tracks the latest start and earliest end over the rows with this key. Take rows 1320–1439
     * and 0–360, with minTime no later than 0 and maxTime no earlier than 1439: the start is 1320
     * and the end 360, so they count as halves and the result is 2/2 = 1. Rows 600–900 and 700–800
     * give 700 ≤ 800, so the count stays 2.
     */
    public int countByKey(String displayedTitle) {
        ArrayList<AlarmItem> items = getByKey(displayedTitle);

        int result = items.size();
        if (!items.isEmpty()) {
            int startTime = AppConstants.minTime;
            int endTime = AppConstants.maxTime;
            for (int i = 0; i < items.size(); i++) {
                AlarmItem item = items.get(i);
                if (startTime < item.getStartTime()) {
                    startTime = item.getStartTime();
                }

                if (endTime > item.getEndTime()) {
                    endTime = item.getEndTime();
                }
            }

            if (startTime > endTime) {
                // Integer division, so an odd count of 3 gives 1.
                result = items.size() / 2;
            }
        }

        return result;
    }

    public void removeByKey(Context context, String key) {
        ArrayList<AlarmItem> items = getByKey(key);
        // Alarms are cancelled from the rows before they are deleted, because after the delete
        // nothing is left to read.
        SilentReceiver.cancelAlarms(context, items);
        getWritableDatabase().delete("range_items", "key LIKE " + quote(key), null);
    }

    /**
     * Updates one column on every row with this key, matched with = and so case-sensitive, unlike
     * getByKey's LIKE. Keys are not rebuilt here.
     */
    public void updateByKey(String key, String columnName, int value) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(columnName, value);
        db.update("range_items", values, "key=" + quote(key), null);
    }

    public int randomId() {
        // Returns a value from 0 to Integer.MAX_VALUE - 1 from a new Random on each call; it is
        // not checked against existing ids.
        return new Random().nextInt(Integer.MAX_VALUE);
    }

    /**
     * Returns true when no row has this name, compared with LIKE so that ASCII case is ignored. A
     * non-empty alarmKey leaves out that alarm's own rows, and an empty one checks every row.
     */
    public boolean isNameFree(String name, String alarmKey) {
        Cursor cursor;
        if (alarmKey.equals("")) {
            cursor = getReadableDatabase().rawQuery("select * from range_items WHERE name LIKE " + quote(name), null);
        } else {
            cursor = getReadableDatabase().rawQuery("select * from range_items WHERE name LIKE " + quote(name) + " AND key NOT LIKE " + quote(alarmKey), null);
        }

        boolean free = cursor == null || cursor.getCount() <= 0;
        if (cursor != null) cursor.close();
        return free;
    }
}
