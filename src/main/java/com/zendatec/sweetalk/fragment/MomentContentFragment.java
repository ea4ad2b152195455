/*
 * Shows a paged list of moment entries for one category, or for one customer on a detail page, in
 * a RecyclerView, and fetches each page from the server with MomentsListRequest. onCreate reads
 * the arguments, and onCreateView inflates the view once; the first load only starts in
 * initIfVisible, once the view exists and setUserVisibleHint has reported the fragment visible.
 * loadMoments shares page, lastId, hasMore, isLoading and entities with the scroll listener and
 * the MsgReceiver: page 1 replaces the list, later pages append to it, and a guard flag prevents
 * overlapping requests. Broadcasts registered on the host activity drive reloads, in-place updates
 * and removals, and the idle-scroll handler pages further and stops audio for rows leaving the
 * screen.
 */
package com.zendatec.sweetalk.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import cache.CacheManager;
import com.alvotor.callback.RequestCallback;
import app.util.ScreenUtils;
import com.alvotor.json.JsonBuilder;
import com.alvotor.media.MediaPlayerManager;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import app.db.ChatDao;
import com.zendatec.sweetalk.listener.RefreshListener;
import com.zendatec.sweetalk.moments.MomentActionListener;
import com.zendatec.sweetalk.moments.MomentsEntity;
import app.valrara.MomentsListRequest;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.json.JSONException;

public class MomentContentFragment extends Fragment {
	private Activity activity;
	private View rootView;
	private ImageView noNetworkImageView;
	private RefreshListener callback;
	/**
	 * Created lazily on the first "more" click in setupAdapter and reused afterwards;
	 * onActivityResult forwards results only once it exists.
	 */
	public MomentPopMenu popMenu;
	public View popMenuBgView;
	public View loadingView;
	private TextView updateCountTextView;
	private LinearLayoutManager layoutManager;
	private RecyclerView recyclerView;
	private MomentsAdapter adapter;
	/**
	 * Set at the start of loadMoments and cleared in its callbacks; while true it blocks new
	 * requests, scroll paging and the connectivity reload.
	 */
	private boolean isLoading = false;
	/**
	 * Becomes the very list returned by a successful page-1 response; for category "2" it is first
	 * seeded from the local ChatDao cache in initIfVisible.
	 */
	private ArrayList<MomentsEntity> entities = new ArrayList<MomentsEntity>();
	/**
	 * One-based page number sent with each request; refresh paths reset it to 1, and each
	 * successful non-empty response increments it.
	 */
	private int page = 1;
	private ChatDao cache = new ChatDao();
	private MsgReceiver msgReceiver = null;
	private String categoryId = "";
	/**
	 * Paging cursor holding the infoId of the last entry in the latest response whose displayType
	 * is outside 5–9; refresh paths reset it to "0".
	 */
	private String lastId = "0";
	private String custId = "";
	private boolean isDetailPage = false;
	/**
	 * needsInit, userVisible and viewCreated together gate initIfVisible so the first load runs
	 * once, only after both the view and visibility are known.
	 */
	private boolean needsInit = true;
	private boolean userVisible = false;
	private boolean viewCreated = false;
	/**
	 * Cleared when a response carries no moments, which stops scroll paging; a successful page-1
	 * response sets it back to true.
	 */
	private boolean hasMore = true;
	/**
	 * "1" only when categoryId is "1" (set in onCreate), otherwise "0"; it is sent with every list
	 * request.
	 */
	private String videoFlag = "0";

