/*
 * Pages a face set of the given type through a ViewPager, eight faces per page, each page shown as
 * a grid. Clicking a cell hands that face to the FaceSelectListener.
 */
package com.zendatec.sweetalk.talk;

import android.content.Context;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.alvotor.ui.ShowAllGridView;
import com.zendatec.sweetalk.R;

public class GifFaceAdapter extends PagerAdapter {
	private Context context;
	private LayoutInflater inflater;
	private FaceSelectListener listener;
	private int faceType;
	
	public GifFaceAdapter(Context context, int type, FaceSelectListener listener) {
		this.context = context;
		this.faceType = type;
		this.inflater = LayoutInflater.from(context);
		this.listener = listener;
	}
	
	@Override
	public int getCount() {
		FaceSet faceSet = new FaceSet(faceType);
		// Ceiling of size/8 in integer arithmetic: 17 faces give (17-1+8)/8 = 3 pages, and 0 faces
		// give 7/8 = 0.
		return (faceSet.size() - 1 + 8) / 8;
	}
	
	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		FaceSet faceSet = new FaceSet(faceType);
		int faceCount = faceSet.size();
		ViewPager pager = (ViewPager) container;
		// On the last page the array is shorter; for example, page 2 of 17 faces covers index 16
		// only, so its length is 1.
		int endIndex = Math.min((position + 1) * 8, faceCount);
		FaceSet[] faces = new FaceSet[endIndex - position * 8];
		if (faceCount > position * 8) {
			int index = 0;
			for (int i = position * 8; i < endIndex; i++) {
				faces[index] = faceSet.getFace(i, faceType);
				index++;
			}
		}
		
		View view = inflater.inflate(R.layout.layout_gif_grid, null);
		ShowAllGridView gridview = (ShowAllGridView) view.findViewById(R.id.gridview);
		
	    FaceGridAdapter adapter = new FaceGridAdapter(context, faces);
		gridview.setAdapter(adapter);
		
		pager.addView(view);
		
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The face is read back from the grid's own adapter, so each page resolves clicks
			// against its own slice.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FaceGridAdapter adapter = (FaceGridAdapter) parent.getAdapter();
				listener.onFaceSelected(adapter.getFace(position));
			}
		});
		return view;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		ViewPager pager = (ViewPager) container;
		View view = (View) object;
		pager.removeView(view);
	}
}
