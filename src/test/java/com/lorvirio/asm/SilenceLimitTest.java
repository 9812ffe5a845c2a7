/*
 * Checks the free limit on silences per day as met through the add dialog. Before each test the
 * main screen starts and two silences, A and B, are added with the dialog's default times, so a
 * third add is refused. add returns the add dialog so tests can check that it stays open behind
 * the LimitationDialog, and that pressing its OK again gets a toast instead of a new dialog.
 */
package com.lorvirio.asm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvirio.asm.inappbilling.PremiumActivity;
import com.lorvirio.asm.strings.WeekDays;
import com.lorvirio.asm.ui.LimitationDialog;
import com.lorvirio.asm.volume.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The free version's limit of two silences a day, met through the add dialog. */
@RunWith(RobolectricTestRunner.class)
public class SilenceLimitTest {

    private MainActivity activity;

    @Before
    public void startWithTwoSilencesToday() {
        // The limitation text is expected to name today's weekday, so these adds count against
        // today.
        activity = AppTests.startMain();
        add("A");
        add("B");
    }

    /** Opens the add dialog, names the silence and presses OK; returns the add dialog. */
    private Dialog add(String name) {
        activity.findViewById(R.id.addImageButton).performClick();
        // Idling lets the add dialog be shown before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.rp_name)).setText(name);
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void thirdSilenceOfADayShowsTheLimitationDialog() {
        Dialog addDialog = add("C");

        // The third add puts a LimitationDialog on top naming today; the add dialog stays open,
        // and only the two silences are stored.
        Dialog limit = ShadowDialog.getLatestDialog();
        assertTrue(limit instanceof LimitationDialog);
        assertTrue(limit.isShowing());
        String day = activity.getString(WeekDays.getWeekdayNameIds()[TimeUtils.getTodayWeekday()]);
        assertTrue(((TextView) limit.findViewById(R.id.ld_txt)).getText().toString().contains(day));
        assertTrue(addDialog.isShowing());
        assertEquals(2, SilencerApp.getHelper().getAll().size());
    }

    @Test
    public void limitationDialogLeadsToPremiumOrIsSilencedByItsCheckbox() {
        Dialog addDialog = add("C");
        Dialog limit = ShadowDialog.getLatestDialog();
        // The limitation's OK starts PremiumActivity and closes both it and the add dialog.
        limit.findViewById(R.id.ld_dialogButtonOK).performClick();
        assertEquals(PremiumActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(limit.isShowing());
        assertFalse(addDialog.isShowing());

        addDialog = add("C");
        limit = ShadowDialog.getLatestDialog();
        // Checking the box and then pressing Cancel closes the limitation dialog. A second OK on
        // the still-open add dialog then opens no new dialog, so the latest dialog is the same
        // one, and the refusal comes as a toast starting with LM_SILENCE.
        limit.findViewById(R.id.ld_checkbox).performClick();
        limit.findViewById(R.id.ld_dialogButtonCancel).performClick();
        assertFalse(limit.isShowing());
        addDialog.findViewById(R.id.dialogButtonOK).performClick();
        assertSame(limit, ShadowDialog.getLatestDialog());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.LM_SILENCE)));
        assertEquals(2, SilencerApp.getHelper().getAll().size());
    }
}
