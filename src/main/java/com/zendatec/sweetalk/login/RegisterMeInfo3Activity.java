/*
 * Registration step that shows the user's name and lets them set an avatar. Tapping the avatar
 * opens a MenuSheet with id 46. The choice comes back as a PacketType with minor 46, whose major
 * is sent to ActivityHandler to start the camera (0) or the album picker (1). The image then goes
 * through CropImageActivity, is compressed, previewed and uploaded. A successful upload caches the
 * file under the avatar URLs and reloads user info, and only that reload enables the complete
 * button. Uploads and reloads each retry twice on their own before a dialog offers a manual retry.
 */
package com.zendatec.sweetalk.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import response.UserInfoResponse;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.TabMenuActivity;
import com.zendatec.sweetalk.common.CropImageActivity;
import com.zendatec.sweetalk.photo.CameraActivity;
import com.zendatec.sweetalk.photo.PhotoActivity;
import com.zendatec.sweetalk.photo.PhotoItem;

import app.callback.RequestCallback;
import app.callback.UploadListener;

import app.download.TextRequestBuilder;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.UploadTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

import userprofile.PacketType;

import cache.BitmapCache;
import cache.CacheManager;

import app.popup.DialogBuilder;

import app.config.ApiUrls;

import menu.MenuSheet;


import com.alvotor.json.JsonBuilder;

import app.util.FileUtils2;
import app.util.ImageUtils;
import app.util.ScreenUtils;

public class RegisterMeInfo3Activity extends SlideActivity {
	private ASWButton completeButton;
	private ASWTextView nameTextView;
	private MaskImageView avatarView;

	/**
	 * The three request codes tell onActivityResult whether a result came from the camera, the
	 * album or the cropper.
	 */
	private final int cameraRequestCode = 110;
	private final int albumRequestCode = 111;
	private final int cropRequestCode = 112;
	private String pendingFilePath;

	/**
	 * sourcePath is the chosen image that is fed to the cropper. bigPicPath is the cropper's
	 * output, which is then compressed into tempPath.
	 */
	private String sourcePath;
	private String tempPath;// 裁切保暫存
	private String bigPicPath;

	private final ActivityHandler handler = new ActivityHandler(this);

	/**
	 * The handler is static and holds the activity weakly, so a delayed message does not keep a
	 * finished activity alive. A message is dropped if the activity has already been collected.
	 * Values of what other than 0 and 1 do nothing.
	 */
	public static class ActivityHandler extends Handler {
		private final WeakReference<RegisterMeInfo3Activity> activityRef;

		public ActivityHandler(RegisterMeInfo3Activity activity) {
			activityRef = new WeakReference<RegisterMeInfo3Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			RegisterMeInfo3Activity activity = activityRef.get();
			if (activity != null) {
				if (msg.what == 0) {
					Intent intent = new Intent(activity, CameraActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivityForResult(intent, activity.cameraRequestCode);
				} else if (msg.what == 1) {
					Intent intent = new Intent(activity, PhotoActivity.class);
					// The album picker is limited to a single selection.
					intent.putExtra("max_select_count", 1);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivityForResult(intent, activity.albumRequestCode);
					activity.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
				}
			}
		}
	}