	/**
	 * updateTime and updateId stay "0" within this class and are passed to newest() on each
	 * request.
	 */
	private String updateTime = "0";
	private String updateId = "0";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getString returns null for a missing key, so the checks below turn absent values into ""
		// and later equalsIgnoreCase calls cannot throw.
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			categoryId = bundle.getString("category_id");
			custId = bundle.getString("cust_id");
			isDetailPage = bundle.getBoolean("is_detail_page");
		}
		if (categoryId == null) {
			categoryId = "";
		}
		if (custId == null) {
			custId = "";
		}
		if (categoryId.equalsIgnoreCase("1")) {
			videoFlag = "1";
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is cached across view recreations, so initViews, the first init attempt
		// and receiver registration run once per fragment instance.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.activity_moments_content,
					null);
			loadingView = rootView.findViewById(R.id.dynamic_loading);
			viewCreated = true;
			initViews();
			// Covers the case where the visibility hint arrived before the view existed.
			initIfVisible();
			// Needs activity, which onAttach sets before onCreateView, so the receiver registers
			// here.
			registerReceiver();
		}
		// The cached view may still sit in the previous container, and a view with a parent cannot
		// be added again, so it is detached before being returned.
		ViewGroup p = (ViewGroup) rootView.getParent();
		if (p != null) {
			p.removeView(rootView);
		}
		return rootView;
	}

	/**
	 * Callers reset page and lastId first, so this broadcast precedes a fresh first-page load.
	 */
	private void sendRefreshAndLoad() {
		if (activity != null) {
			Intent intent = new Intent(
					"com.zendatec.sweetalk.REFRESH_STORY_ACTION");
			activity.sendBroadcast(intent);
		}
		loadMoments();
	}

	/**
	 * Only the layout manager is set here; the adapter is attached later by setupAdapter, normally
	 * after the first response.
	 */
	public void initViews() {
		this.updateCountTextView = (TextView) rootView
				.findViewById(R.id.updateCountTV);
		this.noNetworkImageView = (ImageView) rootView
				.findViewById(R.id.noNetWorkImgView);
		this.popMenuBgView = rootView.findViewById(R.id.popMenuBgView);
		this.recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
		this.layoutManager = new LinearLayoutManager(this.activity);
		this.layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		this.recyclerView.setLayoutManager(this.layoutManager);
	}

	/**
	 * handleMessage does nothing; the handler only posts the delayed hide of the update tip and is
	 * bound to the looper of the thread that builds the fragment.
	 */
	private Handler uiHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
		}
	};
	
	/**
	 * Passed to the adapter so item views can start activities, show or hide the mask and loading
	 * view, and trigger sharing through this fragment.
	 */
	MomentActionListener momentListener = new MomentActionListener(){

		@Override
		public void launch(Intent i) {
			launchActivity(i);
		}

		@Override
		public void showMask() {
			// The mask is made visible before the 0→1 fade so the animation can be seen;
			// fill-after keeps it opaque when the fade ends.
			popMenuBgView.setVisibility(View.VISIBLE);
			AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
			alphaAnimation.setDuration(200);
			alphaAnimation.setFillAfter(true);
			alphaAnimation.setStartOffset(100);
			alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					popMenuBgView.setVisibility(View.VISIBLE);
				}
			});
			
			popMenuBgView.clearAnimation();
			popMenuBgView.setAnimation(alphaAnimation);
			alphaAnimation.startNow();
		}

		@Override
		public void hideMask() {
			// Fades 1→0 after a 100 ms offset and sets the mask GONE only when the fade ends, so
			// it disappears smoothly and then stops taking touches.
			AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
			alphaAnimation.setDuration(200);
			alphaAnimation.setFillAfter(true);
			alphaAnimation.setStartOffset(100);
			alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					popMenuBgView.setVisibility(View.GONE);
				}
			});
			
			popMenuBgView.clearAnimation();
			popMenuBgView.setAnimation(alphaAnimation);
			alphaAnimation.startNow();
		}

		@Override
		public void onEvent() {
		}

		@Override
		public void showLoading() {
			loadingView.setVisibility(View.VISIBLE);
		}

		@Override
		public void hideLoading() {
			loadingView.setVisibility(View.GONE);
		}

		@Override
		public void share(String infoKey, String content, String picUrl,
				String custId) {
			// Sharing is skipped without a host listener; the action stored in APP.shareAction
			// depends on isDetailPage, and a JSON failure returns before the callback runs.
			if (callback != null) {
				if (isDetailPage) {
					APP.shareAction = "com.zendatec.sweetalk.SHARE_MOMENT_USER_DETAIL_ACTION";
				} else {
					APP.shareAction = "com.zendatec.sweetalk.SHARE_MOMENTS_ACTION";
				}
				JsonBuilder infoObj = new JsonBuilder();
				try {
					infoObj.putValue("share", "share_moment");
					infoObj.putValue("info_key", infoKey);
					infoObj.putValue("content", content);
					infoObj.putValue("pic_url", picUrl);
					infoObj.putValue("cust_id", custId);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				callback.onFragmentEvent(infoObj.toString(), 0);
			}
		}};
	/**
	 * Does nothing once detached, because onDetach clears activity.
	 */
	private void launchActivity(Intent intent) {
		if (activity != null) {
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.fade_out,
					R.anim.fade_in);
		}
	}

	/**
	 * 当滑动指向底部的时候，加载新的item
	 */
	public void addScrollListener() {
		// All of this runs only when scrolling settles at state 0 (idle); other states are
		// ignored.
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView,
					int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				switch (newState) {
				case 0:
					if (!isLoading) {
						// 底部
						int lastItemPosition = layoutManager
								.findLastVisibleItemPosition();
						// Pages only when children are laid out, the last adapter item is visible
						// and the list is longer than what is on screen. Example: with 20 items, 5
						// children and last visible position 19 it loads; with 4 items all shown
						// it does not.
						if (layoutManager.getChildCount() > 0
								&& lastItemPosition >= layoutManager
										.getItemCount() - 1
								&& layoutManager.getItemCount() > layoutManager
										.getChildCount()) {
							if (hasMore) {
								if (adapter != null) {
									// The loading footer is shown before the request so the user
									// sees progress at the bottom.
									adapter.showLoadingMore();
								}
								loadMoments();
							}
						}
					}
					int firstPosition = layoutManager
							.findFirstVisibleItemPosition();
					int firstComPosition = layoutManager
							.findFirstCompletelyVisibleItemPosition();
					int lastPosition = layoutManager
							.findLastVisibleItemPosition();
					int lastComPosition = layoutManager
							.findLastCompletelyVisibleItemPosition();
					// for 滑出界面停止播放
					for (int i = firstPosition; i < firstComPosition; i++) {
						int index = i - firstPosition;
						View childView = recyclerView.getChildAt(index);
						if (childView != null
								&& childView.getTag() instanceof MomentsAdapter.PlayableViewHolder) {
							MomentsAdapter.PlayableViewHolder startInflaterView = (MomentsAdapter.PlayableViewHolder) childView.getTag();
							if (startInflaterView.entity != null
									&& startInflaterView.entity.second > 0) {
								if (MediaPlayerManager.getInstance().currentKey != null
										&& startInflaterView.entity.infoKey != null
										&& MediaPlayerManager.getInstance().currentKey
												.equalsIgnoreCase(startInflaterView.entity.infoKey)) {
									MediaPlayerManager.getInstance().stop();
									MediaPlayerManager.getInstance().currentKey = "";
									startInflaterView.stopAnimation();
									startInflaterView.playState = 1;
									startInflaterView.progressBar.setProgress(0);
									startInflaterView.playButton
											.setImageResource(R.drawable.ic_dynamic_play);
								}
							}
						}
					}
					// Same handling for rows cut off at the bottom, from just past the last fully
					// visible row to the last visible one.
					for (int i = lastComPosition + 1; i <= lastPosition; i++) {
						int index = i - firstPosition;
						View childView = recyclerView.getChildAt(index);
						if (childView != null
								&& childView.getTag() instanceof MomentsAdapter.PlayableViewHolder) {
							MomentsAdapter.PlayableViewHolder startInflaterView = (MomentsAdapter.PlayableViewHolder) childView.getTag();
							if (startInflaterView.entity != null
									&& startInflaterView.entity.second > 0) {
								if (MediaPlayerManager.getInstance().currentKey != null
										&& startInflaterView.entity.infoKey != null
										&& MediaPlayerManager.getInstance().currentKey
												.equalsIgnoreCase(startInflaterView.entity.infoKey)) {
									MediaPlayerManager.getInstance().stop();
									MediaPlayerManager.getInstance().currentKey = "";
									startInflaterView.stopAnimation();
									startInflaterView.playState = 1;
									startInflaterView.progressBar.setProgress(0);
									startInflaterView.playButton
											.setImageResource(R.drawable.ic_dynamic_play);
								}
							}
						}
					}
					// Widens the range by one on each side but keeps it inside the visible range.
					// Example: first=3, firstCom=4, lastCom=8, last=9 gives 3..9.
					firstComPosition = firstComPosition - 1 < firstPosition ? firstComPosition
							: firstComPosition - 1;
					lastComPosition = lastComPosition + 1 > lastPosition ? lastComPosition
							: lastComPosition + 1;
					// 刷新ItemView刷新视频区域
					for (int i = firstComPosition; i <= lastComPosition; i++) {
						int index = i - firstComPosition;
						View childView = recyclerView.getChildAt(index);
						// The holder type stored in the view tag decides which media views get
						// redrawn.
						if (childView != null) {
							if (childView.getTag() instanceof MomentsAdapter.SingleMediaViewHolder) {
								((MomentsAdapter.SingleMediaViewHolder) childView.getTag()).mediaView.invalidate();
							} else if (childView.getTag() instanceof MomentsAdapter.DoubleMediaViewHolder) {
								((MomentsAdapter.DoubleMediaViewHolder) childView.getTag()).firstView.invalidate();
								((MomentsAdapter.DoubleMediaViewHolder) childView.getTag()).secondView.invalidate();
							} else if (childView.getTag() instanceof MomentsAdapter.TripleMediaViewHolder) {
								((MomentsAdapter.TripleMediaViewHolder) childView.getTag()).firstView.invalidate();
								((MomentsAdapter.TripleMediaViewHolder) childView.getTag()).secondView.invalidate();
								((MomentsAdapter.TripleMediaViewHolder) childView.getTag()).thirdView.invalidate();
							} else if (childView.getTag() instanceof MomentsAdapter.TripleMediaAltViewHolder) {
								((MomentsAdapter.TripleMediaAltViewHolder) childView.getTag()).firstView.invalidate();
								((MomentsAdapter.TripleMediaAltViewHolder) childView.getTag()).secondView.invalidate();
								((MomentsAdapter.TripleMediaAltViewHolder) childView.getTag()).thirdView.invalidate();
							} else if (childView.getTag() instanceof MomentsAdapter.QuadMediaViewHolder) {
								((MomentsAdapter.QuadMediaViewHolder) childView.getTag()).firstView.invalidate();
								((MomentsAdapter.QuadMediaViewHolder) childView.getTag()).secondView.invalidate();
								((MomentsAdapter.QuadMediaViewHolder) childView.getTag()).thirdView.invalidate();
								((MomentsAdapter.QuadMediaViewHolder) childView.getTag()).fourthView.invalidate();
							} else if (childView.getTag() instanceof MomentsAdapter.QuadMediaAltViewHolder) {
								((MomentsAdapter.QuadMediaAltViewHolder) childView.getTag()).firstView.invalidate();
								((MomentsAdapter.QuadMediaAltViewHolder) childView.getTag()).secondView.invalidate();
								((MomentsAdapter.QuadMediaAltViewHolder) childView.getTag()).thirdView.invalidate();
								((MomentsAdapter.QuadMediaAltViewHolder) childView.getTag()).fourthView.invalidate();
							}
						}
					}
					break;

				default:
					break;
				}
			}
		});
	}

	/**
	 * Requires a non-null activity; the adapter wraps the current entities list, and getResources
	 * is only used while added because it needs an attached fragment.
	 */
	public void setupAdapter() {
		if (activity != null) {
			this.adapter = new MomentsAdapter(activity, this.entities,
					this.momentListener, custId, categoryId);
			if (isAdded()) {
				this.adapter.setShowAllText(getResources().getString(R.string.show_all_content));
			}
			this.recyclerView.setAdapter(this.adapter);

			adapter.setOnMoreClickListener(new MomentsAdapter.OnMoreClickListener() {
				
				@Override
				public void onMoreClick(String cust_id) {
					// Created on first use with this fragment and activity, then reused for later
					// clicks.
					if (popMenu == null) {
						popMenu = new MomentPopMenu(MomentContentFragment.this, activity);
						popMenu.init();
					}
					popMenu.show(cust_id);
				}
			});

			adapter.setOnLoadInterestListener(new MomentsAdapter.OnLoadInterestListener() {
				
				@Override
				public void onLoadInterest(final MomentsAdapter.InterestItem item) {
					// loading is set before the request and cleared on failure, or on success
					// while still added; the item's page advances only when a non-empty list comes
					// back.
					item.loading = true;
					InterestPersonRequest r = new InterestPersonRequest(
							item.page, "");
					RequestManager.getInstance().submitUrl(
							new TextRequestBuilder(MomentContentFragment.this, r).setMaxLength(0),
							new RequestCallback() {

								@Override
								public void onSuccess(ApiResponse response,
										boolean success, String msg) {
									if (!isDetached() && isAdded()) {
										InterestPersonRequest r = (InterestPersonRequest) response;
										InterestPersonRequest.InterestPersonResult result = r
												.getResult();
										if (result != null
												&& result.code == ApiResponse.CODE_SUCCESS) {
											if (result.list.size() > 0) {
												item.interestAdapter
														.addData(result.list);
												item.page++;
											}
										}
										item.loading = false;
									}
								}

								@Override
								public void onProgress(long total,
										long current) {

								}

								@Override
								public void onFailure(
										boolean fromCache,
										String msg) {
									item.loading = false;
								}
							});
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		// Frees the shared in-memory cache and unregisters the receiver that registerReceiver
		// added to the activity.
		CacheManager.getInstance().clearMemory();
		if (msgReceiver != null && activity != null) {
			activity.unregisterReceiver(msgReceiver);
		}
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		CacheManager.getInstance().clearMemory();
		super.onLowMemory();
	}

	/**
	 * The early return makes concurrent triggers (scroll, refresh, broadcasts) collapse into one
	 * request at a time.
	 */
	public void loadMoments() {
		if (isLoading) {
			return;
		}
		isLoading = true;
		String savePath = "0";
		// For categories "0", "1" and "2" the newest moment id stored by the current activity goes
		// with the request; any other category sends "0".
		if (categoryId.equalsIgnoreCase("2")) {
			savePath = APP.getCurrentActivity.getNewestMomentId("2");
		} else if (categoryId.equalsIgnoreCase("0")) {
			savePath = APP.getCurrentActivity.getNewestMomentId("0");
		} else if (categoryId.equalsIgnoreCase("1")) {
			savePath = APP.getCurrentActivity.getNewestMomentId("1");
		}
		MomentsListRequest r = new MomentsListRequest(page, categoryId, custId, lastId,
				videoFlag, String.valueOf(APP.longitude), String.valueOf(APP.latitude), "", "").newest(savePath, updateId, updateTime);
		// Caching is turned off for this request.
		r.setUseCache(false);
		RequestManager.getInstance().submitUrl(
				new TextRequestBuilder(this, r).setMaxLength(0),
				new RequestCallback() {

					@Override
					public void onSuccess(ApiResponse response,
							boolean success, String msg) {
						// Results arriving after the fragment left its activity are ignored;
						// isLoading is cleared only inside this branch.
						if (!isDetached() && isAdded()) {
							if (noNetworkImageView != null) {
								noNetworkImageView
										.setImageResource(0);
							}
							// The host receives code 0 when a response arrives, after the code 1
							// sent when a reload starts.
							if (callback != null) {
								callback
										.onFragmentEvent("refreshing", 0);
							}
							MomentsListRequest r = (MomentsListRequest) response;
							MomentsListRequest result = r;
							if (result != null) {
								if (result.code == ApiResponse.CODE_SUCCESS) {
									if (result.moments != null
											&& result.moments.size() > 0) {
										// Scans from the end for the last entry with displayType
										// outside 5–9. Example: types [1,2,6,7] set lastId to the
										// infoId at index 1.
										for (int i = result.moments.size() - 1; i >= 0; i--) {
											MomentsEntity momentEntity = result.moments
													.get(i);
											if (momentEntity.displayType != 5
													&& momentEntity.displayType != 6
													&& momentEntity.displayType != 7
													&& momentEntity.displayType != 8
													&& momentEntity.displayType != 9) {
												lastId = momentEntity.infoId;
												break;
											}
										}
										// On page 1, when the callback's success flag is false,
										// unread counts are reset and a notice is broadcast.
										if (page == 1 && !success) {
											sendNewNoticeBroadcast();
										}

										if (page == 1) {
											// 使用缓存
											ArrayList<MomentsEntity> cacheArrayList = null;
											// For category "2", current entries with momentId > 0
											// and an empty infoId are kept and later put in front
											// of the new first page.
											if (categoryId
													.equalsIgnoreCase("2")) {
												cacheArrayList = new ArrayList<MomentsEntity>();
												for (int i = 0; i < entities
														.size(); i++) {
													MomentsEntity entity = entities
															.get(i);
													if (entity.momentId > 0
															&& TextUtils.isEmpty(entity.infoId)) {
														cacheArrayList
																.add(entity);
													}
												}
											}

											if (!success) {
												// The first entry's updateCount is shown as a tip
												// only when this fragment's category is the app's
												// current one.
												if (result.moments.get(0).updateCount > 0
														&& categoryId != null
														&& categoryId
																.equalsIgnoreCase(APP.currentCategoryId
																		+ "")) {
													// 显示新动态条数提示
													showUpdateTip(result.moments
															.get(0).updateCount);
												}

												int size = result.moments.size();
												// The first entry outside displayType 5–9 is stored
												// as the newest id for this category, which the next
												// request sends as savePath.
												for (int i = 0; i < size; i++) {
													MomentsEntity momentEntity = result.moments
															.get(i);
													if (momentEntity.displayType != 5
															&& momentEntity.displayType != 6
															&& momentEntity.displayType != 7
															&& momentEntity.displayType != 8
															&& momentEntity.displayType != 9) {
														if (categoryId
																.equalsIgnoreCase("0")) {
															APP.getCurrentActivity
																	.setNewestMomentId("0", momentEntity.infoId);
														} else if (categoryId
																.equalsIgnoreCase("2")) {
															APP.getCurrentActivity
																	.setNewestMomentId("2", momentEntity.infoId);
														} else if (categoryId
																.equalsIgnoreCase("1")) {
															APP.getCurrentActivity
																	.setNewestMomentId("1", momentEntity.infoId);
														}
														break;
													}
												}
											}
											if (cacheArrayList != null) {
												result.moments
														.addAll(
																0,
																cacheArrayList);
											}
											// entities now refers to the response list, so later
											// edits to either list are shared.
											entities = result.moments;
											hasMore = true;
											if (adapter != null) {
												adapter
														.setData(result.moments);
											} else {
												setupAdapter();
											}
										} else {
											// Pages after the first are appended to what the
											// adapter already holds.
											adapter
													.appendData(result.moments);
										}
										if (adapter != null) {
											adapter.finishLoading();
										}
										page++;
									} else {
										// An empty response shows the empty state on page 1 and
										// always ends paging with the no-more footer.
										if (page == 1) {
											if (adapter != null) {
												adapter.showEmpty();
											} else {
												setupAdapter();
											}
										}
										hasMore = false;
										if (adapter != null) {
											adapter.showNoMore();
										}
									}
								}
							}
							isLoading = false;
						}
					}

					@Override
					public void onProgress(long total, long current) {

					}

					@Override
					public void onFailure(boolean fromCache,
							String msg) {
						if (!isDetached() && isAdded()) {
							// A toast is shown only when the failure reports fromCache as true.
							if (fromCache) {
								APP.getInstance()
										.showToast(msg);
							}
							if (callback != null) {
								callback
										.onFragmentEvent("refreshing", 0);
							}
							if (adapter != null) {
								adapter.finishLoading();
							}
							isLoading = false;
						}
					}
				});
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing activity makes later async callbacks and listener actions skip activity work.
		this.activity = null;
	}

	/**
	 * From API 23 the framework calls this overload; the SDK check in the Activity overload keeps
	 * bindContext from running twice on those versions.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		bindContext(context);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			bindContext(activity);
		}
	}

	/**
	 * The host activity must implement RefreshListener, otherwise this cast throws a
	 * ClassCastException.
	 */
	protected void bindContext(Context context) {
		if (context instanceof Activity) {
			this.activity = (Activity) context;
			this.callback = (RefreshListener) context;
		}
	}

	/**
	 * Registers once per instance, and only while attached; onDestroy unregisters it.
	 */
	private void registerReceiver() {
		if (msgReceiver == null && activity != null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.zendatec.sweetalk.PUBLISH_MOMENT_ACTION");
			intentFilter.addAction("com.zendatec.sweetalk.UPDATE_INFO");
			intentFilter.addAction("com.zendatec.sweetalk.DELETE_INFO");
			intentFilter.addAction("com.zendatec.sweetalk.REFRESH_MOMENTS_ACTIONS");
			intentFilter.addAction("com.zendatec.sweetalk.FOLLOW_CUST_ACTION");
			intentFilter.addAction("com.zendatec.sweetalk.SHARE_SWEETALK_ACTION");
			intentFilter.addAction("com.zendatec.sweetalk.CONVERT_VIDEO_RESULT_ACTION");
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			msgReceiver = new MsgReceiver();
			activity.registerReceiver(msgReceiver, intentFilter);
		}
	}

	/**
	 * Does nothing unless added, not detached and the view exists; outside a detail page it also
	 * needs this category to be the current one. It then stops playback, scrolls to the top,
	 * resets paging and reloads.
	 */
	public void refresh() {
		if (!isAdded()) {
			return;
		}

		if (isDetached()) {
			return;
		}
		if (recyclerView != null) {
			if (!isDetailPage) {
				if (categoryId != null
						&& !categoryId.equalsIgnoreCase(APP.currentCategoryId + "")) {
					return;
				}
				if (callback != null) {
					callback.onFragmentEvent("refreshing", 1);
				}
			}
			MediaPlayerManager.getInstance().stop();
			if (adapter != null) {
				adapter.stopPlay();
			}
			this.layoutManager.scrollToPosition(0);
			page = 1;
			lastId = "0";
			sendRefreshAndLoad();
		}
	}

	/**
	 * Dispatches on the intent action; every handled action acts only on this fragment's adapter
	 * and paging state.
	 */
	public class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				// 网络状态切换变化
				if (!isDetached() && isAdded() && activity != null) {
					// Without network the placeholder image shows only when the list is empty;
					// once the network returns, an empty list reloads from page 1 if it is not
					// loading and the view is created and visible.
					if (!ScreenUtils.isNetworkValidated(
							activity)) {
						// 无网络
						if (noNetworkImageView != null
								&& (adapter == null || adapter
										.getItemCount() == 0)) {
							noNetworkImageView
									.setImageResource(R.drawable.ic_no_network);
						}
					} else {
						// 有网络
						// 刷新数据
						if (noNetworkImageView != null) {
							noNetworkImageView.setImageResource(0);
						}
						if ((adapter == null || adapter.getItemCount() == 0)
								&& !isLoading && viewCreated && userVisible) {
							if (callback != null) {
								callback.onFragmentEvent("refreshing", 1);
							}
							page = 1;
							lastId = "0";
							sendRefreshAndLoad();
						}
					}
				}
			} else if (intent.getAction().equals(
					"com.zendatec.sweetalk.REFRESH_MOMENTS_ACTIONS")) {
				refresh();
			} else if (intent.getAction().equals(
					"com.zendatec.sweetalk.PUBLISH_MOMENT_ACTION")) {
				// 发布了新的分享啦
				if (categoryId == null
						|| categoryId.equalsIgnoreCase("2")) {
					MomentsEntity entity = (MomentsEntity) intent.getExtras().getParcelable(
							"data");
					if (adapter != null && recyclerView != null && entity != null) {
						adapter.addToTop(entity);
						layoutManager.scrollToPosition(0);
					}
				}
			} else if (intent.getAction().equals(
					"com.zendatec.sweetalk.UPDATE_INFO")) {
				// 刷新评论信息
				MomentsEntity entity = (MomentsEntity) intent.getExtras().getParcelable(
						"data");
				// Finds the first entry whose infoKey matches, ignoring case, copies the comment,
				// like, share, gift and view data into it, and redraws the list.
				if (entity != null && adapter != null) {
					for (int i = 0; i < adapter.getItemCount(); i++) {
						MomentsEntity e = adapter.getEntity(i);
						if (e != null
								&& e.infoKey.equalsIgnoreCase(entity.infoKey)) {
							e.comments = entity.comments;
							e.likes = entity.likes;
							e.commentCount = entity.commentCount;
							e.likeCount = entity.likeCount;
							e.isLike = entity.isLike;
							e.shareCount = entity.shareCount;
							e.giftCount = entity.giftCount;
							e.viewCount = entity.viewCount;
							adapter.notifyDataSetChanged();
							break;
						}
					}
				}
			} else if (intent.getAction().equals(
					"com.zendatec.sweetalk.DELETE_INFO")) {
				// Removes only the first entry whose infoKey matches, ignoring case.
				MomentsEntity entity = (MomentsEntity) intent.getExtras().getParcelable(
						"data");
				if (entity != null && adapter != null) {
					for (int i = 0; i < adapter.getItemCount(); i++) {
						MomentsEntity e = adapter.getEntity(i);
						if (e != null
								&& e.infoKey.equalsIgnoreCase(entity.infoKey)) {
							adapter.removeEntity(e);
							break;
						}
					}
				}
			} else if (intent.getAction().equals(
					"com.zendatec.sweetalk.SHARE_SWEETALK_ACTION")) {
				// Only the fragment for the current category passes the share event to its
				// adapter.
				if (categoryId != null &&
						!categoryId.equalsIgnoreCase(APP.currentCategoryId + "")) {
					return;
				}
				if (adapter != null) {
					adapter.onShared();
				}
			} else if (intent.getAction().equals(
					"com.zendatec.sweetalk.CONVERT_VIDEO_RESULT_ACTION")) {
				// For category "2", a type_id of 1 with a non-empty save_path updates the video
				// path of the moment with that id, creating the adapter first if needed.
				if ((categoryId == null || categoryId
						.equalsIgnoreCase("2"))) {
					int typeId = intent.getIntExtra("type_id", 0);
					if (typeId == 1) {
						// 视频转换
						long momentsId = intent.getLongExtra("id", 0);
						String newSavePath = intent.getStringExtra("save_path");
						if (!TextUtils.isEmpty(newSavePath)) {
							if(adapter == null){
								setupAdapter();
							}
							adapter.updateVideoPath(momentsId, newSavePath);
						}
					}
				}
			} else if (intent.getAction().equals(
					"com.zendatec.sweetalk.FOLLOW_CUST_ACTION")) {

				// Reloads from the top only for category "2" (or null), and only when the list is
				// empty.
				if (!isAdded() || isDetached()) {
					return;
				}
				if (recyclerView == null) {
					return;
				}

				if (categoryId != null
						&& !categoryId.equalsIgnoreCase("2")) {
					return;
				}

				if (adapter != null && adapter.getItemCount() > 0) {
					return;
				}

				layoutManager.scrollToPosition(0);
				if (callback != null) {
					callback.onFragmentEvent("refreshing", 1);
				}
				page = 1;
				lastId = "0";
				MomentContentFragment.this.sendRefreshAndLoad();
			}
		}
	}
	
	private void showUpdateTip(int count){
		if (updateCountTextView != null && isAdded()) {
			// MessageFormat puts count into the tip text, which posts a hide after 2000 ms.
			updateCountTextView.setText(MessageFormat.format(getResources().getString(R.string.update_dynamic_tip), count));
			updateCountTextView.setVisibility(View.VISIBLE);
			uiHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					updateCountTextView.setVisibility(View.GONE);
				}
			}, 2000);
		}
	}

	/**
	 * Only true values are recorded, so userVisible never returns to false once set.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			userVisible = isVisibleToUser;
			initIfVisible();
		}
	}

	/**
	 * Runs at most once: needsInit is cleared before loading.
	 */
	private void initIfVisible() {
		if (needsInit && userVisible && viewCreated) {
			needsInit = false;
			if (callback != null) {
				callback.onFragmentEvent("refreshing", 1);
			}
			this.addScrollListener();
			if (categoryId.equalsIgnoreCase("2")) {
				// Cached moments go into entities before the first request; the backward loop then
				// drops entries with publishState 1 without skipping indices as items shift.
				ArrayList<MomentsEntity> cacheArrayList = cache.getMoments();
				if (cacheArrayList != null && cacheArrayList.size() > 0) {
					entities.addAll(cacheArrayList);
				}

				// 移除表示
				for (int i = entities.size() - 1; i >= 0; i--) {
					MomentsEntity entity = entities.get(i);
					if (entity.publishState == 1) {
						entities.remove(i);
					}
				}
			}
			sendRefreshAndLoad();
		}
	}

	/**
	 * Stops audio through the adapter when it exists, otherwise directly through the media player.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (adapter != null) {
			adapter.stopPlay();
		} else {
			MediaPlayerManager.getInstance().stop();
		}
	}

	/**
	 * Only non-detail pages reset the unread count for categories "0", "1" or "2" before
	 * broadcasting the notice.
	 */
	private void sendNewNoticeBroadcast() {
		if (activity != null && !isDetached() && isAdded() && !isDetailPage) {
			if (categoryId.equalsIgnoreCase("1")) {
				APP.getCurrentActivity.setMomentsUnread(1, 0);
			} else if (categoryId.equalsIgnoreCase("0")) {
				APP.getCurrentActivity.setMomentsUnread(0, 0);
			} else if (categoryId.equalsIgnoreCase("2")) {
				APP.getCurrentActivity.setMomentsUnread(2, 0);
			}
			Intent intent = new Intent(
					"com.zendatec.sweetalk.NEW_NOTICE_ACTION");
			activity.sendBroadcast(intent);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for request 1000 passes its "sweets" extra to the pop menu.
		if (resultCode == Activity.RESULT_OK && popMenu != null) {
			if (requestCode == 1000) {
				String oprKey = data.getStringExtra("sweets");
				popMenu.handleResult(oprKey);
			}
		}
	}
}
