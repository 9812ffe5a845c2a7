package android.support.v4.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's ViewPager: one container per adapter position, laid
 * side by side and scrolled horizontally. A horizontal drag moves the pages and settles on the
 * nearest page (or the next one after a fling). Pages within the offscreen limit of the current one
 * are kept filled by the adapter.
 */
public class ViewPager extends ViewGroup {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_DRAGGING = 1;
    private static final int STATE_SETTLING = 2;

    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private final SparseBooleanArray filled = new SparseBooleanArray();
    private final int touchSlop;
    private final int minFlingVelocity;
    private PagerAdapter adapter;
    private int currentItem;
    private int offscreenPageLimit = 1;
    private int scrollState = STATE_IDLE;
    private float downX;
    private float downY;
    private float lastX;
    private VelocityTracker velocityTracker;
    private ValueAnimator settleAnimator;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
        // A null adapter fails here, while the support pager accepts null to clear its pages.
        adapter.pager = this;
        populate();
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public void setOffscreenPageLimit(int limit) {
        // Any value is stored as given; the support pager raises values below 1 to 1.
        offscreenPageLimit = limit;
        populate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Jumps to the page at once. */
    public void setCurrentItem(int item) {
        // The support pager's one-argument setCurrentItem animates once the pager has been laid
        // out; this one never animates.
        if (settleAnimator != null) {
            settleAnimator.cancel();
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        scrollTo(item * getWidth(), 0);
        selectPage(item);
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Adds a container for every page not yet present and lets the adapter fill or empty each one
     * by its distance from the current page. A container's id depends only on the pager's id and
     * the position, so a fragment manager restoring a page after recreation finds the same id.
     */
    void populate() {
        int count = adapter.getCount();
        // A container is made for every position, not only those near the current page, and none
        // is ever removed; the support pager adds and removes page views as they enter or leave
        // the offscreen limit.
        for (int i = getChildCount(); i < count; i++) {
            FrameLayout page = new FrameLayout(getContext());
            page.setId(0x00F00000 | (getId() & 0xFFF) << 8 | i);
            addView(page);
        }
        for (int i = 0; i < count; i++) {
            boolean keep = Math.abs(i - currentItem) <= offscreenPageLimit;
            if (keep != filled.get(i)) {
                if (keep) {
                    adapter.instantiateItem((ViewGroup) getChildAt(i), i);
                } else {
                    adapter.destroyItem((ViewGroup) getChildAt(i), i);
                }
                filled.put(i, keep);
            }
        }
        adapter.finishUpdate(this);
    }

    private void selectPage(int item) {
        boolean changed = item != currentItem;
        currentItem = item;
        populate();
        if (changed) {
            for (OnPageChangeListener listener : listeners) {
                listener.onPageSelected(item);
            }
        }
    }

    private void setScrollState(int state) {
        if (state != scrollState) {
            scrollState = state;
            for (OnPageChangeListener listener : listeners) {
                listener.onPageScrollStateChanged(state);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        if (scrollState == STATE_IDLE) {
            scrollTo(currentItem * width, 0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int width = getWidth();
        if (width > 0) {
            int position = l / width;
            int offset = l - position * width;
            for (OnPageChangeListener listener : listeners) {
                listener.onPageScrolled(position, offset / (float) width, offset);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        trackVelocity(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && scrollState != STATE_DRAGGING) {
            startDragIfHorizontal(ev);
        }
        return scrollState == STATE_DRAGGING;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (scrollState != STATE_DRAGGING) {
                    startDragIfHorizontal(ev);
                }
                if (scrollState == STATE_DRAGGING) {
                    int maxScroll = (adapter.getCount() - 1) * getWidth();
                    int x = getScrollX() + (int) (lastX - ev.getX());
                    scrollTo(Math.max(0, Math.min(x, maxScroll)), 0);
                    lastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scrollState == STATE_DRAGGING) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getXVelocity();
                    int page = getScrollX() / getWidth();
                    int target;
                    // Only velocity decides a fling; the support pager also needs a minimum drag
                    // distance and, without a fling, rounds with a direction-dependent bias rather
                    // than to the nearest page.
                    if (Math.abs(velocity) > minFlingVelocity && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        target = velocity < 0 ? page + 1 : page;
                    } else {
                        target = Math.round(getScrollX() / (float) getWidth());
                    }
                    settleTo(Math.min(target, adapter.getCount() - 1));
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private void startDragIfHorizontal(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
            if (settleAnimator != null) {
                settleAnimator.cancel();
            }
            lastX = ev.getX();
            getParent().requestDisallowInterceptTouchEvent(true);
            setScrollState(STATE_DRAGGING);
        }
    }

    /** Scrolls smoothly to the page; it is selected as the scroll starts. */
    private void settleTo(int item) {
        setScrollState(STATE_SETTLING);
        settleAnimator = ValueAnimator.ofInt(getScrollX(), item * getWidth());
        // Fixed at 250 ms; the support pager works out the duration from distance and velocity, up
        // to 600 ms.
        settleAnimator.setDuration(250);
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo((Integer) animation.getAnimatedValue(), 0);
            }
        });
        settleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                settleAnimator = null;
                setScrollState(STATE_IDLE);
            }
        });
        settleAnimator.start();
        selectPage(item);
    }
}