	/**
	 * The fixed file names in the cache folder mean each crop overwrites the last one. Removing
	 * tempPath from BitmapCache keeps a stale decoded preview from being reused. The width and
	 * height are both the screen width, so the crop is square.
	 */
	private void startCrop() {
		tempPath = new File(APP.getInstance().getCacheFolder(), "tmp.jpg").getAbsolutePath();
		bigPicPath = new File(APP.getInstance().getCacheFolder(), "tmpbig.jpg").getAbsolutePath();
		BitmapCache.getInstance().remove(tempPath);

		Intent intent = new Intent(RegisterMeInfo3Activity.this, CropImageActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("file_path", sourcePath);
		intent.putExtra("save_path", bigPicPath);
		intent.putExtra("width", APP.getInstance().getScreenWidth());
		intent.putExtra("height", APP.getInstance().getScreenWidth());
		startActivityForResult(intent, cropRequestCode);
	}

	private void bindListeners() {
		findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		completeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(RegisterMeInfo3Activity.this, TabMenuActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		});

		avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPhotoPicker();
			}
		});
	}

	/**
	 * The callbacks receive the request tag and act only if it is this activity and it is not
	 * destroyed. The spinner is shown here only when reloadTime exceeds 2. The callers shown here
	 * start it before the first call.
	 */
	private void loadUserInfo(final int reloadTime) {
		if (reloadTime > 2) {
			showLoading(getString(R.string.loading));
		}
		UserInfoResponse response = new UserInfoResponse();
		RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(this, response).setMaxLength(0), new RequestCallback() {
			@Override
			public void onSuccess(Object requestTag, ApiResponse response, boolean isCached, String raw) {
				if (requestTag instanceof RegisterMeInfo3Activity) {
					RegisterMeInfo3Activity registerMeInfo3Activity = (RegisterMeInfo3Activity) requestTag;
					if (registerMeInfo3Activity.isActivityDestroyed()) {
						return;
					}
					UserInfoResponse userInfoResponse = (UserInfoResponse) response;
					// A missing response or a non-success code is handled exactly like a network
					// failure.
					if (userInfoResponse == null || userInfoResponse.code != ApiResponse.CODE_SUCCESS) {
						registerMeInfo3Activity.handleLoadFailure(reloadTime);
						return;
					}
					registerMeInfo3Activity.hideLoading();

					// The complete button becomes usable only after user info reloads
					// successfully, which here follows an avatar upload.
					registerMeInfo3Activity.setCompleteButtonEnabled(true);
				}
			}

			@Override
			public void onFailure(Object requestTag, boolean isCached, String errorMessage, String url) {
				if (requestTag instanceof RegisterMeInfo3Activity) {
					RegisterMeInfo3Activity registerMeInfo3Activity = (RegisterMeInfo3Activity) requestTag;
					if (registerMeInfo3Activity.isActivityDestroyed()) {
						return;
					}
					registerMeInfo3Activity.handleLoadFailure(reloadTime);
				}
			}

			@Override
			public void onProgress(Object requestTag, long totalSize, long currentSize, String url) {

			}
		});
	}

	/**
	 * Example: attempts at 0 and 1 fail and each retries. When the attempt at 2 fails, the spinner
	 * hides and a dialog appears, so there are three tries in all. Choosing action 1 (sure)
	 * restarts the count at 0. Cancel leaves the button disabled.
	 */
	private void handleLoadFailure(final int reloadTime) {
		if (reloadTime < 2) {
			loadUserInfo(reloadTime + 1);
		} else {
			hideLoading();
			DialogBuilder.getInstance().show(this, null, getString(R.string.save_fail), getString(R.string.cancel), 0, getString(R.string.sure), 0, new DialogBuilder.DialogListener() {
				@Override
				public void onClick(int actionId) {
					switch (actionId) {
						case 1:
							loadUserInfo(0);
							break;
					}
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results from all three screens are ignored.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (requestCode == albumRequestCode) {
			if (data == null) {
				return;
			}
			@SuppressWarnings("unchecked")
			ArrayList<PhotoItem> arrList = (ArrayList<PhotoItem>) data.getSerializableExtra("gl_arr");
			if (arrList == null) {
				return;
			}
			// The first item with a non-empty path that exists on disk is cropped. Items that fail
			// either check are skipped.
			for (int i = 0; i < arrList.size(); i++) {
				if (arrList.get(i) != null && !TextUtils.isEmpty(arrList.get(i).getPath())) {
					sourcePath = arrList.get(i).getPath();
					if (FileUtils2.exists(sourcePath)) {
						startCrop();
						break;
					}
				}
			}
		} else if (requestCode == cameraRequestCode) {
			if (data == null) {
				return;
			}
			@SuppressWarnings("unchecked")
			ArrayList<PhotoItem> arrList = (ArrayList<PhotoItem>) data.getSerializableExtra("big_pic_filename");
			if (arrList != null) {
				// The camera result takes the first list element directly, without the existence
				// check the album branch makes.
				sourcePath = arrList.get(0).getPath();
				startCrop();
			}
		} else if (requestCode == cropRequestCode) {
			// The crop result is read from bigPicPath on disk rather than from the returned
			// intent.
			if (!FileUtils2.exists(bigPicPath)) {
				return;
			}
			// The image is compressed to quality 60 and at most 1080x1080 into tempPath. If
			// compression fails, there is no preview and no upload.
			if (!ImageUtils.compressImageFile(bigPicPath, tempPath, 60, 1080, 1080)) {
				return;
			}
			avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Pending loads on the view are cancelled so they cannot overwrite the local preview.
			avatarView.cancelRequests();
			avatarView.setBitmap(ImageUtils.decodeScaledBitmap(tempPath, APP.getInstance().getScreenWidth(), APP.getInstance().getScreenWidth()));
			if (TextUtils.isEmpty(tempPath)) {
				return;
			}
			if (!new File(tempPath).exists()) {
				return;
			}
			// The spinner stays up until a reload succeeds or a retry dialog appears.
			showLoading(getString(R.string.loading));
			uploadAvatar(0, tempPath);
		}
	}

	public void showPhotoPicker() {
		ArrayList<String> nameList = new ArrayList<String>();
		nameList.add(getString(R.string.action_take_photo));
		nameList.add(getString(R.string.action_pick_image));
		// The 46 passed here is the value intEventBus matches against PacketType.minor to learn
		// which option was picked.
		MenuSheet.show(this, 46, nameList, Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	public void uploadAvatar(final int reloadTime, final String filePath) {
		if (reloadTime > 2) {
			showLoading(getString(R.string.loading));
		}
		String url = ApiUrls.getAvatarUploadUrl() + "m=avatar";
		String mimeType = ImageUtils.getMimeTypeOfPath(filePath);
		UploadTask request = new UploadTask(this, "0", filePath, url, "uploadedFile", new File(filePath).getName());
		RequestManager.getInstance().submitTask(request, new UploadListener() {
			@Override
			public void onSuccess(Object requestTag, String key, String response, String realUrl) {
				if (requestTag instanceof RegisterMeInfo3Activity) {
					RegisterMeInfo3Activity registerMeInfo3Activity = (RegisterMeInfo3Activity) requestTag;
					if (registerMeInfo3Activity.isActivityDestroyed()) {
						return;
					}
					try {
						JsonBuilder msg = new JsonBuilder(response);
						// Success requires code CODE_SUCCESS and a non-null data object. Anything
						// else, including a JSON parse error, falls through to
						// handleUploadFailure.
						if (msg.getIntValue("code") == ApiResponse.CODE_SUCCESS && msg.getObject("data") != null) {

							// The avatar URLs are computed before and after setAvatarTime, and the
							// file is copied under each. The cache then holds the new image under
							// whichever URLs either call produces. smallPic is the 150 URL with
							// "_150x150" removed.
							String avatar150 = ApiUrls.getAvatarUrl(APP.getCurrentActivity.getCustId());
							String avatar300 = ApiUrls.getAvatarUrlBySize(APP.getCurrentActivity.getCustId(), "300x300");
							String smallPic = avatar150.replace("_150x150", "");
							FileUtils2.copyFile(filePath, CacheManager.getInstance().getCachePath(avatar150));
							FileUtils2.copyFile(filePath, CacheManager.getInstance().getCachePath(avatar300));
							FileUtils2.copyFile(filePath, CacheManager.getInstance().getCachePath(smallPic));

							APP.getCurrentActivity.setAvatarTime("" + ScreenUtils.getCurrentTimeSeconds());

							avatar150 = ApiUrls.getAvatarUrl(APP.getCurrentActivity.getCustId());
							avatar300 = ApiUrls.getAvatarUrlBySize(APP.getCurrentActivity.getCustId(), "300x300");
							smallPic = avatar150.replace("_150x150", "");
							FileUtils2.copyFile(filePath, CacheManager.getInstance().getCachePath(avatar150));
							FileUtils2.copyFile(filePath, CacheManager.getInstance().getCachePath(avatar300));
							FileUtils2.copyFile(filePath, CacheManager.getInstance().getCachePath(smallPic));
							// The compressed file and the crop output are deleted only after all
							// six copies.
							FileUtils2.deleteFile(filePath);
							FileUtils2.deleteFile(registerMeInfo3Activity.bigPicPath);

							// Reloading from 0 gives the user-info request its own full set of
							// retries.
							registerMeInfo3Activity.loadUserInfo(0);
							return;
						}
					} catch (JSONException e) {

					}
					registerMeInfo3Activity.handleUploadFailure(reloadTime, filePath);
				}
			}

			@Override
			public void onFailure(Object requestTag, String key, String reason) {
				if (requestTag instanceof RegisterMeInfo3Activity) {
					RegisterMeInfo3Activity registerMeInfo3Activity = (RegisterMeInfo3Activity) requestTag;
					if (registerMeInfo3Activity.isActivityDestroyed()) {
						return;
					}
					registerMeInfo3Activity.handleUploadFailure(reloadTime, filePath);
				}
			}

			@Override
			public void onProgress(Object requestTag, String realUrl, long totalSize, long currentSize) {

			}
		});
	}

	/**
	 * This follows the same count as handleLoadFailure. pendingFilePath is stored so the manual
	 * retry resends the same file.
	 */
	private void handleUploadFailure(final int reloadTime, final String filePath) {
		if (reloadTime < 2) {
			uploadAvatar(reloadTime + 1, filePath);
		} else {
			hideLoading();
			RegisterMeInfo3Activity.this.pendingFilePath = filePath;
			DialogBuilder.getInstance().show(this, null, getString(R.string.save_fail), getString(R.string.cancel), 0, getString(R.string.sure), 0, new DialogBuilder.DialogListener() {
				@Override
				public void onClick(int actionId) {
					switch (actionId) {
						case 1:
							uploadAvatar(0, pendingFilePath);
							break;
					}
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A restored instance finishes rather than rebuilding mid-flow.
		if (savedInstanceState != null) {
			finish();
			return;
		}

		setContentView(R.layout.activity_register_me_info3);

		ASWTextView middleTextView = (ASWTextView) findViewById(R.id.middleTextView);
		middleTextView.setText(R.string.my_info);
		nameTextView = (ASWTextView) findViewById(R.id.nameTextView);
		completeButton = (ASWButton) findViewById(R.id.completeBtn);
		avatarView = (MaskImageView) findViewById(R.id.pic1View);

		nameTextView.setText(APP.getCurrentActivity.getUserName());
		// The avatar is square: the screen width minus 40dp on each side.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(APP.getInstance().getScreenWidth() - ScreenUtils.dpToPx(40.0F), APP.getInstance().getScreenWidth() - ScreenUtils.dpToPx(40.0F));
		avatarView.setLayoutParams(params);

		bindListeners();

		// The button starts disabled and is enabled only by a successful loadUserInfo.
		setCompleteButtonEnabled(false);

		if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
			org.greenrobot.eventbus.EventBus.getDefault().register(this);
		}
	}

	private void setCompleteButtonEnabled(boolean isEnable) {
		completeButton.setEnabled(isEnable);
		if (isEnable) {
			completeButton.setBackgroundResource(R.drawable.botton_login_shape_bg);
		} else {
			completeButton.setBackgroundResource(R.drawable.botton_login_shape_bg_gray);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void intEventBus(PacketType integerEvent) {
		// Events that arrive after the activity is destroyed are dropped before they can reach the
		// handler.
		if (integerEvent == null || isActivityDestroyed()) {
			return;
		}
		if (integerEvent.minor == 46) {
			int value = integerEvent.major;
			// major becomes the message's what value, so 0 opens the camera and 1 opens the album.
			handler.sendEmptyMessageDelayed(value, 100);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering stops menu events from reaching a dead activity.
		org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
	}

}
