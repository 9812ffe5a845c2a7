/*
 * Checks which main-screen layout shows on start, as the week-view preference chooses, and how the
 * drawer swaps between them. assertDayView checks three views together: the tab strip, the day
 * pager and the week list. Drawer switching is driven by taking the MainActivity intent the drawer
 * starts and delivering it back to the same activity through its controller.
 */
package com.lorvirio.asm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.strings.WeekDays;
import com.lorvirio.asm.volume.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The main screen: the week list or the day tabs on start, and the drawer switching between them. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static void assertDayView(MainActivity activity, boolean dayView) {
        // In week view the tabs are GONE but the pager is only INVISIBLE, so it keeps its place in
        // the layout.
        assertEquals(dayView ? View.VISIBLE : View.GONE, activity.findViewById(R.id.tabs).getVisibility());
        assertEquals(dayView ? View.VISIBLE : View.INVISIBLE, activity.findViewById(R.id.pager).getVisibility());
        assertEquals(dayView ? View.GONE : View.VISIBLE, activity.findViewById(R.id.am_week_view).getVisibility());
    }

    @Test
    public void startsOnWeekListOrOnTodaysTab() {
        // With the preference untouched, the screen opens on the week list.
        assertDayView(AppTests.startMain(), false);

        AppPreferences.setScheduleWeekView(RuntimeEnvironment.getApplication(), false);
        MainActivity activity = AppTests.startMain();
        assertDayView(activity, true);
        // Pager pages are indexed by TimeUtils weekday, so on start the selected page is today's.
        assertEquals(TimeUtils.getTodayWeekday(), activity.getPager().getCurrentItem());

        // a tap on another day's tab pages to that day
        int other = TimeUtils.nextDay(TimeUtils.getTodayWeekday());
        // The tabs view's first child is the strip holding one tab per weekday in index order, so
        // child "other" is that day's tab; its label must match that weekday's name.
        TextView tab = (TextView) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(other);
        assertEquals(activity.getString(WeekDays.getWeekdayNameIds()[other]), tab.getText().toString());
        tab.performClick();
        assertEquals(other, activity.getPager().getCurrentItem());
    }

    @Test
    public void drawerSwitchesDayAndWeekView() {
        // The activity is built by hand here, with the alarm service bound first, so that its
        // controller stays available for pause, newIntent and resume.
        AppTests.bindAlarmService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        AppTests.tapDrawerRow(activity, R.string.MA_DAY_VIEW);
        // The drawer row does not switch the view in place: it starts MainActivity again, and that
        // intent is then delivered to the running activity by pausing, passing the new intent and
        // resuming.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        controller.pause().newIntent(intent).resume();
        assertDayView(activity, true);
        assertEquals(TimeUtils.getTodayWeekday(), activity.getPager().getCurrentItem());

        AppTests.tapDrawerRow(activity, R.string.MA_WEEK_VIEW);
        controller.pause().newIntent(shadowOf(activity).getNextStartedActivity()).resume();
        assertDayView(activity, false);
    }
}
