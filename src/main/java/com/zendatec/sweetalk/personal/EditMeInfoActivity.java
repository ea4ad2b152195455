/*
 * Edits one text field of a customer's profile and submits it to the server. The caller passes a
 * field code, a length limit, the current value and the customer id as intent extras. onCreate
 * reads them, titles the screen, prefills the input and, when a limit is set, keeps a
 * remaining-characters counter in step with the text. The submit button copies the input into the
 * matching UserEntity field, marks that field in ProfileFields and hands both to updateUserInfo.
 * On success its callback posts the new value on the EventBus under the same code and closes the
 * screen.
 */
package com.zendatec.sweetalk.personal;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWEditText;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.entities.UserEntity;

import app.country2.ProfileFields;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.moments2.SetCustomerInfoRequest;
import userprofile.StringEvent;

import toast.ToastUtils;

import app.callback.RequestCallback;

import org.greenrobot.eventbus.EventBus;

public class EditMeInfoActivity extends SlideActivity {
	// key指明更新的哪一项
	public int code;

	/**
	 * Read from "max_count"; zero or less turns off both the counter and the length filter.
	 */
	public int maxCount;

	public String value;

	/**
	 * Copied into UserEntity.custId on submit.
	 */
	public long toCustId;

	public ASWTextView titleTextView;

	public ASWTextView countTextView;

	public ASWEditText inputEditText;

	public ASWButton submitButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_edit_me_info);
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView),
				(v, windowInsets) -> {
					Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
					v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
					return windowInsets;
				});
		code = getIntent().getIntExtra("code", 0);
		maxCount = getIntent().getIntExtra("max_count", 0);
		value = getIntent().getStringExtra("val");
		toCustId = getIntent().getLongExtra("to_cust_id", 0);

		titleTextView = findViewById(R.id.middleTextView);
		countTextView = findViewById(R.id.inputCountTV);
		inputEditText = findViewById(R.id.inputText);
		submitButton = findViewById(R.id.submitButton);

		// A missing or empty value becomes "" so later code never sees null; otherwise the text is
		// prefilled with the cursor after its last character.
		if (!TextUtils.isEmpty(value)) {
			inputEditText.setText(value);
			inputEditText.setSelection(value.length());
		} else {
			value = "";
		}
		if (code == 1) {
			titleTextView.setText(R.string.name);
		} else if (code == 5) {
			titleTextView.setText(R.string.my_company);
		} else if (code == 3) {
			titleTextView.setText(R.string.my_school);
		} else if (code == 17) {
			titleTextView.setText(R.string.what_is_up);
		}

		// The counter shows characters left over the limit, e.g. maxCount 30 with a prefilled
		// "Alice" gives "25/30", and the LengthFilter stops further input at the limit.
		if (maxCount > 0) {
			countTextView.setVisibility(View.VISIBLE);
			countTextView.setText(maxCount - inputEditText.getText().length()
					+ "/" + maxCount);
			InputFilter[] filters = new InputFilter[1];
			filters[0] = new InputFilter.LengthFilter(maxCount);
			inputEditText.setFilters(filters);

			inputEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
										  int before, int count) {
					// Recomputed from the full text length on every change, so pastes and
					// multi-character deletions are counted correctly.
					countTextView.setText(maxCount
							- inputEditText.getText().length() + "/" + maxCount);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
											  int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}

		findViewById(R.id.backImageView).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the field chosen by code is both set on the entity and flagged, so the
				// request carries that one change plus the customer id.
				String val = inputEditText.getText().toString();
				ProfileFields flag = new ProfileFields();
				UserEntity user = new UserEntity();
				user.custId = toCustId;

				if (code == 1) {
					flag.custName = true;
					user.custName = val;
				} else if (code == 5) {
					flag.company = true;
					user.company = val;
				} else if (code == 3) {
					flag.school =true;
					user.school = val;
				} else if (code == 17) {
					flag.introduce =true;
					user.introduce = val;
				}
				updateUserInfo(user, flag);
			}
		});
	}

	/**
	 * Shows a loading indicator, then sends a SetCustomerInfoRequest built from the entity and its
	 * flags; the callback below handles the result.
	 */
	public final void updateUserInfo(final UserEntity user, final ProfileFields flag) {
		this.showLoading(getString(R.string.loading));
		SetCustomerInfoRequest reqItem = new SetCustomerInfoRequest(user, flag, "");
		RequestManager.getInstance().submitUrl(
				new TextRequestBuilder(this, reqItem).setMaxLength(0),
				new RequestCallback() {

					@Override
					public void onProgress(Object target, long total, long current, String url) {

					}

					@Override
					public void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw) {
						// The callback receives its target and casts it back; if the activity was
						// destroyed meanwhile, nothing is touched.
						if (target instanceof EditMeInfoActivity) {
							EditMeInfoActivity activity = (EditMeInfoActivity) target;
							if (activity.isActivityDestroyed()) {
								return;
							}
							activity.hideLoading();
							SetCustomerInfoRequest item = (SetCustomerInfoRequest)response;
							if (item == null) {
								return;
							}
							// A non-success code shows the server's dialog text when there is one
							// and keeps the screen open so the user can retry.
							if (item.code != ApiResponse.CODE_SUCCESS) {
								if (null != item.dialog) {
									ToastUtils.show(activity, item.dialog);
								}
								return;
							}
							// The new value is broadcast under the same field code so listeners
							// can update their copy, and only then is the screen closed.
							if (activity.code == 1) {
								EventBus.getDefault().post(new StringEvent(1, user.custName));
							} else if (activity.code == 5) {
								EventBus.getDefault().post(new StringEvent(5, user.company));
							} else if (activity.code == 3) {
								EventBus.getDefault().post(new StringEvent(3, user.school));
							} else if (activity.code == 17) {
								EventBus.getDefault().post(new StringEvent(17, user.introduce));
							}
							activity.finish();
						}
					}

					@Override
					public void onFailure(Object target, boolean fromCache, String message, String url) {
						if (target instanceof EditMeInfoActivity) {
							EditMeInfoActivity activity = (EditMeInfoActivity) target;
							if (activity.isActivityDestroyed()) {
								return;
							}
							activity.hideLoading();
							// On failure the message is shown and the input stays as typed.
							ToastUtils.show(activity, message);
						}
					}
				});
	}
}
