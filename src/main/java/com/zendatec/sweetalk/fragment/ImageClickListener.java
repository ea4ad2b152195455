package com.zendatec.sweetalk.fragment;

import android.view.View;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/** A tap on a picture of a clickable pager reports its position and all the pager's picture URLs. */
public class ImageClickListener implements View.OnClickListener {
    private final PagerAdapter adapter;

    public ImageClickListener(PagerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        if (!(v.getParent() instanceof ASWViewPager) || !(v.getTag() instanceof Integer)) {
            return;
        }
        ASWViewPager pager = (ASWViewPager) v.getParent();
        if (pager.itemClickListener != null) {
            pager.itemClickListener.onItemClick((Integer) v.getTag(), new ArrayList<>(pager.urls));
        }
    }
}
