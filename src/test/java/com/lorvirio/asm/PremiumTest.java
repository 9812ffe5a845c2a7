/*
 * Checks purchase handling, using StoreBilling's test hook to set which products the store reports
 * as paid; the @After call resets it to none so that no purchase leaks into a later test. Results
 * are read through PremiumPrefs' four unlock flags, which follow nested tiers: premium also
 * unlocks widget and calendar, and premium plus unlocks all four. The remaining tests cover what
 * leads to the premium screen: the white-list limit, the drawer's discount badge, and that
 * starting or updating the app grants nothing.
 */
package com.lorvirio.asm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.lorvirio.asm.inappbilling.PremiumActivity;
import com.lorvirio.asm.inappbilling.PremiumPrefs;
import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.preferences.lists.ListActivity;
import com.lorvirio.asm.ui.LimitationDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import billing.StoreBilling;

/** The premium screen, the purchase tiers and what offers them. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void unpaid() {
        // With no products given, the store answers every later purchase as unpaid.
        StoreBilling.setPurchasedForTest();
    }

    /** Opens the premium screen from the main screen's drawer. */
    private static Activity openPremium() {
        // The premium screen is reached through the main screen's drawer, the same path the user
        // takes.
        return AppTests.openFromDrawer(AppTests.startMain(), R.string.PM_TITLE, PremiumActivity.class);
    }

    /**
     * The argument order (widget, calendar, premium, premium plus) matches the rows of the
     * unlocked table in purchasesUnlockNestedTiers.
     */
    private void assertUnlocked(boolean widget, boolean calendar, boolean premium, boolean premiumPlus) {
        assertEquals(widget, PremiumPrefs.hasWidget(app));
        assertEquals(calendar, PremiumPrefs.hasCalendar(app));
        assertEquals(premium, PremiumPrefs.isPremium(app));
        assertEquals(premiumPlus, PremiumPrefs.isPremiumPlus(app));
    }

    @Test
    public void buyingIsAnsweredUnpaid() {
        Activity premium = openPremium();
        // All four buy buttons are tried with nothing paid; ShadowToast.reset clears earlier
        // toasts, so each assertion reads the toast from this click only.
        for (int id : new int[] {R.id.pa_buy_premium, R.id.pa_buy_premium_plus, R.id.pa_buy_widget, R.id.pa_buy_calendar}) {
            ShadowToast.reset();
            AppTests.click(premium.findViewById(id));
            assertEquals(app.getString(R.string.PA_NOT_PURCHASED), ShadowToast.getTextOfLatestToast());
        }
        assertUnlocked(false, false, false, false);
        assertFalse(PremiumPrefs.isSilencerPlus(app));
    }

    /** Adds a number to the shown list through its add menu. */
    private static void addNumber(Activity list, String number) {
        // The add button opens a menu, and its number row opens the number dialog; getLatestDialog
        // then returns that dialog, whose button saves the number.
        AppTests.click(list.findViewById(R.id.pfb_add_button));
        AppTests.click(list.findViewById(R.id.pfb_input_number_rl));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pan_dlg_number)).setText(number);
        AppTests.click(dialog.findViewById(R.id.pan_dlg_button));
    }

    @Test
    public void listLimitOffersPremium() {
        Activity list = AppTests.openFromDrawer(AppTests.startMain(), R.string.LA_WHITE_TITLE, ListActivity.class);
        ListView rows = list.findViewById(R.id.preferencesListView);
        addNumber(list, "5550101");
        addNumber(list, "5550102");
        // Two numbers is where the free white list stops.
        assertEquals(2, rows.getAdapter().getCount());

        // A third number is refused with the limitation, whose OK opens the premium screen.
        addNumber(list, "5550103");
        // The third add is refused with a LimitationDialog instead of being stored. Its OK closes
        // the dialog and starts PremiumActivity, and the list still holds two rows.
        Dialog limitation = ShadowDialog.getLatestDialog();
        assertTrue(limitation instanceof LimitationDialog && limitation.isShowing());
        AppTests.click(limitation.findViewById(R.id.ld_dialogButtonOK));
        assertFalse(limitation.isShowing());
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, rows.getAdapter().getCount());

        // Once "don't show again" is checked, the limitation comes as a toast.
        addNumber(list, "5550103");
        limitation = ShadowDialog.getLatestDialog();
        // Checking the box and then pressing Cancel closes the dialog without starting any
        // activity.
        AppTests.click(limitation.findViewById(R.id.ld_checkbox));
        AppTests.click(limitation.findViewById(R.id.ld_dialogButtonCancel));
        assertNull(shadowOf(list).getNextStartedActivity());
        // Once the box has been checked, the refusal comes only as the LM_CONTACT toast, with no
        // LimitationDialog, and nothing is added.
        addNumber(list, "5550103");
        assertEquals(app.getString(R.string.LM_CONTACT), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof LimitationDialog);
        assertEquals(2, rows.getAdapter().getCount());
    }

    @Test
    public void purchasesUnlockNestedTiers() {
        Activity premium = openPremium();
        int[] buttons = {R.id.pa_buy_widget, R.id.pa_buy_calendar, R.id.pa_buy_premium, R.id.pa_buy_premium_plus};
        String[] products = {PremiumPrefs.WIDGET, PremiumPrefs.CALENDAR, PremiumPrefs.PREMIUM, PremiumPrefs.PREMIUM_PLUS};
        // Expected flags for each product, in assertUnlocked order: widget and calendar unlock
        // only themselves, premium unlocks the first three, and premium plus unlocks all four.
        boolean[][] unlocked = {{true, false, false, false}, {false, true, false, false},
                {true, true, true, false}, {true, true, true, true}};
        for (int i = 0; i < buttons.length; i++) {
            // Each product is bought on a fresh install, with the store answering it as paid.
            PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
            // Clearing the preferences and then marking only product i as paid makes each row show
            // what that one product unlocks; commit finishes the clear before the click.
            StoreBilling.setPurchasedForTest(products[i]);
            AppTests.click(premium.findViewById(buttons[i]));
            assertEquals(app.getString(R.string.PA_PURCHASED), ShadowToast.getTextOfLatestToast());
            assertUnlocked(unlocked[i][0], unlocked[i][1], unlocked[i][2], unlocked[i][3]);
        }

        // A product the store still lists as owned (Premium Plus) is recorded again when the screen opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // The store still reports premium plus from the loop's last step, so opening the screen
        // with cleared preferences records it again and restores all four flags.
        Robolectric.buildActivity(PremiumActivity.class).setup();
        assertUnlocked(true, true, true, true);
    }

    @Test
    public void startAndUpdateGrantNothingUnpaid() {
        AppTests.startMain();
        // MY_PACKAGE_REPLACED is the broadcast Android sends after an app update; idling the
        // looper lets any receiver run before the second start.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        AppTests.startMain();
        assertUnlocked(false, false, false, false);
        assertFalse(PremiumPrefs.isSilencerPlus(app));
    }

    @Test
    public void discountBadgeOnlyWithoutPremium() {
        AppTests.bindAlarmService();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The badge is found by its text in the opened drawer.
        String sale = app.getString(R.string.PR_DISCOUNT);
        // A first start is within the week before the offer; the offer is on once a week passed.
        assertNull(AppTests.findText(AppTests.openDrawer(main.get()), sale));

        // Turning the promo notification flag on makes the offer live; pause and resume rebuild
        // the drawer so the badge appears.
        AppPreferences.setPromoNotification(app, true);
        main.pause().resume();
        assertNotNull(AppTests.findText(AppTests.openDrawer(main.get()), sale));

        // Premium is recorded only once the premium screen opens with the store reporting it,
        // after which a resume drops the badge.
        StoreBilling.setPurchasedForTest(PremiumPrefs.PREMIUM);
        Robolectric.buildActivity(PremiumActivity.class).setup();
        main.pause().resume();
        assertNull(AppTests.findText(AppTests.openDrawer(main.get()), sale));
    }
}
