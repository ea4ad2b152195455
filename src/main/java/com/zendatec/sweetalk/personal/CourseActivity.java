/*
 * Shows a four-page guide in a ViewPager with a dot indicator. The pages are inflated once in
 * initPages and kept in the pages list, and the adapter adds and removes those same views as the
 * pager scrolls. initPages must therefore run before setupPager, and setupPager before
 * setupIndicator attaches the indicator to the pager.
 */
package com.zendatec.sweetalk.personal;

import android.os.Bundle;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvotor.activity.Slide.SlideActivity;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.views.CirclePageIndicator;

import java.util.ArrayList;

public class CourseActivity extends SlideActivity {
	private ViewPager pager;
	private ArrayList<View> pages;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_course);
    	
    	APP.addActivity(this);
		// Must exist before initPages fills it and before the adapter reads it.
		pages = new ArrayList<View>();
    
        initPages();
        setupPager();
        setupIndicator();
    }
	private void initPages(){
		pager = (ViewPager)this.findViewById(R.id.pager);
		
		TextView titleView = (TextView) this.findViewById(R.id.middleTextView);
        titleView.setText(R.string.course);
        
		LayoutInflater inflater = LayoutInflater.from(this);

		View pageView1 = inflater.inflate(R.layout.activity_course_first, null);
		View pageView2 = inflater.inflate(R.layout.activity_course_two, null);
		View pageView3 = inflater.inflate(R.layout.activity_course_three, null);
		View pageView4 = inflater.inflate(R.layout.activity_course_four, null);
		
		pages.add(pageView1);
		pages.add(pageView2);
		pages.add(pageView3);
		pages.add(pageView4);
	}
	private void setupPager(){
		pager.setAdapter(new CoursePagerAdapter());
	}
	private void setupIndicator(){
		this.findViewById(R.id.backImageView).setOnClickListener(new CourseBackClickListener(this));
		
		CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		indicator.setStrokeWidth(0.0F);
		// The dot radius is the DP4 dimension, already converted to pixels.
		final float density = getResources().getDimension(R.dimen.DP4);
	 	indicator.setRadius(density);
	 	indicator.setFillColor(getResources().getColor(R.color.NormalColor));
	 	indicator.setPageColor(getResources().getColor(R.color.WhiteColor));
	 	
	 	indicator.setOnPageChangeListener(new CoursePageChangeListener(this));
	}

	/**
	 * Uses each page View itself as the pager's key object, so isViewFromObject is a reference
	 * check and destroyItem removes the same view that instantiateItem added.
	 */
	class CoursePagerAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			// Reports zero pages if the list has not been created.
			return pages != null ? pages.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			
			container.removeView((View)object);
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pages.get(position));
			return pages.get(position);
		}
		
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		APP.removeActivity(this);
	}	
	
	@Override
	public void onLowMemory() {
		// Low memory closes the guide outright.
		this.finish();
		super.onLowMemory();
	}
}
