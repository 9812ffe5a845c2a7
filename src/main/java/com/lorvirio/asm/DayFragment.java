/*
 * One pager page showing the time ranges of a single weekday. onCreateView reads the day index
 * from the arguments, inflates the layout, builds an AvailabilityTable and fills it from the
 * shared RangeDatabase. onResume reloads when the 24-hour preference no longer matches the table,
 * and redraws after expired ranges are deleted. In both cases it asks MainActivity's week view to
 * refresh.
 */
package com.lorvirio.asm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvirio.asm.availability.AvailabilityTable;
import com.lorvirio.asm.database.RangeDatabase;
import com.lorvirio.asm.preferences.AppPreferences;

public class DayFragment extends Fragment {

    private AvailabilityTable dayView;
    private RangeDatabase silencerHelper;
    /**
     * Stays 0 when no arguments are given.
     */
    private int dayIndex = 0;

    public AvailabilityTable getDayView() {
        return dayView;
    }

    public int getDayIndex() {
        return dayIndex;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            dayIndex = args.getInt("index");
        }

        View rootView = inflater.inflate(R.layout.tab_day, container, false);

        dayView = new AvailabilityTable(getActivity(), rootView, dayIndex);
        // Has to follow the AvailabilityTable creation because loadSettings writes into dayView;
        // it also sets silencerHelper, which onResume needs.
        loadSettings();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(dayView.is24HourFormat() != AppPreferences.is24HourFormat(getActivity())) {
            loadSettings();
            refreshMainActivity();
        }

        boolean itemsRemoved = silencerHelper.removeExpired(dayIndex);
        if(itemsRemoved) {
            dayView.showItems(silencerHelper.getByDay(dayIndex));
            refreshMainActivity();
        }
    }

    private void loadSettings() {
        silencerHelper = SilencerApp.getHelper();
        dayView.set24HourFormat(AppPreferences.is24HourFormat(getActivity()));
        dayView.showItems(silencerHelper.getByDay(dayIndex));
    }

    /**
     * Any exception, such as a host that is not MainActivity, is ignored.
     */
    private void refreshMainActivity() {
        try {
            ((MainActivity) getActivity()).getWeekView().refresh();
        } catch(Exception ignored) {
        }
    }
}
