/*
 * Lets the user type a link, asks the server to parse it through a LinkParseRequest, and returns
 * the parsed url, title and picture to the calling activity as a RESULT_OK result before closing.
 * The confirm button starts submitLink, which shows a loading view while the request runs. A
 * successful parse closes the screen. A failed request shows a toast and leaves the screen open,
 * so the user can edit the link and try again.
 */
package com.zendatec.sweetalk.moments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.callback.RequestCallback;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

public class AddMomentLinkActivity extends SlideActivity {
	View loadingView;
	TextView confirmButton;
	EditText urlInput;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_moment_link);
		APP.addActivity(this);
		loadingView = findViewById(R.id.loading);
		confirmButton = (TextView)findViewById(R.id.rightTextView);
		TextView middleTextView = (TextView)findViewById(R.id.middleTextView);
		middleTextView.setText(R.string.link);
		confirmButton.setText(R.string.sure);
		urlInput = (EditText)findViewById(R.id.urlEditText);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submitLink();
			}
		});
		View backImageView = findViewById(R.id.backImageView);
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	/**
	 * Only asks the input method manager to hide the keyboard when it reports itself active, using
	 * the url field's window token.
	 */
	public void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()){
			imm.hideSoftInputFromWindow(urlInput.getWindowToken(), 0);
		}
	}

	void submitLink(){
		// Blank input does nothing: no request is sent, the spinner stays hidden and the keyboard
		// stays up.
		if(!TextUtils.isEmpty(urlInput.getText().toString())){
			hideKeyboard();
			final String linkText = urlInput.getText().toString();
			loadingView.setVisibility(View.VISIBLE);
			LinkParseRequest linkParseRequest = new LinkParseRequest(linkText);
			RequestManager.getInstance().submitUrl(new TextRequestBuilder(null, linkParseRequest).setMaxLength(0), new RequestCallback() {
				@Override
				public void onProgress(long total, long current) {
				}

				@Override
				public void onSuccess(ApiResponse req, boolean success, String message) {
					// The response can arrive after the activity is destroyed, so this returns
					// early rather than touching its views.
					if (isActivityDestroyed())
						return;
					loadingView.setVisibility(View.GONE);
					LinkParseRequest linkRequest = (LinkParseRequest) req;
					LinkParseRequest.LinkInfo linkInfo = linkRequest.getLinkInfo();
					// A null result or a non-success code hides the spinner but keeps the screen
					// open and shows no message.
					if(linkInfo != null && linkInfo.code==ApiResponse.CODE_SUCCESS){
						Intent callSubmit = new Intent();
						// fall back to the typed text when the server returns no url
						if(TextUtils.isEmpty(linkInfo.url)) {
							callSubmit.putExtra("url", urlInput.getText().toString());
						} else {
							callSubmit.putExtra("url", linkInfo.url);
						}
						// Title and picture are passed as received, even when empty or null.
						callSubmit.putExtra("url_title", linkInfo.title);
						callSubmit.putExtra("url_pic", linkInfo.picUrl);
						// The caller gets three extras, under the keys url, url_title and url_pic.
						setResult(RESULT_OK, callSubmit);
						finish();
					}
				}

				@Override
				public void onFailure(boolean fromCache, String err) {
					if (isActivityDestroyed())
						return;
					// The spinner is hidden only when fromCache is false, but the error text is
					// shown in both cases.
					if(!fromCache){
						loadingView.setVisibility(View.GONE);
					}
					APP.getInstance().showToast(err);
				}
			});
		}
	}
}
