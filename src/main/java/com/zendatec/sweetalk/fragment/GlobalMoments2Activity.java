package com.zendatec.sweetalk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.util.ScreenUtils;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWViewPager;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;

import org.greenrobot.eventbus.ThreadMode;

import userprofile.PacketType;

import app.moments.MomentsContentFragment;

import adapter.TabPagerAdapter;

/**
 * Two-tab moments screen. The indicator titles come from tabNames; the "list" and "content"
 * strings are passed only to the pager adapter.
 */
public class GlobalMoments2Activity extends SlideActivity {
    private View backButton;
    private ASWViewPager viewPager;
    private MagicIndicator magicIndicator;
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private ArrayList<String> titles = new ArrayList<>();
    private ArrayList<String> tabNames = new ArrayList<>();
    private MomentsContentFragment listFragment;
    private MomentsContentFragment contentFragment;
    private int currentTab = -1;
    private TabPagerAdapter pagerAdapter;
    private View followRedPoint;
    private boolean paused = false;

    public static ArrayList getTabNames(GlobalMoments2Activity globalMoments2Activity) {
        return globalMoments2Activity.tabNames;
    }

    public static ASWViewPager getViewPager(GlobalMoments2Activity globalMoments2Activity) {
        return globalMoments2Activity.viewPager;
    }

    /**
     * Stops, detaches and releases the app-wide player before finishing. Back and the back button
     * both come here.
     */
    private void clearSessionAndExit() {
        APP.getInstance().getVideoPlayer().pause();
        APP.getInstance().getVideoPlayer().setListener(null);
        APP.getInstance().getVideoPlayer().release();
        finish();
    }

    /**
     * Clearing first keeps a repeat call from duplicating pages. Both pages use fragment_index 2
     * and differ only in category_id "0" and "1".
     */
    private void initFragments() {
        this.fragments.clear();
        this.titles.clear();

        this.listFragment = new MomentsContentFragment();
        Bundle bundle1 = new Bundle();
        bundle1.putInt("fragment_index", 2);
        bundle1.putString("category_id", "0");
        this.listFragment.setArguments(bundle1);
        this.fragments.add(this.listFragment);
        this.titles.add("list");

        this.contentFragment = new MomentsContentFragment();
        Bundle bundle2 = new Bundle();
        bundle2.putInt("fragment_index", 2);
        bundle2.putString("category_id", "1");
        this.contentFragment.setArguments(bundle2);
        this.fragments.add(this.contentFragment);
        this.titles.add("content");

        this.pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), this.fragments, this.titles);
        // With two pages, a limit of 1 keeps both fragments alive while either is shown.
        this.viewPager.setOffscreenPageLimit(1);
        this.viewPager.setAdapter(this.pagerAdapter);
        // currentTab starts at -1, so the first call always moves to page 0.
        selectTab(0);
    }

    /**
     * Only this method writes currentTab; title taps call viewPager.setCurrentItem directly.
     */
    private void selectTab(int index) {
        if (index == this.currentTab) {
            return;
        }
        this.currentTab = index;
        this.viewPager.setCurrentItem(index, true);
    }

    public void updateFollowRedPoint() {
        if (APP.getCurrentActivity.getUnreadCount(1) > 0) {
            if (this.followRedPoint != null) {
                // INVISIBLE hides the dot but keeps its layout space.
                this.followRedPoint.setVisibility(View.VISIBLE);
            }
        } else if (this.followRedPoint != null) {
            this.followRedPoint.setVisibility(View.INVISIBLE);
        }
    }

    public void setupBackButton() {
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalMoments2Activity.this.onBackPressed();
            }
        });
        this.viewPager.setSwipeEnabled(true);
    }

    /**
     * Runs on the main thread. Only code 12 refreshes the dot; null and other codes are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void intEventBus(PacketType intEvent) {
        if (intEvent == null) {
            return;
        }
        if (intEvent.minor == 12) {
            updateFollowRedPoint();
        }
    }

    @Override
    public void onBackPressed() {
        clearSessionAndExit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance closes at once instead of rebuilding from saved state.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_global_moments2);
        this.followRedPoint = findViewById(R.id.followRedPointView);
        this.backButton = findViewById(R.id.backImageView);
        this.viewPager = findViewById(R.id.viewPager);
        this.magicIndicator = findViewById(R.id.magicIndicator);
        this.tabNames.add(getString(R.string.hot_dor));
        this.tabNames.add(getString(R.string.follow));

        CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                // The navigator asks for the count when built, so tabNames must be filled before
                // setNavigator.
                return tabNames == null ? 0 : tabNames.size();
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setMode(1);
                indicator.setLineHeight(ScreenUtils.dpToPx(2.0f));
                indicator.setColors(ContextCompat.getColor(context, R.color.TextColor));
                return indicator;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                ColorTransitionPagerTitleView titleView = new ColorTransitionPagerTitleView(context);
                titleView.setNormalColor(ContextCompat.getColor(context, R.color.TextColor));
                titleView.setSelectedColor(ContextCompat.getColor(context, R.color.TextColor));
                titleView.setText(tabNames.get(index));
                titleView.setTextSize(17.0f);
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // index is final, so each title keeps its own page number.
                        viewPager.setCurrentItem(index);
                    }
                });
                return titleView;
            }
        });

        this.magicIndicator.setNavigator(commonNavigator);
        // Binding lets the indicator follow pager scrolls and page changes.
        ViewPagerHelper.bind(this.magicIndicator, this.viewPager);
        setupBackButton();
        initFragments();
        // EventBus throws if a subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Sets the initial state, since unread changes before registration sent no event.
        updateFollowRedPoint();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.paused = false;
        // Forwards onResume to the fragment of the tab last chosen through selectTab.
        if (this.currentTab == 0) {
            if (this.listFragment != null) {
                this.listFragment.onResume();
            }
        } else if (this.contentFragment != null) {
            this.contentFragment.onResume();
        }
    }
}
