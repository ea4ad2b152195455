/*
 * Pages a category's GIF items into a ViewPager, eight per page, with each page shown as a grid.
 * Both getCount and instantiateItem build a new GifCatalog for the category to learn its item
 * count. instantiateItem copies one page's slice of items into an array, inflates the grid layout
 * and gives the grid a GifGridAdapter and a click listener. It then adds the view to the pager and
 * returns it as that page's key.
 */
package com.zendatec.sweetalk.talk;

import android.content.Context;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvotor.ui.ShowAllGridView;
import com.zendatec.sweetalk.R;

public class GifAdapter extends PagerAdapter{

	private Context context;
	private int category;
	private LayoutInflater inflater;
	GifSelectListener listener;
	
	public GifAdapter(Context context, int category, GifSelectListener listener){
		this.context = context;
		this.category = category;
		this.inflater = LayoutInflater.from(this.context);
		this.listener = listener;
	}
	
	@Override
	public int getCount() {
		GifCatalog result = new GifCatalog(category);
		int count = result.getCount();
		// 每页 8 个
		return (count - 1 + 8) / 8;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, final int position){
		GifCatalog result = new GifCatalog(category);
		int count = result.getCount();
		ViewPager viewpager = (ViewPager) container;
		
		// The page end is capped at count, so for 17 items page 2 covers index 16 only, an array
		// of one item.
		int end = (position + 1) * 8 < count ? (position + 1) * 8 : count;
		GifCatalog[] filterResult = new GifCatalog[end - position * 8];
		int index = 0;
		if(count > position * 8){
			for(int i = position * 8; i < end; i++){
				filterResult[index] = result.getItem(i, category);
				index++;
			}
		}
		
		View view = inflater.inflate(R.layout.layout_gif_grid, null);
		ShowAllGridView gridView = (ShowAllGridView) view.findViewById(R.id.gridview);
		GifGridAdapter gridAdapter = new GifGridAdapter(context, filterResult);
		gridView.setAdapter(gridAdapter);
		
		viewpager.addView(view);
		gridView.setOnItemClickListener(new GifItemClickListener(this));
		return view;
	};
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object){
		ViewPager viewpager = (ViewPager) container;
		// The returned page view is itself the key object, which is why isViewFromObject compares
		// by identity.
		viewpager.removeView((View) object);
	};
}
