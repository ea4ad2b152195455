/*
 * Lets the user report a piece of content by ticking one or more of five fixed reasons and sending
 * them along with the ids from the launching intent. Each reason row flips its own boolean and
 * swaps its tick icon, and updateSubmitState keeps the submit button enabled only while at least
 * one reason is ticked. submitReport joins the ticked reason strings, in a fixed order, with
 * commas and sends a ReportRequest; on a success code it shows a toast and closes two seconds
 * later. The activity itself handles clicks on the reason rows and the submit button, choosing the
 * action by view id.
 */
package com.zendatec.sweetalk.help;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;

import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;

import toast.ToastUtils;

import app.callback.RequestCallback;

import androidx.core.graphics.Insets;

import java.util.ArrayList;

import od.ReportRequest;

public class InfoReportActivity extends SlideActivity implements OnClickListener{

	public ASWImageView eroticismImage, adImage, falseMessageImage, harassImage, othersImage;
	public RelativeLayout eroticismLayout, adLayout, falseMessageLayout, harassLayout, othersLayout;
	public View submitButton;
	/**
	 * Filled by initViews from tv1 to tv5. onCreate sets their text position by position from
	 * reasons, so both must hold five entries in matching order.
	 */
	public ASWTextView[] reasonTexts = new ASWTextView[5];
	/**
	 * Order is harassment, eroticism, false message, ad, others, and submitReport reads indexes 0
	 * to 4 assuming exactly this order.
	 */
	public ArrayList<String> reasons = new ArrayList<String>();

