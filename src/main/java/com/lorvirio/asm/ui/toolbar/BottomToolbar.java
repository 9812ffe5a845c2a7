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
import com.lorvirio.asm.ui.dialog.AlarmItem;
import com.lorvirio.asm.ui.dialog.RangePickerDialog;
import com.lorvirio.asm.ui.viewpager.TabsPagerAdapter;

import java.util.ArrayList;

/**
 * Bottom toolbar for day selection mode; it swaps with the top toolbar and acts on the selected
 * items of the page the pager is on.
 */
public class BottomToolbar {
	private MainActivity activity;
	private Toolbar toolbar;
	private ViewPager pager;
	private TabsPagerAdapter adapter;
	
	private ImageButton deleteButton;
	private ImageButton editButton;
	private ImageButton backButton;
	private Dialog editDialog = null;

	public BottomToolbar(MainActivity activity, View toolbarView, ViewPager pager) {
		this.activity = activity;
		this.pager = pager;
		// The adapter is read once, so the pager must have its TabsPagerAdapter set before this is
		// built.
		adapter = (TabsPagerAdapter) this.pager.getAdapter();
		toolbar = (Toolbar) this.activity.findViewById(R.id.toolbar_bottom);
		LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflated view is discarded; the buttons come from toolbarView.
		inflater.inflate(R.layout.tool_bar_bottom, null);
		deleteButton = (ImageButton) toolbarView.findViewById(R.id.tbb_deleteButton);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DayFragment currentItem = getCurrentItem();
				if (currentItem != null) {
					// Deleted items are handed to the undo panel before the selection mode ends.
					BottomToolbar.this.activity.getUndoPanel().addDeletedItems(currentItem.getDayView().dismissSelected());
					updateButtons();
					hide();
					BottomToolbar.this.activity.getWeekView().refresh();
				}
				// The undo panel is shown even when no page is current, so items handed over
				// earlier can still be restored.
				BottomToolbar.this.activity.getUndoPanel().show();
			}
		});
		editButton = (ImageButton) toolbarView.findViewById(R.id.tbb_editButton);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A second tap while the edit dialog is open does nothing, so two dialogs never
				// stack.
				if (editDialog == null || !editDialog.isShowing()) {
					DayFragment currentItem = getCurrentItem();
					ArrayList<AlarmItem> items = currentItem.getDayView().getSelectedItems();
					if (currentItem != null && items.size() == 1) {
						AlarmItem item = items.get(0);
						try {
							// A row that starts at midnight is the second half of a range; its
							// first half on the previous day is looked up, so the dialog edits the
							// whole range.
							AlarmItem firstHalf = SilencerApp.getHelper().findMatching(item.getDate(), item.getStartTime(), item.getName(), item.isSingleUse(), item.isEnabled());
							if (firstHalf != null) {
								// The pager moves to the first half's day before the page is fetched
								// again, so the selection and the dialog use that day's table.
								BottomToolbar.this.activity.getPager().setCurrentItem(firstHalf.getDate());
								currentItem = getCurrentItem();
								currentItem.getDayView().addSelectedItem(firstHalf);
								editDialog = new RangePickerDialog(BottomToolbar.this.activity, currentItem.getDayIndex(), firstHalf.getStartTime(), firstHalf.getEndTime(), firstHalf.getName(), currentItem.getDayView(), true, firstHalf.isSingleUse(), firstHalf.isEnabled());
								editDialog.show();
								return;
							}
						} catch (Exception e) {
						}
						// Fallback when no stored match is found or the lookup throws: edit the
						// selected row as it is.
						editDialog = new RangePickerDialog(BottomToolbar.this.activity, currentItem.getDayIndex(), item.getStartTime(), item.getEndTime(), item.getName(), currentItem.getDayView(), true, item.isSingleUse(), item.isEnabled());
						editDialog.show();
					}
				}
			}
		});
		backButton = (ImageButton) toolbarView.findViewById(R.id.tbb_backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hide();
				DayFragment dayPage = getCurrentItem();
				dayPage.getDayView().clearSelection();
			}
		});
	}
	
	/**
	 * Delete is enabled for one or more selected items; edit only for exactly one. Any exception
	 * leaves the buttons as they were.
	 */
	public void updateButtons() {
		try {
			int selectionCount = 0;
			boolean edit = false;
			boolean delete = false;
			
			int currentItemIndex = pager.getCurrentItem();
			DayFragment dayPage = adapter.getExistingFragment(currentItemIndex);
			if (dayPage != null && dayPage.getDayView() != null) {
				selectionCount = dayPage.getDayView().getSelectedItems().size();
				edit = (selectionCount == 1);
				delete = selectionCount != 0;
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

	public DayFragment getCurrentItem() {
		int currentItemIndex = pager.getCurrentItem();
		return adapter.getExistingFragment(currentItemIndex);
	}

	public Dialog getEditDialog() {
		return editDialog;
	}

	public void performEdit() {
		editButton.performClick();
	}

	/**
	 * The top and bottom toolbars are never both visible: showing one hides the other.
	 */
	public void show() {
		toolbar.setVisibility(View.VISIBLE);
		activity.getToolbarHelper().getToolbar().setVisibility(View.INVISIBLE);
	}
	
	public void hide() {
		toolbar.setVisibility(View.INVISIBLE);
		activity.getToolbarHelper().getToolbar().setVisibility(View.VISIBLE);
	}
}
