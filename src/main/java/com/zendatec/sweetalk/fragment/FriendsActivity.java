/*
 * Shows the friends screen: a one-page view pager that hosts a ContactsFragment. Header buttons
 * open message search, open AddFriendsActivity, or close the screen. onCreate must call initViews
 * before initViewPager, because initViewPager uses the viewPager field that initViews looks up.
 */
package com.zendatec.sweetalk.fragment;

import android.content.Intent;
import android.os.Build;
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
import com.zendatec.sweetalk.activity.AddFriendsActivity;
import com.zendatec.sweetalk.talk.SearchTalkMsgActivity;

import java.util.ArrayList;

import adapter.TabPagerAdapter;
import app.moments.ContactsFragment;

public class FriendsActivity extends SlideActivity {

    public ASWImageView searchImageView;
    public ASWImageView addFriendsImageView;

    public ContactsFragment friendsFragment;

    public ASWViewPager viewPager;
    public TabPagerAdapter pagerAdapter;
    public ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    public ArrayList<String> titles = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);

        // Padding the root view by the system bar insets keeps the content clear of the status and
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), FriendsActivity::applyInsets);

        initViews();
        initViewPager();
    }

    /**
     * Returns the insets unchanged, so child views still receive them after the root has been
     * padded.
     */
    private static WindowInsetsCompat applyInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }

    /**
     * Clearing both lists first means a repeated call rebuilds the single page instead of
     * appending a second copy. fragments and titles are paired by index for the adapter.
     */
    public final void initViewPager() {
        fragments.clear(); //清理，避免重复
        titles.clear();

        friendsFragment = new ContactsFragment();
        fragments.add(friendsFragment);
        titles.add("friends");

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, titles);
        viewPager.setOffscreenPageLimit(1); //预加载一页
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check covers a resume before initViewPager has created the fragment. Otherwise
        // the fragment's onResume is invoked directly each time this activity resumes.
        if (friendsFragment != null) {
            friendsFragment.onResume();
        }
    }

    public void initViews() {
        searchImageView = (ASWImageView) findViewById(R.id.searchIV);
        searchImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FriendsActivity.this, SearchTalkMsgActivity.class);
                intent.putExtra("type_id", 0);
                startActivity(intent);
                // The no-animation transition override is applied only below Android 14, the
                // version where overridePendingTransition was deprecated.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    overridePendingTransition(0, 0);
                }
            }
        });
        addFriendsImageView = (ASWImageView) findViewById(R.id.rightImageView);
        addFriendsImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FriendsActivity.this, AddFriendsActivity.class);
                startActivity(intent);
            }
        });
        //返回按钮
        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // viewPager is only assigned here, so initViewPager depends on this method having run
        // first.
        viewPager = (ASWViewPager) findViewById(R.id.viewPager);
    }
}
