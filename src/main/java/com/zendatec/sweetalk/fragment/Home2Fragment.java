/*
 * Shows a filtered search of other users either as a swipeable gallery of profile cards or as a
 * pull-to-refresh list, chosen by listMode (true shows the gallery). Filter fields start from a
 * JSON condition stored on the current activity, and MsgReceiver replaces them when a
 * search-condition broadcast arrives. When city is "1" and the stored location is missing or
 * stale, a location request runs first; otherwise, and from onLocationResult, message 1 is posted
 * to handler. The gallery recycles seven inflated card views in itemViews. Slot 3 is the centre
 * card bound to users.get(currentIndex), drags on it scale and fade the neighbours, and a swipe
 * rotates the views and binds the newly exposed one.
 */
package com.zendatec.sweetalk.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cache.BitmapCache;
import app.util.ScreenUtils;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import com.alvotor.ui.MaskImageView;
import com.alvotor.ui.RoundedImageView;
import com.alvotor.ui.PullToRefreshListView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import app.config.ApiUrls;
import com.zendatec.sweetalk.entities.SearchUserEntity;
import com.zendatec.sweetalk.personal.LikeUserRequest;
import app.api.SearchUserRequest;
import userprofile.StringPair;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also the touch listener of all seven card views; onTouch ignores every view except the one
 * currently in slot 3.
 */
public class Home2Fragment extends Fragment implements OnTouchListener {
	Activity activity;
	View mainLayout;
	private View rootView;
	private int screenWidth;
	private int itemWidth;
	private MsgReceiver receiver = null;
	PullToRefreshListView listView;
	ImageView searchIcon;
	private LocationManager locationManager;
	Handler handler = new HomeHandler(this);
	private LocationListener locationListener = null;
	AbsoluteLayout galleryView;
	// touch
	private float downRawX = 0;
	/**
	 * Raw x of the latest move or up event; upRawX - downRawX is the drag distance read by both
	 * handleTouchMove and handleTouchUp.
	 */
	private float upRawX = 0;
	/**
	 * Screen x of the centre card's left edge at touch down, the base the card follows while
	 * dragged.
	 */
	private float startX = 0;
	private long downTime = 0;
	/**
	 * A drag longer than tapSlop but not longer than tapDistance still counts as a swipe if the
	 * finger lifts within tapTimeoutMs of touch down.
	 */
	private long tapTimeoutMs = 200;
	// height and width
	private int scaledWidth;
	// layout
	ArrayList<View> itemViews = new ArrayList<View>();
	/**
	 * Side cards are drawn at this fraction of itemWidth; scaledWidth is derived from it in
	 * onCreateView.
	 */
	private float scaleRatio = 0.8f;
	/**
	 * Top offset (y) given to every card in the gallery.
	 */
	private int sideMargin = 40;
	/**
	 * Horizontal gap on each side of the centre card; itemWidth is screenWidth minus twice this.
	 */
	private int padding = 40;
	/**
	 * Drag distances in pixels for handleTouchUp: above tapDistance is always a swipe, above
	 * tapSlop only when quick.
	 */
	private int tapDistance = 80;
	private int tapSlop = 40;
	/**
	 * How far a side card reaches in from the screen edge, computed as itemWidth / 4 - padding in
	 * onCreateView.
	 */
	private int centerOffset = 0;
	/**
	 * Alpha of the cards in slots 2 and 4 at rest; dragging raises the incoming one toward 1.
	 */
	private float sideAlpha = 0.5f;
	/**
	 * Direction of the last drag, true when the finger moved right; loadUsers uses it to predict
	 * the next centre index.
	 */
	boolean swipeRight = true;
	/**
	 * After each swipe handleTouchUp clamps it to between 3 and users.size() - 4, so the users
	 * three places either side can be bound.
	 */
	int currentIndex = 0; // index of the bigger one.
	// view
	ImageView backNavIv;
	View loadingView;
	View noResultView;
	/**
	 * Posted on handler 20 seconds after requestLocation starts listening.
	 */
	Runnable locationTimeoutTask = new LocationTimeoutTask(this);
	private SearchUserAdapter adapter;
	LinearLayout searchResultTipLayout;
	private Button resetButton;

	// request
	boolean locating = false;
	/**
	 * Page number the swipe handler passes to loadUsers.
	 */
	int page = 1;
	// query
	String interest = "";
	String industry = "";
	String marry = "";
	String city = "";
	String sexId = "";
	String age = "";
	String countryId = "";
	String sayLanguage = "";
	/**
	 * Natural height of the result tip, measured in initViews; the tip is hidden by a bottom
	 * margin of -50 - tipHeight.
	 */
	private int tipHeight;
	/**
	 * Set by loadUsers before it submits a search; while true, further calls to loadUsers only
	 * adjust the loading view.
	 */
	boolean requesting = false;
	/**
	 * Set by the first populateList call so cards are bound and placed around a starting centre
	 * only once.
	 */
	boolean initialized = false;
	int refreshIntervalMs = 30000;
	/**
	 * true shows the card gallery (mainLayout) and hides listView; false does the reverse.
	 */
	boolean listMode = true;
	/**
	 * Results in display order; currentIndex and bindItem index into it, and the list adapter is
	 * built over this same list.
	 */
	public ArrayList<SearchUserEntity> users = new ArrayList<SearchUserEntity>();

