/*
 * Builds and maintains the app's side drawer with the MaterialDrawer library: a schedule on/off
 * switch, day and week view entries, list, settings, widget, rate and premium entries. The
 * constructor builds the items and wires one click listener that switches on each item's
 * identifier to start an activity, show a dialog or store a preference. It then appends the
 * optional entries whose conditions still hold. updateItems later refreshes the switch and the
 * badge and removes optional entries by identifier, so the identifiers set in the constructor and
 * those removed there must stay in step.
 */
package com.lorvirio.asm.ui.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.lorvirio.asm.MainActivity;
import com.lorvirio.asm.R;
import com.lorvirio.asm.alarm.SilentReceiver;
import com.lorvirio.asm.counter.RingerController;
import com.lorvirio.asm.inappbilling.PremiumActivity;
import com.lorvirio.asm.inappbilling.PremiumPrefs;
import com.lorvirio.asm.inappbilling.PremiumReminder;
import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.preferences.SettingsActivity;
import com.lorvirio.asm.preferences.lists.ListActivity;
import com.lorvirio.asm.strings.StringResources;
import com.lorvirio.asm.ui.widget.WidgetDialog;
import com.lorvirio.asm.volume.ThemeUtils;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.interfaces.OnCheckedChangeListener;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SwitchDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

public class NavigationDrawer {

    /**
     * Assigned only in the constructor and used by the click listener and updateItems, so
     * updateItems must run after construction.
     */
    private Drawer drawer;
    /**
     * Kept so updateItems can re-read its state from preferences and push it back with updateItem.
     */
    private SwitchDrawerItem scheduleSwitch;
    /**
     * Null until the widget entry is clicked; each click replaces it with a new dialog.
     */
    private WidgetDialog widgetDialog;
    private Activity activity;
    /**
     * Kept as a field so updateItems can change its badge.
     */
    private PrimaryDrawerItem premiumItem;

    public Drawer getDrawer() {
        return drawer;
    }

