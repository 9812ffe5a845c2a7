/*
 * Enforces free-tier limits on how many silences a user may schedule, and tells the user through a
 * toast or a LimitationDialog when a limit is hit. checkSilenceLimits reads the editor's checked
 * weekday toggles and counts them against stored silences, taken from SilencerApp's helper or from
 * the activity's day views. It picks one of three counting rules by the stored limitation version.
 * Premium users skip every check. isTrialExpired stamps the first install time on its first call
 * and measures against that stamp afterwards.
 */
package com.lorvirio.asm.volume;

import android.content.Context;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lorvirio.asm.MainActivity;
import com.lorvirio.asm.R;
import com.lorvirio.asm.SilencerApp;
import com.lorvirio.asm.availability.AvailabilityTable;
import com.lorvirio.asm.inappbilling.PremiumPrefs;
import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.strings.StringResources;
import com.lorvirio.asm.strings.WeekDays;
import com.lorvirio.asm.ui.LimitationDialog;
import com.lorvirio.asm.ui.dialog.AlarmItem;

import java.util.ArrayList;

public class SilenceLimiter {

    /**
     * Shows a toast when AppPreferences.isListDnsa is true, otherwise a LimitationDialog with its
     * flag false; the silence checks below pass true instead.
     */
    public static void showMessage(Context context, String message)
    {
        if(AppPreferences.isListDnsa(context))
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        else
            new LimitationDialog(context, message, false).show();
    }


    public static boolean isTrialExpired(Context context)
    {
        // A stored date of zero means none was recorded yet, so the current time is saved and the
        // trial starts counting from this call.
        if(AppPreferences.getFirstWidgetInstallDate(context) == 0)
            AppPreferences.setFirstWidgetInstallDate(context, System.currentTimeMillis());

        // 1000*60*60*24*7 is 604,800,000 ms, seven days, which still fits in an int, so the
        // product does not overflow.
        return System.currentTimeMillis() - AppPreferences.getFirstWidgetInstallDate(context) > 1000*60*60*24*7;
    }


    /**
     * Returns true when the proposed silence would exceed a limit, after the message has been
     * shown; false lets the save go on. Each toggle's list index is used as a day index into
     * seven-slot arrays, so the list holds at most seven toggles. idForEdit keys the stored
     * entries of the silence being edited.
     */
    public static boolean checkSilenceLimits(MainActivity context, ArrayList<ToggleButton> weekdaysId, boolean editing, boolean checkNextDayForBehavior, String idForEdit)
    {
        if(PremiumPrefs.isPremium(context))
            return false;

        if(AppPreferences.getLimitationVersion(context) == 3)
        {
            // Version 3 allows at most two silences per day: with Monday checked and
            // countRemaining reporting two for Monday, 1 + 2 = 3 > 2, so the save is refused.
            int[] tmpSilencesPerDay = new int[7];

            for (int i = 0; i < weekdaysId.size(); i++)
            {
                if (weekdaysId.get(i).isChecked())
                {
                    tmpSilencesPerDay[i]++;
                }
            }

            // When editing, entries of the silence being replaced are not counted twice; only
            // those findMatching no longer locates are subtracted.
            if (editing)
            {
                ArrayList<AlarmItem> alarmItems = SilencerApp.getHelper().getByKey(idForEdit);

                for (int i = 0; i < alarmItems.size(); i++)
                {
                    AlarmItem item = alarmItems.get(i);

                    if (SilencerApp.getHelper().findMatching(item.getDate(), item.getStartTime(), item.getName(), item.isSingleUse(), item.isEnabled()) == null)
                        tmpSilencesPerDay[item.getDate()]--;
                }
            }

            for(int i = 0; i < 7; i++)
            {
                if(tmpSilencesPerDay[i] + SilencerApp.getHelper().countRemaining(i) > 2)
                {
                    String text = StringResources.getString(context, R.string.LM_SILENCE) + " " + StringResources.getString(context, WeekDays.getWeekdayNameIds()[i]) + ".";

                    if(AppPreferences.isSilenceDnsa(context))
                        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                    else
                        new LimitationDialog(context, text, true).show();

                    return true;
                }
            }

            return false;
        }
        else if(AppPreferences.getLimitationVersion(context) == 2)
        {
            // Version 2 caps a total instead: the week view's day count plus the newly checked
            // days, minus the entries already stored under idForEdit, must not exceed the stored
            // limit. With a day count of 4, two days checked and a limit of 5, 6 > 5 is refused.
            int silences = 0;

            for(int i = 0; i < weekdaysId.size(); i++)
            {
                if(weekdaysId.get(i).isChecked())
                    silences++;
            }

            if(editing)
                silences -= SilencerApp.getHelper().countByKey(idForEdit);

            final int SILENCE_LIMITATION = AppPreferences.getSilenceLimitation(context);

            if(context.getWeekView().getDayCount() + silences > SILENCE_LIMITATION)
            {
                // The message is built with the limit value filled in, unlike the per-day
                // messages, which name the offending weekday.
                String text = StringResources.formatString(context, R.string.LM_SILENCE_NEW, new String[]{String.valueOf(SILENCE_LIMITATION)});

                if(AppPreferences.isSilenceDnsa(context))
                    Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                else
                    new LimitationDialog(context, text, true).show();

                return true;
            }
            else
                return false;
        }
        else
        {
            // Other versions allow three silences per day and count the existing ones from each
            // day fragment's AvailabilityTable.
            int[] tmpSilencesPerDay = new int[7];

            for(int i = 0; i < weekdaysId.size(); i++)
            {
                if(weekdaysId.get(i).isChecked())
                {
                    // When checkNextDayForBehavior is set, a checked day also charges the
                    // following day, and index 6 wraps to 0 through nextDay.
                    if(!checkNextDayForBehavior)
                        tmpSilencesPerDay[i]++;
                    else
                    {
                        tmpSilencesPerDay[i]++;
                        tmpSilencesPerDay[TimeUtils.nextDay(i)]++;
                    }
                }
            }

            if(editing)
            {
                // Every stored entry of the edited silence is subtracted here, unlike the version
                // 3 branch.
                ArrayList<AlarmItem> alarmItems = SilencerApp.getHelper().getByKey(idForEdit);

                for(int i = 0; i < alarmItems.size(); i++)
                    tmpSilencesPerDay[alarmItems.get(i).getDate()]--;
            }

            for(int i = 0; i < 7; i++)
            {
                AvailabilityTable ct = context.getDayFragment(i).getDayView();

                // For example, two new entries on a day that already holds two silences give 4 >
                // 3, and the save is refused.
                if(tmpSilencesPerDay[i] + ct.getSilences().size() > 3)
                {
                    String text = StringResources.getString(context, R.string.LM_SILENCE) + " " + StringResources.getString(context, WeekDays.getWeekdayNameIds()[i]) + ".";

                    if(AppPreferences.isSilenceDnsa(context))
                        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                    else
                        new LimitationDialog(context, text, true).show();

                    return true;
                }
            }

            return false;
        }
    }

}
