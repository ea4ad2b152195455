/*
 * Grid cell view that inflates its own layout, keeps references to the photo image and the
 * selection mark, and implements Checkable so a list or grid can drive its checked state. Each
 * state change swaps the mark's drawable.
 */
package com.zendatec.sweetalk.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;

public class PhotoGridItem extends RelativeLayout implements Checkable{

	private Context context;
	public MaskImageView photoImgView;
	public ImageView photoSelect;
	
	private boolean checked;
	
	public PhotoGridItem(Context context) {
		this(context, null, 0);
	}
	
	public PhotoGridItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The two shorter constructors delegate here with null attributes and style 0; the child
	 * lookups must come after the inflate call, or findViewById returns null.
	 */
	public PhotoGridItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		LayoutInflater.from(this.context).inflate(R.layout.item_local_photoalbum, this);
		
		photoImgView = (MaskImageView) findViewById(R.id.photo_img_view);
		photoSelect = (ImageView) findViewById(R.id.photo_select);
	}

	/**
	 * Stores the flag, then shows ic_select when checked and ic_select_mask when not; the drawable
	 * is reset on every call, even if the state did not change.
	 */
	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		if(checked){
			photoSelect.setImageDrawable(getResources().getDrawable(R.drawable.ic_select));
		}else{
			photoSelect.setImageDrawable(getResources().getDrawable(R.drawable.ic_select_mask));
		}
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
