/*
 * Follows the PagerAdapter update cycle: instantiateItem and destroyItem only queue steps in one
 * shared transaction, which finishUpdate commits and runs at once. A page's fragment is added the
 * first time and only detached afterwards, so the instance and its state survive while its view
 * goes. setPrimaryItem tracks the visible page and is the only place that turns menu and
 * user-visible hints on.
 */
package com.alvotor.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A pager of framework fragments (android.app.Fragment), one page each, for the older screens built on them:
 * pages are attached when shown and detached (kept) when left; setFragments replaces the pages.
 */
public class ASWFragmentPagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    private final List<Fragment> fragments = new ArrayList<>();
    /**
     * Pending page changes of the current update pass; null between passes.
     */
    private FragmentTransaction transaction;
    private Fragment primary;

    public ASWFragmentPagerAdapter(FragmentManager fragmentManager, List<? extends Fragment> fragments) {
        this.fragmentManager = fragmentManager;
        this.fragments.addAll(fragments);
    }

    public void setFragments(List<? extends Fragment> list) {
        // Old pages are removed outright in their own transaction, run at once, before the list is
        // swapped.
        FragmentTransaction t = fragmentManager.beginTransaction();
        for (Fragment f : this.fragments) {
            t.remove(f);
        }
        t.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
        this.fragments.clear();
        this.fragments.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        Fragment fragment = fragments.get(position);
        if (fragment.isAdded()) {
            transaction.attach(fragment);
        } else {
            // The tag joins container id and position: container 7, position 2 gives page:7:2.
            transaction.add(container.getId(), fragment, "page:" + container.getId() + ":" + position);
        }
        // Added or reattached pages start hidden unless they are already primary.
        if (fragment != primary) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // Detach, not remove: instantiateItem attaches the same fragment again later.
        transaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != primary) {
            if (primary != null) {
                primary.setMenuVisibility(false);
                primary.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            primary = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            // Executed now so the page views exist when the pager calls isViewFromObject.
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public int getItemPosition(Object object) {
        int index = fragments.indexOf(object);
        // Fragments gone from the list report POSITION_NONE, so the pager drops them after
        // setFragments.
        return index < 0 ? POSITION_NONE : index;
    }
}
