/*
 * Shows a paged, pull-to-refresh list of recommended users filtered by sex and spoken language,
 * and keeps that filter as JSON through APP.getCurrentActivity. Every reload goes through
 * triggerReload, which posts message 1 to UserListHandler. The handler resets paging and then
 * calls loadUsers directly. When both APP.playbackRate and APP.volumeLevel are zero, it instead
 * posts message 3, which runs requestLocation; its onLocationResult then starts the load.
 * loadUsers sends a SearchUserRequest for the current page, and its callbacks replace or append
 * adapter rows and advance page, while loading and requestSerial keep one request in flight and
 * drop stale replies. A refused location permission leads to the app's settings page, and
 * returning from there reloads.
 */
package com.zendatec.sweetalk.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.api.SearchUserRequest;
import app.moments.UserListAdapter;
import app.popup.DialogBuilder;
import app.util.LocationTracker;
import app.util.ScreenUtils;
import app.util.TextUtil;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.entities.SearchUserEntity;

import app.callback.RequestCallback;

import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import userprofile.PacketType;
import userprofile.StringPair;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListActivity extends SlideActivity {
		
		public UserListAdapter adapter = null;
		/**
		 * Next page to request; reset to 1 on each reload and incremented only after a non-empty
		 * page arrives.
		 */
		public int page = 1;
		/**
		 * True while a location lookup runs; requestLocation returns early while it is set, so
		 * lookups do not overlap.
		 */
		public boolean locating = false;
		public LinearLayoutManager layoutManager ;
		public String sex = "";
		public LocationTracker locationHelper;
		public String sayLanguage = "";
		/**
		 * Guards loadUsers against a second concurrent request; cleared by the callbacks, the
		 * reload handler and the pull-to-refresh listener.
		 */
		public boolean loading = false;
		/**
		 * Bumped for each request; a callback whose captured serial no longer matches is ignored,
		 * so only the newest reply updates the list.
		 */
		private int requestSerial = 0;
		/**
		 * Once set, later requestLocation calls skip the tracker and go straight to
		 * onLocationResult(null), loading with whatever coordinates APP already holds.
		 */
		public boolean locationFailed = false;
		/**
		 * Cleared when a page comes back empty; the scroll listener then stops asking for pages
		 * until the next reload sets it again.
		 */
		public boolean hasMore =  true;
		public RecyclerView recyclerView;
		/**
		 * Set just before launching the settings screen so that onSettingsResult reloads only for
		 * that launch.
		 */
		public boolean returnedFromSettings = false;
		public ImageView rightImageView;
		public SwipeRefreshLayout swipeRefreshLayout ;
		public ArrayList<SearchUserEntity> users = new ArrayList<SearchUserEntity>();
		public final UserListHandler handler = new UserListHandler(this);
		public  ActivityResultLauncher<Intent> settingsLauncher;

		/**
		 * Runs the reload (what 1) and location (what 3) steps on the main thread; the activity is
		 * held weakly, and messages arriving after it is collected are dropped.
		 */
		public static class UserListHandler extends Handler {
				public final WeakReference<UserListActivity> activityRef;
				public UserListHandler(UserListActivity activity) {
						activityRef = new WeakReference<>(activity);
				}
				@Override
				public void handleMessage(Message msg) {
						UserListActivity activity = activityRef.get();
						if(activity == null){
								return;
						}
						if (msg.what == 3) {
								// locating is cleared before requestLocation so a flag left over
								// from an earlier lookup cannot block this one.
								activity.locating = false;
								activity.requestLocation();
						} else if(msg.what == 1) {
								// Resets paging before fetching the first page; clearing loading
								// keeps loadUsers from skipping the request. E.g. after scrolling
								// to page 4, a reload sets page back to 1 and scrolls to the top.
								activity.loading = false;
								activity.page = 1;
								activity.hasMore = true;
								if(activity.layoutManager != null)
										activity.layoutManager.scrollToPosition(0);
								// 经纬度为0时，先获取定位
								if (APP.playbackRate == 0 && APP.volumeLevel == 0) {
										// The list is then loaded from onLocationResult when the
										// lookup ends, whether or not a position was found.
										activity.handler.sendEmptyMessage(3);
								}else {
										// Shows the spinner for the load; the loadUsers callbacks
										// hide it again.
										activity.swipeRefreshLayout.setRefreshing(true);
										activity.loadUsers(activity.page);
								}
						}
				}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.activity_user_list);
				// Pads the root view by the system bar insets so content is not drawn under the
				// bars.
				ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), UserListActivity::applyWindowInsets);
				//初始化设置页面结果
				settingsLauncher = registerForActivityResult(
								new ActivityResultContracts.StartActivityForResult(),
								this::onSettingsResult);

				// Restores the saved filter; if the JSON cannot be parsed, obj stays null and both
				// filters keep their empty defaults.
				String searchConditionStr = APP.getCurrentActivity.getSearchFriendCondition();
				if (!TextUtils.isEmpty(searchConditionStr)) {
						JSONObject obj = null;
						try {
								obj = new JSONObject(searchConditionStr);
						} catch (JSONException e) {
						}

						if (obj != null) {
								sex = obj.optString("sex");
								sayLanguage = obj.optString(("say_language"));
						}
						if (TextUtils.isEmpty(sex)) {
								sex = "";
						}

						if (TextUtils.isEmpty(sayLanguage)) {
								sayLanguage = "";
						}
				}
				// Views are created before listeners are attached and before the reload, whose
				// handler uses layoutManager and swipeRefreshLayout.
				initViews();
				setListeners();
				if (!EventBus.getDefault().isRegistered(this)) {
						EventBus.getDefault().register(this);
				}

				// The first load takes the same handler path as every later reload.
				triggerReload();
		}


		private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
				Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
				view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
				return insets;
		}
		@Override
		public void onDestroy() {
				super.onDestroy();
				if(locationHelper != null){
						locationHelper.stop();
				}
				// Drops pending reload and location messages so none of them run after
				// destruction.
				if (handler != null) {
						handler.removeCallbacksAndMessages(null);
				}
				EventBus.getDefault().unregister(this);
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				// An empty or short result array is treated like a refusal.
				if (permissions.length == 0 || grantResults.length < permissions.length) {
						showLocationPermissionDialog();
						return;
				}
				if (requestCode == ScreenUtils.LOCATION_REQUEST_CODE) { // 定位权限申请
						// One granted entry is enough to reload, e.g. two permissions with only
						// the second granted still reload; the dialog appears only when none is
						// granted.
						for (int i = 0; i < permissions.length; i++) {
								if (grantResults[i] == PackageManager.PERMISSION_GRANTED) { // 权限授予成功
										triggerReload();
										return;
								}
						}
						showLocationPermissionDialog();
				}
		}
		/**
		 * 定位权限未授予时弹窗，引导前往设置页授权，取消则退出页面
		 */
		private void showLocationPermissionDialog(){
				// No dialog is shown once the activity is destroyed.
				if(isActivityDestroyed()) return;
				String permissionMessage = getString(R.string.apply_location_permission_content);
				DialogBuilder.getInstance().show(this, getString(R.string.apply_location_permission), permissionMessage, getString(R.string.cancel), 0, getString(R.string.setting), 0, new DialogBuilder.DialogListener() {
						
						@Override
						public void onClick(int which) {
								// Index 1 opens settings; any other index, including cancel,
								// finishes the activity.
								if (which == 1) {
										// 前往设置
										UserListActivity.this.returnedFromSettings = true;
										Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

										// Targets this app's own details page in system settings.
										Uri uri = Uri.fromParts("package", getPackageName(), null);
										intent.setData(uri);
										settingsLauncher.launch(intent);
								} else {
										// 取消，退出界面
										UserListActivity.this.finish();
								}
						}
				});
		}
		
		/**
		 * Gets one position through LocationTracker and hands it to onLocationResult, which starts
		 * page 1. If the tracker cannot start, or an earlier attempt has already run, it proceeds
		 * with null.
		 */
		public final void requestLocation() {
				if (locating) return;
				if ( locationFailed ) {
						onLocationResult(null);
						return;
				}
				locating = true;
				if (isActivityDestroyed()) return;
				// ** 请求定位
				if (locationHelper == null)
						locationHelper = new LocationTracker();
				if (!locationHelper.start(this, new LocationTracker.LocationFoundListener() {
						@Override
						public void onLocationFound(Location location) {
								locationFailed = true;
								onLocationResult(location);
						}
				})) {
						locationFailed = true;
						onLocationResult(null);
				}
		}
		/**
		 * A null location keeps the coordinates already in APP; either way the list reloads from
		 * page 1, so a failed lookup still shows results.
		 */
		public final void onLocationResult(Location location) {
				locating = false;
				if (location != null) {
						// APP.sessionId is stamped with the current time in seconds only when a
						// position arrives.
						APP.sessionId = ScreenUtils.getCurrentTimeSeconds();
						// 成功
						APP.volumeLevel = location.getLatitude();
						APP.playbackRate = location.getLongitude();
				}
				loading = false;
				page = 1;
				hasMore = true;
				swipeRefreshLayout.setRefreshing(true);
				loadUsers(page);
		}
		
		@Subscribe(threadMode = ThreadMode.MAIN)
		public void intEventBus(PacketType msg) {
				if (msg == null || isActivityDestroyed())
						return;
				
				switch (msg.minor) {
						case 184: {
								// Walks backwards so removals do not shift entries still to be
								// visited. E.g. statuses [1,0,1] remove index 2, then index 0,
								// leaving one user.
								int i = users.size() - 1;
								boolean refesh = false;
								while (i >= 0) {
										SearchUserEntity user = users.get(i);
										if (TextUtil.toIntOrZero(user.status) == 1) {
												users.remove(user);
												refesh = true;
										}
										i--;
								}
								// The adapter is refreshed only when something was removed.
								if (adapter != null && refesh)
										adapter.setUsers(users);
						}
						break;
						default:
				}
		}

		/**
		 * 替代onActivityResult用于前往设置页返回的回调
		 */
		public final void onSettingsResult(ActivityResult result){
				// 从设置页返回后重新加载
				if (returnedFromSettings) {
						// The flag is cleared first so a later result does not trigger another
						// reload.
						returnedFromSettings = false;
						triggerReload();
				}
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void searchCustEventBus(StringPair strPair) {
				// Takes first as sex and second as language, saves them as the same JSON that
				// onCreate reads, then reloads from page 1.
				if (strPair == null) return;
				sex = strPair.first;
				sayLanguage = strPair.second;
				// A null or empty value becomes "", so neither the request nor the saved JSON
				// carries null.
				if (TextUtils.isEmpty(sex)) {
						sex = "";
				}

				if (TextUtils.isEmpty(sayLanguage)) {
						sayLanguage = "";
				}
				JSONObject obj = new JSONObject();
				try {
						obj.put("sex", sex);
						obj.put("say_language", sayLanguage);
						APP.getCurrentActivity.setSearchFriendCondition(obj.toString());
				} catch (JSONException e) {
				}
				triggerReload();
		}

		public final void triggerReload() {
				// Message 1 resets paging and starts a fresh load on the main thread.
				handler.sendEmptyMessage(1);
		}

		public void loadUsers(final int page) {
				if (loading)
						return;
				loading = true;
				// Captured by the callbacks and compared with requestSerial when the reply
				// arrives.
				final int serial = ++requestSerial;
				
				SearchUserRequest stpd = new SearchUserRequest(page, sex, "", sayLanguage, "" + APP.playbackRate, "" + APP.volumeLevel, "0");
		
				RequestManager.getInstance().submitUrl(new TextRequestBuilder(UserListActivity.this, stpd).setMaxLength(0), new RequestCallback() {
						
						@Override
						public void onProgress(Object target, long total, long current, String url) {
						}
						
						@Override
						public void onSuccess(Object target, ApiResponse response, boolean fromLocalCache, String raw) {
								// Callbacks get the activity as target and give up if it is
								// destroyed or a newer request was sent, leaving loading to that
								// newer request.
								if(!(target instanceof UserListActivity)) return;
								UserListActivity activity = (UserListActivity)target;
								if(activity.isActivityDestroyed()) return;
								if(serial != activity.requestSerial) return;
								activity.loading = false;
								
								SearchUserRequest usersResponse = (SearchUserRequest) response;
								if ( usersResponse != null && usersResponse.code == ApiResponse.CODE_SUCCESS) {
										if (usersResponse.users != null && usersResponse.users.size() > 0) {
												// Page 1 replaces the whole list, so a refresh drops
												// old rows; later pages are only appended through
												// the adapter.
												if (activity.page == 1) {
														users.clear();
														users.addAll(usersResponse.users);
														if(activity.adapter != null) {
																activity.adapter.setUsers(users);
														}
												} else {
														if(activity.adapter != null) {
																activity.adapter.addUsers(usersResponse.users);
														}
												}
												if(activity.adapter != null) activity.adapter.finishLoading();
												hasMore = true;
												swipeRefreshLayout.setRefreshing(false);
												// page advances only after a non-empty page, so a
												// failed request retries the same page on the next
												// scroll.
												activity.page++;
										} else {
												// 当前页无内容
												hasMore = false;
												// An empty first page clears the list so results
												// from an earlier filter do not stay visible.
												if (activity.page == 1) {
														users.clear();
														if (activity.adapter != null) activity.adapter.setUsers(users);
												}
												if (activity.adapter != null){
														activity.adapter.showNoMore();
												}
												swipeRefreshLayout.setRefreshing(false);
										}
								} else {
										// 返回失败
										if (activity.adapter != null) {
												// On an error code, page and hasMore are left
												// unchanged, so scrolling to the end asks for the
												// same page again.
												activity.adapter.finishLoading();
										}
										swipeRefreshLayout.setRefreshing(false);
								}
								
						}
						
						@Override
						public void onFailure(Object target, boolean fromLocalCache, String onError, String url) {
								if(!(target instanceof UserListActivity)) return;
								UserListActivity activity = (UserListActivity)target;
								if(activity.isActivityDestroyed()) return;
								if(serial != activity.requestSerial) return;
								// A network failure keeps page unchanged, so the next scroll to
								// the end retries it.
								activity.loading = false;
								
								if (activity.adapter != null)
										activity.adapter.finishLoading();
								swipeRefreshLayout.setRefreshing(false);
						}
				});
		}

		public void setListeners() {
				findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
								UserListActivity.this.finish();
						}
				});

				recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
						@Override
						public void onChildViewAttachedToWindow(@NonNull View view) {
						}

						@Override
						public void onChildViewDetachedFromWindow(@NonNull View view) {
						}
				});
				
				recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
						@Override
						public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
								super.onScrollStateChanged(recyclerView, newState);
								// Fetches the next page once scrolling stops with the last item
								// visible; loadUsers' loading guard prevents duplicate requests.
								if (newState == RecyclerView.SCROLL_STATE_IDLE) {
										// 分页加载
										if (!hasMore)
												return;
										int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
										if (layoutManager.getChildCount() > 0 && lastVisibleItem >= layoutManager.getItemCount() - 1) {
												// The footer spinner is used from page 2 on, since
												// page 1 uses the pull-to-refresh spinner.
												if (adapter != null && page > 1)
														adapter.showLoadingMore();
												loadUsers(page);
										}
								}
						}
				});

				rightImageView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
								if (TextUtils.isEmpty(sex)) {
										sex = "";
								}

								if (TextUtils.isEmpty(sayLanguage)) {
										sayLanguage = "";
								}
								// Passes the current filter to SearchCustConditionActivity under
								// the same keys used in the saved JSON.
								Intent intent = new Intent(UserListActivity.this, SearchCustConditionActivity.class);
								Bundle bundle = new Bundle();
								//Bundle 为value，存储的都是有关数据的实例(而不是类本身)
								bundle.putString("sex", sex);
								bundle.putString("say_language",  sayLanguage);

								intent.putExtras(bundle);
								startActivity(intent);
						}
				});
		}

		public void initViews() {
				((ASWTextView) findViewById(R.id.middleTextView)).setText(R.string.recommend);
				swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
				swipeRefreshLayout.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(this, R.color.ItemBgColor));
				swipeRefreshLayout.setColorSchemeResources(R.color.NormalColor);
				swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
						@Override
						public void onRefresh() {
								// Clearing loading lets a pull-to-refresh override a request still
								// in flight; that older reply is then dropped by the serial check.
								loading = false;
								handler.sendEmptyMessage(1);
						}
				});
				rightImageView = (ImageView) findViewById(R.id.rightImageView);
				
				recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
				layoutManager = new LinearLayoutManager(this);
				// 设置布局管理器
				layoutManager.setOrientation(RecyclerView.VERTICAL);
				recyclerView.setLayoutManager(layoutManager);
				adapter = new UserListAdapter(this);
				// Shown by showNoMore when a page comes back empty.
				adapter.setNoMoreText(getString(R.string.show_all_content));
				recyclerView.setAdapter(adapter);
				
				// The spinner stays until the first load's callback hides it.
				swipeRefreshLayout.setRefreshing(true);
		}
}
