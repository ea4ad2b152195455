/*
 * A FragmentPagerAdapter over a list of fragments that can be swapped as a whole. setFragments
 * removes the old fragments from the manager, stores the new list and notifies the pager. Because
 * getItemPosition always returns POSITION_NONE, every page is rebuilt from the new list.
 */
package com.zendatec.sweetalk.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import android.view.ViewGroup;

import java.util.ArrayList;

public class TabmenuPagerAdapter extends FragmentPagerAdapter {

    private FragmentManager fragmentManager;
 
    private ArrayList<Fragment> fragments;
 
    public TabmenuPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragmentManager = fm;
        // The list is stored as given, so later changes the caller makes to it are seen by
        // getCount and getItem.
        this.fragments = fragments;
    }
 
    @Override
    public int getCount() {
        return fragments.size();
    }
 
    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }
 
    @Override
    public int getItemPosition(Object object) {
        // Reporting every item as gone makes notifyDataSetChanged drop and re-create all pages
        // instead of keeping the old ones.
        return POSITION_NONE;
    }
 
    public void setFragments(ArrayList<Fragment> fs) {
        if (this.fragments != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            for (Fragment f : this.fragments) {
                ft.remove(f);
            }
            // The removal is committed even after state is saved, and then run at once. This
            // ensures the old fragments are gone before the new list is used and the adapter looks
            // fragments up again.
            ft.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
        this.fragments = fs;
        notifyDataSetChanged();
    }
 
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }
}
