/*
 * Shows the moments page of one customer, given by the "cust_id" intent extra, as the only page of
 * a view pager. onCreate finishes at once when the activity is restored from saved state or the id
 * is empty. Otherwise setupPager builds one MomentsContentFragment with that id and a
 * "fragment_index" of 3 and hands it to TabPagerAdapter. The back key and the back view both
 * pause, detach and release the app-wide video player before finishing, while the fragment's own
 * close callback finishes without touching the player.
 */
package com.zendatec.sweetalk.personal;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWViewPager;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import java.util.ArrayList;

import app.moments.MomentsContentFragment;

import adapter.TabPagerAdapter;

public class MeMomentActivity extends SlideActivity {
    private ASWViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private ArrayList<String> tabTitles = new ArrayList<>();
    private String custId;

    private MomentsContentFragment momentFragment;

    @Override
    public void onBackPressed(){
        exitAndClearSession();
    }

    private void exitAndClearSession() {
        APP.getInstance().getVideoPlayer().pause();
        APP.getInstance().getVideoPlayer().setListener(null);
        APP.getInstance().getVideoPlayer().release();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any recreation from saved state closes the activity instead of rebuilding the pager.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_me_moment);
        if (getIntent() != null) {
            custId = getIntent().getStringExtra("cust_id");
        }
        // With no customer id there is nothing to load, but the shared player is still released on
        // the way out.
        if (TextUtils.isEmpty(custId)) {
            exitAndClearSession();
            return;
        }
        viewPager = findViewById(R.id.viewPager);
        View backView = findViewById(R.id.backImageView);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitAndClearSession();
            }
        });
        setupPager();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment's onResume is called by hand each time this activity resumes, in addition
        // to its own lifecycle.
        if (momentFragment != null) {
            momentFragment.onResume();
        }
    }

    private void setupPager() {
        // Both lists are cleared first so that a repeated call cannot add a second page or title.
        fragments.clear();
        tabTitles.clear();

        momentFragment = new MomentsContentFragment();
        momentFragment.setOnCloseListener(new MomentsContentFragment.OnCloseListener() {
            @Override
            public void onClose() {
                // This path only finishes and leaves the shared video player as it is, unlike
                // exitAndClearSession.
                finish();
            }
        });
        Bundle bundle = new Bundle();
        bundle.putInt("fragment_index", 3);
        bundle.putString("cust_id", custId);
        momentFragment.setArguments(bundle);

        fragments.add(momentFragment);
        tabTitles.add("moment");
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, tabTitles);
        viewPager.setOffscreenPageLimit(1); // 设置缓存页面数量，这意味着除了当前页面，还会前后各缓存一个页面（共3个页面）
        viewPager.setAdapter(pagerAdapter);
    }
}
