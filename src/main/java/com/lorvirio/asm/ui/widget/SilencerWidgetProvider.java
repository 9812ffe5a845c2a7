/*
 * Supplies BaseWidgetProvider with the standard widget's layout, class, clock service and request
 * code, and marks it as a trial widget; the base class does the rest.
 */
package com.lorvirio.asm.ui.widget;

import android.content.Context;

import com.lorvirio.asm.R;

/**
 * The standard widget (4x2): clock with its own AM/PM field and a short date, the mode button and the +5/+15/+60 buttons.
 */
public class SilencerWidgetProvider extends BaseWidgetProvider {

    /**
     * Differs from the other widget providers' codes, which are 102 to 104.
     */
    public static final int REQUEST_CODE = 101;
    public static int widgetId = 0;

    @Override
    public int getLayoutId() {
        return R.layout.widget_silencer;
    }

    @Override
    public Class getWidgetClass() {
        return SilencerWidgetProvider.class;
    }

    @Override
    public Class getServiceClass() {
        return ClockService.class;
    }

    @Override
    public int getRequestCode() {
        return REQUEST_CODE;
    }

    @Override
    public boolean isTrialWidget() {
        return true;
    }

    /**
     * Redraws this provider's widgets on every clock change while at least one of them is placed.
     */
    public static class ClockService extends ClockUpdateService {

        @Override
        public void onTimeChanged(Context context) {
            // Passes the same layout, provider class and request code as the overrides above, so
            // clock-driven redraws match the ones the provider makes.
            BaseWidgetProvider.updateWidget(context, R.layout.widget_silencer, SilencerWidgetProvider.class, REQUEST_CODE, true);
        }
    }
}
