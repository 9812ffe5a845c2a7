/*
 * Main screen: a ViewPager of seven day tabs and an alternative week view, with toolbars, a
 * navigation drawer and an add button wired up in onCreate. runStartupChecks and setTheme run
 * before super.onCreate, so stored preferences and the theme are in place before any view is
 * built. Between onStart and onStop the activity is bound to AlarmService and registered as its
 * listener, so onAlarmChanged can delete a range and redraw the matching day and the week view.
 * onResume re-syncs preferences, notification, volumes and the drawer, then shows either the week
 * view or the day pager.
 */
package com.lorvirio.asm;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import com.lorvirio.asm.alarm.AlarmListener;
import com.lorvirio.asm.alarm.AlarmService;
import com.lorvirio.asm.alarm.SilentReceiver;
import com.lorvirio.asm.availability.AvailabilityTable;
import com.lorvirio.asm.availability.WeekListController;
import com.lorvirio.asm.counter.RingerController;
import com.lorvirio.asm.database.RangeDatabase;
import com.lorvirio.asm.inappbilling.PremiumPrefs;
import com.lorvirio.asm.inappbilling.PremiumReminder;
import com.lorvirio.asm.notifications.SilenceNotification;
import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.strings.WeekDays;
import com.lorvirio.asm.ui.AppRater;
import com.lorvirio.asm.ui.dialog.RangePickerDialog;
import com.lorvirio.asm.ui.navigation.NavigationDrawer;
import com.lorvirio.asm.ui.toolbar.BottomToolbar;
import com.lorvirio.asm.ui.toolbar.TopToolbar;
import com.lorvirio.asm.ui.toolbar.WeekBottomToolbar;
import com.lorvirio.asm.ui.undo.UndoPanel;
import com.lorvirio.asm.ui.viewpager.SlidingTabLayout;
import com.lorvirio.asm.ui.viewpager.TabsPagerAdapter;
import com.lorvirio.asm.volume.SdkChecks;
import com.lorvirio.asm.volume.ThemeUtils;
import com.lorvirio.asm.volume.TimeUtils;
import com.lorvirio.asm.volume.VolumeUtils;

import java.util.Calendar;

public class MainActivity extends AppCompatActivity implements AlarmListener {
    private ImageButton addButton;
    private UndoPanel undoPanel;
    private AlarmService alarmService;
    private BroadcastReceiver finishReceiver;
    private NavigationDrawer navigationDrawer;
    private WeekBottomToolbar editPanel;
    private BottomToolbar listPanel;
    private TopToolbar toolbarHelper;
    private Dialog dialog = null;
    private ViewPager pager;
    /**
     * True only from onServiceConnected until disconnection or onStop; onStop checks it before
     * touching alarmService.
     */
    private boolean bound = false;
    private SlidingTabLayout tabLayout;
    private TabsPagerAdapter pagerAdapter;
    private AppRater appRater;
    private WeekListController weekView;

    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to AlarmService.LocalBinder, so the service has to hand back that
            // type.
            AlarmService.LocalBinder binder = (AlarmService.LocalBinder) service;
            alarmService = binder.getService();
            bound = true;
            alarmService.setListener(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };


    public ViewPager getPager() {
        return pager;
    }

    private void runStartupChecks() {
        // Owning any one of the four premium items also turns on the silencer plus flag.
        if(PremiumPrefs.isPremium(this) || PremiumPrefs.isPremiumPlus(this) || PremiumPrefs.hasWidget(this) || PremiumPrefs.hasCalendar(this)) {
            PremiumPrefs.setSilencerPlus(this, true);
        }

        AppPreferences.setAppVersion(this, 40);
        AppPreferences.recordInstallDate(this);
        AppPreferences.initSilenceLimitation(this);
        if(AppPreferences.isFirstRun(this)) {
            AppPreferences.setLimitationVersion(this, 3);
            // Days are stored in the order of this locale's week, so its first day is recorded.
            AppPreferences.setFirstDay(this, Calendar.getInstance().getFirstDayOfWeek());
        }
        if(SdkChecks.isLollipop() && AppPreferences.isFirstRun(this)) {
            AppPreferences.setLollipopNotificationMode(this, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // run version checks, install time keeping, etc.
        runStartupChecks();

        // The theme has to be set before super.onCreate and setContentView so the views inflate
        // with it.
        int theme = ThemeUtils.getThemeStyle(this);
        setTheme(theme);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        toolbarHelper = new TopToolbar(this, R.string.MA_TITLE);
        Toolbar toolbar = toolbarHelper.getToolbar();
        setSupportActionBar(toolbar);

        int[] weekdayNameIds = WeekDays.getWeekdayNameIds();
        pagerAdapter = new TabsPagerAdapter(this, getSupportFragmentManager(), weekdayNameIds, 7);

        // setup view pager
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // A limit of 6 keeps all seven pages alive once created, which getDayFragment relies on to
        // find any day's fragment.
        pager.setOffscreenPageLimit(6);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Each change of the pager's scroll state lets the list panel update its buttons.
                getListPanel().updateButtons();
            }

            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            // Clears the selection on the days on both sides of position and hides the list panel.
            // Exceptions, such as from a day fragment not yet created, are swallowed.
            @Override
            public void onPageSelected(int position) {
                try {
                    getDayFragment(TimeUtils.nextDay(position)).getDayView().clearSelection();
                    getDayFragment(TimeUtils.previousDay(position)).getDayView().clearSelection();
                    // dismiss selection panel
                    listPanel.hide();
                } catch (Exception ignored) {}
            }
        });