    /**
     * Posted one second after the store listing is opened from the rate entry; it stamps the
     * current time as the rate time, replacing the 0 written just before, and shows the rate
     * toast.
     */
    final Runnable rateRunnable = new Runnable() {
        @Override
        public void run() {
            AppPreferences.setRateTime(activity, System.currentTimeMillis());
            // Show rate toast
            Toast.makeText(activity, StringResources.getString(activity, R.string.RA_RATE_TOAST), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * selectedId is the identifier of the calling screen's entry; it is highlighted at the end and
     * restored after entries that open no new screen, such as widget and rate.
     */
    public NavigationDrawer(final Activity activity, Toolbar toolbar, final int selectedId) {

        this.activity = activity;

        AccountHeader header = createHeader(activity);
        // The identifier is what the click switch reads back through getIdentifier(); identifiers
        // 0, 9, 10, 1, 2, 3, 4, 6, 8 must match the cases below.
        scheduleSwitch = new SwitchDrawerItem().withIdentifier(0L).withName(R.string.MA_TITLE).withIcon(ThemeUtils.getTintedDrawable(activity, R.drawable.ic_action_calendar_month, R.attr.text_color));
        // Runs when the switch itself is toggled, apart from the row click handled under
        // identifier 0. It saves the new state and then calls scheduleNext and refreshSilencer so
        // they act on it. The cast to MainActivity throws on other screens, and the catch lets the
        // save and reschedule still happen there.
        OnCheckedChangeListener listener = new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(IDrawerItem drawerItem, CompoundButton compoundButton, boolean state) {
                // On schedule switch
                AppPreferences.setScheduleEnabled(activity, state);
                // Update schedule text
                try {
                    ((MainActivity) activity).setMaskAlpha(state);
                } catch (Exception ignored) {
                }
                String message = (state) ? StringResources.getString(activity, R.string.MA_TOAST_SCHEDULE_ON) :
                        StringResources.getString(activity, R.string.MA_TOAST_SCHEDULE_OFF);
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                SilentReceiver.scheduleNext(activity);
                RingerController.refreshSilencer(activity);
            }
        };
        // The switch starts from the saved preference, so it matches what the listener last wrote.
        scheduleSwitch.withChecked(AppPreferences.isScheduleEnabled(activity)).withOnCheckedChangeListener(listener);
        // Day and week view items both get the same level 3.
        PrimaryDrawerItem dayItem = new PrimaryDrawerItem().withIdentifier(9L).withName(R.string.MA_DAY_VIEW).withLevel(3).withIcon(ThemeUtils.getTintedDrawable(activity, R.drawable.ic_view_column, R.attr.text_color));
        PrimaryDrawerItem weekItem = new PrimaryDrawerItem().withIdentifier(10L).withName(R.string.MA_WEEK_VIEW).withLevel(3).withIcon(ThemeUtils.getTintedDrawable(activity, R.drawable.ic_view_headline, R.attr.text_color));
        PrimaryDrawerItem whiteItem = new PrimaryDrawerItem().withIdentifier(1L).withName(R.string.LA_WHITE_TITLE).withIcon(ThemeUtils.getTintedDrawable(activity, R.drawable.ic_people, R.attr.text_color));
        PrimaryDrawerItem blackItem = new PrimaryDrawerItem().withIdentifier(2L).withName(R.string.LA_BLACK_TITLE).withIcon(ThemeUtils.getTintedDrawable(activity, R.drawable.ic_block, R.attr.text_color));
        PrimaryDrawerItem settingsItem = new PrimaryDrawerItem().withIdentifier(3L).withName(R.string.SA_TITLE).withIcon(ThemeUtils.getTintedDrawable(activity, R.drawable.ic_action_settings, R.attr.text_color));
        PrimaryDrawerItem widgetItem = new PrimaryDrawerItem().withIdentifier(4L).withName(R.string.WI_TITLE).withIcon(ThemeUtils.getTintedDrawable(activity, R.drawable.ic_widgets, R.attr.text_color));
        PrimaryDrawerItem rateItem = new PrimaryDrawerItem().withIdentifier(6L).withName(R.string.RA_RATE).withIcon(ThemeUtils.getTintedDrawable(activity, R.drawable.ic_star_border, R.attr.text_color));
        premiumItem = new PrimaryDrawerItem().withIdentifier(8L).withName(R.string.PM_TITLE).withIcon(ThemeUtils.getTintedDrawable(activity, R.drawable.ic_action_cart, R.attr.text_color));
        // The discount badge is added only while PremiumReminder allows the promo; updateItems
        // later sets or blanks it.
        if(PremiumReminder.shouldShowPromo(activity)){
            premiumItem.withBadge(R.string.PR_DISCOUNT).withBadgeStyle(new BadgeStyle().withColor(ThemeUtils.getThemeAttrData(activity, R.attr.premium_color)));
        }
        // Only the fixed entries go in here; widget, rate and premium entries are appended after
        // build() so each can be left out.
        drawer = new DrawerBuilder()
                .withActivity(activity)
                .withToolbar(toolbar)
                .withAccountHeader(header)
                .addDrawerItems(
                        scheduleSwitch, dayItem, weekItem, new DividerDrawerItem(), whiteItem, new DividerDrawerItem(), blackItem, new DividerDrawerItem(), settingsItem, new DividerDrawerItem())
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        if(view != null) {
                            Intent intent = null;
                            // The identifier is a long; the int cast is what the cases compare,
                            // e.g. weekItem's 10L becomes case 10.
                            switch ((int) drawerItem.getIdentifier()) {
                                case 0:
                                    // Tapping the schedule row while already on the day or week
                                    // view only moves the highlight to the view stored in
                                    // preferences, e.g. week view enabled gives 10; from any other
                                    // screen it opens MainActivity.
                                    if (selectedId == 9 || selectedId == 10) {
                                        int id = !AppPreferences.isScheduleWeekView(activity) ? 9 : 10;
                                        drawer.setSelection(id);
                                    } else {
                                        intent = new Intent(activity, MainActivity.class);
                                    }
                                    break;
                                case 1:
                                    // An open list screen is finished first so the new one
                                    // replaces it rather than stacking; this entry passes listId 0
                                    // and the next one passes 1.
                                    if (activity instanceof ListActivity) {
                                        activity.finish();
                                    }
                                    intent = new Intent(activity, ListActivity.class);
                                    intent.putExtra("listId", 0);
                                    break;
                                case 2:
                                    if (activity instanceof ListActivity) {
                                        activity.finish();
                                    }
                                    intent = new Intent(activity, ListActivity.class);
                                    intent.putExtra("listId", 1);
                                    break;
                                case 3:
                                    intent = new Intent(activity, SettingsActivity.class);
                                    break;
                                case 4:
                                    // The highlight goes back to the current screen without firing
                                    // this listener, since the dialog opens over it; the dialog is
                                    // kept for getWidgetDialog.
                                    drawer.setSelection(selectedId, false);
                                    widgetDialog = new WidgetDialog(activity);
                                    widgetDialog.show();
                                    break;
                                case 6:
                                    try {
                                        // The rate time is reset to 0, MainActivity is brought
                                        // forward, then the store listing for this package opens;
                                        // intent is nulled so the common block below does not
                                        // start MainActivity a second time.
                                        AppPreferences.setRateTime(activity, 0);
                                        intent = new Intent(activity, MainActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        activity.startActivity(intent);
                                        intent = null;
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + StringResources.getString(activity, R.string.APP_PACKAGE_NAME))));
                                        // A new Handler on this thread runs rateRunnable after
                                        // 1000 ms; any exception from the launches, such as no app
                                        // for the URI, skips the rest of the block and is ignored.
                                        new Handler().postDelayed(rateRunnable, 1000);
                                    } catch (Exception ignored) {
                                    }
                                    // Reached whether or not the launch succeeded, so the current
                                    // screen stays highlighted.
                                    drawer.setSelection(selectedId, false);
                                    break;
                                case 8:
                                    intent = new Intent(activity, PremiumActivity.class);
                                    break;
                                // Stores the chosen view before MainActivity starts so it can read
                                // the choice when it starts.
                                case 9: // Day view
                                    AppPreferences.setScheduleWeekView(activity, false);
                                    intent = new Intent(activity, MainActivity.class);
                                    break;
                                case 10: // Week view
                                    AppPreferences.setScheduleWeekView(activity, true);
                                    intent = new Intent(activity, MainActivity.class);
                                    break;
                            }
                            // Every entry that set an intent goes through here; CLEAR_TOP reuses
                            // an existing instance in the back stack and drops activities above
                            // it, and NO_ANIMATION skips the transition.
                            if (intent != null) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                activity.startActivity(intent);
                            }
                        }
                        return false;
                    }
                }).build();

        // Add widget item and divider if no widget was installed yet
        if (!AppPreferences.hasFirstWidgetInstallDate(activity)) {
            // Appended in this order after the fixed entries; each divider carries its own
            // identifier (5L, 7L) so updateItems can remove it together with its entry.
            drawer.addItem(widgetItem);
            drawer.addItem(new DividerDrawerItem().withIdentifier(5L));
        }
        // Add rate item and divider if app is not rated yet
        if (!AppPreferences.isRated(activity)) {
            drawer.addItem(rateItem);
            drawer.addItem(new DividerDrawerItem().withIdentifier(7L));
        }
        // Add premium item and divider if premium plus is not active
        if (!PremiumPrefs.isPremiumPlus(activity)) {
            drawer.addItem(premiumItem);
            // This divider shares identifier 8L with premiumItem; updateItems calls removeItem(8L)
            // twice for the pair.
            drawer.addItem(new DividerDrawerItem().withIdentifier(8L));
        }

        // false highlights the current screen's entry without running the click listener.
        drawer.setSelection(selectedId, false);

    }

    /**
     * Re-reads preferences and brings the drawer in line with them. Entries are only removed here,
     * never re-added, so an entry dropped once stays gone for this drawer.
     */
    public void updateItems(Context context){

        if(!AppPreferences.isScheduleEnabled(context)){
            StringResources.getString(context, R.string.MA_SCHEDULE_BADGE);
        }
        // Refresh schedule switch state
        scheduleSwitch.withChecked(AppPreferences.isScheduleEnabled(context));
        drawer.updateItem(scheduleSwitch);

        // Update widget drawer items
        if(AppPreferences.hasFirstWidgetInstallDate(context)){
            drawer.removeItem(4L);
            drawer.removeItem(5L);
        }

        // Update rate drawer items
        if(AppPreferences.isRated(context)){
            drawer.removeItem(6L);
            drawer.removeItem(7L);
        }

        // Update premium drawer item
        if(PremiumPrefs.isPremiumPlus(context)){
            drawer.removeItem(8L);
            drawer.removeItem(8L);
        }else{
            // With no promo the badge is set to an empty string, replacing the discount text shown
            // since construction.
            String name = (PremiumReminder.shouldShowPromo(context)) ? StringResources.getString(context, R.string.PR_DISCOUNT) :
                    "";
            premiumItem.withBadge(name);
            drawer.updateItem(premiumItem);
        }
    }

    /**
     * Picks the header image from the saved theme name; names other than the four listed keep the
     * android image set first. The header text uses the premium colour attribute, and premium
     * users get a second line with the premium version string.
     */
    private AccountHeader createHeader(Activity activity){
        int resId = R.drawable.drawer_header_android;
        switch(AppPreferences.getThemeName(activity)){
            case "android":
                resId = R.drawable.drawer_header_android;
                break;
            case "orange":
                resId = R.drawable.drawer_header_orange;
                break;
            case "candy":
                resId = R.drawable.drawer_header_candy;
                break;
            case "amoled":
                resId = R.drawable.drawer_header_amoled;
                break;
        }
        AccountHeaderBuilder builder = new AccountHeaderBuilder()
                .withActivity(activity)
                .withHeaderBackground(resId)
                .withTextColor(ThemeUtils.getThemeAttrData(activity, R.attr.premium_color));
        if(PremiumPrefs.isPremium(activity)){
            builder.withSelectionSecondLine(StringResources.getString(activity, R.string.APP_VERSION_PREMIUM));
        }
        return builder.build();
    }

    /**
     * Null until the widget entry has been clicked; after that, the dialog from the latest click.
     */
    public WidgetDialog getWidgetDialog(){
        return widgetDialog;
    }
}
