/*
 * Test helpers built on Robolectric that bind a real AlarmService, start MainActivity and open the
 * drawer through the toolbar's navigation button. They also find and tap views by their text,
 * store AlarmItem rows through SilencerApp's helper, and feed a raw SMS broadcast. Each tap or
 * broadcast is followed by idling the main looper, so whatever it posted has run before a test
 * checks the result.
 */
package com.lorvirio.asm;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toolbar;

import com.lorvirio.asm.alarm.AlarmService;
import com.lorvirio.asm.ui.dialog.AlarmItem;
import com.lorvirio.asm.volume.TimeUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Shared start-up for the tests: the app's launcher activity, with its AlarmService bound as on a device;
 * and the steps several tests take alike (the drawer, stored silences, an incoming SMS).
 */
public final class AppTests {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private AppTests() {
    }

    /** Makes bindService hand MainActivity the real AlarmService binder, as the platform does. */
    public static AlarmService bindAlarmService() {
        // create() runs the service's onCreate before its binder is taken.
        AlarmService service = Robolectric.buildService(AlarmService.class).create().get();
        // From here on, any bindService to this component name receives this binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AlarmService.class),
                service.onBind(new Intent()));
        return service;
    }

    public static MainActivity startMain() {
        // This must come before the activity is built, so the binding is ready whenever the
        // activity's setup asks for it.
        bindAlarmService();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the drawer with the toolbar's navigation button; returns its panel. */
    public static View openDrawer(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar_top);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // The navigation button is recognised as the ImageButton whose drawable is the
            // toolbar's navigation icon.
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                child.performClick();
            }
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Takes the last child of the content root as the drawer panel; the assertion fails the
        // test if the click left it hidden.
        View panel = content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.VISIBLE, panel.getVisibility());
        return panel;
    }

    /** Taps the view and runs what the tap posts. */
    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the drawer and taps the row showing the name. */
    public static void tapDrawerRow(Activity activity, int nameId) {
        // The row is the title's parent view; a missing title makes findText return null, and the
        // test fails here.
        click((View) findText(openDrawer(activity), activity.getString(nameId)).getParent());
    }

    /** Taps the drawer row showing the name and builds the screen it starts. */
    public static <T extends Activity> T openFromDrawer(Activity main, int nameId, Class<T> screen) {
        tapDrawerRow(main, nameId);
        // Building the screen from the intent the tap started gives it the same extras it would
        // get on a device.
        return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    public static TextView findText(View view, String text) {
        // Searches depth-first in child order and returns the first match; contentEquals compares
        // the characters of the shown text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** An active, not vibrating silence row. */
    public static AlarmItem row(String name, int day, int min, int max, boolean weekly, long expiration) {
        return new AlarmItem(name, day, min, max, AlarmItem.AlarmState.ACTIVE, weekly, 0, expiration, false);
    }

    public static AlarmItem row(String name, int day, int min, int max, boolean weekly) {
        return row(name, day, min, max, weekly, Long.MAX_VALUE);
    }

    /** Stores the rows in the app's database and gives them their keys. */
    public static void store(AlarmItem... items) {
        SilencerApp.getHelper().insertAll(new ArrayList<>(Arrays.asList(items)));
        SilencerApp.getHelper().refreshKeys();
    }

    /** Stores a weekly silent silence running from this minute for two minutes. */
    public static AlarmItem silenceNow() {
        Calendar now = TimeUtils.getNowCalendar();
        // Minutes since midnight, capped at 1437 so that start + 2 stays within the day: at 10:30
        // the start is 630 and the end 632; at 23:59 the start is 1437 and the end 1439.
        int start = Math.min(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE), 1437);
        AlarmItem silence = row("Work", TimeUtils.getTodayWeekday(), start, start + 2, true, 0);
        store(silence);
        return silence;
    }

    /** Broadcasts an SMS-DELIVER PDU (in hex) as the radio layer does. */
    public static void receiveSms(String hex) {
        // Uses two hex digits per byte; an odd-length string drops its last digit.
        byte[] pdu = new byte[hex.length() / 2];
        for (int i = 0; i < pdu.length; i++) {
            // For example, "0A" gives 10, and "FF" parses to 255, which the cast stores as -1.
            pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // Shaped like the platform's SMS_RECEIVED broadcast: a "pdus" array holding one PDU, and
        // the "3gpp" format.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp"));
        // Idling lets the registered receivers handle the broadcast before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A content provider that only answers queries, as the phone's own data does for the tests. */
    public abstract static class QueryProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true tells the system the provider has loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing: insert gives no URI, and delete and update report 0 rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