	/**
	 * One flag per reason, all false at start and flipped only by their rows' clicks.
	 */
	public boolean harassSelected, eroticismSelected, falseMessageSelected, adSelected, othersSelected;
	/**
	 * Read from the "info_id" and "module_id" extras and sent unchanged with the report; each is
	 * null if its extra is missing.
	 */
	public String moduleId, infoId;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_report);
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), (v, insets) -> applyWindowInsets(v, insets));
		initViews();
		bindClickListeners();
		Intent in = getIntent();
		infoId = in.getStringExtra("info_id");
		moduleId = in.getStringExtra("module_id");
		reasons.add(getResources().getString(R.string.inform_reason_harassmessage));
		reasons.add(getResources().getString(R.string.inform_reason_eroticism));
		reasons.add(getResources().getString(R.string.inform_reason_flasemessage));
		reasons.add(getResources().getString(R.string.inform_reason_ad));
		reasons.add(getResources().getString(R.string.inform_reason_others));
		// Relies on initViews having already filled all five reasonTexts slots; an empty slot
		// would fail here.
		for(int i = 0; i < 5; i++) {
			reasonTexts[i].setText(reasons.get(i));
		}
	}

	private void initViews() {
		ASWTextView titleTv = findViewById(R.id.middleTextView);
		titleTv.setText(R.string.inform);
		submitButton = findViewById(R.id.submitBtn);
		// Starts disabled; only updateSubmitState turns it on, once some reason is ticked.
		submitButton.setEnabled(false);
		eroticismImage = findViewById(R.id.eroticism_iv);
		adImage = findViewById(R.id.ad_iv);
		harassImage = findViewById(R.id.harass_message_iv);
		falseMessageImage = findViewById(R.id.false_message_iv);
		othersImage = findViewById(R.id.others_iv);
		eroticismLayout = findViewById(R.id.eroticism_layout);
		adLayout = findViewById(R.id.ad_layout);
		falseMessageLayout = findViewById(R.id.false_message_layout);
		harassLayout = findViewById(R.id.harass_message_layout);
		othersLayout = findViewById(R.id.others_layout);
		reasonTexts[0] = findViewById(R.id.tv1);
		reasonTexts[1] = findViewById(R.id.tv2);
		reasonTexts[2] = findViewById(R.id.tv3);
		reasonTexts[3] = findViewById(R.id.tv4);
		reasonTexts[4] = findViewById(R.id.tv5);
	}

	private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsets) {
		Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
		view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
		return windowInsets;
	}

	private void bindClickListeners() {
		findViewById(R.id.backImageView).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		submitButton.setOnClickListener(this);
		eroticismLayout.setOnClickListener(this);
		adLayout.setOnClickListener(this);
		harassLayout.setOnClickListener(this);
		falseMessageLayout.setOnClickListener(this);
		othersLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.submitBtn:{
				// A submit tap with nothing ticked does nothing. Otherwise the report is sent with
				// empty free text.
				if(harassSelected || eroticismSelected || falseMessageSelected || adSelected || othersSelected) {
					submitReport("");
				}
				break;
			}
			case R.id.eroticism_layout:{
				if(eroticismSelected) {
					eroticismImage.setImageResource(R.drawable.ic_unselect);
				} else{
					eroticismImage.setImageResource(R.drawable.ic_select);
				}
				// The icon is set from the old value and then the flag flips, so both show the new
				// state before updateSubmitState decides the button.
				eroticismSelected = !eroticismSelected;
				updateSubmitState(true);
				break;
			}
			case R.id.ad_layout:{
				if(adSelected) {
					adImage.setImageResource(R.drawable.ic_unselect);
				} else{
					adImage.setImageResource(R.drawable.ic_select);
				}
				adSelected = !adSelected;
				updateSubmitState(true);
				break;
			}
			case R.id.harass_message_layout:{
				if(harassSelected) {
					harassImage.setImageResource(R.drawable.ic_unselect);
				} else{
					harassImage.setImageResource(R.drawable.ic_select);
				}
				harassSelected = !harassSelected;
				updateSubmitState(true);
				break;
			}
			case R.id.false_message_layout:{
				if(falseMessageSelected) {
					falseMessageImage.setImageResource(R.drawable.ic_unselect);
				} else{
					falseMessageImage.setImageResource(R.drawable.ic_select);
				}
				falseMessageSelected = !falseMessageSelected;
				updateSubmitState(true);
				break;
			}
			case R.id.others_layout:{
				if(othersSelected) {
					othersImage.setImageResource(R.drawable.ic_unselect);
				} else{
					othersImage.setImageResource(R.drawable.ic_select);
				}
				othersSelected = !othersSelected;
				updateSubmitState(true);
				break;
			}
		}
		
	}

	/**
	 * Example: with harassment and ad ticked, the buffer becomes the harassment string, a comma,
	 * the ad string and a comma, and the trailing comma is then removed. The order comes from this
	 * chain of checks, not from the order of taps. The loading view shown here is hidden in both
	 * callbacks unless the activity has already been destroyed.
	 */
	public final void submitReport(String text) {
		final StringBuffer reason = new StringBuffer();
		showLoading(getString(R.string.loading));
		if(harassSelected) {
			reason.append(reasons.get(0) + ",");
		}
		if(eroticismSelected) {
			reason.append(reasons.get(1) + ",");
		}
		if(falseMessageSelected) {
			reason.append(reasons.get(2) + ",");
		}
		if(adSelected) {
			reason.append(reasons.get(3) + ",");
		}
		if(othersSelected) {
			reason.append(reasons.get(4) + ",");
		}
		// drop the trailing separator
		if(harassSelected || eroticismSelected || falseMessageSelected || adSelected || othersSelected) {
			reason.deleteCharAt(reason.length() - 1);
		}
		final ReportRequest request = new ReportRequest(text, reason.toString(), moduleId, infoId);
		RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(InfoReportActivity.this, request).setMaxLength(0),
				new RequestCallback() {
					@Override
					public void onSuccess(Object target, ApiResponse response,
										 boolean from_cache, String raw) {
						if (target instanceof InfoReportActivity) {
							if(((InfoReportActivity) target).isActivityDestroyed()) {
								return;
							}
							final InfoReportActivity activity = ((InfoReportActivity) target);
							activity.hideLoading();
							final ReportRequest twr = (ReportRequest) response;
							// A null response or a non-success code only hides the loading view,
							// leaving the screen open with the ticks kept.
							if(twr != null &&  twr.code == ApiResponse.CODE_SUCCESS) {
								ToastUtils.show(activity, R.string.inform_success);
								// The finish is delayed by 2000 ms, so the success toast is shown
								// before the activity closes.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										activity.finish(); 
									}
								}, 2000);
							}
						}
					}

					@Override
					public void onProgress(Object target, long total,
								long current, String url) {
					}

					@Override
					public void onFailure(Object target, boolean fromCache, String reason, String url) {
						if (target instanceof InfoReportActivity) {
							if(((InfoReportActivity) target).isActivityDestroyed()) {
								return;
							}
							InfoReportActivity activity = ((InfoReportActivity) target);
							activity.hideLoading();
						}
					}
				});
	}

	/**
	 * The argument only sets an upper bound: it is forced to false when no reason is ticked. Every
	 * caller passes true, so the button ends up enabled exactly when something is ticked.
	 */
	public final void updateSubmitState(boolean select) {
		if(!harassSelected && !eroticismSelected && !falseMessageSelected && !adSelected && !othersSelected) {
			select = false;
		}
		submitButton.setEnabled(select);
	}

}
