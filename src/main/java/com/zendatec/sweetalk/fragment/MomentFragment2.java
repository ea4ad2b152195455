/*
 * Runs the moments screen: a horizontal strip of stories above a two-page pager, where page 0 is
 * the world feed and page 1 is the friend feed, plus a bell, a red-dot counter and a shoot button.
 * onCreateView builds everything once. setupStoryAdapter loads the user's locally saved stories,
 * and refreshStories merges server stories into the shared momentsData. The handler adds freshly
 * captured stories and starts their upload. currentPage decides which list the story adapter
 * shows. Which stories have been viewed is kept in a JSON map persisted to story_read.txt. An
 * activity must be bound through onAttach before views are built, because most steps return early
 * or use the activity field.
 */
package com.zendatec.sweetalk.fragment;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvotor.adapter.ASWFragmentPagerAdapter;
import cache.CacheManager;
import com.alvotor.callback.RequestCallback;
import app.util.ScreenUtils;
import app.util.FileUtils2;
import com.alvotor.config.PathConfig;
import com.alvotor.json.JsonArray;
import com.alvotor.json.JsonBuilder;
import com.alvotor.media.MediaPlayerManager;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import com.alvotor.permission.PermissionHelper;
import com.alvotor.permission.PermissionListener;
import com.alvotor.permission.PermissionSettingPage;
import com.alvotor.ui.ASWSwipeRefreshLayout;
import com.alvotor.ui.NestedScrollLinearLayout;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.CameraVideoParentActivity;
import app.db.ChatDao;
import com.zendatec.sweetalk.listener.RefreshListener;
import app.valrara.MomentTag;
import com.zendatec.sweetalk.moments.MomentPlayVideoActivity;
import com.zendatec.sweetalk.moments.MomentsEntity;
import com.zendatec.sweetalk.moments.MomentsNoticeActivity;
import com.zendatec.sweetalk.moments.StoryInfo;
import com.zendatec.sweetalk.moments.StoryUploader;
import com.zendatec.sweetalk.photo.PhotoItem;
import com.zendatec.sweetalk.share.ShareHelper;
import com.zendatec.sweetalk.widget.dialog.AppDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class MomentFragment2 extends Fragment {
	
	/**
	 * Local store for story entities: setupStoryAdapter reads them with getMoments, and
	 * publishPhotoMoment writes a new one with saveMoment.
	 */
	ChatDao momentsManager = new ChatDao();
	private final int pageCount = 3;
	/**
	 * Holds the two content fragments that are handed to the pager adapter; setupPages clears and
	 * refills it each time it runs.
	 */
	private ArrayList<Fragment> fragments = new ArrayList<>();	
	
	/**
	 * Made visible while a share request is running and hidden again in both share callbacks.
	 */
	public View loadingView;
	
	/**
	 * Set by bindActivity and cleared in onDetach; most callbacks check it for null before
	 * touching views or starting activities.
	 */
	Activity activity;
	/**root view, inflated once and reused**/
	private View rootView;
	
	private RecyclerView storyRecycler;
	
	private LinearLayout headerView;
	private TextView hotText;
	private TextView followText;

    View followLayout;
	View hotLayout;
	private View rightView;

	private TextView redPointText;
	private ImageView redBellIcon;
	/**
	 * A null value means no receiver is registered, and both registerMsgReceiver and onDetach use
	 * it as that flag.
	 */
	private MsgReceiver msgReceiver = null;
	
	private ViewPager contentPager;
	
	private ASWFragmentPagerAdapter pagerAdapter;
	MomentContentFragment worldFragment;
	MomentContentFragment friendFragment;

	private ASWSwipeRefreshLayout swipeRefresh;
	/**
	 * Keeps refreshStories from sending overlapping requests. It is cleared on success, and on
	 * failure only after the 3-second retry delay.
	 */
	private boolean isLoadingStories = false;
	/** 0 represents world tab, 1 represents friend tab **/
	private int currentPage = 0;
	private View indicatorView;
	/**
	 * Width in pixels of the tab indicator. onCreateView sets it to 45dp before initViews and
	 * moveIndicator use it.
	 */
	private int indicatorWidth;
	
	/** callback method「RefreshListener」**/
	private RefreshListener callback;
	
	private ImageView newFriendImage;

    private NestedScrollLinearLayout nestedScrollLayout;

	/** stories data of all custs **/
	private StoryListRequest.StoryListResult momentsData;
	/**
	 * Maps each custId to the updateTime, in seconds, of the last story viewed from that user, as
	 * written by markStoryRead. It is loaded from and saved to story_read.txt in the data
	 * directory.
	 */
	private JsonBuilder storyReadJson;

	/**
	 * Base top offset of the refresh spinner in dp; the spinner's end position is always this plus
	 * 20dp.
	 */
	static final int horzontalPadding = 160;//dp

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Views, pages and adapter are built once; later calls reuse the cached root.
		if(rootView == null) {
			// APP.momentTab is 1 for the world tab and 2 for the friend tab, so it starts at 1 to
			// match page 0. The tab click handlers compare against it to choose between refreshing
			// and switching tabs.
			APP.momentTab = 1;
			rootView = inflater.inflate(R.layout.activity_moments2, null);
			loadingView = rootView.findViewById(R.id.dynamic_loading);
			 
			// Must be set before initViews, which sizes the indicator from this value.
			indicatorWidth = ScreenUtils.dpToPx(45);
			
			//load read-status record list
			loadStoryReadRecords();
			
			// The order matters: initViews finds the views, setupPages needs contentPager,
			// initListeners needs the tab and button views, and setupStoryAdapter needs
			// storyRecycler.
			initViews();
			setupPages();
			initListeners();

			setupStoryAdapter();
		}
		
		// Runs on every view creation, but it only registers when msgReceiver is null. A reused
		// view therefore does not register twice, while a view built after onDetach registers
		// again.
		registerMsgReceiver();
		
		// The cached root may still belong to the previous container, and adding a view that
		// already has a parent throws IllegalStateException, so it is detached before being
		// returned.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		
		return rootView;
	}
	
	/**
	 * Created once on the first setupStoryAdapter call; elsewhere a null check on it tells whether
	 * the story strip has been set up yet.
	 */
	private StoryAdapter storyAdapter;
	
	/**
	 * setup my story list
	 */
	private void setupStoryAdapter() {
		// Rebuilds the story strip from local data and needs a bound activity. It empties the
		// three lists in place, so the same list objects are reused and re-adding the user's story
		// does not duplicate entries.
		if (null == activity) {
			return;
		}

		if (null != momentsData && null != momentsData.myStory && null != momentsData.myStory.moments) {
			momentsData.myStory.moments.clear();
		}

		if (null != momentsData && null != momentsData.worldStories) {
			momentsData.worldStories.clear();
		}
		if (null != momentsData && null != momentsData.friendStories) {
			momentsData.friendStories.clear();
		}

		boolean isFirst = false;

		// Only on the first call: the recycler is given a horizontal layout and a decoration that
		// adds a 10dp left gap before every item, and an empty result is created to hold the
		// lists.
		if (null == momentsData) {
			isFirst = true;
			LinearLayoutManager manager = new LinearLayoutManager(activity);
			manager.setOrientation(LinearLayoutManager.HORIZONTAL);
			storyRecycler.setLayoutManager(manager);
			storyRecycler.setNestedScrollingEnabled(false);
			storyRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
				@Override
				public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
					outRect.left = ScreenUtils.dpToPx(10);
				}
			});
			momentsData = new StoryListRequest().createEmptyResult();
		}

		//query local story of mine
		ArrayList<MomentsEntity> myStories = momentsManager.getMoments();
		if (myStories == null) {
			myStories = new ArrayList<>();
		}
		// Deletes files in the story directory that do not belong to any locally saved entity
		// before those entities are loaded.
		cleanUnusedFiles(myStories);
		// Walks the list backwards, so story entries end up in reverse order of getMoments. Each
		// story-type entry is also handed to the uploader with an empty listener.
		for (int i = myStories.size() - 1; i >= 0; --i) {
			MomentsEntity me = myStories.get(i);
			if ((StoryListRequest.STORY_TYPE == me.typeId) && (StoryListRequest.STORY_TYPE == me.typeId) ) {
				momentsData.myStory.moments.add(me);
				StoryUploader.getInstance().upload(me, new StoryUploader.UploadListener() {
					@Override
					public void onFinished(MomentsEntity fu) {
					}
					@Override
					public void onProgress(MomentsEntity fu, int written, int total) {
						
					}
				});
			}
		}

		// On the first build, any entry already at index 0 of each list is dropped, so that
		// myStory alone holds the head slot.
		if (isFirst) {
			if (momentsData.worldStories.size() > 0) {
				momentsData.worldStories.remove(0);
			}
			if (momentsData.friendStories.size() > 0) {
				momentsData.friendStories.remove(0);
			}
		}

		// The same myStory object heads both lists, so changes to its moments show on both tabs.
		momentsData.worldStories.add(0, momentsData.myStory);//my story at the head
		momentsData.friendStories.add(0, momentsData.myStory);
		
		if (null == storyAdapter) {
			storyAdapter = new StoryAdapter(activity, momentsData.worldStories);
			
			storyRecycler.setAdapter(storyAdapter);
			
			storyAdapter.setOnStoryClickListener(new StoryAdapter.OnStoryClickListener() {
				@Override
				public void onStoryClick(ArrayList<com.zendatec.sweetalk.moments.StoryInfo> storyArray, int index) {
					if (null != activity) {
						// A tap on index 0 starts the shooting flow only when the user's own
						// story, which is the first entry, has no moments.
						if ((0 == index) && (null == storyArray || 0 == storyArray.size() || null == storyArray.get(0).moments || 0 == storyArray.get(0).moments.size())) {
							APP.getInstance().logEvent("CLICK_SWEETS_PAGE_STORY_SHOT");
							//take shot
							showPublishDialog();
						} else {
							//list every story of user
							ArrayList<com.zendatec.sweetalk.moments.StoryInfo> contentArray = new ArrayList<>();

							// Empty entries are left out, and index is moved back for each one at
							// or before the tap. For example, with [A empty, B, C empty, D] and a
							// tap on 3, index drops to 2 at A and to 1 at C, so the list becomes
							// [B, D] and index 1 points at D.
							int count = storyArray.size();
							final int tappedIndex = index;
							for (int i = 0; i < count; ++i) {
								if (null != storyArray.get(i).moments && 0 != storyArray.get(i).moments.size()) {
									contentArray.add(storyArray.get(i));
								} else {
									if (i <= tappedIndex) {
										--index;
									}
								}
							}

							// The index can go negative when the tapped entry and all entries
							// before it are empty. For example, with [A empty, B empty] and a tap
							// on 1, the index ends at -1 and is clamped to 0.
							index = index < 0 ? 0 : index;
							Intent playVideoIntent = new Intent(activity, MomentPlayVideoActivity.class);
							playVideoIntent.putParcelableArrayListExtra("moments", contentArray);
							playVideoIntent.putExtra("start_index", index);
							playVideoIntent.putExtra("is_story", true);
							startActivity(playVideoIntent);
							if (activity instanceof Activity) {
								activity.overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
							}
						}
					}
				}
			});
		} else {
			// On later calls the adapter already exists, so only the list for the visible tab is
			// set on it.
			if (0 == currentPage) {
				storyAdapter.setData(momentsData.worldStories);
			} else if (1 == currentPage) {
				storyAdapter.setData(momentsData.friendStories);
			}
		}
	}


	/**
	 * setup tab page with fragment
	 */
	private void setupPages() {
		// Page order must match currentPage: index 0 is category "1" (world) and index 1 is
		// category "2" (friend).
		fragments.clear();
		
		worldFragment = new MomentContentFragment();
		Bundle args0 = new Bundle();
		args0.putString("category_id", "1");
		args0.putBoolean("is_detail_page", false);
		worldFragment.setArguments(args0);
		fragments.add(worldFragment);
		
		friendFragment = new MomentContentFragment();
		Bundle args1 = new Bundle();
		args1.putString("category_id", "2");
		args1.putBoolean("is_detail_page", false);
		friendFragment.setArguments(args1);
		fragments.add(friendFragment);
		
		// On the first call the adapter is created with one offscreen page, so both fragments stay
		// alive, and swipes are routed to pageChangeListener. On later calls the fragments are
		// swapped in and the pager returns to page 0.
		if ( null == pagerAdapter) {
			pagerAdapter = new ASWFragmentPagerAdapter(getFragmentManager(), fragments);
			contentPager.setOffscreenPageLimit(1);
			contentPager.setAdapter(pagerAdapter);	
			contentPager.addOnPageChangeListener(pageChangeListener);
		} else {
			pagerAdapter.setFragments(fragments);
			contentPager.setCurrentItem(0);
		}
	}
	
	/**
	 * setTab
	 * @param index
	 */
	private void setTab(int index){
		// Only the two tab indices 0 and 1 are valid.
		if( index < 0 || index >= 2 ){
			return;
		}
		
		// APP.momentTab is index plus one: 1 for world and 2 for friend.
		if(0 == index) {
			APP.getInstance().logEvent("CLICK_SWEETS_PAGE_WORLD_MOMENTS");
			APP.momentTab =  1;
		}else if(1 == index ) {
			APP.getInstance().logEvent("CLICK_SWEETS_PAGE_FRIEND_MOMENTS");
			APP.momentTab =  2;
		}
		
		// ViewPager fires onPageSelected only when the page actually changes, so this call goes
		// back through pageChangeListener, sets currentPage and calls setTab once more. That
		// second call selects the same item, so it stops there.
		contentPager.setCurrentItem(index, false);//in order to update content, set page item
		// Both labels are reset to the inactive style first, and then the selected one is
		// highlighted.
		hotText.setTextColor(ContextCompat.getColor(activity, R.color.GrayColor2));
		hotText.getPaint().setFakeBoldText(false);
		followText.setTextColor(ContextCompat.getColor(activity, R.color.GrayColor2));
		followText.getPaint().setFakeBoldText(false);
		
		if(0 == index )	{
			hotText.setTextColor(ContextCompat.getColor(activity, R.color.TextColor));
			hotText.getPaint().setFakeBoldText(true);
			storyAdapter.setData(momentsData.worldStories);
		}else if(1 == index ) 	{
			followText.setTextColor(ContextCompat.getColor(activity, R.color.TextColor));
			followText.getPaint().setFakeBoldText(true);
			storyAdapter.setData(momentsData.friendStories);
		}
		moveIndicator(index);
	}
	
	/**
	 * Deletes the plain files in the story directory whose names do not contain any entity's
	 * infoKey. For example, with files a1.mp4 and b2.mp4 and one entity whose infoKey is b2, only
	 * a1.mp4 is removed. Subdirectories are ignored, and an empty entity list deletes every file.
	 */
	public void cleanUnusedFiles(ArrayList<MomentsEntity> unSendMomentsList) {
		String path = PathConfig.getInstance().getStoryDir();
		if (!FileUtils2.isDirectory(path)) {//if not folder, return.
			return;
		}
	
		ArrayList<String> pathList = new ArrayList<>();
		File file = new File(path);
        File[] tempList = file.listFiles();
        if (tempList != null) {
        	int i = -1;
        	while (++i < tempList.length) {
                if (!tempList[i].isDirectory()) {
                	pathList.add(tempList[i].getName());
                }
            }
        }
        
        for (int i = unSendMomentsList.size() - 1; i >= 0; --i) {
        	MomentsEntity me = unSendMomentsList.get(i);
        	for (int j = pathList.size() - 1; j >= 0; --j) {
        		// The match is by substring, so one infoKey keeps every file whose name contains
        		// it, whatever the extension.
        		if (pathList.get(j).indexOf(me.infoKey) != -1) {
        			pathList.remove(j);
        		}
        	}
        }
        
        for (int i = pathList.size() - 1; i >= 0; --i) {
        	FileUtils2.deleteFile(path + "/" + pathList.get(i));
        }
	}

	/**
	 * The tab area is the screen width minus 160dp, split into two halves, and the indicator is
	 * centred in the chosen half. For example, on a 1080px screen at density 3: half = (1080 -
	 * 480) / 2 = 300, page 0 offset = (300 - 135) / 2 = 82, and page 1 offset = 82 + 1 + 300 =
	 * 383.
	 */
	private void moveIndicator(int position) {
		int offset = 0;
		if (0 == position) {
			offset = ((APP.getInstance().getScreenWidth() - ScreenUtils.dpToPx(160)) / 2 - indicatorWidth) / 2;
		} else if (1 == position) {
			offset = ((APP.getInstance().getScreenWidth() - ScreenUtils.dpToPx(160)) / 2 - indicatorWidth) / 2 + 1 + (APP.getInstance().getScreenWidth() - ScreenUtils.dpToPx(160)) / 2;
		}

		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) indicatorView.getLayoutParams();
		// Animates leftMargin from its current value over 250 ms, reapplying the layout params on
		// each frame so the indicator slides.
		ValueAnimator animator = ValueAnimator.ofInt(params.leftMargin, offset);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator va) {
				int value = (Integer) va.getAnimatedValue();
				params.leftMargin = value;
				indicatorView.setLayoutParams(params);
			}
		});
		animator.setDuration(250);
		animator.start();
	}

	public void initViews() {
		swipeRefresh = (ASWSwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
		//set the progress color
		swipeRefresh.setColorSchemeResources(R.color.NormalColor);

		// Places the spinner 160dp to 180dp from the top. setRefreshingState adjusts these offsets
		// for scrolling and then restores them.
		swipeRefresh.setProgressViewOffset(false, ScreenUtils.dpToPx(horzontalPadding), ScreenUtils.dpToPx(horzontalPadding + 20));

		// set indicator's width and margin
		indicatorView = rootView.findViewById(R.id.viewPagerIndicator);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) indicatorView.getLayoutParams();
		params.width = indicatorWidth;
		// Uses the same formula as moveIndicator(0), so the indicator starts under the world tab
		// without animating.
		params.leftMargin = ((APP.getInstance().getScreenWidth() - ScreenUtils.dpToPx(160)) / 2 - indicatorWidth) / 2;
		indicatorView.setLayoutParams(params);
	    
	    hotLayout = rootView.findViewById(R.id.hotLL);
    	followLayout = rootView.findViewById(R.id.followLL);
		
		contentPager = (ViewPager) rootView.findViewById(R.id.contentViewPager);
		
		headerView   = (LinearLayout) rootView.findViewById(R.id.headerView);
		hotText = (TextView) rootView.findViewById(R.id.hotTV);
		followText = (TextView) rootView.findViewById(R.id.followTV);
		rightView = rootView.findViewById(R.id.rightView);
		redPointText = (TextView) rootView.findViewById(R.id.redpointTV);
		redBellIcon = (ImageView) rootView.findViewById(R.id.redBellIV);
		newFriendImage = (ImageView)rootView.findViewById(R.id.newFriendDynamicImgView);
		leftView = (FrameLayout) rootView.findViewById(R.id.fl_left_View);
		storyRecycler = (RecyclerView) rootView.findViewById(R.id.rv_my_story);
		
		nestedScrollLayout = (NestedScrollLinearLayout) rootView.findViewById(R.id.nestedScrollLinearLayout);
		nestedScrollLayout.bindViews(headerView, null, contentPager);
		swipeRefresh.setSwipeableChildren(nestedScrollLayout);

		// Highlights the world label from the start, to match the initial APP.momentTab of 1.
		hotText.setTextColor(ContextCompat.getColor(activity, R.color.TextColor));
		hotText.getPaint().setFakeBoldText(true);
	}

	public void initListeners() {
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// A pull is posted to the handler as message 2, which then calls refreshMoments.
				handler.sendEmptyMessage(2);
			}
		});
		
		hotLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (null != activity) {
					// Tapping the tab that is already active refreshes it; tapping the other tab
					// switches to it.
					if (APP.momentTab == 1)	{//refresh moments
						refreshMoments();
					}	else {
						setTab(0);
					}
				}
			}
		});
		
		followLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (null != activity) {
					if (APP.momentTab == 2) {//refresh moments
						refreshMoments();
					}	else {
						setTab(1);
					}
				}
			}
		});
		
		rightView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (null != activity) {
					// Stops the bell blink and opens the notice list, passing the unread count
					// stored under key 53.
					redBellIcon.clearAnimation();//stop red bell animate
					
					Intent intent = new Intent(activity, MomentsNoticeActivity.class);
					intent.putExtra("new_count", APP.getCurrentActivity.getUnreadCount(53));
					startActivity(intent);
				}
			}
		});
		leftView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				APP.getInstance().logEvent("CLICK_SWEETS_PAGE_NAV_SHOT");
				showPublishDialog();
			}
		});
	}
	
	/*
	 * scroll to the top, then refresh
	 */
	private void refreshMoments() {
		// Stops media playback, then scrolls the header to y=1. Refreshing starts only if the
		// layout was already at or above 1. For example, at scrollY 400 the first tap only scrolls
		// back, and a second tap refreshes.
		MediaPlayerManager.getInstance().stop();
		
		if ( null != activity) {
			int currentScrollY = 0;
			
			if (null != nestedScrollLayout) {
				currentScrollY = nestedScrollLayout.getScrollY();
				nestedScrollLayout.scrollTo(0, 1);
			}
			
			if (currentScrollY <= 1) {//if it is scrolling, don't pull refresh
				if (!swipeRefresh.isRefreshing()) {
					swipeRefresh.setRefreshing(true);
				}
				
				// This action is not in this fragment's receiver filter, so it does not loop back
				// into refreshMoments here.
				Intent intent = new Intent("com.zendatec.sweetalk.REFRESH_MOMENTS_ACTIONS");
				activity.sendBroadcast(intent);
			}
		}
	}
	
	/**
	 * Treats a null activity as gone. On API 17 and later it checks isDestroyed; before that it
	 * checks isFinishing.
	 */
	private boolean isActivityGone() {
		if (null == activity) {
			return true;
		}
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return activity.isDestroyed();
		} else {
			return activity.isFinishing();
		}
	}
	
	public void showPublishDialog() {
		if (isActivityGone() || null == activity) {
			return;
		}
		
		// The tip dialog is shown while the publish-tip flag is set. OK clears the flag and opens
		// the camera, while close leaves the flag, so the tip appears again on the next attempt.
		if ( APP.getCurrentActivity.isShowPublishTip() ) {
			final Dialog dlg = new Dialog(activity, R.style.pop_dialog);
			dlg.setContentView(R.layout.activity_tip);
			Window window = dlg.getWindow();
			
			window.setGravity(Gravity.CENTER);
			window.setWindowAnimations(R.style.dialogWindowAnim);
			dlg.setCanceledOnTouchOutside(false);// 设置点击Dialog外部任意区域不关闭Dialog
			// The activity is checked again before the window is sized and shown.
			if (!isActivityGone()) {
				window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
				
				TextView contentTxt = (TextView)dlg.findViewById(R.id.contentTV);
				contentTxt.setMovementMethod(ScrollingMovementMethod.getInstance());
				
				Button closeButton = (Button)dlg.findViewById(R.id.closeBtn);
				Button okButton = (Button)dlg.findViewById(R.id.okBtn);

				dlg.findViewById(R.id.okLL).setVisibility(View.VISIBLE);
				
				contentTxt.setText(R.string.publish_moment_tip);
				
				okButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dlg.dismiss();
						APP.getCurrentActivity.setShowPublishTip(false);
						//take shot
						startCameraRecord();
					}
				});
				
				closeButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dlg.dismiss();
					}
				});
				dlg.show();
			}
		} else {
			startCameraRecord();
		}
	}

	private void startCameraRecord() {
		// Because of short-circuit evaluation, the microphone is checked and requested only once
		// the camera is granted. Granting either permission does not start recording; the user has
		// to tap again.
		if (checkCameraPermission(true) && checkMicPermission(true)) {
			String videoGuid = UUID.randomUUID().toString();
			Intent i = new Intent();
			i.setClass(activity, CameraVideoParentActivity.class);
			
			// The file name is the same random GUID that is passed as "guid", placed in the story
			// directory with an .mp4 extension.
			i.putExtra("save_path", PathConfig.getInstance().getStoryDir() + videoGuid + ".mp4");
			i.putExtra("guid", videoGuid);
			i.putExtra("is_shot_pic", false);
			// Request code 3 is the code that onActivityResult checks before publishing.
			startActivityForResult(i, 3);
			activity.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
		}
	}
	

	/*
	 * sweet circle share
	 */
	private void shareMoment(final String shareTo) {
		// Shows the loading view and sends the share request. Both callbacks return early if the
		// fragment has been detached or removed; otherwise they hide the loading view.
		loadingView.setVisibility(View.VISIBLE);
		
		StoryShareRequest msr = new StoryShareRequest(shareTo);
		RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, msr).setPriority(0), new RequestCallback() {
			
			@Override
			public void onSuccess(ApiResponse result, boolean isSuccess, String errorMsg) {
				if (isDetached() || !isAdded()) {
					return;
				}
				loadingView.setVisibility(View.GONE);
				
				StoryShareRequest msr2 = (StoryShareRequest) result;
				StoryShareRequest.StoryShareResult data = msr2.getResult();
				
				if (null != data &&  data.code == ApiResponse.CODE_SUCCESS) {
					// A success with shareType 3 opens the share dialog; any other success type
					// only shows a toast.
					if (3 == data.shareType) {//open share dialog
						ShareHelper.showShareDialog(activity);
					} else {
						APP.showToast(getString(R.string.share_success));
					}
				}
			}
			
			@Override
			public void onProgress(long total, long cur) {
			}
			
			@Override
			public void onFailure(boolean fromCache, String data) {
				if (isDetached() || !isAdded()) {
					return;
				}
				loadingView.setVisibility(View.GONE);
				
				// Failures served from cache show no toast; other failures show the returned text.
				if (!fromCache) {
					APP.showToast(data);
				}
			}
		});
	}

	/**
	 * Fetches stories from the server without using the cache. On success it merges them into
	 * momentsData and updates the strip; on failure it retries every 3 seconds while the fragment
	 * is still added.
	 */
	private void refreshStories() {
		if (isLoadingStories) {
			return;
		}

		isLoadingStories = true;

		StoryListRequest storyRequest = new StoryListRequest();
		storyRequest.setUseCache(false);
		RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, storyRequest).setPriority(0), new RequestCallback() {
			@Override
			public void onSuccess(ApiResponse result, boolean isSuccess, String errorMsg) {
				if (isDetached() || !isAdded()) {
					return;
				}

				isLoadingStories = false;

				StoryListRequest sr = (StoryListRequest) result;
				StoryListRequest.StoryListResult data = sr.getResult();

				if ((null != data) &&  (data.code == ApiResponse.CODE_SUCCESS)) {
					// Own entries with momentId above 0 and an empty infoId are kept and appended
					// after the server's own stories. The world and friend lists are replaced with
					// the server's lists.
					if (null != momentsData) { //keep my unsent stories
						ArrayList<MomentsEntity> uploading = new ArrayList<>();
						for (int i = 0; i < momentsData.myStory.moments.size(); ++i) {
							MomentsEntity me = momentsData.myStory.moments.get(i);
							if (me.momentId > 0 && TextUtils.isEmpty(me.infoId)) {
								uploading.add(me);
							}
						}
						momentsData.myStory.moments.clear();
						momentsData.myStory.moments.addAll(data.myStory.moments);
						momentsData.myStory.moments.addAll(uploading);

						momentsData.worldStories.clear();
						momentsData.worldStories.addAll(data.worldStories);
						momentsData.friendStories.clear();
						momentsData.friendStories.addAll(data.friendStories);
					} else {
						// When no local data exists yet, the server result is taken as it is.
						momentsData = data;
					}

					if (null != storyAdapter) {
						// These are the same StoryInfo objects that were copied by reference into
						// momentsData, so setting readState here also updates what the adapter
						// shows.
						ArrayList<com.zendatec.sweetalk.moments.StoryInfo> allStories = new ArrayList<>();
						allStories.addAll(data.friendStories);
						allStories.addAll(data.worldStories);

						int count = allStories.size();
						com.zendatec.sweetalk.moments.StoryInfo si;
						for (int i = 0; i < count; ++i) {
							si = allStories.get(i);
							// A story counts as read when it has not changed since it was last
							// viewed. For example, with a stored time of 1000, an updateTime of
							// 900 is marked read, while 1200 stays unread.
							if (si.updateTime <= getStoryReadTime(si.custId)) {
								si.readState = 1;
							}
						}

						cleanExpiredStories();

						if (0 == currentPage) {
							storyAdapter.setData(momentsData.worldStories);
						} else if (1 == currentPage) {
							storyAdapter.setData(momentsData.friendStories);
						}
					}
				}
			}

			@Override
			public void onProgress(long total, long cur) {
			}

			@Override
			public void onFailure(boolean fromCache, String data) {
				if (isDetached() || !isAdded()) {
					return;
				}

				// isLoadingStories stays true during the 3-second wait, so other refresh calls are
				// ignored until the retry runs.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						isLoadingStories = false;
						refreshStories();
					}
				}, 3000);
			}
		});
	}
	
	public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			// currentPage is set before setTab, so any code reading it afterwards picks the
			// matching list.
			currentPage = position;
			setTab(position);
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};
	
	@Override
	public void onDetach() {
		super.onDetach();
		// The receiver was registered on the activity, so it is unregistered there before the
		// reference is dropped.
		if (null != msgReceiver && null != activity) {
			activity.unregisterReceiver(msgReceiver);
			msgReceiver = null;
		}
		activity = null;
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onAttach(Context context) {
		// On API 23 and later the framework calls both onAttach overloads, so binding happens here
		// and the Activity overload skips it.
		super.onAttach(context);
		bindActivity(context);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Below API 23 only this overload exists, so binding happens here instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			bindActivity(activity);
		}
	}

	protected void bindActivity(Context activity){
		if(activity instanceof Activity){
			this.activity = (Activity)activity;
			// The cast requires the host activity to implement RefreshListener; any other host
			// throws ClassCastException.
			callback = (RefreshListener) activity;//implement the callback
		}
	}
	
	/**register msg receive**/
	private void registerMsgReceiver() {
		if (null == msgReceiver && null != activity) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.zendatec.sweetalk.NEW_NOTICE_ACTION");
			filter.addAction("com.zendatec.sweetalk.DELETE_INFO");
			filter.addAction("com.zendatec.sweetalk.MODIFY_CUST_AVATAR");
			filter.addAction("com.zendatec.sweetalk.SHARE_MOMENTS_ACTION");
			filter.addAction("com.zendatec.sweetalk.PUBLISH_MOMENT_ACTION");
			filter.addAction("com.zendatec.sweetalk.REFRESH_MOMENTS_CONTENT_ACTIONS");
			filter.addAction("com.zendatec.sweetalk.READ_CUST_ALL_STORY_ACTION");
			filter.addAction("com.zendatec.sweetalk.REFRESH_STORY_ACTION");
			msgReceiver = new MsgReceiver();
			// On API 33 and later the receiver is registered as not exported, so broadcasts from
			// other apps do not reach it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				activity.registerReceiver(msgReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				activity.registerReceiver(msgReceiver, filter);
			}
		}
	}
	
	
	/*
	 * start red bell animate, blink
	 */
	private void startRedBellBlink() {
		// The bell fades from fully visible to invisible in 500 ms and back, without end, until
		// clearAnimation is called in refreshRedDot or in the bell click.
		AlphaAnimation ani = new AlphaAnimation(1.0f, 0.0f);
		ani.setDuration(500);
		ani.setFillAfter(true);
		ani.setRepeatMode(Animation.REVERSE);
		ani.setRepeatCount(Animation.INFINITE);
		redBellIcon.startAnimation(ani);
	}
	/**
	 * refresh red bell icon and red point,
	 * new friend operation
	 */
	private void refreshRedDot() {
		// Reads two unread counters, one under key 53 and one under key 2; the first drives the
		// bell and the second drives the new-friend image.
		int count = APP.getCurrentActivity.getUnreadCount(53);
		int momentRegisterCustCount = APP.getCurrentActivity.getUnreadCount(2);
		
		if (count > 0) {
			if (null != nestedScrollLayout) {
				nestedScrollLayout.scrollTo(0, 1);//display refresh icon
			}
			if (null != redBellIcon) {//blink
				startRedBellBlink();
			}
			if (null != redPointText) {//red point
				redPointText.setVisibility(View.VISIBLE);
				
				// The label stops at "99+" for counts of 100 or more, while the callback below
				// still receives the full count.
				if (count <= 99) {
					redPointText.setText("" + count);
				} else {
					redPointText.setText("99+");
				}
			}
		} else {
			if (null != redBellIcon) {//stop blink
				redBellIcon.clearAnimation();
			}
			
			if (null != redPointText)	{//red point
				redPointText.setVisibility(View.GONE);
			}	
		}
		
		if (null != newFriendImage) {// new friend operation
			if (momentRegisterCustCount > 0) {
				newFriendImage.setVisibility(View.VISIBLE); 
			} else {
				newFriendImage.setVisibility(View.GONE); 
			}
		}
		
		//callback activity displays moment red dot
		if (null != callback) {
			// Reports "moment_num" with the count when it is positive; otherwise it reports
			// "moment" with the second counter.
			if (count > 0) {//display red dot even if there are more than 99
				callback.onFragmentEvent("moment_num", count);
			} else {
				callback.onFragmentEvent("moment", momentRegisterCustCount);
			}
		
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Publishes only for request code 3 from startCameraRecord, and only when a result intent
		// and an activity are present.
		if (requestCode == 3 && data != null && activity != null) {
			publishPhotoMoment(data);
		}
	}

	//view log records
	void loadStoryReadRecords() {
		// A missing, empty or unparsable file leads to an empty JsonBuilder, so later getInt, put
		// and keys calls always have an object to work on.
		String data = FileUtils2.readText(PathConfig.getInstance().getDataDir() + "story_read.txt");
		if (!TextUtils.isEmpty(data)) {
			try {
				storyReadJson = new JsonBuilder(data);
			} catch (Exception e) {
				storyReadJson = new JsonBuilder();
			}
		} else {
			storyReadJson = new JsonBuilder();
		}
	}

	/**
	 * Stores the story's updateTime (passed in as moment) under custId and rewrites the whole
	 * file. A failed write is ignored, leaving only the in-memory value.
	 */
	void markStoryRead(String custId, int moment) {
		String filePath = PathConfig.getInstance().getDataDir() + "story_read.txt";

		try {
			storyReadJson.put(custId, moment);
			String data = storyReadJson.toString();
			FileUtils2.writeBytes(new File(filePath), data.getBytes());
		} catch (Exception e) {
		}
	}

	int getStoryReadTime(String custId) {
		return storyReadJson.getInt(custId);
	}

	/**
	 * Drops read records older than 3 days, which is 259200 seconds. For example, with now =
	 * 1000000, a stored value of 700000 gives 959200, which is less than now, so it is removed.
	 */
	void cleanExpiredStories() {
		int today = ScreenUtils.getCurrentTimeSeconds();
		ArrayList<String> ids = new ArrayList<>();
		Iterator<?> it = storyReadJson.keys();
		String custId;
		while (it.hasNext()) {
			custId = it.next().toString();
			if (storyReadJson.getInt(custId) + 3 * 24 * 60 * 60 < today) {
				ids.add(custId);
			}
		}

		int count = ids.size();
		// Keys are collected first and removed afterwards, so the key iterator is not changed
		// while in use. The file is rewritten only when something was removed.
		if (0 == count) {
			return;
		}
		for (int i = 0; i < count; ++i) {
			storyReadJson.remove(ids.get(i));
		}

		String filePath = PathConfig.getInstance().getDataDir() + "story_read.txt";
		try {
			String data = storyReadJson.toString();
			FileUtils2.writeBytes(new File(filePath), data.getBytes());
		} catch (Exception e) {
		}
	}

	/**
	 * Message 1 refreshes the red dot, message 2 refreshes the moments, and message 3 adds a newly
	 * created story to the strip and uploads it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {//refresh red dot
				refreshRedDot();
			} else if (msg.what == 2) {//refresh moments
				refreshMoments();
			} else if (3 == msg.what) {
				MomentsEntity me = (MomentsEntity) msg.obj;
				// Only story-type entities are added to the strip.
				if (null == me || StoryListRequest.STORY_TYPE != me.typeId) {
					return;
				}

				if (null != momentsData) {
					// A new own story marks the user's story as unread and sets its update time to
					// now.
					momentsData.myStory.readState = 0;
					momentsData.myStory.updateTime = ScreenUtils.getCurrentTimeSeconds();
					momentsData.myStory.moments.add(me);
				}

				if (null != storyAdapter) {
					// Replaces the head entry of both lists with myStory, which keeps the layout
					// built by setupStoryAdapter, and then shows the list for the current tab.
					momentsData.worldStories.remove(0);
					momentsData.worldStories.add(0, momentsData.myStory);
					momentsData.friendStories.remove(0);
					momentsData.friendStories.add(0, momentsData.myStory);

					if (0 == currentPage) {
						storyAdapter.setData(momentsData.worldStories);
					} else if (1 == currentPage) {
						storyAdapter.setData(momentsData.friendStories);
					}
				}

				StoryUploader.getInstance().upload(me, new StoryUploader.UploadListener() {
					@Override
					public void onFinished(MomentsEntity fu) {
					}

					@Override
					public void onProgress(MomentsEntity fu, int written, int total) {
					}
				});
			}
		}
	};

	/**
	 * receives moment and story broadcasts
	 */
	public class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Actions are matched one at a time, and each action runs only its own branch.
			if (intent.getAction().equals("com.zendatec.sweetalk.DELETE_INFO")) {
				MomentsEntity me = intent.getExtras().getParcelable("data");
				if (null != me) {
					if (null != momentsData.myStory) {
						ArrayList<MomentsEntity> myStories = momentsData.myStory.moments;
						if (null != myStories) {
							// Searches from the end and removes only the first entry it finds
							// whose infoKey matches, ignoring case.
							for (int i = myStories.size() - 1; i >= 0; --i) {
								MomentsEntity mme = myStories.get(i);
								if (null != mme && mme.infoKey.equalsIgnoreCase(me.infoKey)) {
									myStories.remove(mme);
									break;
								}
							}
						}
					}

					// Puts myStory back at the head of each non-empty list and shows the list for
					// the current tab.
					if (null != storyAdapter) {
						if (null != momentsData.worldStories && momentsData.worldStories.size() > 0) {
							momentsData.worldStories.remove(0);
							momentsData.worldStories.add(0, momentsData.myStory);
						}

						if (null != momentsData.friendStories && momentsData.friendStories.size() > 0) {
							momentsData.friendStories.remove(0);
							momentsData.friendStories.add(0, momentsData.myStory);
						}

						if (0 == currentPage) {
							storyAdapter.setData(momentsData.worldStories);
						} else if (1 == currentPage) {
							storyAdapter.setData(momentsData.friendStories);
						}
					}
				}
			} else if (intent.getAction().equals("com.zendatec.sweetalk.PUBLISH_MOMENT_ACTION")) {
				// A publish switches to the friend tab unless it is already showing.
				if (APP.momentTab != 2) {
					setTab(1);
				}
			} else if (intent.getAction().equals("com.zendatec.sweetalk.SHARE_MOMENTS_ACTION")) {
				String shareTo = intent.getStringExtra("share_to");
				if (null != shareTo) {
					shareMoment(shareTo);
				}
			} else if (intent.getAction().equals("com.zendatec.sweetalk.NEW_NOTICE_ACTION")) {
				// Sends the refresh to the handler as message 1, which calls refreshRedDot.
				Message msg = handler.obtainMessage();
				msg.what = 1;// refresh red dot and red bell
				handler.sendMessage(msg);
			} else if(intent.getAction().equals("com.zendatec.sweetalk.MODIFY_CUST_AVATAR")){
				// Setting the current list again makes the adapter redraw, which brings in changed
				// avatars.
				if (null != storyAdapter && null != momentsData) {
					if (0 == currentPage) {
						storyAdapter.setData(momentsData.worldStories);
					} else if (1 == currentPage) {
						storyAdapter.setData(momentsData.friendStories);
					}
				}
			} else if (intent.getAction().equals("com.zendatec.sweetalk.REFRESH_MOMENTS_CONTENT_ACTIONS"))	{
				refreshMoments();
			} else if (intent.getAction().equals("com.zendatec.sweetalk.REFRESH_STORY_ACTION")) {
				refreshStories();
			} else if (intent.getAction().equals("com.zendatec.sweetalk.READ_CUST_ALL_STORY_ACTION")) {
				if (null == intent || null == activity) {
					return;
				}

				String custId = intent.getStringExtra("cust_id");
				if (null == custId) {
					return;
				}

				// Marks the first matching story in each list as read and persists its updateTime.
				// The adapter is notified only for the list that APP.momentTab says is visible.
				if (null != momentsData.worldStories) {
					int count = momentsData.worldStories.size();
					for (int i = 0; i < count; ++i) {
						StoryInfo si = momentsData.worldStories.get(i);
						if (null != si && null != si.custId && si.custId.equalsIgnoreCase(custId)) {
							markStoryRead(si.custId, si.updateTime);
							si.readState = 1;
							if (null != storyAdapter && 1 == APP.momentTab) {
								storyAdapter.notifyDataSetChanged();
							}
							break;
						}
					}
				}

				if (null != momentsData.friendStories) {
					int count = momentsData.friendStories.size();
					for (int i = 0; i < count; ++i) {
						StoryInfo si = momentsData.friendStories.get(i);
						if (null != si && null != si.custId && si.custId.equalsIgnoreCase(custId)) {
							markStoryRead(si.custId, si.updateTime);
							si.readState = 1;
							if (null != storyAdapter && 2 == APP.momentTab) {
								storyAdapter.notifyDataSetChanged();
							}
							break;
						}
					}
				}
			}
		}
	}

	public void setRefreshingState(boolean isRefreshing)	{
		// in order to update the loading head view location, set ProgressViewOffset again
		if (isRefreshing && null != nestedScrollLayout && null != swipeRefresh) {
			// While refreshing, the spinner offsets are moved up by the current scroll. For
			// example, at scrollY 60 on a density-3 screen the range becomes 420px to 480px
			// instead of 480px to 540px.
			swipeRefresh.setProgressViewOffset(false, ScreenUtils.dpToPx(horzontalPadding) - nestedScrollLayout.getScrollY(), ScreenUtils.dpToPx(horzontalPadding + 20) - nestedScrollLayout.getScrollY());
		}

		if (null == swipeRefresh) {
			return;
		}
		if (isRefreshing)	{
			if (!swipeRefresh.isRefreshing()) {
				swipeRefresh.setRefreshing(isRefreshing);
			}
		}	else {
			// When refreshing stops, the spinner goes back to its base 160dp to 180dp offsets.
			swipeRefresh.setRefreshing(isRefreshing);
			swipeRefresh.setProgressViewOffset(false, ScreenUtils.dpToPx(horzontalPadding), ScreenUtils.dpToPx(horzontalPadding + 20));
		}
	}

	private FrameLayout leftView;
	public MomentPopMenu getCurrentContent() {
		// Always returns the friend page's popMenu, or null before setupPages has run.
		return null == friendFragment ? null : friendFragment.popMenu;
	}

	private PermissionListener permissionCallback = new PermissionListener() {
		@Override
		public void onSucceed(int requestCode, List<String> grantPermissions) {
		}

		@Override
		public void onFailed(int requestCode, List<String> deniedPermissions) {
			// A denied request shows a tip with a shortcut to settings; a granted request does
			// nothing further.
			showPermissionTip(requestCode);
		}
	};

	private boolean checkCameraPermission(boolean isPostRequest) {
		boolean isSuccess = PermissionHelper.hasPermission(activity, Manifest.permission.CAMERA);
		if (!isSuccess) {
			if (isPostRequest) {
				PermissionHelper.with(this).requestCode(ScreenUtils.REQUEST_CODE_CAMERA).permissions(new String[]{ Manifest.permission.CAMERA }).request();
			}
		}
		return isSuccess;
	}

	private boolean checkMicPermission(boolean isPostRequest) {
		boolean isSuccess = PermissionHelper.hasPermission(activity, Manifest.permission.RECORD_AUDIO);
		if (!isSuccess) {
			if (isPostRequest) {
				PermissionHelper.with(this).requestCode(ScreenUtils.REQUEST_CODE_MICROPHONE).permissions(new String[]{ Manifest.permission.RECORD_AUDIO }).request();
			}
		}
		return isSuccess;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, permissionCallback);
	}

	private void showPermissionTip(final int requestCode) {
		AppDialogBuilder builder = new AppDialogBuilder(activity);

		// The message is chosen by request code. Any other code shows the dialog with no message
		// set.
		if (requestCode == ScreenUtils.LOCATION) {
			builder.setMessage(getResources().getString(R.string.use_gps_tip));
		} else if (requestCode == ScreenUtils.REQUEST_CODE_CAMERA) {
			builder.setMessage(getResources().getString(R.string.use_camera_tip));
		} else if (requestCode == ScreenUtils.REQUEST_CODE_MICROPHONE) {
			builder.setMessage(getResources().getString(R.string.use_mic_tip));
		} else if (requestCode == ScreenUtils.REQUEST_CODE_STORAGE) {
			builder.setMessage(getResources().getString(R.string.use_storage_tip));
		}
		builder.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				PermissionSettingPage request = new PermissionSettingPage(activity, requestCode);

				try {
					// A failure to open the settings page is ignored, and the dialog has already
					// been dismissed.
					request.open();
				} catch (Exception e) {
				}

			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		if (!isActivityGone()) {
			// The dialog is shown only while the activity is alive, and it is made non-cancelable,
			// so the user must pick one of the two buttons.
			builder.build().show();
			builder.getDialog().setCancelable(false);
		}
	}

	private void publishPhotoMoment(Intent intent) {
		// The result intent must carry a PhotoItem under "big_pic_filename"; without one, nothing
		// is published.
		PhotoItem pi = (PhotoItem) intent.getSerializableExtra("big_pic_filename");
		if (null ==  pi) {
			return;
		}

		MomentsEntity me = new MomentsEntity();
		me.videoUrl = "";
		me.videoThumb = "";
		me.typeId =  StoryListRequest.STORY_TYPE;//story
		me.videoPath = "";
		me.infoKey = UUID.randomUUID().toString();
		me.custId = APP.getCurrentActivity.getCustId();
		me.custName = APP.getCurrentActivity.getUserName();
		me.creationDate = ScreenUtils.getCurrentTimeSeconds();
		me.content = "";
		me.locationName = "";
		me.likeCount = 0;
		me.privacy = 1;
		ArrayList<MomentTag> pictures = new ArrayList<>();
		MomentTag picItem;
		me.categoryId = 2;
		//big picture, from the local cache
		picItem = new MomentTag();
		// Copies the cached file for the photo path to the same name plus ".jpg", and uses that
		// copy as the first picture. The second picture is the original path.
		String preFixName = CacheManager.getInstance().getCachePath(pi.getPath());
		String picName = CacheManager.getInstance().getCachePath(pi.getPath()) + ".jpg";
		FileUtils2.copyFile(preFixName, picName);
		picItem.value = picName;
		picItem.label = picItem.value;
		pictures.add(picItem);

		//small picture
		picItem = new MomentTag();
		picItem.value = pi.getPath();
		picItem.label = pi.getPath();
		pictures.add(picItem);
		me.files = pictures;

		me.statusId = 0;
		me.comments = new JsonArray();

		// Only a successful save posts message 3, which adds the entity to the strip and starts
		// the upload.
		boolean inserted = momentsManager.saveMoment(me);
		if (inserted) {
			Message msg = new Message();
			msg.obj = me;
			msg.what = 3;
			handler.sendMessage(msg);
		}
	}
}
