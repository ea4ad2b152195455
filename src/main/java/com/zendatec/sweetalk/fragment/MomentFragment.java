/*
 * A feed screen that shows a pull-to-refresh list of moments. The view tree is built once, filled
 * from the local ChatDao store, and then refreshed by a first-page request and a paged request,
 * whose response listeners hold this fragment. The MsgReceiver broadcast receiver changes the
 * shared moments list and the adapter when moments are shared, published, updated or deleted, or
 * when a new notice arrives. The header and a result tip slide by animating their layout margins.
 * onAttach must run before onCreateView, because adapter setup and receiver registration both skip
 * their work while activity is null.
 */
package com.zendatec.sweetalk.fragment;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cache.CacheManager;
import app.util.ScreenUtils;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import com.alvotor.ui.PullToRefreshListView;
import com.alvotor.ui.RoundedImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.callback.StatsListener;
import app.db.ChatDao;
import com.zendatec.sweetalk.moments.MomentsEntity;
import app.valrara.MomentsListRequest;
import app.config.ApiUrls;
import com.zendatec.sweetalk.widget.ActionSheetDialog;

import java.util.ArrayList;

public class MomentFragment extends Fragment {

	PullToRefreshListView momentsList;
	private RoundedImageView avatarView;
	private View redPointView;
	private View rightView;
	private Button titleButton;
	public View popMenuBgView;
	public View publishLayout;
	ImageView redBellImage;

	Activity activity;
	LinearLayout resultTipLayout;
	TextView updateCountView;

	MomentListAdapter adapter;
	/**
	 * Backing list handed to the adapter; it is seeded from the local store, and published moments
	 * are inserted at index 0.
	 */
	ArrayList<MomentsEntity> moments = new ArrayList<MomentsEntity>();
	/**
	 * Page number sent by loadNextPage; loadFirstPage always asks for page 1.
	 */
	int page = 1;
	/**
	 * Feed type sent with every list request; it also selects which newest-id keys are read, such
	 * as "1" and "since1".
	 */
	String feedType = "1";

	StatsListener tabCallback;
	boolean refreshing = false;
	private ChatDao dataStore = new ChatDao();
	
	public View loadingView;
	
	private View rootView;
	
	/**
	 * Set to true as soon as animateHeader starts a slide.
	 */
	boolean headerAnimating = false;
	/**
	 * Compared with the new scroll position in animateHeader to pick the slide direction.
	 */
	int lastScrollPosition = 0;
	View topView;
	
	/**
	 * Natural height of the result tip, measured once in onCreateView and used for both the hidden
	 * margin and the hide animation.
	 */
	private int tipHeight;
	private MsgReceiver receiver = null;
	/**
	 * While true, animateTip ignores every call.
	 */
	boolean tipShown = false;
	/**
	 * Receives message what=1 when a new-notice broadcast arrives.
	 */
	Handler handler = new MomentHandler(this);

	/**
	 * Receives message 0 half a second after toggleRefreshing turns refreshing on.
	 */
	Handler timerHandler = new MomentRefreshHandler(this);
	
	MomentCallback callback = new MomentCallbackImpl(this);
	private Button noWordButton;

