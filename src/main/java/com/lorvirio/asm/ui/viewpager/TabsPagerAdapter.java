/*
 * The pager calls instantiateItem and destroyItem, which add, attach or detach fragments in one
 * shared transaction opened on first use. finishUpdate then commits that transaction and runs it.
 * The fragments array mirrors which pages are attached, so callers can reach a live page without a
 * lookup.
 */
package com.lorvirio.asm.ui.viewpager;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

import com.lorvirio.asm.DayFragment;

/**
 * One DayFragment a page, with the "index" argument set to the page. The pager fills a page by
 * adding its fragment into the page's container (or re-attaching the one found by tag, e.g. after
 * recreation) and empties it by detaching the fragment; each pass is committed and executed at once.
 */
public class TabsPagerAdapter extends PagerAdapter {
    private final Context context;
    private final FragmentManager fragmentManager;
    private final int[] titleIds;
    private final int count;
    /**
     * A slot is non-null only between its position's instantiateItem and destroyItem.
     */
    private final DayFragment[] fragments;
    private FragmentTransaction transaction;

    public TabsPagerAdapter(Context context, FragmentManager fragmentManager, int[] titleIds, int count) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.titleIds = titleIds;
        this.count = count;
        this.fragments = new DayFragment[count];
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // titleIds needs at least count entries, or a position past its end throws.
        return context.getString(titleIds[position]);
    }

    /** The page's fragment while the pager keeps it attached, else null. */
    public DayFragment getExistingFragment(int position) {
        return fragments[position];
    }

    @Override
    public void instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // For example, page 2 gets the tag "day:2"; the fixed tag lets a later pass find the same
        // fragment.
        String tag = "day:" + position;
        DayFragment fragment = (DayFragment) fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            transaction.attach(fragment);
        } else {
            fragment = new DayFragment();
            Bundle args = new Bundle();
            args.putInt("index", position);
            fragment.setArguments(args);
            transaction.add(container.getId(), fragment, tag);
        }
        fragments[position] = fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // Detaching keeps the fragment in the manager, so the next instantiateItem finds it by tag
        // and attaches it again instead of making a new one.
        transaction.detach(fragments[position]);
        fragments[position] = null;
    }

    @Override
    public void finishUpdate(ViewGroup pager) {
        if (transaction != null) {
            // Allowing state loss lets the commit run after the activity has saved its state
            // without throwing; such a change is then missing from the saved state.
            transaction.commitAllowingStateLoss();
            transaction = null;
            // The field is cleared first so the next pass opens a fresh transaction; executing now
            // makes the fragments' views exist before the pager goes on.
            fragmentManager.executePendingTransactions();
        }
    }
}
