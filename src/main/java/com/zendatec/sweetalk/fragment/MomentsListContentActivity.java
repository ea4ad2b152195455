/*
 * Hosts a single MomentsContentFragment in a view pager, set up from the intent's picture and
 * video flags and a moments entity. The back button and system back both pause the player from
 * APP, drop its listener and release it before finishing. The fragment's own close callback
 * finishes the activity without touching the player. A recreated instance closes at once instead
 * of rebuilding the pager.
 */
package com.zendatec.sweetalk.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWViewPager;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.moments.MomentsEntity;

import java.util.ArrayList;

import app.moments.MomentsContentFragment;

import adapter.TabPagerAdapter;

public class MomentsListContentActivity extends SlideActivity {
    private ASWViewPager viewPager;
    private MomentsContentFragment contentFragment;
    private MomentsEntity momentsData;
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private ArrayList<String> titles = new ArrayList<>();
    private TabPagerAdapter pagerAdapter;
    private boolean isPic = false;
    private boolean isVideo = false;

    public static void requestClose(MomentsListContentActivity momentsListContentActivity) {
        momentsListContentActivity.closeActivity();
    }

    /**
     * Pauses, unhooks and releases the player from APP before finishing, so playback stops when
     * this screen closes through back.
     */
    private void closeActivity() {
        APP.getInstance().getVideoPlayer().pause();
        APP.getInstance().getVideoPlayer().setListener(null);
        APP.getInstance().getVideoPlayer().release();
        finish();
    }

    /**
     * Clearing both lists first keeps fragments and titles paired one-to-one if this runs again;
     * the adapter gets them as the pager's only page.
     */
    private void setupFragments() {
        this.fragments.clear();
        this.titles.clear();

        this.contentFragment = new MomentsContentFragment();
        this.contentFragment.setOnCloseListener(new MomentsContentFragment.OnCloseListener() {
            @Override
            public void onClose() {
                MomentsListContentActivity.this.finish();
            }
        });
        Bundle bundle = new Bundle();
        bundle.putString("category_id", "0");
        // The fragment reads its setup from these arguments; data is null when the intent carried
        // no bundle.
        bundle.putInt("fragment_index", 2);
        bundle.putBoolean("is_pic", this.isPic);
        bundle.putBoolean("is_video", this.isVideo);
        bundle.putParcelable("data", this.momentsData);
        this.contentFragment.setArguments(bundle);
        this.fragments.add(this.contentFragment);
        this.titles.add("content");

        this.pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), this.fragments, this.titles);
        this.viewPager.setOffscreenPageLimit(1);
        this.viewPager.setAdapter(this.pagerAdapter);
    }

    private void bindBackButton() {
        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MomentsListContentActivity.requestClose(MomentsListContentActivity.this);
            }
        });
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_moments_list_content);
        this.isPic = getIntent().getBooleanExtra("is_pic", false);
        this.isVideo = getIntent().getBooleanExtra("is_video", false);
        // The entity sits one bundle deep: the "data" extra is a Bundle whose own "data" entry is
        // the parcelable. Without it, momentsData stays null.
        Bundle bundleExtra = getIntent().getBundleExtra("data");
        if (bundleExtra != null) {
            this.momentsData = (MomentsEntity) bundleExtra.getParcelable("data");
        }
        // The pager must be found before setupFragments assigns its adapter.
        this.viewPager = findViewById(R.id.viewPager);
        bindBackButton();
        setupFragments();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Calls the fragment's onResume each time the activity resumes, once the fragment exists.
        if (this.contentFragment != null) {
            this.contentFragment.onResume();
        }
    }
}
