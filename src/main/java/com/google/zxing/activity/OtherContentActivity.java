/*
 * Shows the text passed in the launching intent's "content" extra on a full screen, with a back
 * image that closes the screen.
 */
package com.google.zxing.activity;

import android.os.Bundle;
import android.view.View;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;

public class OtherContentActivity extends SlideActivity
{
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.activity_qrcode_content);
		
		// The launching intent must carry extras, because getExtras() returns null when there are
		// none and this call would then throw.
		String content = this.getIntent().getExtras().getString("content");
		ASWTextView tv = findViewById(R.id.content_tv);
		tv.setText(content);
		
		final View back = findViewById(R.id.backImageView);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Finishing returns the user to whichever screen started this one.
				OtherContentActivity.this.finish();
			}
		});
	}
	

	
}
