/*
 * Wraps a MaskImageView in a layout with a centered, spinning progress layer that is shown while
 * an image URL loads. The constructor reads the un-namespaced XML attributes url, scaleType and
 * src before init builds the child views. load depends on init having created loadingLayout and
 * maskImage. The image is registered with an ImageLoadListener that is given this view.
 */
package com.alvotor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.alvotor.R;
import app.util.ScreenUtils;

public class LoaderImageView extends RelativeLayout {

	private int				imageResId;
	private ProgressBar		progressBar;
	private MaskImageView	maskImage;
	private ScaleType scaleType = ScaleType.CENTER_INSIDE;
	RelativeLayout	loadingLayout;

	public LoaderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		String url = attrs.getAttributeValue(null, "url");
		if (attrs.getAttributeValue(null,"scaleType") != null) {
			// valueOf needs the exact enum constant name, for example CENTER_CROP; any other text
			// throws IllegalArgumentException while the view is inflated.
			this.scaleType = ScaleType.valueOf(attrs.getAttributeValue(null, "scaleType"));
		}
		// This is 0 when src is absent, and the value is handed to the image as its default.
		imageResId = attrs.getAttributeResourceValue(null, "src", 0);
		if (url != null) {
			init(context,url);
		}
		else {
			init(context,null);
		}
	}
	
	public void load(String url) {
		// The progress layer becomes visible before the request starts; false is passed through to
		// setImageUrl unchanged.
		loadingLayout.setVisibility(View.VISIBLE);
		maskImage.setImageUrl(url, false);		
	}
	
	private void init(Context context, String url) {
		this.setGravity(Gravity.CENTER);
		maskImage	= new MaskImageView(context);
		maskImage.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		maskImage.setScaleType(scaleType);
		maskImage.setDefaultImage(imageResId);
		
		loadingLayout	= new RelativeLayout(context);
		loadingLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		loadingLayout.setGravity(Gravity.CENTER);
		
		progressBar		= new ProgressBar(context);
		// The spinner is a 30dp square, converted to pixels for the current screen.
		progressBar.setLayoutParams(new RelativeLayout.LayoutParams(ScreenUtils.dpToPx(30.0F), ScreenUtils.dpToPx(30.0F)));
		progressBar.setIndeterminateDrawable(this.getResources().getDrawable(R.anim.progress_rorate_loading));
		progressBar.setIndeterminate(true);
		loadingLayout.addView(progressBar);
		loadingLayout.setVisibility(View.GONE);
		
		addView(maskImage);
		// It is added after the image, so the loading layer draws on top of it.
		addView(loadingLayout);
		
		maskImage.setOnLoadListener(new ImageLoadListener(this));
		if (url != null)
			load(url);
	}
	
}