        // show by current weekday
        pager.setCurrentItem(TimeUtils.getTodayWeekday());
        pagerAdapter.notifyDataSetChanged();

        tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // Every tab gets the same indicator colour, the theme's accent.
                return ThemeUtils.getThemeAttrData(MainActivity.this, R.attr.colorAccent);
            }
        });
        tabLayout.setViewPager(pager);

        // populate week view
        View weekViewContainer = findViewById(R.id.am_week_view);
        weekView = new WeekListController(this, weekViewContainer);

        // setup panels
        listPanel = new BottomToolbar(this, findViewById(android.R.id.content), pager);
        editPanel = new WeekBottomToolbar(this, findViewById(android.R.id.content), pager, weekView);

        // Drawer item 10 stands for the week view and 9 for the day pager; onResume makes the same
        // choice.
        int selectedDrawerItemId = AppPreferences.isScheduleWeekView(this) ? 10 : 9;
        navigationDrawer = new NavigationDrawer(this, toolbar, selectedDrawerItemId);

        // setup add button and it's listener
        addButton = (ImageButton) findViewById(R.id.addImageButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // check that dialog is not already shown
                if (dialog == null || !dialog.isShowing()) {
                    // The dialog receives the current tab's table, while the day it opens for
                    // depends on the view mode below.
                    AvailabilityTable tableView = getDayFragment(pager.getCurrentItem()).getDayView();
                    // clear selection
                    tableView.clearSelection();
                    // clear selection in a week view
                    weekView.clearSelection();

                    // determine current view
                    int tabPosition = AppPreferences.isScheduleWeekView(getApplicationContext()) ?
                            TimeUtils.getTodayWeekday() : pager.getCurrentItem();
                    // show it
                    dialog = new RangePickerDialog(MainActivity.this,
                            tabPosition, AppConstants.defaultStart,
                            AppConstants.defaultEnd, "", tableView);
                    // Kept in the field so the next click can check whether it is still showing,
                    // and so onDestroy can dismiss it.
                    dialog.show();
                }
            }
        });
        undoPanel = new UndoPanel(this, addButton);

        // populate ringer mode field
        if (AppPreferences.isFirstRun(this)) {
            // Only on first run is the ringer mode at that moment saved under this key.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);

            prefs.edit().putInt("current_silencer_ringer_mode",
                    manager.getRingerMode()).apply();
        }

        // Any broadcast with this action closes the activity; the receiver is unregistered in
        // onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lorvirio.asm.finish.action");

        // setup finish receiver
        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        registerReceiver(finishReceiver, filter);
    }

    public ImageButton getAddButton() {
        return addButton;
    }

    public UndoPanel getUndoPanel() {
        return undoPanel;
    }

    public TopToolbar getToolbarHelper() {
        return toolbarHelper;
    }

    public BottomToolbar getListPanel() {
        return listPanel;
    }

    public WeekBottomToolbar getEditPanel() {
        return editPanel;
    }

    public Dialog getDialog() {
        return dialog;
    }

    // The content root that RangePickerDialog dims; am_mask is left to setMaskAlpha.
    public View getContentLayout() {
        return findViewById(android.R.id.content);
    }

    public void setMaskAlpha(boolean scheduleEnabled) {
        // The mask is fully opaque when the schedule is enabled and 0.4 otherwise.
        float maskAlpha = 0.4f;
        if (ThemeUtils.isLightTheme(this)) {}
        float alpha = scheduleEnabled ? 1.0F : maskAlpha;
        findViewById(R.id.am_mask).setAlpha(alpha);
    }

    @Override
    protected void onResume() {
        // schedule silence broadcast
        SilentReceiver.scheduleNext(this);

        // While not yet rated, a stored rate time is checked: 9000 ms or more since it, for
        // example a resume 12000 ms later, marks the app rated, and anything shorter resets the
        // stored time to 0.
        if (!AppPreferences.isRated(this)) {
            long lastRateTime = AppPreferences.getRateTime(this);
            if (lastRateTime != 0L) {
                long now = System.currentTimeMillis();
                long diff = now - lastRateTime;
                //also, need to check, if user has rated this application
                if (diff >= 9000L) {
                    AppPreferences.setRated(this, true);
                } else {
                    AppPreferences.setRateTime(this, 0L);
                }
            }
        }

        // Stored as milliseconds since the epoch.
        AppPreferences.setLastAppRun(this, System.currentTimeMillis());

        // clear paused state.
        AppPreferences.setMainActivityPaused(this, false);
        // clear suspend state.
        AppPreferences.setSilenceSuspended(this, false);

        // cancel notification
        SilenceNotification.cancelNotification(this);

        // refresh silencer
        if (AppPreferences.isSilenceHasBeenSuspended(this)) {
            RingerController.refreshSilencer(this);
            // clear flag
            AppPreferences.setSilenceHasBeenSuspended(this, false);
        }

        // update media and notification volumes
        VolumeUtils.setDefaultVolume(this);

        // Hides the previous rater's dialog before replacing it, so repeated resumes leave only
        // one.
        if (appRater != null) {
            appRater.hideDialog();
        }
        appRater = new AppRater(this, AppPreferences.getRateTimeUntilPrompt(this), 3);

        // Promotion reminders are scheduled only for users without the premium flag.
        if(!PremiumPrefs.isPremium(this)) {
            // run promo service
            new PremiumReminder(this).schedulePromoService();
        }

        boolean enabled = AppPreferences.isScheduleEnabled(this.getApplicationContext());
        setMaskAlpha(enabled);

        if (navigationDrawer != null) {
            // Closes an open drawer and reselects the item for the current view mode; any
            // exception is ignored.
            try {
                if (navigationDrawer.getDrawer().isDrawerOpen()) {
                    navigationDrawer.getDrawer().closeDrawer();
                }
                int selectedDrawerItemId = AppPreferences.isScheduleWeekView(this) ? 10 : 9;
                navigationDrawer.getDrawer().setSelection(selectedDrawerItemId, true);
                navigationDrawer.updateItems(getApplicationContext());
            } catch (Exception ignored) {}
        }

        // Reattaches the tabs to the pager on every resume.
        tabLayout.setViewPager(pager);

        // The stored view mode decides which of the two views is visible; showDayPager also
        // reloads every created day table.
        if (AppPreferences.isScheduleWeekView(this)) {
            showWeekView();
        } else {
            showDayPager();
        }

        try {
            undoPanel.hide();
        } catch (Exception ignored) {}
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // show by current weekday
        pager.setCurrentItem(TimeUtils.getTodayWeekday());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bind to AlarmService
        Intent intent = new Intent(this, AlarmService.class);
        // Bound in onStart and unbound in onStop, whether or not onServiceConnected has run.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbind from the service
        if (bound) {
            // alarmService is null until the first connection, so the listener is cleared only
            // while bound.
            alarmService.setListener(null);
        }
        // Unbinds whether or not bound is set, because onStart always binds.
        unbindService(connection);
        bound = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // All steps share one try, so the first exception skips the ones after it, including
        // unregistering the finish receiver.
        try {
            if (listPanel != null && listPanel.getEditDialog() != null) {
                listPanel.getEditDialog().dismiss();
            }
            if (navigationDrawer != null && navigationDrawer.getWidgetDialog() != null) {
                navigationDrawer.getWidgetDialog().dismiss();
            }
            if (dialog != null) {
                dialog.dismiss();
            }

            toolbarHelper.dismissDialogs();

            unregisterReceiver(finishReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onPause() {
        // track this activity as paused
        AppPreferences.setMainActivityPaused(this, true);
        super.onPause();
    }

    @Override
    public void onAlarmChanged(RangeDatabase helper, int day, int rangeId) {
        // Deletes the range by id, then redraws that day from the database; getDayFragment has to
        // return a created fragment for this day.
        helper.deleteById(rangeId);
        getDayFragment(day).getDayView().showItems(helper.getByDay(day));

        // refresh week view
        weekView.refresh();
    }

    public DayFragment getDayFragment(int position) {
        // Returns the adapter's existing fragment for that position, which can be null when the
        // page has not been created, as showDayPager checks.
        return pagerAdapter.getExistingFragment(position);
    }

    public WeekListController getWeekView() {
        return weekView;
    }

    public void showWeekView() {
        tabLayout.setVisibility(View.GONE);
        // The pager becomes INVISIBLE rather than GONE, so it keeps its place in the layout.
        pager.setVisibility(View.INVISIBLE);
        findViewById(R.id.am_week_view).setVisibility(View.VISIBLE);
    }

    public void showDayPager() {
        tabLayout.setVisibility(View.VISIBLE);
        pager.setVisibility(View.VISIBLE);
        findViewById(R.id.am_week_view).setVisibility(View.GONE);

        // refresh time intervals
        for (int i = 0; i < 7; i++) {
            DayFragment fragment = getDayFragment(i);
            if (fragment != null) {
                AvailabilityTable table = fragment.getDayView();
                if (table != null) {
                    table.reload();
                }
            }
        }
    }
}
