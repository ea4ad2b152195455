/*
 * Shows a list of picked images full screen, one per swipeable page, and lets the user drop some
 * before going back. Image paths come from the "imgList" extra and the first page from "index".
 * Each delete blanks the path in imagePaths, so positions keep their original numbering, and
 * removes the page from the adapter's own shorter copy. The deleted original indexes build up in
 * deletedIndexes. Both the back icon and the system back key return them as "delete_index" with
 * RESULT_OK.
 */
package com.zendatec.sweetalk.moments;

import android.content.Intent;
import android.os.Bundle;
import androidx.viewpager.widget.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvotor.activity.Slide.SlideActivity;
import imageload.ImageLoadListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.alvotor.ui.ASWViewPager;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import java.util.ArrayList;
import java.util.List;

public class PublishMomentViewImageActivity extends SlideActivity
{
	private ASWViewPager viewPager = null;
	/**
	 * Replaced in initViews by the "imgList" extra; a deleted entry is set to "" rather than
	 * removed, so every index still matches the caller's list.
	 */
	private ArrayList<String> imagePaths = new ArrayList<String>();
	private ImageSlideAdapter adapter;
	private TextView deleteTextView;
	
	/**
	 * Comma-separated in order of deletion, e.g. "1,2", and sent back under "delete_index".
	 */
	private String deletedIndexes = "";		// 已删除的图片索引号
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_moment_view_image);
		APP.addActivity(this);
		initViews();
	}

	public void initViews()
	{
		viewPager = (ASWViewPager) findViewById(R.id.viewPager);
		((TextView)findViewById(R.id.middleTextView)).setText(R.string.yulan);		
		deleteTextView = (TextView)findViewById(R.id.rightTextView);	
		deleteTextView.setText(R.string.delete);
		deleteTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// The pager position counts only images not yet deleted, so the loop skips blank
				// paths and counts live ones in real_index to find the original index i; with [a,
				// "", c] and page 1 shown, c matches at i=2.
				int curr_index = viewPager.getCurrentItem();
				int real_index = 0;
				for (int i=0; i<imagePaths.size(); i++)
				{
					String img_path = imagePaths.get(i);
					if (!TextUtils.isEmpty(img_path))
					{
						if (curr_index == real_index)
						{
							// 处于被删除的位置
							imagePaths.set(i, "");
							if (TextUtils.isEmpty(deletedIndexes))
							{
								deletedIndexes = i + "";
							}else
							{
								deletedIndexes += "," + i;
							}
							
							if (adapter != null)
							{
								// The adapter's list holds no blanks, so the page is removed by
								// pager position, not by the original index i.
								adapter.removeItem(real_index);
							}
							
							// Stops after the first match so one tap deletes exactly one image.
							return;
						}
						real_index++;
					}
				}
			}		
		});
	
		findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent();
				i.putExtra("delete_index", deletedIndexes);
				setResult(android.app.Activity.RESULT_OK, i);		
				finish();
				overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
			}		
		});
		
		Bundle data = getIntent().getExtras();
		int pos = getIntent().getIntExtra("index", 0);
		// Built before the adapter, which copies this list; the two lists then diverge, so deletes
		// must update both.
		imagePaths = data.getStringArrayList("imgList");
	
		adapter = new ImageSlideAdapter(imagePaths);
		// Keeps up to two pages on each side of the current one alive.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(pos);
	}
	
	class ImageSlideAdapter extends PagerAdapter
	{
		private ArrayList<String>  imageList = new ArrayList<String>();
		public ImageSlideAdapter(List<String> list)
		{
			for (int i=0; i<list.size(); i++)
			{
				imageList.add(list.get(i));
			}
		}

		@Override
		public int getCount()
		{
			return imageList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{ 
		   container.removeView((View)object);
		}
		
		@Override
		public int getItemPosition(Object object)
		{
			// Makes the pager drop and rebuild every page after notifyDataSetChanged, so a removed
			// image's page actually disappears.
			return POSITION_NONE;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			return createItemView(container, position);
		}
		
		public void removeItem(int pos)
		{
			// Ignores positions past the end of the list.
			if (pos < imageList.size())
			{
				imageList.remove(pos);
				this.notifyDataSetChanged();
			}
		}
		
		public View createItemView(ViewGroup container, final int position)
		{
			PhotoView img = new PhotoView(container.getContext());
			img.zoomEnabled = true;
			// Stays hidden until imageListener reports load or failure, so a blank or half-drawn
			// page is not shown.
			img.setVisibility(View.GONE);
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			img.setLoadListener(imageListener);
			container.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);		
			// Requests the image sized to the screen to limit memory per page.
			img.loadUrlSized(imageList.get(position), APP.getInstance().getScreenWidth(), APP.getInstance().getScreenHeight());			
			return img;
		}
		
		// 图片加载完成或失败后才显示
		private ImageLoadListener imageListener = new ImageLoadListener()
		{
			@Override
			public void onLoaded(View view)
			{
				if (view != null && view instanceof PhotoView){
					((PhotoView)view).setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onProgress(View view, long totalSize, long currentSize){}

			@Override
			public void onError(View view, String errorMsg)
			{
				if (view instanceof PhotoView){
					((PhotoView)view).setVisibility(View.VISIBLE);
				}
			}
		};
	}
	
	@Override
	public void onBackPressed()
	{
		// Same result as the back icon, so both ways out report the deletions.
		Intent i = new Intent();
		i.putExtra("delete_index", deletedIndexes);
		setResult(android.app.Activity.RESULT_OK, i);		
		finish();
		overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		APP.removeActivity(this);
		super.onDestroy();
	}
}