	/**
	 * Needs rootView to be inflated first, so it is only called from onCreateView.
	 */
	public void findViews() {
		popMenuBgView = rootView.findViewById(R.id.popMenuBgView);
		topView = rootView.findViewById(R.id.top_view);
		publishLayout = rootView.findViewById(R.id.publishLL);
		updateCountView = (TextView) rootView.findViewById(R.id.updateCountTV);
		avatarView = (RoundedImageView) rootView.findViewById(R.id.avatarIV);
		titleButton = (Button) rootView.findViewById(R.id.titleBtn);
		rightView = rootView.findViewById(R.id.rightView);
		redPointView = rootView.findViewById(R.id.redpointIV);
		redBellImage = (ImageView) rootView.findViewById(R.id.redBellIV);

		momentsList = (PullToRefreshListView) rootView
				.findViewById(R.id.listview_dynamic);
		momentsList.setScrollingCacheEnabled(false);
		momentsList.setFastScrollEnabled(false);
		momentsList.setNoMoreText(R.string.show_all_content);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The inflated tree is kept across view recreation, so setup, the local load and both
		// requests run only on the first call.
		if(rootView==null){
			rootView = inflater.inflate(R.layout.activity_moments, null);
			loadingView = rootView.findViewById(R.id.dynamic_loading);
			findViews();
			bindListeners();
			initAdapter();
			// Needs the activity from onAttach; with no activity the receiver is not registered.
			registerReceiver();

			// Local moments are appended after the adapter is built, and no change notification is
			// sent here.
			ArrayList<MomentsEntity> cachedMoments = dataStore.getMoments();
			if (cachedMoments != null && cachedMoments.size() > 0) {
				moments.addAll(cachedMoments);
			}
			
			// Both requests start together: page 1 keyed by the newest id, then the current page
			// keyed by the "since" id.
			loadFirstPage();
			momentsList.showRefreshing();
			loadNextPage();
			
			resultTipLayout = (LinearLayout) rootView.findViewById(R.id.resultTipLL);
	        // UNSPECIFIED specs let the tip report its natural height before any layout pass.
	        int w = View.MeasureSpec.makeMeasureSpec(0,
	                View.MeasureSpec.UNSPECIFIED);
	        int h = View.MeasureSpec.makeMeasureSpec(0,
	                View.MeasureSpec.UNSPECIFIED);
	        resultTipLayout.measure(w, h);
	        tipHeight = resultTipLayout.getMeasuredHeight();
	        
	        // Keep the result tip hidden below the bottom edge until it is animated in
	        RelativeLayout.LayoutParams tipLP = (RelativeLayout.LayoutParams) resultTipLayout.getLayoutParams();
	        // For example, a 40 px tip gets a bottom margin of -90 px, which puts it 50 px below
	        // the edge.
	        tipLP.bottomMargin = -50-tipHeight;
	        resultTipLayout.setLayoutParams(tipLP);
	        
	        noWordButton = (Button)rootView.findViewById(R.id.noWordBtn);
	        noWordButton.setOnClickListener(new NoWordClickListener(this));
		}
		// A View can have only one parent, so the reused root is detached from its old container
		// before being returned again.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if(parent!=null){
			parent.removeView(rootView);
		}
		return rootView;
	}


    /**
     * Slides the tip by animating bottomMargin from its current value to 0 to show it, or to
     * -50-tipHeight to hide it. The view is made visible before a show animation starts.
     */
    public void animateTip(boolean show) {
        if (!tipShown) {
            tipShown = true;
            if (show) {
                resultTipLayout.setVisibility(View.VISIBLE);
            }
            
            RelativeLayout.LayoutParams tipLP = (RelativeLayout.LayoutParams) resultTipLayout.getLayoutParams();
            
            ValueAnimator ola;
            if (show) {
                ola = ValueAnimator.ofInt(tipLP.bottomMargin, 0);
            } else {
                ola = ValueAnimator.ofInt(tipLP.bottomMargin, -50-tipHeight);
            }
            ola.addUpdateListener(new TipAnimatorUpdateListener(this));

            AnimatorSet setAnim = new AnimatorSet();
            setAnim.addListener(new TipAnimatorListener(this, show));
            setAnim.setDuration(300);
            setAnim.playTogether(ola);
            setAnim.start();
        }
    }
	
	@Override
	public void onResume() {
		// The avatar is reloaded on every resume, sized to the app icon size.
		int appsize = ApiUrls.getIconSize();
		avatarView.loadImage(ApiUrls.getAvatarUrl(APP.getCurrentActivity.getCustId()),
				appsize, appsize);

		super.onResume();
	}

	/**
	 * Does nothing once the fragment is detached, because activity is cleared in onDetach.
	 */
	void launchWithTransition(Intent intent) {
		if (activity != null) {
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
		}
	}

	/**
	 * Shows an action sheet with a single copy action for the given text.
	 */
	public void showCopyMenu(final String text) {
		if (activity != null) {

			ArrayList<String> actionNameList = new ArrayList<String>();
			actionNameList.add(getString(R.string.copy));
			ActionSheetDialog.show(activity, -1, actionNameList,
					new CopyItemClickListener(this, text));
		}
	}

	public void bindListeners() {
		momentsList.setOnTouchListener(new MomentListTouchListener(this));

		momentsList.setOnScrollListener(new MomentListScrollListener(this));

		momentsList.setOnItemLongClickListener(new MomentItemLongClickListener(
				this));

		momentsList.setOnItemClickListener(new MomentItemClickListener(this));

		publishLayout.setOnClickListener(new PublishClickListener(this));

		rightView.setOnClickListener(new MomentRightViewClickListener(this));

		titleButton.setOnClickListener(new MomentTitleClickListener(this));

		momentsList.setOnRefreshListener(new PullDownRefreshListener(this));

		momentsList.setOnLoadMoreListener(new PullUpLoadListener(this));
	}

	/**
	 * Slides the given view vertically by animating its topMargin over 300 ms. If animY is at or
	 * above lastScrollPosition, the view moves up by dpToPx(offset); otherwise it returns to 0.
	 */
	final void animateHeader(int animY, View view, float offset) {
		headerAnimating = true;
        RelativeLayout.LayoutParams viewLP = (RelativeLayout.LayoutParams)view.getLayoutParams();
        ValueAnimator ola;
        if (animY <= lastScrollPosition) {
            ola = ValueAnimator.ofInt(viewLP.topMargin, ScreenUtils.dpToPx(offset) * -1);
        } else {
            ola = ValueAnimator.ofInt(viewLP.topMargin, ScreenUtils.dpToPx(0.0f));
        }
        ola.addUpdateListener(new HeaderAnimatorUpdateListener(this, view));

        AnimatorSet setAnim = new AnimatorSet();
        setAnim.addListener(new HeaderAnimatorListener(this));
        setAnim.setDuration(300);
        setAnim.playTogether(ola);
        setAnim.start();
    }

	/**
	 * Without an attached activity no adapter is created and adapter stays null.
	 */
	public void initAdapter() {
		if (activity != null) {
			adapter = new MomentListAdapter(activity, moments, callback);
			momentsList.setAdapter(adapter);
		}
	}

	@Override
	public void onDestroy() {
		// The adapter cache is cleared with false here and with true in onLowMemory.
		CacheManager.getInstance().clearMemory();
		if (adapter != null)
			adapter.clearCache(false);

		// Unregisters only if registration happened in registerReceiver and an activity is still
		// held.
		if (receiver != null && activity != null)
			activity.unregisterReceiver(receiver);

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		CacheManager.getInstance().clearMemory();
		if (adapter != null)
			adapter.clearCache(true);
		super.onLowMemory();
	}

	/**
	 * Shows the loading view, then submits a share request for the given target, which
	 * ShareResponseListener handles.
	 */
	void shareMoment(String shareTo) {
		loadingView.setVisibility(View.VISIBLE);
		StoryShareRequest sRequest = new StoryShareRequest(shareTo);
		TextRequestBuilder requestTask = new TextRequestBuilder(this, sRequest).setMaxLength(0);
		RequestManager.getInstance().submitUrl(requestTask, new ShareResponseListener(this));
	}

	/**
	 * Requests page 1 using the newest stored moment id for the current feed type, passed through
	 * newest().
	 */
	void loadFirstPage() {

		String maxStamp = APP.getCurrentActivity
				.getNewestMomentId(feedType);

		String momentsKey = maxStamp;
		if (feedType.equalsIgnoreCase("2")) {
			momentsKey = APP.getCurrentActivity.getNewestMomentId("2");
		}
		MomentsListRequest request = new MomentsListRequest(
				1, feedType, "", "", "", String.valueOf(APP.longitude), String.valueOf(APP.latitude), "", "").newest(momentsKey, "", "");
		TextRequestBuilder task = new TextRequestBuilder(this, request).setMaxLength(3);
		RequestManager.getInstance().submitUrl(task, new FirstPageResponseListener(this));
	}

	/**
	 * Requests the current page using the id stored under "since" plus the feed type; for feedType
	 * "1" the key is "since1".
	 */
	public void loadNextPage() {

		String sinceStamp = APP.getCurrentActivity
				.getNewestMomentId("since" + feedType);

		String momentsKey = sinceStamp;
		if (feedType.equalsIgnoreCase("2")) {
			momentsKey = APP.getCurrentActivity.getNewestMomentId("since2");
		}

		MomentsListRequest request = new MomentsListRequest(
				page, feedType, "", momentsKey, "", String.valueOf(APP.longitude), String.valueOf(APP.latitude), "", "");
		TextRequestBuilder task = new TextRequestBuilder(this, request).setMaxLength(4);
		RequestManager.getInstance().submitUrl(task, new NextPageResponseListener(this));
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing this turns launchWithTransition, showCopyMenu and initAdapter into no-ops.
		activity = null;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		// The cast throws ClassCastException if the host activity does not implement
		// StatsListener.
		tabCallback = (StatsListener) activity;
	}

	private void registerReceiver() {
		// Registers at most once; RECEIVER_NOT_EXPORTED keeps other apps from sending to it.
		if (receiver == null && activity != null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.zendatec.sweetalk.NEW_NOTICE_ACTION");
			filter.addAction("com.zendatec.sweetalk.PUBLISH_MOMENT_ACTION");
			filter.addAction("com.zendatec.sweetalk.UPDATE_INFO");
			filter.addAction("com.zendatec.sweetalk.DELETE_INFO");
			filter.addAction("com.zendatec.sweetalk.SHARE_MOMENTS_ACTION");
			receiver = new MsgReceiver();
			ContextCompat.registerReceiver(activity, receiver, filter,
					ContextCompat.RECEIVER_NOT_EXPORTED);
		}

	}

	/**
	 * Fades the bell from opaque to transparent over 500 ms, reversing forever until updateBadge
	 * clears the animation.
	 */
	private void startBellBlink() {
		AlphaAnimation aAni = new AlphaAnimation(1.0f, 0.0f);
		aAni.setDuration(500);
		aAni.setFillAfter(true);
		aAni.setRepeatMode(Animation.REVERSE);
		aAni.setRepeatCount(Animation.INFINITE);
		redBellImage.startAnimation(aAni);
	}

	/**
	 * Reads the unread count for 53. If it is above zero, the bell blinks, the red point shows,
	 * and any non-zero top margin on publishLayout and topView is reset to 0. Otherwise the blink
	 * stops and the point hides. Either way the count is reported to tabCallback as "moment_num".
	 */
	final void updateBadge() {

		int count = APP.getCurrentActivity.getUnreadCount(53);
		if (count > 0) {
			if (redBellImage != null) {
				startBellBlink();
			}
			if (redPointView != null)
				redPointView.setVisibility(View.VISIBLE);
			if (publishLayout != null) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) publishLayout
						.getLayoutParams();
				if (params.topMargin != 0) {
					params.topMargin = 0;
					publishLayout.setLayoutParams(params);
				}

			}
			if (topView != null) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topView
						.getLayoutParams();
				if (params.topMargin != 0) {
					params.topMargin = 0;
					topView.setLayoutParams(params);
				}
			}
		} else {
			if (redBellImage != null) {
				redBellImage.clearAnimation();
			}

			if (redPointView != null)
				redPointView.setVisibility(View.GONE);

		}
		if (tabCallback != null)
			tabCallback.onCountChanged("moment_num", count);
	}

	/**
	 * Two-phase switch. The first call sets refreshing and schedules message 0 on timerHandler in
	 * 500 ms. The next call clears the flag and, if the adapter holds any items, posts
	 * DelayedScrollRunnable to the list after 200 ms.
	 */
	final void toggleRefreshing() {
		if (!refreshing) {
			refreshing = true;
			timerHandler.sendEmptyMessageDelayed(0, 500);
		} else {
			refreshing = false;
			if (adapter.getCount() > 0)
				momentsList.postDelayed(new DelayedScrollRunnable(this), 200);
		}
	}
	
	/**
	 * Implemented by MomentCallbackImpl, which is handed to the adapter so list rows can call back
	 * into the fragment.
	 */
	public interface MomentCallback {
		void onCancelMenu();

		void onTop();

		void onScrollEnd();

		void onPublish();

		void onIntentLaunch(Intent intent);

		void onPopMenuHide();
	}
	
	/**
	 * Dispatches on the intent action; any action outside the five handled ones is ignored.
	 */
	public class MsgReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A share is started only when the "share_to" extra is present.
			if (intent.getAction().equals(
					"com.zendatec.sweetalk.SHARE_MOMENTS_ACTION")) {
				String shareTo = intent.getStringExtra("share_to");
				if (shareTo != null) {
					shareMoment(shareTo);
				}
			} else if (intent.getAction().equals(
					"com.zendatec.sweetalk.NEW_NOTICE_ACTION")) {
				// The notice is handed to handler as what=1 instead of being handled here.
				Message msg = handler.obtainMessage();
				msg.what = 1;
				handler.sendMessage(msg);

			} else if (intent.getAction().equals(
					"com.zendatec.sweetalk.PUBLISH_MOMENT_ACTION")) {
				// The published moment is placed at the top and the list jumps to position 0 so it
				// is visible.
				MomentsEntity toAddMoment = intent.getExtras().getParcelable(
						"data");
				if (moments == null || adapter == null || momentsList == null)
					return;

				moments.add(0, toAddMoment);
				adapter.notifyDataSetChanged();
				momentsList.setSelection(0);
			} else if (intent.getAction().equals(
					"com.zendatec.sweetalk.UPDATE_INFO")) {
				MomentsEntity toAddMoment = intent.getExtras().getParcelable(
						"data");

				if (toAddMoment != null && adapter != null) {
					// Finds the first moment whose infoKey matches ignoring case, copies the like
					// and comment counts, lists and isLike flag into it, refreshes and stops.
					for (int i = 0; i < adapter.getCount(); i++) {
						MomentsEntity tmpMoment = adapter.getMoment(i);
						if (tmpMoment != null
								&& tmpMoment.infoKey.equalsIgnoreCase(toAddMoment.infoKey)) {
							tmpMoment.likeCount = toAddMoment.likeCount;
							tmpMoment.commentCount = toAddMoment.commentCount;
							tmpMoment.likes = toAddMoment.likes;
							tmpMoment.comments = toAddMoment.comments;
							tmpMoment.isLike = toAddMoment.isLike;
							adapter.notifyDataSetChanged();
							break;
						}
					}
				}

			} else if (intent.getAction().equals(
					"com.zendatec.sweetalk.DELETE_INFO")) {
				MomentsEntity toAddMoment = intent.getExtras().getParcelable(
						"data");

				if (toAddMoment != null && adapter != null) {
					// Removes only the first moment whose infoKey matches ignoring case, through
					// the adapter.
					for (int i = 0; i < adapter.getCount(); i++) {
						MomentsEntity tmpMoment = adapter.getMoment(i);
						if (tmpMoment != null
								&& tmpMoment.infoKey.equalsIgnoreCase(toAddMoment.infoKey)) {
							adapter.removeMoment(tmpMoment);
							break;
						}
					}

				}
			}

		}

	}
}
