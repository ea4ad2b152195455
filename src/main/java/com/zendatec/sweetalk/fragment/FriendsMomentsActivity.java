/*
 * Shows the friends moments feed: a one-page view pager that hosts a MomentsContentFragment built
 * with fixed arguments. A camera button opens PublishMomentActivity. The back action shuts down
 * the app-wide video player before finishing. onCreate runs initViews first, because initViewPager
 * and initPublishButton use the viewPager and cameraImageView fields that initViews fills in.
 */
package com.zendatec.sweetalk.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWViewPager;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.moments.PublishMomentActivity;

import java.util.ArrayList;

import adapter.TabPagerAdapter;
import app.moments.MomentsContentFragment;

public class FriendsMomentsActivity extends SlideActivity {

    public ASWImageView cameraImageView;

    public MomentsContentFragment momentsFragment;

    public ASWViewPager viewPager;
    public TabPagerAdapter pagerAdapter;
    public ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    public ArrayList<String> titles = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends_moments);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), FriendsMomentsActivity::applyInsets);

        initViews();
        initViewPager();
        initPublishButton();
    }

    private void initViewPager() {
        // Clearing both lists first means a repeated call rebuilds the single page instead of
        // adding a duplicate.
        fragments.clear(); //清理，避免重复
        titles.clear();

        momentsFragment = new MomentsContentFragment();
        // The arguments are attached before the fragment is handed to the adapter, since a
        // fragment's arguments must be set before it is added to a FragmentManager.
        Bundle bundle = new Bundle();
        bundle.putString("category_id", "2");
        bundle.putInt("fragment_index", 1);
        momentsFragment.setArguments(bundle);
        fragments.add(momentsFragment);
        titles.add("moment");

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, titles);
        viewPager.setOffscreenPageLimit(1); //预加载一页
        viewPager.setAdapter(pagerAdapter);
    }

    private void initPublishButton() {
        cameraImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(FriendsMomentsActivity.this, PublishMomentActivity.class);
                startActivity(intent);
            }
        });
    }

    private static WindowInsetsCompat applyInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment's onResume is forwarded directly so the feed refreshes each time this
        // activity resumes. The null check covers a resume before the fragment exists.
        if (momentsFragment != null) {
            momentsFragment.onResume();
        }
    }

    @Override
    public void onBackAction() {
        APP.getInstance().getVideoPlayer().pause();
        APP.getInstance().getVideoPlayer().setListener(null);
        APP.getInstance().getVideoPlayer().release();
        finish();
    }

    public void initViews() {
        //返回按钮
        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackAction();
            }
        });

        cameraImageView = (ASWImageView) findViewById(R.id.cameraIV);
        viewPager = (ASWViewPager) findViewById(R.id.viewPager);
    }
}
