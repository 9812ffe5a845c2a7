package com.lorvirio.asm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toolbar;

import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.volume.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/** The main screen: the week list or the day tabs on start, and the drawer switching between them. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** Opens the drawer by the toolbar's navigation button and taps the row that shows the given name. */
    private static void tapDrawerItem(MainActivity activity, int nameId) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar_top);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                child.performClick();
            }
        }
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(nameId), View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertDayView(MainActivity activity, boolean dayView) {
        assertEquals(dayView ? View.VISIBLE : View.GONE, activity.findViewById(R.id.tabs).getVisibility());
        assertEquals(dayView ? View.VISIBLE : View.INVISIBLE, activity.findViewById(R.id.pager).getVisibility());
        assertEquals(dayView ? View.GONE : View.VISIBLE, activity.findViewById(R.id.am_week_view).getVisibility());
    }

    @Test
    public void startsOnWeekListOrOnTodaysTab() {
        assertDayView(AppTests.startMain(), false);

        AppPreferences.setScheduleWeekView(RuntimeEnvironment.getApplication(), false);
        MainActivity activity = AppTests.startMain();
        assertDayView(activity, true);
        assertEquals(TimeUtils.getTodayWeekday(), activity.getPager().getCurrentItem());
    }

    @Test
    public void drawerSwitchesDayAndWeekView() {
        AppTests.bindAlarmService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        tapDrawerItem(activity, R.string.MA_DAY_VIEW);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        controller.pause().newIntent(intent).resume();
        assertDayView(activity, true);
        assertEquals(TimeUtils.getTodayWeekday(), activity.getPager().getCurrentItem());

        tapDrawerItem(activity, R.string.MA_WEEK_VIEW);
        controller.pause().newIntent(shadowOf(activity).getNextStartedActivity()).resume();
        assertDayView(activity, false);
    }
}