	/**
	 * Marks the user liked and updates count, icon and colour at once, before any response, then
	 * plays a 500 ms fade-out while scaling the heart to 1.5 times and submits LikeUserRequest
	 * with LikeResponseCallback.
	 */
	final void likeUser(ImageView likeIv, TextView likeCountTv, SearchUserEntity user) {

		user.liked = true;
		user.likeCount++;
		likeCountTv.setText(user.likeCount + "");
		likeIv.setImageResource(R.drawable.ic_like);
		likeCountTv.setTextColor(getResources().getColor(R.color.NormalColor));

		// 动画
		AnimatorSet animatorSet = new AnimatorSet();

		ObjectAnimator alphaOAttacker = ObjectAnimator.ofFloat(likeIv, "alpha",
				1, 0);
		ObjectAnimator attacks3AttackerX = ObjectAnimator.ofFloat(likeIv,
				"scaleX", likeIv.getScaleX(), 1.5f);
		ObjectAnimator attacks3AttackerY = ObjectAnimator.ofFloat(likeIv,
				"scaleY", likeIv.getScaleY(), 1.5f);
		animatorSet.setDuration(500);
		animatorSet.setInterpolator(new AccelerateInterpolator());
		// The animators leave likeIv at alpha 0 and scale 1.5; LikeAnimatorListener is given
		// likeIv as the set's listener.
		animatorSet.addListener(new LikeAnimatorListener(this, likeIv));
		animatorSet.playTogether(attacks3AttackerX, attacks3AttackerY,
				alphaOAttacker);
		animatorSet.start();

		LikeUserRequest request = new LikeUserRequest(
				user.custId);
		RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setMaxLength(0), new LikeResponseCallback(this));

	}

	/**
	 * Slides the result tip by animating its bottom margin from its current value to 0 when
	 * showing, or back to -50 - tipHeight, the hidden value initViews set. TipAnimatorUpdate
	 * receives each value, and TipAnimatorListener is the set's listener with the show flag.
	 */
	void animateTip(boolean show) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) searchResultTipLayout
				.getLayoutParams();
		ValueAnimator translateYAnimator;
		if (show) {
			translateYAnimator = ValueAnimator
					.ofInt(params.bottomMargin, 0);
		} else {
			translateYAnimator = ValueAnimator.ofInt(params.bottomMargin,
					-50 - tipHeight);
		}

		translateYAnimator.addUpdateListener(new TipAnimatorUpdate(this));

		AnimatorSet animatorSet = new AnimatorSet();
		TipAnimatorListener listener = new TipAnimatorListener(this, show);
		animatorSet.addListener(listener);
		animatorSet.setDuration(300);
		animatorSet.playTogether(translateYAnimator);
		animatorSet.start();
	}

	/**
	 * Passed to submitTarget with every search request from loadUsers.
	 */
	Object requestLock = new Object();


	/**
	 * Fades the search icon from 1 to 0 and back, one second each way, with no end; onCreateView
	 * starts it when the current activity asks for a search hint.
	 */
	private void blinkSearchIcon() {
		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(1000);
		animation.setFillAfter(true);

		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(Animation.INFINITE);
		searchIcon.startAnimation(animation);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// rootView is inflated and set up only once; later calls reuse it, so filters, cards and
		// listeners survive the fragment's view being recreated.
		if (null == rootView) {
			rootView = inflater.inflate(R.layout.fragment2_home, null);
			// Example: a screenWidth of 720 gives itemWidth 640, scaledWidth 512 and centerOffset
			// 160 - 40 = 120.
			screenWidth = APP.getInstance().getScreenWidth();
			itemWidth = screenWidth - padding * 2;
			scaledWidth = (int) (itemWidth * scaleRatio);
			centerOffset = (itemWidth / 4 - padding);
			listMode = APP.getCurrentActivity.isListMode();
			String data = APP.getCurrentActivity
					.getSearchFriendCondition();

			// optString yields "" for a missing key, so any filter absent from the saved condition
			// ends up empty; on a parse error the catch is silent and filters keep what was read
			// before the failure or their "" defaults.
			if (!TextUtils.isEmpty(data)) {
				try {
					JSONObject jsonObject = new JSONObject(data);
					sexId = jsonObject.optString("sex_id");
					age = jsonObject.optString("age");
					countryId = jsonObject.optString("country_id");
					sayLanguage = jsonObject.optString("say_language");
					city = jsonObject.optString("city");
					industry = jsonObject.optString("industry");
					interest = jsonObject.optString("interest");
					marry = jsonObject.optString("marry");

					// default value
					if (TextUtils.isEmpty(marry)) {
						marry = "";
					}
					if (TextUtils.isEmpty(interest)) {
						interest = "";
					}
					if (TextUtils.isEmpty(industry)) {
						industry = "";
					}
					if (TextUtils.isEmpty(city)) {
						city = "";
					}
					if (TextUtils.isEmpty(sexId)) {
						sexId = "";
					}
					if (TextUtils.isEmpty(sayLanguage)) {
						sayLanguage = "";
					}
					if (TextUtils.isEmpty(countryId)) {
						countryId = "";
					}
					if (TextUtils.isEmpty(age)) {
						age = "";
					}
				} catch (JSONException e) {

				}
			}

			// initViews must run before bindListeners, which uses listView, searchIcon and
			// resetButton as initViews looked them up.
			initViews();
			bindListeners();

			// With listMode true only the icon changes here; populateList later decides which of
			// gallery and list is visible.
			if (listMode) {
				backNavIv
						.setImageResource(R.drawable.ic_list_model);
			} else {
				backNavIv
						.setImageResource(R.drawable.ic_pic_model);
				listView.setVisibility(View.VISIBLE);
				mainLayout.setVisibility(View.GONE);
			}
			// Registers for the filter, hi and like broadcasts plus EventBus; nothing happens if
			// no activity is attached yet, and setUserVisibleHint tries again.
			registerReceiver();

			loadingView.setVisibility(View.VISIBLE);

			// A location is needed only when city is "1" and either none is stored (both
			// coordinates exactly 0.0) or the stored one is more than 30 * 60 = 1800
			// getCurrentTimeSeconds units old; otherwise message 1 goes to handler straight away.
			if (city.equalsIgnoreCase("1")
					&& ((APP.longitude == 0.0 && APP.latitude == 0.0) || (ScreenUtils
					.getCurrentTimeSeconds() - APP.locationTime) > 30 * 60)) {
				requestLocation();
			} else {
				Message msg = handler.obtainMessage();
				msg.what = 1;
				handler.sendMessage(msg);
			}

			// The hint flag is cleared before blinking, so one setting of the hint makes the icon
			// blink on one creation only.
			if (APP.getCurrentActivity.needSearchHint()) {
				APP.getCurrentActivity
						.setSearchHint(false);
				blinkSearchIcon();
			}
		}

		// A reused rootView may still sit in the container of an earlier view; it is removed there
		// first, as a view cannot have two parents.
		ViewGroup p = (ViewGroup) rootView.getParent();
		if (p != null) {
			p.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so requestLocation, registerReceiver and the tap handler in onTouch skip the
		// work that needs an activity.
		activity = null;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	/**
	 * Runs at most one location request at a time, returning early while locating or without an
	 * activity. It prefers GPS over the network provider among enabled providers; with neither it
	 * reports a null result at once so the search still proceeds. Updates are requested at 100 ms
	 * or 1000 m, and locationTimeoutTask is posted 20 seconds later.
	 */
	private void requestLocation() {
		if (locating) {
			return;
		}
		if (activity == null) {
			return;
		}
		locating = true;
		if (locationManager == null) {
			locationManager = (LocationManager) activity
					.getSystemService(Context.LOCATION_SERVICE);
		}
		if (locationListener == null) {
			locationListener = new LocationCallback(this);
		}
		List<String> allProviders = locationManager.getProviders(true);
		String provider = null;
		if (allProviders.contains(LocationManager.GPS_PROVIDER)) {
			provider = LocationManager.GPS_PROVIDER;
		} else if (allProviders.contains(LocationManager.NETWORK_PROVIDER)) {
			provider = LocationManager.NETWORK_PROVIDER;
		} else {
			onLocationResult(null);
			return;
		}

		locationManager.requestLocationUpdates(provider, 100, 1000,
				locationListener);

		handler.postDelayed(locationTimeoutTask, 20 * 1000);
	}

	/**
	 * Ends a location request whatever its outcome: clears locating, stops updates and drops the
	 * manager and listener so the next requestLocation builds fresh ones. A non-null location is
	 * stored on APP with its time, read by the staleness check in onCreateView and MsgReceiver;
	 * message 1 is posted even when location is null.
	 */
	void onLocationResult(Location location) {
		locating = false;
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
			locationManager = null;
		}
		if (locationListener != null) {
			locationListener = null;
		}
		if (location != null) {
			APP.locationTime = ScreenUtils
					.getCurrentTimeSeconds();
			APP.latitude = location.getLatitude();
			APP.longitude = location.getLongitude();
		}

		Message msg = handler.obtainMessage();
		msg.what = 1;
		handler.sendMessage(msg);
	}

	/**
	 * Looks up the fixed views, parks the result tip below the bottom edge, and inflates the seven
	 * card views the gallery recycles.
	 */
	private void initViews() {
		TextView tv = (TextView) rootView.findViewById(R.id.middleTextView);
		tv.setText(R.string.yuban);
		backNavIv = (ImageView) rootView.findViewById(R.id.backNavIV);
		backNavIv.setImageResource(R.drawable.ic_pic_model);
		mainLayout = rootView.findViewById(R.id.mainLL);
		loadingView = rootView.findViewById(R.id.loading);
		searchIcon = (ImageView) rootView.findViewById(R.id.rightImageView);
		searchIcon.setVisibility(View.VISIBLE);
		searchIcon.setImageResource(R.drawable.ic_nav_search);
		noResultView = rootView.findViewById(R.id.noresultLL);
		searchResultTipLayout = (LinearLayout) rootView
				.findViewById(R.id.searchResultTipLL);

		// Measuring with UNSPECIFIED specs gives the tip's natural height before any layout pass,
		// needed for the hidden bottom margin.
		int width = MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED);
		int height = MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED);
		searchResultTipLayout.measure(width, height);
		tipHeight = searchResultTipLayout.getMeasuredHeight();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) searchResultTipLayout
				.getLayoutParams();
		params.bottomMargin = -50 - tipHeight;
		searchResultTipLayout.setLayoutParams(params);
		resetButton = (Button) rootView.findViewById(R.id.resetBtn);

		listView = (PullToRefreshListView) rootView
				.findViewById(R.id.listView);
		// get the AbsoluteLayout
		galleryView = (AbsoluteLayout) rootView
				.findViewById(R.id.galleryView);

		// inflate all divs
		LayoutInflater itemViewCreator = LayoutInflater.from(activity);
		// Seven cards: slot 3 is the centre, 2 and 4 the visible sides, 0, 1, 5 and 6 transparent.
		// Each card's ItemHolder is stored as its tag and read back by bindItem, layoutItem and
		// MsgReceiver.
		for (int i = 0; i < 7; i++) {
			View v = itemViewCreator.inflate(R.layout.item_home2, null);
			v.setOnTouchListener(this);
			ItemHolder holder = new ItemHolder();
			holder.avatarIv = (RoundedImageView) v
					.findViewById(R.id.imgView);
			holder.avatarIv.setOval(true);
			holder.countryIv = (RoundedImageView) v
					.findViewById(R.id.countryIv);
			holder.countryIv.setOval(true);
			holder.highlightBg = v.findViewById(R.id.hiBgView);
			holder.dividerView = v.findViewById(R.id.lineV);
			holder.hiIv = (ImageView) v.findViewById(R.id.hiIV);
			holder.ageIv = (ImageView) v.findViewById(R.id.ageIv);
			holder.localTimeTv = (TextView) v
					.findViewById(R.id.localTimeTv);
			holder.likeCountTv = (TextView) v
					.findViewById(R.id.likeCountTextView);
			holder.nameTv = (TextView) v.findViewById(R.id.nameTv);
			holder.ageTv = (TextView) v.findViewById(R.id.ageTv);
			holder.countryTv = (TextView) v.findViewById(R.id.countryTv);
			holder.sayTv = (TextView) v.findViewById(R.id.sayTv);
			holder.studyTv = (TextView) v.findViewById(R.id.studyTv);
			holder.cityTv = (TextView) v.findViewById(R.id.cityTv);
			holder.cityIv = (ImageView) v.findViewById(R.id.cityIv);
			holder.sayIv = (ImageView) v.findViewById(R.id.sayIv);
			holder.studyIv = (ImageView) v.findViewById(R.id.studyIv);
			holder.likeIv = (ImageView) v
					.findViewById(R.id.likeImageView);
			holder.likeIv.setOnClickListener(new LikeClickListener(this));
            holder.hiIv.setOnClickListener(new HiClickListener(this));
			v.setTag(holder);
			galleryView.addView(v);
			itemViews.add(v);
		}
	}

	/**
	 * Decides between swipe and snap-back from the drag distance. Example with tapDistance 80,
	 * tapSlop 40 and tapTimeoutMs 200: a 60 px drag is a swipe only if the finger lifts within 200
	 * ms of down, a 100 px drag always is. A rightward swipe (positive distance) moves
	 * currentIndex down one, a leftward one up one.
	 */
	private void handleTouchUp(View v, float x) {
		int distance = (int) (upRawX - downRawX);
		int absDistance = Math.abs(distance);
		if (absDistance > tapDistance
				|| (absDistance > tapSlop && (System.currentTimeMillis() - downTime) < tapTimeoutMs)) {// user
			// swipe
			if (distance > 0) { // right
				currentIndex--;
			} else { // left
				currentIndex++;
			}

			// Hitting either end clamps currentIndex, snaps the three visible cards back and asks
			// for more users instead of rotating. Example with 20 users: reaching 17 resets it to
			// 16, so currentIndex + 3 stays a valid index.
			if (currentIndex < 3) {
				currentIndex = 3;
				loadingView.setVisibility(View.VISIBLE);
				layoutItem(3, false);
				layoutItem(2, false);
				layoutItem(4, false);

				loadUsers(page, swipeRight);
			} else if (currentIndex >= users.size() - 3) {
				currentIndex = users.size() - 3 - 1;
				loadingView.setVisibility(View.VISIBLE);
				layoutItem(3, false);
				layoutItem(2, false);
				layoutItem(4, false);

				loadUsers(page, swipeRight);
			} else {
				// Rightward: the card in slot 6 moves to slot 0 and is bound to the user three
				// before the new centre; the old slot 2 card, about to become slot 3, is brought
				// to front first.
				if (distance > 0) {

					galleryView.bringChildToFront(itemViews.get(2));

					View lastItem = itemViews.get(6);
					itemViews.remove(lastItem);
					itemViews.add(0, lastItem);
					layoutItem(0, false);
					bindItem(lastItem, currentIndex - 3);

					// Prefetch when fewer than 10 users remain before the centre on a rightward
					// swipe, or after it on a leftward one.
					if (currentIndex < 10) {
						loadUsers(page, swipeRight);
					}
				} else {
					// Leftward: the card in slot 0 moves to slot 6 and is bound to the user three
					// after the new centre; the old slot 4 card becomes the centre and is brought
					// to front.
					galleryView.bringChildToFront(itemViews.get(4));
					View firstItem = itemViews.get(0);
					itemViews.remove(firstItem);
					itemViews.add(6, firstItem);
					bindItem(firstItem, currentIndex + 3);
					layoutItem(6, false);

					if (users.size() - currentIndex < 10) {
						loadUsers(page, swipeRight);
					}
				}

				layoutItem(2, false);
				layoutItem(3, false);
				layoutItem(4, false);
				// Slots 1 and 5 are made transparent; 2, 3 and 4 were just laid out, and the loop
				// leaves 0 and 6 alone.
				for (int i = 0; i < 7; i++) {
					if (i == 0 || i == 6 || i == 2 || i == 3 || i == 4) {
					} else {
						itemViews.get(i).setAlpha(0);
					}
				}
			}
		} else {
			// Not a swipe: the three visible cards animate back to their rest places.
			layoutItem(3, false);
			layoutItem(2, false);
			layoutItem(4, false);
		}
	}

	/**
	 * Moves the centre card with the finger and grows the side card that would become the centre;
	 * swipeRight records the direction for the up handler.
	 */
	private void handleTouchMove(View v, float x) {
		float distance = upRawX - downRawX;

		v.setX(startX + distance);

		moveLeftItem(distance);
		moveRightItem(distance);

		if (distance > 0) {
			swipeRight = true;
		} else {
			swipeRight = false;
		}
	}

	/**
	 * Each view keeps its full itemWidth and is scaled by w / itemWidth around its pivot. Example:
	 * screenWidth 1080 gives itemWidth 1000, scaledWidth 800 and centerOffset 210. The left card's
	 * x is then -790 and the right card's x is 870. firstLayout is true only on the first layout, when the
	 * layout params are created.
	 */
	private void layoutItem(int index, boolean firstLayout) {
		float alpha = 0;
		View v = itemViews.get(index);
		int w = 0;
		int x = 0;
		int y = 0;

		if (index < 3) {
			w = scaledWidth;
			x = centerOffset - itemWidth;
			y = sideMargin;

			if (index == 2) {
				alpha = sideAlpha;
			} else {
				alpha = 0;
			}

		} else if (index == 3) {
			w = itemWidth;
			x = padding;
			y = sideMargin;
			alpha = 1;

		} else if (index > 3) {
			w = scaledWidth;
			x = screenWidth - centerOffset;
			y = sideMargin;

			if (index == 4) {
				alpha = sideAlpha;
			} else {
				alpha = 0;
			}
		}

		// Only the first layout gives the card AbsoluteLayout params at full itemWidth and makes
		// the avatar a square of itemWidth; later layouts change only x, scale and alpha.
		if (firstLayout) {
			AbsoluteLayout.LayoutParams itemParams = new AbsoluteLayout.LayoutParams(itemWidth,
					AbsoluteLayout.LayoutParams.WRAP_CONTENT, x, y);
			v.setLayoutParams(itemParams);

			ItemHolder holder = (ItemHolder) v.getTag();

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					itemWidth, itemWidth);
			holder.avatarIv.setLayoutParams(params);
		}

		// Scale is 1 for the centre and scaledWidth / itemWidth for the sides; alpha is 0 for
		// slots 0, 1, 5 and 6.
		float ratio = w * 1.0f / itemWidth;
		AnimatorSet animatorSet = new AnimatorSet();

		ObjectAnimator alphaOAttacker = ObjectAnimator.ofFloat(v, "alpha",
				v.getAlpha(), alpha);
		ObjectAnimator attacks3AttackerX = ObjectAnimator
				.ofFloat(v, "x", v.getX(), x);
		ObjectAnimator attacks3AttackerY = ObjectAnimator.ofFloat(v, "scaleX",
				v.getScaleX(), ratio);
		ObjectAnimator attacks3AttackerZ = ObjectAnimator.ofFloat(v, "scaleY",
				v.getScaleY(), ratio);

		// Transparent cards jump to their place at once; visible ones animate over 300 ms.
		if (alpha == 0) {
			animatorSet.setDuration(0);
		} else {
			animatorSet.setDuration(300);
		}
		animatorSet.setInterpolator(new AccelerateInterpolator());
		animatorSet.addListener(new ItemAnimatorListener(this, v));
		animatorSet.playTogether(attacks3AttackerY, attacks3AttackerZ,
				attacks3AttackerX, alphaOAttacker);
		animatorSet.start();
	}

	/**
	 * Only while dragging left (distance <= 0) grows the slot 4 card: width rises from scaledWidth
	 * by the drag length up to itemWidth, and alpha rises linearly from sideAlpha to 1. Example
	 * with scaledWidth 800 and itemWidth 1000: a 100 px drag gives width 900, scale 0.9 and alpha
	 * 0.5 + 100 / 200 * 0.5 = 0.75.
	 */
	private void moveRightItem(float distance) {
		float absDistance = Math.abs(distance);

		float x = 0;
		float ratio = 0;
		int w = 0;
		float alpha = 0;

		View v = itemViews.get(4);

		if (distance <= 0) {
			w = (int) (scaledWidth + absDistance);
			if (w > itemWidth) {
				w = itemWidth;
			}
			alpha = sideAlpha
					+ (w - scaledWidth) * 1.0f / (itemWidth - scaledWidth)
					* (1.0f - sideAlpha);
			v.setAlpha(alpha);
			ratio = w * 1.0f / (itemWidth);
			v.setScaleX(ratio);
			v.setScaleY(ratio);
			// Until full size the card stays at its rest x; once full size it follows the drag,
			// offset by about itemWidth - scaledWidth so its movement starts from the rest place.
			if (ratio >= 1.0f) {
				x = screenWidth - centerOffset + distance
						+ (int) (itemWidth * (1.0f - scaleRatio));
				v.setX(x);
			} else {
				v.setX(screenWidth - centerOffset);
			}
		}
	}

	/**
	 * Mirror of moveRightItem for the slot 2 card, active only while dragging right (distance >=
	 * 0).
	 */
	private void moveLeftItem(float distance) {
		float absDistance = Math.abs(distance);

		float x = 0;
		float ratio = 0;
		int w = 0;
		float alpha = 0;

		View v = itemViews.get(2);

		if (distance >= 0) {
			w = (int) (scaledWidth + absDistance);
			if (w > itemWidth) {
				w = itemWidth;
			}

			alpha = sideAlpha
					+ (w - scaledWidth) * 1.0f / (itemWidth - scaledWidth)
					* (1.0f - sideAlpha);
			v.setAlpha(alpha);
			ratio = w * 1.0f / (itemWidth);
			v.setScaleX(ratio);
			v.setScaleY(ratio);
			// Full size reached: the card follows the drag from its rest x, the offset subtracted
			// because it sits left of the screen.
			if (ratio >= 1.0f) {
				x = centerOffset - itemWidth + distance
						- (int) (itemWidth * (1.0f - scaleRatio));
				v.setX(x);
			} else {
				v.setX(centerOffset - itemWidth);
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v == itemViews.get(3)) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downRawX = event.getRawX();
					downTime = System.currentTimeMillis();
					// Raw x minus x within the view gives the card's left edge on screen at touch
					// down.
					startX = downRawX - event.getX();
					break;
				case MotionEvent.ACTION_MOVE:
					upRawX = event.getRawX();
					handleTouchMove(v, event.getX());
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					upRawX = event.getRawX();
					// A lift within 5 px of the down point is a tap that opens the centre user's
					// profile; handleTouchUp still runs and, since the drag is below tapSlop,
					// snaps the cards back.
					if (Math.abs(upRawX - downRawX) < 5.0f) { // user tap

						SearchUserEntity user = users.get(currentIndex);

						Intent intent = APP.getInstance().getUserInfoIntent(
								user.custId);
						if (activity != null) {
							activity.startActivity(intent);
						}
					}

					handleTouchUp(v, event.getX());
					break;

			}
		}

		return true;
	}

	/**
	 * Cached child views of one card, stored as the card's tag so binding and broadcast updates
	 * avoid repeated lookups.
	 */
	public class ItemHolder {
		private RoundedImageView avatarIv;
		private RoundedImageView countryIv;
		private TextView ageTv;
		private TextView nameTv;
		private TextView countryTv;
		private TextView sayTv;
		private TextView studyTv;
		private TextView cityTv;

		private ImageView ageIv;
		private ImageView cityIv;
		private ImageView sayIv;
		private ImageView studyIv;

		private View dividerView;
		private TextView localTimeTv;
		TextView likeCountTv;
		ImageView likeIv;
		View highlightBg;
		ImageView hiIv;
	}

	/**
	 * 注册接受广播
	 */
	private void registerReceiver() {
		// With no activity there is nothing to register with; setUserVisibleHint calls this again
		// later.
		if (null == activity) {
			return;
		}
		// The receiver and EventBus are registered together here, so this check also keeps
		// EventBus registration to one.
		if (null != receiver) {
			return;
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("com.zendatec.sweetalk.SEARCH_CUST_CONDITION_ACTION");
		intentFilter
				.addAction("com.zendatec.sweetalk.HI_CUST_ACTION");
		intentFilter
				.addAction("com.zendatec.sweetalk.LIKE_CUST_ACTION");
		receiver = new MsgReceiver();
		activity.registerReceiver(receiver, intentFilter);
		EventBus.getDefault().register(this);
	}

	/**
	 * 绑定监听Listem
	 */
	private void bindListeners() {
		// Pull-to-refresh, load-more and item clicks on the list, plus the back, reset and search
		// buttons, each get a listener holding this fragment.
		listView.setOnRefreshListener(new PullRefreshListener(this));
		listView.setOnLoadMoreListener(new PullLoadListener(this));

		listView.setOnItemClickListener(new ListItemClickListener(this));
		// backimageview 按钮
		View backImageView = rootView.findViewById(R.id.backImageView);
		backImageView.setOnClickListener(new BackClickListener(this));

		// reset btn
		resetButton.setOnClickListener(new ResetClickListener(this));
		searchIcon.setOnClickListener(new SearchClickListener(this));

	}


	/**
	 * Fills one card from users.get(index), so index must be in range. The avatar loads as a
	 * square of itemWidth; each optional field hides its icon or text when empty, the divider
	 * hides only when both languages are empty, and a like count of 0 shows as blank.
	 */
	private void bindItem(View v, int index) {
		ItemHolder holder = (ItemHolder) v.getTag();
		final SearchUserEntity user = users.get(index);
		holder.avatarIv.loadImage(user.avatarUrl, itemWidth,
				itemWidth);
		// flag
		holder.countryIv.loadUrlSimple(ApiUrls
				.getFlagUrl(user.countryId + ""));
		// Sex 1 and 2 pick an icon; any other value leaves the card's current icon in place.
		if (user.sex == 1) { // boy
			holder.ageIv
					.setImageResource(R.drawable.ic_boy);
		} else if (user.sex == 2) { // girl
			holder.ageIv
					.setImageResource(R.drawable.ic_gril);
		}

		// time
		if (TextUtils.isEmpty(user.localTime)) {
			holder.localTimeTv.setVisibility(View.GONE);
		} else {
			holder.localTimeTv.setVisibility(View.VISIBLE);
			holder.localTimeTv.setText(user.localTime);// 这里放时间
		}

		if (TextUtils.isEmpty(user.city)) {
			holder.cityIv.setVisibility(View.GONE);
		} else {
			holder.cityIv.setVisibility(View.VISIBLE);
		}
		holder.cityTv.setText(user.city);

		holder.nameTv.setText(user.custName);
		holder.countryTv.setText(user.countryName);
		holder.ageTv.setText(user.age);

		if (TextUtils.isEmpty(user.sayLanguage)) {
			holder.sayTv.setVisibility(View.GONE);
			holder.sayIv.setVisibility(View.GONE);
		} else {
			holder.sayTv.setVisibility(View.VISIBLE);
			holder.sayIv.setVisibility(View.VISIBLE);
			holder.sayTv.setText(user.sayLanguage);
		}
		if (TextUtils.isEmpty(user.studyLanguage)) {
			holder.studyTv.setVisibility(View.GONE);
			holder.studyIv.setVisibility(View.GONE);
		} else {
			holder.studyTv.setVisibility(View.VISIBLE);
			holder.studyIv.setVisibility(View.VISIBLE);
			holder.studyTv.setText(user.studyLanguage);
		}

		if (TextUtils.isEmpty(user.studyLanguage)
				&& TextUtils.isEmpty(user.sayLanguage)) {
			holder.dividerView.setVisibility(View.GONE);
		} else {
			holder.dividerView.setVisibility(View.VISIBLE);
		}

        // hiStatus 0 shows the active hi icon and any other value the grey one, matching what
        // MsgReceiver sets on a hi broadcast.
        if (user.hiStatus == 0) {
            holder.hiIv.setImageResource(R.drawable.ic_hi);
        } else {
            holder.hiIv.setImageResource(R.drawable.ic_hi_gray);
        }

		if (user.liked) {
			holder.likeIv.setImageResource(R.drawable.ic_like);
			// getResources needs the fragment attached, hence the isAdded checks; when detached
			// the text colour is left as it was.
			if(isAdded())
			holder.likeCountTv.setTextColor(getResources().getColor(
					R.color.NormalColor));
		} else {
			holder.likeIv.setImageResource(R.drawable.ic_unlike);
			if(isAdded())
			holder.likeCountTv.setTextColor(getResources().getColor(
					R.color.GrayColor));
		}

		if (user.likeCount > 0) {
			holder.likeCountTv.setText(user.likeCount + "");
		} else {
			holder.likeCountTv.setText("");
		}

	}

	/**
	 * The first call picks a centre, binds and places the cards around it and builds the list
	 * adapter; every call then shows the list or the gallery according to listMode.
	 */
	final void populateList() {
		if (!initialized) {
			initialized = true;
			int len = users.size();
			// Example: 5 users give currentIndex 2 and bind slots 1 to 5 to users 0 to 4; 30 users
			// give 6 and bind users 3 to 9. Slots whose user index falls outside the list stay
			// unbound and unplaced.
			if (len <= 10) {
				currentIndex = len / 2;
			} else {
				currentIndex = 0 + 6;
			}

			galleryView.bringChildToFront(itemViews.get(3));
			for (int i = 0; i < 7; i++) {
				if ((currentIndex - 3 + i < 0)
						|| (currentIndex - 3 + i >= len)) {

				} else {
					bindItem(itemViews.get(i), currentIndex - 3 + i);
					layoutItem(i, true);
				}
			}

			// DelayedLoadTask is posted on a new Handler to run 500 ms later.
			new android.os.Handler().postDelayed(new DelayedLoadTask(this), 500);

            if(activity != null){
                adapter = new SearchUserAdapter(activity,
                        users);
                listView.setAdapter(adapter);
            }

		}

		// The adapter is built here if the first call had no activity, otherwise it is told the
		// list changed.
		if (!listMode) {
			listView.setVisibility(View.VISIBLE);
			mainLayout.setVisibility(View.GONE);

			if (adapter == null) {
                if(activity != null){
                    adapter = new SearchUserAdapter(activity,
                            users);
                    listView.setAdapter(adapter);
                }
			} else {
				adapter.notifyDataSetChanged();
			}
		} else {
			listView.setVisibility(View.GONE);
			if (initialized) {
				mainLayout.setVisibility(View.VISIBLE);
				// size() > 5 guards the lookup of slot 4.
				if (itemViews.size() > 5) {
					layoutItem(2, false);
					layoutItem(3, false);
					layoutItem(4, false);
				}
			}

		}
	}

	@Override
	public void onLowMemory() {
		BitmapCache.getInstance().clearMemory();
		if (adapter != null) {
			adapter.release(true);
		}

		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		if (receiver != null && activity != null) {
			activity.unregisterReceiver(receiver);
			receiver = null;
		}
		BitmapCache.getInstance().clearMemory();

		if (adapter != null) {
			adapter.release(false);
		}

		super.onDestroy();
	}

	@Override
	public void onResume() {
		if (listMode && itemViews != null && itemViews.size() > 5) {
			layoutItem(2, false);
			layoutItem(3, false);
			layoutItem(4, false);
		}
		super.onResume();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser) {
			registerReceiver();
			if (listMode && itemViews != null && itemViews.size() > 5) {
				layoutItem(2, false);
				layoutItem(3, false);
				layoutItem(4, false);
			}
		}
	}

	/** The filter page's pick (sex, languages) searches again, the other filters kept. */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void searchCustEventBus(StringPair pick) {
		// The broadcast reaches this fragment's own MsgReceiver, which stores the filters and
		// starts the new search; activity must be attached when this runs.
		activity.sendBroadcast(new Intent("com.zendatec.sweetalk.SEARCH_CUST_CONDITION_ACTION")
				.putExtra("sex_id", pick.first).putExtra("say_language", pick.second).putExtra("country_id", countryId)
				.putExtra("age", age).putExtra("city", city).putExtra("industry", industry)
				.putExtra("interest", interest).putExtra("marry", marry));
	}

	/**
	 * While requesting is true no new search is submitted, and the call only decides whether to
	 * show the loading view.
	 */
	protected void loadUsers(final int page, final boolean forward) {
		if (!requesting) {
			requesting = true;
			// Only the first page in gallery mode shows the full loading view here.
			if (page == 1) {
				if (listMode) {
					loadingView.setVisibility(View.VISIBLE);
				}
			}

            // The third argument is always empty; coordinates go as strings from APP's last stored
            // location.
            SearchUserRequest request =
                    new SearchUserRequest(page, sexId, "",
                            countryId, sayLanguage, age, city, industry,
                            interest, marry, (APP.longitude + ""),
                            (APP.latitude + ""));
			RequestManager.getInstance().submitTarget(requestLock, new TextRequestBuilder(this, request).setMaxLength(0),
					new UsersResponseCallback(this, forward, page));
		} else {
			if (listMode) {
				// Predicts the next centre from the drag direction: with currentIndex 3 and
				// swipeRight, 2 is below 3 so the loading view appears; near the end the same
				// happens at users.size() - 3 or beyond.
				int shouldBeIndex = currentIndex;
				if (swipeRight) {
					shouldBeIndex -= 1;
				} else {
					shouldBeIndex += 1;
				}
				if (shouldBeIndex < 3) {
					loadingView.setVisibility(View.VISIBLE);
				} else if (shouldBeIndex >= users.size() - 3) {
					loadingView.setVisibility(View.VISIBLE);
				}
			}
		}
	}


	/**
	 * Handles three app broadcasts: a new search condition, and a hi or a like for a given
	 * cust_id.
	 */
	public class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent
					.getAction()
					.equals("com.zendatec.sweetalk.SEARCH_CUST_CONDITION_ACTION")) {

				// getStringExtra returns null for a missing extra; each field is reset to "" so
				// the request and the later equalsIgnoreCase on city never see null.
				city = intent.getStringExtra("city");
				interest = intent.getStringExtra("interest");
				industry = intent.getStringExtra("industry");
				marry = intent.getStringExtra("marry");

				if (TextUtils.isEmpty(city)) {
					city = "";
				}
				if (TextUtils.isEmpty(interest)) {
					interest = "";
				}
				if (TextUtils.isEmpty(industry)) {
					industry = "";
				}
				if (TextUtils.isEmpty(marry)) {
					marry = "";
				}

				age = intent.getStringExtra("age");
				sexId = intent.getStringExtra("sex_id");
				countryId = intent.getStringExtra("country_id");
				sayLanguage = intent.getStringExtra("say_language");
				if (TextUtils.isEmpty(age)) {
					age = "";
				}
				if (TextUtils.isEmpty(sexId)) {
					sexId = "";
				}
				if (TextUtils.isEmpty(countryId)) {
					countryId = "";
				}
				if (TextUtils.isEmpty(sayLanguage)) {
					sayLanguage = "";
				}

				// The condition is saved as JSON on the current activity under the same keys
				// onCreateView parses, so a recreated fragment starts with these filters.
				JSONObject json = new JSONObject();
				try {
					json.put("city", city);
					json.put("industry", industry);
					json.put("interest", interest);
					json.put("marry", marry);
					json.put("age", age);
					json.put("country_id", countryId);
					json.put("say_language", sayLanguage);
					json.put("sex_id", sexId);
					APP.getCurrentActivity
							.setSearchFriendCondition(json.toString());
				} catch (JSONException e) {
				}

				// Same staleness rule as onCreateView. While the location is fetched in list view,
				// the pull-to-refresh header shows when results exist, otherwise the loading view.
				if (city.equalsIgnoreCase("1")
						&& ((APP.longitude == 0.0 && APP.latitude == 0.0) || (ScreenUtils
						.getCurrentTimeSeconds() - APP.locationTime) > 30 * 60)) {
					if (!listMode) {
						if (users.size() > 0) {
							listView.showRefreshing();
						} else {
							loadingView.setVisibility(View.VISIBLE);
						}
					}
					requestLocation();
				} else {
					Message msg = handler.obtainMessage();
					msg.what = 1;
					handler.sendMessage(msg);
				}
			} else if (intent
					.getAction()
					.equals("com.zendatec.sweetalk.HI_CUST_ACTION")) {
				String custId = intent.getStringExtra("cust_id");
				if (TextUtils.isEmpty(custId)) {
					return;
				}
				// Each guard returns quietly: the broadcast only updates the centre card, and only
				// if its user matches cust_id and has not been greeted yet.
				if (itemViews.size() <= 3) {
					return;
				}
				ItemHolder holder = (ItemHolder) itemViews.get(3)
						.getTag();
				if (holder == null) {
					return;
				}
				if (users.size() <= currentIndex) {
					return;
				}
				SearchUserEntity user = users
						.get(currentIndex);
				if (user == null) {
					return;
				}
				if (user.hiStatus == 1) {
					return;
				}
				if (!custId.equalsIgnoreCase(user.custId)) {
					return;
				}
				// Model and icon change together, so a later bindItem of this user also shows the
				// grey icon.
				user.hiStatus = 1;
				holder.hiIv.setImageResource(R.drawable.ic_hi_gray);

			} else if (intent
					.getAction()
					.equals("com.zendatec.sweetalk.LIKE_CUST_ACTION")) {
				String custId = intent.getStringExtra("cust_id");
				if (TextUtils.isEmpty(custId)) {
					return;
				}
				if (itemViews.size() <= 3) {
					return;
				}
				ItemHolder holder = (ItemHolder) itemViews.get(3)
						.getTag();
				if (holder == null) {
					return;
				}
				if (users.size() <= currentIndex) {
					return;
				}
				SearchUserEntity user = users
						.get(currentIndex);
				if (user == null) {
					return;
				}
				// Already liked: skipped so a repeated broadcast does not count the like twice.
				if (user.liked) {
					return;
				}
				if (!custId.equalsIgnoreCase(user.custId)) {
					return;
				}
				// The model changes even when detached; only the view updates wait for isAdded,
				// since getResources needs an attached fragment.
				user.liked = true;
				user.likeCount += 1;
				if(isAdded()){
				holder.likeIv.setImageResource(R.drawable.ic_like);
				holder.likeCountTv.setTextColor(getResources().getColor(
						R.color.NormalColor));
				holder.likeCountTv.setText(user.likeCount + "");
				}
			}
		}
	}
}
