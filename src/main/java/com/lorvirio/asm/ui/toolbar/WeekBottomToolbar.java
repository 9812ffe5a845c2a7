package com.lorvirio.asm.ui.toolbar;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.lorvirio.asm.AppConstants;
import com.lorvirio.asm.DayFragment;
import com.lorvirio.asm.MainActivity;
import com.lorvirio.asm.R;
import com.lorvirio.asm.SilencerApp;
import com.lorvirio.asm.alarm.SilentReceiver;
import com.lorvirio.asm.availability.AvailabilityTable;
import com.lorvirio.asm.availability.WeekListController;
import com.lorvirio.asm.ui.dialog.AlarmItem;
import com.lorvirio.asm.ui.dialog.RangePickerDialog;
import com.lorvirio.asm.ui.viewpager.TabsPagerAdapter;

import java.util.ArrayList;

/**
 * Bottom toolbar for week selection mode; it works on keys picked in the week list rather than on
 * one day's table.
 */
public class WeekBottomToolbar {
	private MainActivity activity;
	private Toolbar toolbar;
	private ViewPager pager;
	private TabsPagerAdapter adapter;
	private WeekListController weekList;
	
	private ImageButton deleteButton;
	private ImageButton editButton;
	private ImageButton backButton;
	private Dialog editDialog = null;

	public WeekBottomToolbar(MainActivity activity, View toolbarView, ViewPager pager, WeekListController weekList) {
		this.activity = activity;
		this.pager = pager;
		this.adapter = (TabsPagerAdapter) this.pager.getAdapter();
		this.weekList = weekList;
		toolbar = (Toolbar) this.activity.findViewById(R.id.toolbar_week_bottom);
		LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tool_bar_week_bottom, null);
		deleteButton = (ImageButton) toolbarView.findViewById(R.id.tbwb_deleteButton);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ArrayList<String> keys = WeekBottomToolbar.this.weekList.getSelectedKeys();
				for (int i = 0; i < keys.size(); i++) {
					String key = keys.get(i);
					// Each key's items are handed to the undo panel before removeByKey removes
					// them, because afterwards getByKey may no longer find them.
					WeekBottomToolbar.this.activity.getUndoPanel().addDeletedItems(SilencerApp.getHelper().getByKey(key));
					SilencerApp.getHelper().removeByKey(WeekBottomToolbar.this.activity, key);
				}
				hide();
				WeekBottomToolbar.this.weekList.clearSelection();
				WeekBottomToolbar.this.weekList.refresh();
				// All seven day pages are refreshed, since one key can hold items on several days;
				// pages not built yet are skipped.
				for (int day = 0; day < 7; day++) {
					DayFragment dayPage = WeekBottomToolbar.this.activity.getDayFragment(day);
					if (dayPage != null) {
						AvailabilityTable table = dayPage.getDayView();
						if (table != null) {
							table.reload();
						}
					}
				}
				// Scheduled silencing is rebuilt after the deletion and before the undo panel
				// shows.
				SilentReceiver.scheduleNext(WeekBottomToolbar.this.activity);
				WeekBottomToolbar.this.activity.getUndoPanel().show();
			}
		});
		editButton = (ImageButton) toolbarView.findViewById(R.id.tbwb_editButton);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (editDialog == null || !editDialog.isShowing()) {
					ArrayList<String> keys = WeekBottomToolbar.this.weekList.getSelectedKeys();
					// Only the first selected key is edited; updateButtons enables this button only
					// when exactly one key is selected.
					String key = keys.get(0);

					ArrayList<AlarmItem> items = SilencerApp.getHelper().getByKey(key);
					// For a key with items on several days, the first item decides the day that is
					// opened.
					AlarmItem item = items.get(0);
					// The raw day index is the page position.
					WeekBottomToolbar.this.activity.getPager().setCurrentItem(item.getDate());
					DayFragment dayPage = getItem(item.getDate());
					dayPage.getDayView().addSelectedItem(item);
					// The table's own selection is used from here on, so the dialog gets the row
					// as the table holds it.
					items = dayPage.getDayView().getSelectedItems();
					if (dayPage != null && items.size() == 1) {
						item = items.get(0);
						try {
							AlarmItem firstHalf = SilencerApp.getHelper().findMatching(item.getDate(), item.getStartTime(), item.getName(), item.isSingleUse(), item.isEnabled());
							if (firstHalf != null) {
								WeekBottomToolbar.this.activity.getPager().setCurrentItem(firstHalf.getDate());
								dayPage = getItem(firstHalf.getDate());
								dayPage.getDayView().addSelectedItem(firstHalf);
								editDialog = new RangePickerDialog(WeekBottomToolbar.this.activity, firstHalf.getDate(), firstHalf.getStartTime(), firstHalf.getEndTime(), firstHalf.getName(), dayPage.getDayView(), true, firstHalf.isSingleUse(), firstHalf.isEnabled());
								editDialog.show();
								return;
							}
						} catch (Exception e) {
						}
						// Fallback when findMatching finds nothing or throws: open the dialog on the
						// table's selected row.
						editDialog = new RangePickerDialog(WeekBottomToolbar.this.activity, item.getDate(), item.getStartTime(), item.getEndTime(), item.getName(), dayPage.getDayView(), true, item.isSingleUse(), item.isEnabled());
						editDialog.show();
					}
				}
			}
		});
		backButton = (ImageButton) toolbarView.findViewById(R.id.tbwb_backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hide();
				WeekBottomToolbar.this.weekList.clearSelection();
				WeekBottomToolbar.this.weekList.refresh();
			}
		});
	}
	
	/**
	 * Same rule as the day toolbar, counted on the selected week keys; a null controller or key list
	 * disables both buttons.
	 */
	public void updateButtons() {
		try {
			int selectionCount = 0;
			boolean edit = false;
			boolean delete = false;
			if (weekList != null && weekList.getSelectedKeys() != null) {
				selectionCount = weekList.getSelectedKeys().size();
				delete = selectionCount != 0;
				edit = selectionCount == 1;
			}
			
			float alpha = delete ? AppConstants.fullAlpha : AppConstants.dimAlpha;
			deleteButton.setAlpha(alpha);
			deleteButton.setEnabled(delete);			
			
			alpha = edit ? AppConstants.fullAlpha : AppConstants.dimAlpha;
			editButton.setAlpha(alpha);
			editButton.setEnabled(edit);
		} catch (Exception e) {
		}
	}
	/**
	 * The day index is used directly as the adapter's page index.
	 */
	public DayFragment getItem(int dayOfWeek) {
		return adapter.getExistingFragment(dayOfWeek);
	}

	public void performEdit() {
		editButton.performClick();
	}

	public void show() {
		toolbar.setVisibility(View.VISIBLE);
		activity.getToolbarHelper().getToolbar().setVisibility(View.INVISIBLE);
	}
	
	public void hide() {
		toolbar.setVisibility(View.INVISIBLE);
		activity.getToolbarHelper().getToolbar().setVisibility(View.VISIBLE);
	}
}
