/*
 * Lets the user crop an image named in the launching intent and writes the clip as a JPEG to a
 * path also given there. initViews reads the file_path, save_path, width and height extras and
 * loads the image into the clip layout. The submit button saves through saveBitmap and finishes
 * with RESULT_OK only when saving succeeds; cancel finishes without setting a result.
 */
package com.zendatec.sweetalk.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.util.ScreenUtils;
import app.util.FileUtils2;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.cropimage.ClipImageLayout;
import com.zendatec.sweetalk.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropImageActivity extends BaseActivity {  // 裁剪图片

	public ClipImageLayout clipLayout;
	public String savePath;
	public Integer width, height;
	public LinearLayout headerLayout;
	
	public static boolean finishCrop(CropImageActivity ctx) {
		return ctx.saveBitmap();
	}

	/** 初始化控件 */
	private void initViews() {
		Intent intent = getIntent();
		String path = intent.getStringExtra("file_path");
		savePath = intent.getStringExtra("save_path");
		// Missing width or height extras become 0 and are passed to setImage as they are.
		width = intent.getIntExtra("width", 0);
		height = intent.getIntExtra("height", 0);
		// With no source path, clipLayout stays null, so saveBitmap returns false and submit
		// leaves the screen open.
		if (TextUtils.isEmpty(path)) {
			return;
		}

		headerLayout = (LinearLayout) findViewById(R.id.headerLL);
		RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) headerLayout
				.getLayoutParams();
		// Places the header below the status bar; when the reported height is 0, 28 dp is used
		// instead.
		rp.topMargin = ScreenUtils.getStatusBarHeightCompat(this);
		if(rp.topMargin == 0){
			rp.topMargin = ScreenUtils.dpToPx(28.0F);
		}
		headerLayout.setLayoutParams(rp);

		clipLayout = (ClipImageLayout) findViewById(R.id.clipImageLayout);
		clipLayout.setImage(path, width, height);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			// Transition types 0 and 1 are the open and close overrides: opening fades this screen
			// out, and closing fades the next one in.
			overrideActivityTransition(0, R.anim.fade_out, 0);
			overrideActivityTransition(1, 0, R.anim.fade_in);
		}
		setContentView(R.layout.activity_crop_image);
		initViews();
		findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.submitBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean result = finishCrop(CropImageActivity.this);
				if(result){
					setResult(RESULT_OK);
					finish();
				}
			}
		});
	}

	public final boolean saveBitmap() {
		// Returns false when the clip yields no usable bitmap or writing fails. When no bitmap is
		// clipped, any file already at savePath is deleted.
		boolean result = true;
		if (clipLayout == null) {
			return false;
		}
		Bitmap bitmap = clipLayout.clip();
		if (bitmap != null && !bitmap.isRecycled()) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(new File(savePath));
				// Quality 100 is the highest JPEG setting. The finally block recycles the bitmap
				// whether or not the write succeeded.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
				result = false;
			} catch (IOException e) {
				result = false;
			} finally {
				// Closes again for paths where an exception skipped the close in try; an
				// IOException from that close is ignored.
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		} else {
			FileUtils2.deleteFile(savePath);
			result = false;
		}
		return result;
	}
	
	@Override
	public boolean isSlideBackEnabled() {
		return false;
	}
	
	@Override
	public boolean isFullScreen() {
		return false;
	}
}
