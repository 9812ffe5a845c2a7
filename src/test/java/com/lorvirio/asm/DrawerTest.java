package com.lorvirio.asm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toolbar;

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

    /** Opens the drawer with the toolbar's navigation button; returns its panel. */
    static View openDrawer(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar_top);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                child.performClick();
            }
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        View panel = content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.VISIBLE, panel.getVisibility());
        return panel;
    }

    /** Opens the drawer and taps the row showing the name. */
    static void tapDrawerRow(Activity activity, int nameId) {
        ((View) findText(openDrawer(activity), activity.getString(nameId)).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static TextView findText(View view, String text) {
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

    @Test
    public void drawerItemsOpenWhatTheyName() {
        MainActivity activity = AppTests.startMain();

        tapDrawerRow(activity, R.string.LA_WHITE_TITLE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), intent.getComponent().getClassName());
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
        dialog.findViewById(R.id.wd_ok).performClick();

        tapDrawerRow(activity, R.string.PM_TITLE);
        assertEquals(PremiumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        tapDrawerRow(activity, R.string.RA_RATE);
        // The latest start comes first: the store page, opened over the brought-back main screen.
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.lorvirio.asm", intent.getDataString());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.RA_RATE_TOAST), ShadowToast.getTextOfLatestToast());
        assertNotEquals(0L, AppPreferences.getRateTime(activity));
    }

    @Test
    public void rateCountsOnlyAfterNineSecondsAway() {
        AppTests.bindAlarmService();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        String rate = main.get().getString(R.string.RA_RATE);

        // Back at once from the store: not rated, the rate entry stays.
        tapDrawerRow(main.get(), R.string.RA_RATE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.pause().resume();
        assertFalse(AppPreferences.isRated(main.get()));
        assertEquals(0L, AppPreferences.getRateTime(main.get()));
        assertNotNull(findText(openDrawer(main.get()), rate));

        tapDrawerRow(main.get(), R.string.RA_RATE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Nine seconds away in the store (the toast's time, moved back).
        main.pause();
        AppPreferences.setRateTime(main.get(), AppPreferences.getRateTime(main.get()) - 9000);
        main.resume();
        assertTrue(AppPreferences.isRated(main.get()));
        assertNull(findText(openDrawer(main.get()), rate));
    }
}
