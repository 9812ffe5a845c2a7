/*
 * Shows a bottom panel offering to undo a deletion of alarm items. Callers add the deleted items
 * with addDeletedItems, then call show, which slides the panel up, lifts the anchor button by the
 * panel's height and schedules an automatic hide after 7 seconds. Undo writes the items back
 * through SilencerApp's helper and refreshes the views. Every hide, whether from the timer, the
 * mask or undo, empties the stored items, so undo works only while the panel is up.
 */
package com.lorvirio.asm.ui.undo;

import android.animation.Animator;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvirio.asm.MainActivity;
import com.lorvirio.asm.R;
import com.lorvirio.asm.SilencerApp;
import com.lorvirio.asm.alarm.SilentReceiver;
import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.strings.StringResources;
import com.lorvirio.asm.ui.dialog.AlarmItem;
import com.lorvirio.asm.volume.ThemeUtils;

import java.util.ArrayList;

public class UndoPanel {

    private MainActivity activity;
    private ViewGroup panel;
    private TextView messageText;
    private Button undoButton;
    private RelativeLayout mask;
    private Animation showAnimation;
    private Animation hideAnimation;
    private ImageButton anchorButton;
    /**
     * Filled by addDeletedItems and emptied by every hide, so items from several deletions before
     * one hide are restored together.
     */
    private ArrayList<AlarmItem> deletedItems = new ArrayList<>();
    private Handler handler = new Handler();

    public UndoPanel(MainActivity activity, ImageButton anchorButton){
        this.activity = activity;
        this.anchorButton = anchorButton;

        panel = (ViewGroup) activity.findViewById(R.id.am_deleted_panel);
        messageText = (TextView) activity.findViewById(R.id.am_deleted_text);
        undoButton = (Button) activity.findViewById(R.id.am_deleted_undo);
        // On release the text turns to the border colour as press feedback; it returns to the
        // accent colour when hide's anchor animation ends. Returning false lets the click still
        // fire.
        undoButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    undoButton.setTextColor(ThemeUtils.getThemeAttrData(activity, R.attr.border_color));
                }
                return false;
            }
        });
        undoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Insert must come before hide(), because hide clears deletedItems. The day views
                // for indexes 0 to 6 are reloaded only outside week view, while the week view is
                // refreshed in both cases; scheduleNext runs last so it sees the restored items.
                SilencerApp.getHelper().insertAll(deletedItems);
                SilencerApp.getHelper().refreshKeys();
                hide();
                if(!AppPreferences.isScheduleWeekView(activity)) {
                    for (int i = 0; i < 7; i++) {
                        // Refresh schedule fragment alarm items
                        activity.getDayFragment(i).getDayView().reload();
                    }
                }
                // Refresh alarm fragment view
                activity.getWeekView().refresh();
                SilentReceiver.scheduleNext(activity);
            }
        });

        mask = (RelativeLayout) activity.findViewById(R.id.am_deleted_mask);
        // Any touch on the mask dismisses the panel, which also discards the items; returning
        // false lets the mask's own touch handling still run.
        mask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hide();
                return false;
            }
        });

        showAnimation = AnimationUtils.loadAnimation(activity, R.anim.bottom_up);
        hideAnimation = AnimationUtils.loadAnimation(activity, R.anim.bottom_down);

    }

    public void show(){
        // More than one stored item picks the plural text, so items must be added before show;
        // with zero or one the singular text is used.
        String message = (deletedItems.size() > 1) ? StringResources.getString(activity, R.string.MA_DELETED_TEXT_MANY) :
                StringResources.getString(activity, R.string.MA_DELETED_TEXT);
        messageText.setText(message);
        ViewGroup.LayoutParams params = panel.getLayoutParams();
        panel.startAnimation(showAnimation);
        panel.setVisibility(View.VISIBLE);
        mask.setVisibility(View.VISIBLE);
        // Moves the anchor up by the panel's layout height, e.g. a 56 px panel moves it to -56;
        // hide moves it back to 0.
        anchorButton.animate().translationY(-params.height);
        // Auto-hides 7000 ms after the latest show; hide() removes this callback when it runs
        // while an undo is pending.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 7000);
        undoPending = true;
    }

    /**
     * True from show until the next hide; hide animates and cancels the timer only while it is
     * set, but clears the items in every case.
     */
    private boolean undoPending;

    /**
     * Posted by show; it runs hide, which drops the items, so after 7 seconds the deletion can no
     * longer be undone.
     */
    final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
            deletedItems.clear();
        }
    };

    public void hide(){
        if(undoPending) {
            panel.startAnimation(hideAnimation);
            panel.setVisibility(View.GONE);
            mask.setVisibility(View.GONE);
            anchorButton.animate().translationY(0).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    undoButton.setTextColor(ThemeUtils.getThemeAttrData(activity, R.attr.colorAccent));
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            if (handler != null) {
                handler.removeCallbacks(hideRunnable);
            }
        }
        deletedItems.clear();
        undoPending = false;
    }

    /**
     * Appends to any items already held; duplicates are kept as given.
     */
    public void addDeletedItems(ArrayList<AlarmItem> items){
        deletedItems.addAll(items);
    }
}
