/*
 * Robolectric tests that tap each drawer row of MainActivity and check the result: the intent
 * started and its extras, the widget dialog, the store page and the rating toast. The second test
 * checks how long the user must stay in the store before the rating counts, driving this through
 * pause and resume.
 */
package com.lorvirio.asm;

import static com.lorvirio.asm.AppTests.findText;
import static com.lorvirio.asm.AppTests.openDrawer;
import static com.lorvirio.asm.AppTests.tapDrawerRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lorvirio.asm.inappbilling.PremiumActivity;
import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.preferences.SettingsActivity;
import com.lorvirio.asm.preferences.lists.ListActivity;
import com.lorvirio.asm.ui.widget.WidgetDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The drawer of the main screen: each entry opens what it names. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Test
    public void drawerItemsOpenWhatTheyName() {
        MainActivity activity = AppTests.startMain();

        tapDrawerRow(activity, R.string.LA_WHITE_TITLE);
        // Each call takes one recorded start off the list, so every check sees the start its own
        // tap made.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), intent.getComponent().getClassName());
        // 0 selects the white list and 1 the black; -1 would mean the extra is missing.
        assertEquals(0, intent.getIntExtra("listId", -1));

        tapDrawerRow(activity, R.string.LA_BLACK_TITLE);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("listId", -1));

        tapDrawerRow(activity, R.string.SA_TITLE);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        tapDrawerRow(activity, R.string.WI_TITLE);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WidgetDialog && dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.wd_trial_text).getVisibility());
        // The trial text is expected to be visible; OK closes the dialog before the next row is
        // tapped.
        dialog.findViewById(R.id.wd_ok).performClick();

        tapDrawerRow(activity, R.string.PM_TITLE);
        assertEquals(PremiumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        tapDrawerRow(activity, R.string.RA_RATE);
        // The latest start comes first: the store page, opened over the brought-back main screen.
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The store page is addressed by the app's package name.
        assertEquals("market://details?id=com.lorvirio.asm", intent.getDataString());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Advancing the clock one second runs what the rate tap delayed, such as the toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.RA_RATE_TOAST), ShadowToast.getTextOfLatestToast());
        // A non-zero rate time shows that the tap recorded when the user left for the store.
        assertNotEquals(0L, AppPreferences.getRateTime(activity));
    }

    @Test
    public void rateCountsOnlyAfterNineSecondsAway() {
        AppTests.bindAlarmService();
        // Uses a controller instead of startMain, so the test can pause and resume the same
        // activity.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        String rate = main.get().getString(R.string.RA_RATE);

        // Back at once from the store: not rated, the rate entry stays.
        tapDrawerRow(main.get(), R.string.RA_RATE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Pausing and resuming after about a second stands for a quick return from the store.
        main.pause().resume();
        assertFalse(AppPreferences.isRated(main.get()));
        // The recorded time is reset to 0 after the short absence.
        assertEquals(0L, AppPreferences.getRateTime(main.get()));
        assertNotNull(findText(openDrawer(main.get()), rate));

        tapDrawerRow(main.get(), R.string.RA_RATE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Nine seconds away in the store (the toast's time, moved back).
        main.pause();
        // The time is shifted while the activity is paused, so the resume computes the absence
        // from the moved-back time.
        AppPreferences.setRateTime(main.get(), AppPreferences.getRateTime(main.get()) - 9000);
        main.resume();
        // Now the rating counts, and the drawer no longer lists the rate row.
        assertTrue(AppPreferences.isRated(main.get()));
        assertNull(findText(openDrawer(main.get()), rate));
    }
}
