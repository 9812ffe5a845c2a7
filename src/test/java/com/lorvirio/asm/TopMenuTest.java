/*
 * Drives the main screen's top-right popup menu and its rate prompt. The about test opens the
 * popup, finds the about item by title and fires the popup's own click listener, then checks the
 * dialog it opens. The rate tests force the prompt's wait to zero and use returnTo to pause and
 * resume the activity until a new rate dialog shows. After each prompt button, they read back
 * AppPreferences and the "apprater" shared preferences to see what the choice stored.
 */
package com.lorvirio.asm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.ui.ThanksDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The top toolbar's menu (about dialog) and the rate prompt of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class TopMenuTest {

    @Test
    public void aboutItemShowsThanksDialog() {
        MainActivity activity = AppTests.startMain();
        activity.findViewById(R.id.tb_right_menu).performClick();
        // Runs whatever the click queued on the main looper before the latest popup is read.
        shadowOf(Looper.getMainLooper()).idle();

        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        // Not rated yet: the rate entry stays hidden, and translation and contact are always hidden.
        assertFalse(menu.findItem(R.id.trm_rate).isVisible());
        assertFalse(menu.findItem(R.id.trm_translation).isVisible());
        assertFalse(menu.findItem(R.id.trm_contact).isVisible());
        MenuItem about = null;
        // The item is matched by title, so if several titles equal the about string the last one
        // wins. If none does, about stays null and the next line fails.
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(R.string.ly_about).contentEquals(menu.getItem(i).getTitle())) {
                about = menu.getItem(i);
            }
        }
        assertTrue(about.isVisible());
        // The shadow holds the listener the activity set, so calling it directly stands in for
        // tapping the row.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(about);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ThanksDialog && dialog.isShowing());
        assertEquals("Version 1.0", ((TextView) dialog.findViewById(R.id.pt_version)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.pt_premium).getVisibility());
        dialog.findViewById(R.id.pt_ok).performClick();
        assertFalse(dialog.isShowing());
    }

    /** Starts the main screen with the prompt due on its third launch. */
    private static ActivityController<MainActivity> startDue() {
        // With a zero wait, the launch count is the only gate: setup is one launch, the first
        // return gives nothing and the second shows the prompt.
        AppPreferences.setRateTimeUntilPrompt(RuntimeEnvironment.getApplication(), 0);
        AppTests.bindAlarmService();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Leaves and returns to the screen count times; returns the rate prompt shown, if any. */
    private static Dialog returnTo(ActivityController<MainActivity> controller, int count) {
        // The dialog captured before the loop lets an older dialog still held by the shadow be
        // told apart from a new one. Only a new, showing dialog that contains ra_rate counts as a
        // prompt.
        Dialog before = ShadowDialog.getLatestDialog();
        for (int i = 0; i < count; i++) {
            // Each pause then resume counts as one more return to the screen.
            controller.pause().resume();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != before && dialog != null && dialog.isShowing() && dialog.findViewById(R.id.ra_rate) != null ? dialog : null;
    }

    private static SharedPreferences raterPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE);
    }

    @Test
    public void ratePromptRateButton() {
        ActivityController<MainActivity> controller = startDue();
        assertNull(returnTo(controller, 1));
        Dialog prompt = returnTo(controller, 1);

        AppTests.click(prompt.findViewById(R.id.ra_rate));
        Intent store = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("market://details?id=com.lorvirio.asm", store.getDataString());
        // Advances the main looper one second so any delayed work from the click has run before
        // the toast is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(controller.get().getString(R.string.RA_RATE_TOAST), ShadowToast.getTextOfLatestToast());
        assertFalse(prompt.isShowing());
        assertTrue(AppPreferences.isRated(controller.get()));
        assertTrue(raterPrefs().getBoolean("dontshowagain", false));
    }

    @Test
    public void ratePromptRemindAndNever() {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = startDue();
        Dialog prompt = returnTo(controller, 2);

        // Later: nothing but the counting restarts, and the wait becomes one day.
        AppTests.click(prompt.findViewById(R.id.ra_remind));
        assertFalse(prompt.isShowing());
        assertFalse(AppPreferences.isRated(app));
        assertFalse(raterPrefs().getBoolean("dontshowagain", false));
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        assertEquals(24L * 60 * 60 * 1000, AppPreferences.getRateTimeUntilPrompt(app));
        // The wait is zeroed again, so only the restarted count gates the prompt: one return gives
        // nothing and the prompt comes back within the next two.
        AppPreferences.setRateTimeUntilPrompt(app, 0);
        assertNull(returnTo(controller, 1));
        prompt = returnTo(controller, 2);
        assertNotNull(prompt);

        // No: never asked again, though not rated.
        AppTests.click(prompt.findViewById(R.id.ra_no));
        assertFalse(prompt.isShowing());
        assertFalse(AppPreferences.isRated(app));
        assertTrue(raterPrefs().getBoolean("dontshowagain", false));
        // Even with the wait zeroed and four more returns, no prompt appears, so dontshowagain
        // overrides both the count and the wait.
        AppPreferences.setRateTimeUntilPrompt(app, 0);
        assertNull(returnTo(controller, 4));
    }
}
