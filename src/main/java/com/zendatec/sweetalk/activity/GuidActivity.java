/*
 * Shows a three-page intro in a ViewPager. On create it registers with APP, submits a system-info
 * request carrying the app version and channel names, and calls
 * APP.setCurrentActivity.setFirstTime(). It then inflates the pages, binds them through the inner
 * adapter and attaches skip, try-now and page-change listeners, each given this activity. The
 * views list is shared between initViews and the adapter, so it must exist before initViews runs
 * and be filled before the adapter is set.
 */
package com.zendatec.sweetalk.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.download.RequestManager;
import app.download.TextRequestBuilder;
import com.zendatec.sweetalk.R;

import java.util.ArrayList;

/**
 * 向导界面
 *
 */
public class GuidActivity extends Activity {
    private ViewPager viewPager;
    /**
     * 视图列表
     */
    private ArrayList<View> views;

    private Bitmap bitmap;

    private ImageView backgroundImage;

    /**
     * These fields are package-private, so listener classes in this package that hold this
     * activity can reach them.
     */
    LinearLayout pointLayout;

    Button tryNowButton;
    
    
    /**
     * 指示点图片
     */
    ImageView indicator0;
    ImageView indicator1;
    ImageView indicator2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guid);
        APP.addActivity(this);
        this.requestData();
        APP.setCurrentActivity.setFirstTime();
        // The list has to be created here, before initViews adds pages to it and before the
        // adapter reads it.
        views = new ArrayList<View>();
        initViews();
        initAdapter();
        setListeners();

    }

    private void initViews() {
        //获得ViewPager组件
        viewPager = findViewById(R.id.pager);
        backgroundImage = findViewById(R.id.backgroundImageView1);
        // The background image is hidden from the start.
        backgroundImage.setVisibility(View.GONE);
        tryNowButton = findViewById(R.id.tryNowBtn);
        pointLayout = findViewById(R.id.pointLLayout);
        final LayoutInflater inflater = LayoutInflater.from(this);
        //得到每一屏的view,并添加入views列表
        View v1 =  inflater.inflate(R.layout.activity_guid_first, null);
        View v2 =  inflater.inflate(R.layout.activity_guid_second, null);
        View v3 =  inflater.inflate(R.layout.activity_guid_third, null);
        views.add(v1);
        views.add(v2);
        views.add(v3);
        // The indicators come from the activity's own layout, not from the inflated pages.
        indicator0 = findViewById(R.id.page0);
        indicator1 = findViewById(R.id.page1);
        indicator2 = findViewById(R.id.page2);

    }

    /**
     * 初始化Adapter
     */
    private void initAdapter(){

        viewPager.setAdapter(new GuidPagerAdapter());

    }


    private void setListeners(){
        findViewById(R.id.jumpTv).setOnClickListener(new GuidSkipClickListener(this));
        //tryNowButton监听器注册
        tryNowButton.setOnClickListener(new GuidTryNowClickListener(this));

        //注册ViewPager监听器OnPageChangeListener类对象
        viewPager.setOnPageChangeListener(new GuidPageChangeListener(this));
    }

    //继承PagerAdapter类
    class GuidPagerAdapter extends PagerAdapter{
        @Override
        public int getCount() {
            // Reports 0 pages if views was never created.
            if(views!=null){
                return views.size();
            }else return 0;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager)container).removeView((View)object);
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager)container).addView(views.get(position));
            return views.get(position);
        }
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0==(arg1);
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from APP to mirror the addActivity call in onCreate.
        APP.removeActivity(this);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    private void requestData(){
        com.zendatec.sweetalk.request.SysInfoRequest r = new com.zendatec.sweetalk.request.SysInfoRequest(APP.versionName, APP.channelName);
        // GuidRequestCallback receives this activity and handles the response.
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, r).setMaxLength(0), new GuidRequestCallback(this));
    }
}
