/*
 * A ViewPager that shows one MaskImageView per image URL. setData must run before the pager is
 * used. It builds every image view up front, each a screen-width square tagged with its index, and
 * starts loading all of them. It then installs an inner adapter that only serves those prebuilt
 * views. Click handling is attached per page when the adapter instantiates it. hideMissingImages
 * hides the views whose URL is absent from a given list.
 */
package com.zendatec.sweetalk.fragment;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alvotor.display.ScreenInfo;
import com.alvotor.ui.MaskImageView;

import java.util.ArrayList;
import java.util.List;

public class ASWViewPager extends ViewPager {
	private Context context;
	List<String> urls;
	private boolean clickable;

	private MaskImageView[] imageViews;
	private View.OnClickListener clickListener;
	private OnPageChangeListener pageChangeListener;
	public ASWViewPager(Context context) {
		super(context);
		this.context = context;
	}

	public void setData(List<String> data, OnPageChangeListener pageChangeListener, View.OnClickListener clickListener, boolean clickable){
		this.pageChangeListener = pageChangeListener;
		this.clickListener = clickListener;
		this.clickable = clickable;
		
		this.urls = data;
		// setup ViewPager
		int size = this.urls.size();
		this.imageViews = new MaskImageView[size];
		for (int i = 0; i < size; i++) {
			MaskImageView v = new MaskImageView(context);
			v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, ScreenInfo.getInstance()
					.getScreenWidth()));
			v.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The index tag lets code holding only the view recover its page position.
			v.setTag(i);
			this.imageViews[i] = v;
			
			v.setOnLoadListener(new MaskImageListener(this));
			// Requested width and height both equal the screen width, matching the square layout
			// height set above.
			v.loadImage(this.urls.get(i), ScreenInfo.getInstance().getScreenWidth(), ScreenInfo.getInstance().getScreenWidth());
		}

		// The adapter is installed only after imageViews is filled, since getCount reads its
		// length.
		setAdapter(new ImagePagerAdapter());

		if (this.pageChangeListener != null) {
			this.setOnPageChangeListener(this.pageChangeListener);
		}
	}
	
	/**
	 * Matching is case-insensitive; with urls [a, b, c] and showUrls [B], views a and c are
	 * hidden. A null or empty list hides every view. Views are only ever set hidden here, never
	 * shown again.
	 */
	public void hideMissingImages(List<String> showUrls){
		if( this.imageViews != null){
			int size = this.imageViews.length;
			if( showUrls != null && showUrls.size() != 0 ){
				for( int i=size-1; i>=0; --i ){
					int j;
					for( j=showUrls.size()-1; j>=0; --j )
					{
						if( showUrls.get(j).equalsIgnoreCase(this.urls.get(i)))
							break;
					}
					// j is below zero only when the inner loop ran out without a match.
					if( j < 0 )
						this.imageViews[i].setHidden(true);
				}
			} else {
				for( int i=size-1; i>=0; --i ){
					this.imageViews[i].setHidden(true);
				}
			}
		}
	}

	class ImagePagerAdapter extends PagerAdapter {

		private ImagePagerAdapter() {}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getCount() {
			return imageViews.length;
		}

		@Override
		public void destroyItem(ViewGroup parent, int position, Object object) {
			// Removes by position rather than the passed object; they are the same view, since
			// instantiateItem returns imageViews[position].
			parent.removeView(imageViews[position]);
		}

		@Override
		public Object instantiateItem(ViewGroup parent, int position) {
			parent.addView(imageViews[position]);

			// A supplied listener wins over the built-in one. When it is null and clickable is
			// false, no listener is set here.
			if (clickListener != null) {
				imageViews[position].setOnClickListener(clickListener);
			} else if( clickable ) {
				imageViews[position].setOnClickListener(new ImageClickListener(this));
			}

			return imageViews[position];
		}
	}

	public interface ItemClickListener {
		 public void onItemClick(int position,ArrayList<String> imageUrls);
	}
	
	 /**
	  * Only stored by the setter below; it stays null until set.
	  */
	 ItemClickListener itemClickListener = null; 
	   
	 public void setItemClickListener(ItemClickListener itemClickListener){  
	        this.itemClickListener = itemClickListener;  
	 }  
}
