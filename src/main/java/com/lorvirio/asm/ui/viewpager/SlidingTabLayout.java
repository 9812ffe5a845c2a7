/*
 * Builds one bold, upper-case TextView per page inside a horizontal LinearLayout and keeps an
 * underline under the current page. The page listener stores the pager's scroll position (page
 * index and fraction towards the next page) in selectedPosition and selectionOffset, then
 * invalidates; dispatchDraw draws the underline from those two fields. setViewPager needs a pager
 * that already has its adapter, and no underline appears until a colorizer is set.
 */
package com.lorvirio.asm.ui.viewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvirio.asm.R;
import com.lorvirio.asm.volume.DensityUtil;
import com.lorvirio.asm.volume.ThemeUtils;

/**
 * A scrollable strip of one tab a pager page. A tap on a tab selects its page; an underline in
 * the colorizer's colour follows the pager's scroll position.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /** Gives the underline colour for the tab at a position. */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * The only child of the scroll view; its child at index i is the tab for page i.
     */
    private final LinearLayout tabStrip;
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private TabColorizer tabColorizer;
    private ViewPager viewPager;
    /**
     * The last state reported by the pager; 0 is ViewPager.SCROLL_STATE_IDLE.
     */
    private int scrollState;
    private int selectedPosition;
    private float selectionOffset;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Tabs share the width when they fit.
        setFillViewport(true);
        tabStrip = new LinearLayout(context);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicatorHeight = DensityUtil.dpToPx(context, 3);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        this.tabColorizer = tabColorizer;
        invalidate();
    }

    /** Rebuilds the tabs from the pager's page titles; the page listener is added once a pager. */
    public void setViewPager(ViewPager pager) {
        tabStrip.removeAllViews();
        if (viewPager != pager) {
            viewPager = pager;
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // For example, halfway from page 1 to page 2 the pager reports position 1 and
                    // offset 0.5.
                    selectedPosition = position;
                    selectionOffset = positionOffset;
                    invalidate();
                }

                @Override
                public void onPageSelected(int position) {
                    // While settling, the scroll callbacks move the underline.
                    if (scrollState == 0) {
                        selectedPosition = position;
                        selectionOffset = 0;
                        invalidate();
                    }
                    // Also scrolls the strip to centre the new tab, so a tab selected off screen
                    // comes into view.
                    smoothScrollTo(tabScrollX(position), 0);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    scrollState = state;
                }
            });
        }

        // A pager without an adapter fails here with a NullPointerException.
        PagerAdapter adapter = pager.getAdapter();
        int textColor = ThemeUtils.getThemeAttrData(getContext(), R.attr.text_color);
        int padding = DensityUtil.dpToPx(getContext(), 12);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setTextColor(textColor);
            tab.setTextSize(14);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the field, so the tap goes to the pager that was set most recently.
                    viewPager.setCurrentItem(position);
                }
            });
            // Weight 1 on every tab hands out leftover strip width in equal parts, on top of each
            // tab's text width.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
        }
        // Starts the underline under the pager's current page with no offset, since no scroll
        // callback has arrived yet.
        selectedPosition = pager.getCurrentItem();
        selectionOffset = 0;
        invalidate();
    }

    /** The scroll position that centres the tab. */
    private int tabScrollX(int position) {
        View tab = tabStrip.getChildAt(position);
        // For example, a tab at left 300 and width 100 in a 400-pixel view gives 300 - 150 = 150,
        // which puts the tab's centre at the view's middle.
        return tab.getLeft() - (getWidth() - tab.getWidth()) / 2;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The first layout shows the selected tab.
        if (changed && selectedPosition < tabStrip.getChildCount()) {
            scrollTo(tabScrollX(selectedPosition), 0);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The tabs are drawn first so the underline lies on top of them.
        super.dispatchDraw(canvas);
        if (tabColorizer == null || selectedPosition >= tabStrip.getChildCount()) {
            return;
        }
        // Underline between the selected tab and the next, by the scroll offset.
        View tab = tabStrip.getChildAt(selectedPosition);
        float left = tab.getLeft();
        float right = tab.getRight();
        if (selectionOffset > 0 && selectedPosition + 1 < tabStrip.getChildCount()) {
            View next = tabStrip.getChildAt(selectedPosition + 1);
            left += selectionOffset * (next.getLeft() - left);
            // For example, if tab 0 spans 0..100, tab 1 spans 100..250 and the offset is 0.4, left
            // becomes 40 and right becomes 160.
            right += selectionOffset * (next.getRight() - right);
        }
        // The colour follows the left page for the whole slide and is not blended with the next
        // page's colour.
        indicatorPaint.setColor(tabColorizer.getIndicatorColor(selectedPosition));
        canvas.drawRect(tabStrip.getLeft() + left, getHeight() - indicatorHeight,
                tabStrip.getLeft() + right, getHeight(), indicatorPaint);
    }
}
