package android.support.v4.view;

import android.view.ViewGroup;

/**
 * Stand-in for the support library's pager adapter base. The pager asks it to fill a page
 * container (instantiateItem) or empty it (destroyItem), then calls finishUpdate once per pass;
 * notifyDataSetChanged makes the pager repopulate.
 */
public abstract class PagerAdapter {
    ViewPager pager;

    public abstract int getCount();

    public CharSequence getPageTitle(int position) {
        return null;
    }

    /**
     * Returns nothing and takes no page object, unlike the real adapter's instantiateItem and
     * destroyItem.
     */
    public abstract void instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position);

    public void finishUpdate(ViewGroup pager) {
    }

    public void notifyDataSetChanged() {
        if (pager != null) {
            pager.populate();
        }
    }
}
