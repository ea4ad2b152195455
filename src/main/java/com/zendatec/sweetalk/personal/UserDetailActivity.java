/*
 * Shows another user's profile. onCreate reads the target customer id, an auth value and a
 * friend-request flag from the launching intent, binds views, attaches listeners and submits a
 * detail request to a callback object built with this activity. showUserInfo fills every row from
 * custInfo, hides rows whose field is empty, and rebuilds the photo pager, the language icon rows
 * and the interest tag chips, so custInfo must be set before it runs. The other load methods,
 * likeCustomer and the pop-menu helpers each submit a request or change the UI, and leave the
 * results to callback and listener objects that hold this activity. APP.addActivity in onCreate is
 * paired with APP.removeActivity in onDestroy.
 */
package com.zendatec.sweetalk.personal;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvotor.activity.Slide.SlideActivity;
import app.util.ScreenUtils;
import app.config.ApiUrls;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.moments2.FriendListRequest;
import com.alvotor.ui.ASWScrollView;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import app.db.ChatDao;
import com.zendatec.sweetalk.entities.CustInfo;
import com.zendatec.sweetalk.entities.LanguageData;
import com.alvotor.ui.ASWViewPager;
import com.zendatec.sweetalk.request.UserDetailRequest;
import com.zendatec.sweetalk.views.CirclePageIndicator;
import com.zendatec.sweetalk.views.FlowLayout;
import com.zendatec.sweetalk.widget.PopMenu;
import com.zendatec.sweetalk.widget.PopMenu.PopMenuItem;

import java.util.ArrayList;
import java.util.List;

public class UserDetailActivity extends SlideActivity {

	String auth;// 客户端身份凭证
	/**
	 * Target user's id, taken from the cust_id extra; every request and the like broadcast in this
	 * class are keyed by it.
	 */
	String custId;
	private TextView nameView;
	/**
	 * Profile data shown by showUserInfo; nothing in this class assigns it, so it stays null until
	 * other code sets it, and likeCustomer changes its liked and likeCount locally.
	 */
	CustInfo custInfo;
	private MaskImageView countryImage;
	private TextView companyView;
	private TextView cityView;
	private TextView ageView;
	private TextView starSignView;
	private TextView jobView;
	private TextView schoolView;
	private TextView countryView;
	private LinearLayout studyLayout;
	private LinearLayout sayLayout;
	private ImageView sexImage;
	private View companyLayout;
	private View cityLayout;
	private View jobLayout;
	private View schoolLayout;
	private View starSignLayout;
	private View countryLayout;
	private View localTimeLayout;
	private TextView localTimeView;
	private TextView middleView;
	private TextView introduceView;
	private View introduceLayout;
	private TextView industryView;
	private View industryLayout;
	private TextView companyBusinessView;
	private View companyBusinessLayout;
	private TextView loveView;
	private View loveLayout;
	private ASWScrollView scrollView;
	LinearLayout userDynamicLayout;
	LinearLayout dynamicLayout;
	private LinearLayout viewPagerLayout;
	private ASWViewPager viewPager;
	CirclePageIndicator indicator;
	private PopMenu popMenu;
	View popMenuBackground;
	TextView likeCountView;
	ImageView likeImage;

	ImageView chatButton;
	View loadingView;
	View chatView;

	private FlowLayout playFlow;
	private FlowLayout musicFlow;
	private FlowLayout filmFlow;
	private View playLayout;
	private View musicLayout;
	private View filmLayout;
	private View playLine, musicLine;

	/**
	 * Set from the is_friend_request extra, false by default; when true the chat button shows the
	 * add icon whatever friendStatus is.
	 */
	boolean friendRequest = false;

	boolean isRequesting = false;
	
	ChatDao dataHelper = new ChatDao();
	
	View hiBackground;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_info);

		APP.addActivity(this);

		if (getIntent() != null) {
			custId = getIntent().getStringExtra("cust_id");
			auth = getIntent().getStringExtra("auth");
			friendRequest = getIntent().getBooleanExtra("is_friend_request", false);
		} else {
			finish();
		}
		
		LanguageData.load();

		bindViews();
		setListeners();
		// Runs last because it uses loadingView and hands this activity to the callback, so views
		// and listeners must already be in place.
		loadUserDetail();
	}

	public void bindViews() {
		loveLayout = (LinearLayout) this.findViewById(R.id.loveLL);
		industryLayout = (LinearLayout) this.findViewById(R.id.industryLL);
		introduceLayout = (LinearLayout) this
				.findViewById(R.id.introduceLL);
		companyBusinessLayout = (LinearLayout) this
				.findViewById(R.id.companyBusinessLL);
		localTimeLayout = (LinearLayout) this
				.findViewById(R.id.localTimeLL);
		localTimeLayout = (LinearLayout) this
				.findViewById(R.id.localTimeLL);
		viewPagerLayout = (LinearLayout) this
				.findViewById(R.id.viewPagerLL);
		dynamicLayout = (LinearLayout) this
				.findViewById(R.id.dynamic_layout);
		userDynamicLayout = (LinearLayout) this
				.findViewById(R.id.user_dynamic_layout);
		chatView = this.findViewById(R.id.chatView);
		// The header's right image is forced visible and given the menu icon; its field is
		// declared near the end of the class.
		rightImage = (ImageView) this.findViewById(R.id.rightImageView);
		rightImage.setVisibility(View.VISIBLE);
		rightImage.setImageResource(R.drawable.ic_add_menu_cust);
		
		likeImage = (ImageView) this.findViewById(R.id.likeImageView);
		likeCountView = (TextView) this.findViewById(R.id.likeCountTextView);
		nameView = (TextView) this.findViewById(R.id.nameTextView);
		localTimeView = (TextView) this
				.findViewById(R.id.localTimeTextView);
		introduceView = (TextView) this
				.findViewById(R.id.introduceTextView);
		industryView = (TextView) this
				.findViewById(R.id.industryTextView);
		loveView = (TextView) this.findViewById(R.id.loveTextView);
		companyBusinessView = (TextView) this
				.findViewById(R.id.companyBusinessTextView);
		countryImage = (MaskImageView) this
				.findViewById(R.id.countryImage);
		sexImage = (ImageView) this.findViewById(R.id.sexImage);
		scrollView = (ASWScrollView) this.findViewById(R.id.scrollView);
		chatButton = (ImageView) this.findViewById(R.id.chatBtn);
		hiBackground = findViewById(R.id.hiBgView);
		middleView = (TextView) this.findViewById(R.id.middleTextView);
		loadingView = this.findViewById(R.id.loading);
		playFlow = (FlowLayout) this.findViewById(R.id.playFL);
		musicFlow = (FlowLayout) this.findViewById(R.id.musicFL);
		filmFlow = (FlowLayout) this.findViewById(R.id.filmFL);
		sayLayout = (LinearLayout) this.findViewById(R.id.sayLL);
		studyLayout = (LinearLayout) this.findViewById(R.id.studyLL);
		companyLayout = this.findViewById(R.id.companyLL);
		cityLayout = this.findViewById(R.id.cityLL);
		jobLayout = this.findViewById(R.id.jobLL);
		schoolLayout = this.findViewById(R.id.schoolLL);
		countryLayout = this.findViewById(R.id.countryLL);
		starSignLayout = this.findViewById(R.id.xingzuoLL);
		filmLayout = this.findViewById(R.id.filmLL);
		playLine = findViewById(R.id.playLine);
		playLayout = this.findViewById(R.id.playLL);
		musicLine = findViewById(R.id.musicLine);
		musicLayout = this.findViewById(R.id.musicLL);
		cityView = (TextView) this.findViewById(R.id.cityTextView);
		companyView = (TextView) this.findViewById(R.id.companyTextView);
		jobView = (TextView) this.findViewById(R.id.jobTextView);
		schoolView = (TextView) this.findViewById(R.id.schoolTextView);
		countryView = (TextView) this.findViewById(R.id.countryTextView);
		ageView = (TextView) this.findViewById(R.id.ageTv);
		starSignView = (TextView) this.findViewById(R.id.xingzuoTextView);
		indicator = (CirclePageIndicator) this.findViewById(R.id.indicator);
		popMenuBackground = findViewById(R.id.popMenuBgView);

	}

	/**
	 * Builds a fresh pager on each call, because viewPagerLayout is emptied first and a new
	 * ASWViewPager is added. Empty URLs are dropped, so photoUrls [a, "", b] gives the pager [a,
	 * b]; custInfo must be non-null.
	 */
	private void setupPhotoPager() {
		viewPagerLayout.removeAllViews();
		
		List<String> imageUrls = new ArrayList<String>();
		for (int i=0; i<custInfo.photoUrls.size(); i+=1) {
			if (!TextUtils.isEmpty(custInfo.photoUrls.get(i))) {
				imageUrls.add(custInfo.photoUrls.get(i));
			}
		}
		
		// The old pager, if there is one, gets the full unfiltered list before it is replaced;
		// onDestroy makes the same call with null.
		if (viewPager != null) {
			viewPager.hideMissingImages(custInfo.photoUrls);
		}

		viewPager = new ASWViewPager(this);
		// The height is APP's screen-width value, so the pager is as tall as that width.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, APP.getInstance().getScreenWidth());
		viewPager.setLayoutParams(params);
		viewPagerLayout.addView(viewPager);

		viewPager.setData(imageUrls, null, new PhotoPagerListener(this), false);
		// The indicator is rebound to each new pager instance, with no stroke, the DP4 radius and
		// fixed fill and page colors.
		indicator.setViewPager(viewPager);
		indicator.setStrokeWidth(0.0F);
		indicator.setRadius(getResources().getDimension(R.dimen.DP4));
		indicator
				.setFillColor(getResources().getColor(R.color.NormalColor));
		indicator
				.setPageColor(getResources().getColor(R.color.WhiteColor));

	}

	public void setListeners() {
		dynamicLayout.setOnClickListener(new DynamicLayoutClickListener(this));
		scrollView.setOnScrollListener(new ScrollListener(this));
		findViewById(R.id.backImageView).setOnClickListener(new BackClickListener(this));
		likeImage.setOnClickListener(new LikeClickListener(this));
		rightImage.setOnClickListener(new RightImageClickListener(this));
		chatButton.setOnClickListener(new ChatClickListener(this));
	}

	/**
	 * Precondition: custInfo is non-null, since it is read with no check. Each optional text row
	 * follows one rule: an empty value sets the row GONE, anything else sets the text and makes
	 * the row VISIBLE, so a second call with new data shows or hides rows again.
	 */
	public void showUserInfo() {
		scrollView.setVisibility(View.VISIBLE);
		chatButton.setVisibility(View.VISIBLE);
		
		// Icon priority: a friend request wins; otherwise friendStatus 2 gives the gray hi icon, 1
		// the talk icon, and any other value the plain hi icon.
		if (friendRequest) {
			chatButton.setImageResource(R.drawable.ic_detail_add);
		} else {
			if (custInfo.friendStatus == 2) {
				chatButton.setImageResource(R.drawable.ic_detail_hi_gray);
			} else if (custInfo.friendStatus == 1) {
				chatButton.setImageResource(R.drawable.ic_detail_talk);
			} else {
				chatButton.setImageResource(R.drawable.ic_detail_hi);
			}
		}
		
		if (custInfo.liked) {
			likeImage.setImageResource(R.drawable.ic_like);
			likeCountView.setTextColor(getResources().getColor(R.color.NormalColor));
		} else {
			likeImage.setImageResource(R.drawable.ic_unlike);
			likeCountView.setTextColor(getResources().getColor(R.color.GrayColor));
		}
		
		// A count of 0 or less leaves the label's existing text unchanged.
		if (custInfo.likeCount > 0) {
			likeCountView.setText("" + custInfo.likeCount);
		}

		// Sex values other than 1 or 2 leave the sex icon as it was.
		if (custInfo.sex == 1) {// nan
			sexImage.setImageResource(R.drawable.ic_boy);
		} else if (custInfo.sex == 2) {// nv
			sexImage.setImageResource(R.drawable.ic_gril);
		}

		middleView.setText(custInfo.name);
		nameView.setText(custInfo.name);
		if (TextUtils.isEmpty(custInfo.love)) {
			loveLayout.setVisibility(View.GONE);
		} else {
			loveView.setText(custInfo.love);
			loveLayout.setVisibility(View.VISIBLE);
		}

		if (TextUtils.isEmpty(custInfo.introduce)) {
			introduceLayout.setVisibility(View.GONE);
		} else {
			introduceView.setText(custInfo.introduce);
			introduceLayout.setVisibility(View.VISIBLE);
		}

		if (TextUtils.isEmpty(custInfo.companyBusiness)) {
			companyBusinessLayout.setVisibility(View.GONE);
		} else {
			companyBusinessView.setText(custInfo.companyBusiness);
			companyBusinessLayout.setVisibility(View.VISIBLE);
		}

		if (TextUtils.isEmpty(custInfo.job)) {
			jobLayout.setVisibility(View.GONE);
		} else {// 职业
			jobView.setText(custInfo.job);
			jobLayout.setVisibility(View.VISIBLE);
		}

		if (TextUtils.isEmpty(custInfo.industry)) {
			industryLayout.setVisibility(View.GONE);
		} else {
			industryView.setText(custInfo.industry);
			industryLayout.setVisibility(View.VISIBLE);
		}

		if (TextUtils.isEmpty(custInfo.company)) {
			companyLayout.setVisibility(View.GONE);
		} else {
			companyView.setText(custInfo.company);
			companyLayout.setVisibility(View.VISIBLE);
		}

		if (TextUtils.isEmpty(custInfo.city)) {
			cityLayout.setVisibility(View.GONE);
		} else {
			cityView.setText(custInfo.city);
			cityLayout.setVisibility(View.VISIBLE);
		}

		// The age row is never hidden; an empty value or "0" only leaves ageView's text unchanged.
		if (!(TextUtils.isEmpty(custInfo.age) || custInfo.age.equalsIgnoreCase("0"))) {
			ageView.setText(custInfo.age);
		}

		if (TextUtils.isEmpty(custInfo.starSign)) {
			starSignLayout.setVisibility(View.GONE);
		} else {
			starSignView.setText(custInfo.starSign);
			starSignLayout.setVisibility(View.VISIBLE);
		}

		if (TextUtils.isEmpty(custInfo.school)) {
			schoolLayout.setVisibility(View.GONE);
		} else {
			schoolView.setText(custInfo.school);
			schoolLayout.setVisibility(View.VISIBLE);
		}

		if (TextUtils.isEmpty(custInfo.localTime)) {
			localTimeLayout.setVisibility(View.GONE);
		} else {
			localTimeView.setText(custInfo.localTime);
			localTimeLayout.setVisibility(View.VISIBLE);
		}

		if (TextUtils.isEmpty(custInfo.country)) {
			countryLayout.setVisibility(View.GONE);
		} else {
			countryView.setText(custInfo.country);
			countryLayout.setVisibility(View.VISIBLE);
		}

		// Appending "" makes countryCode a String, and a null code becomes "null". The flag is
		// loaded even when the country row is hidden.
		countryImage.setImageUrl(ApiUrls.getFlagUrl(custInfo.countryCode + ""));
		
		// The rebuilt sections come last; showIconLabels and showTags each clear their container
		// first, so repeated calls don't add duplicate views.
		setupPhotoPager();
		showIconLabels(true);
		showIconLabels(false);
		showTags(1);
		showTags(2);
		showTags(3);
	}
	
	// type: 1 play, 2 music, otherwise film
	private void showTags(int type) {
		String[] tags = null;
		// Each branch clears its FlowLayout first and returns early with the section hidden when
		// the field is empty, so the chip loop below only runs for non-empty text.
		if (type == 1) {
			playFlow.removeAllViews();
			if (TextUtils.isEmpty(custInfo.play)) {
				playLayout.setVisibility(View.GONE);
				playLine.setVisibility(View.GONE);
				return;
			} else {
				playLayout.setVisibility(View.VISIBLE);
				playLine.setVisibility(View.VISIBLE);
			}
			// Splits on the ideographic comma "、": "a、b、c" gives three chips, and text with no
			// separator gives one chip.
			tags = custInfo.play.split("、");
		} else if (type == 2) {
			musicFlow.removeAllViews();
			if (TextUtils.isEmpty(custInfo.music)) {
				musicLayout.setVisibility(View.GONE);
				musicLine.setVisibility(View.GONE);
				return;
			} else {
				musicLayout.setVisibility(View.VISIBLE);
				musicLine.setVisibility(View.VISIBLE);
			}
			tags = custInfo.music.split("、");
		} else {
			filmFlow.removeAllViews();
			if (TextUtils.isEmpty(custInfo.film)) {
				// Film has no divider line to toggle, unlike play and music.
				filmLayout.setVisibility(View.GONE);
				return;
			} else {
				filmLayout.setVisibility(View.VISIBLE);
			}
			tags = custInfo.film.split("、");
		}
		
		// Each chip uses 5px right and bottom margins and 4px side padding in raw pixels, with
		// 12sp white text.
		for (int i=0, len=tags.length; i<len; i+=1) {
			TextView view = new TextView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 5, 5);
			view.setPadding(4, 0, 4, 0);
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			view.setTextColor(getResources().getColor(R.color.WhiteColor));
			view.setText(tags[i]);
			view.setLayoutParams(params);
			// Only types 1, 2 and 3 add chips; showUserInfo passes exactly these.
			if (type == 1) {
				view.setBackgroundResource(R.drawable.botton_shape_bg_1);
				playFlow.addView(view);
			} else if (type == 2) {
				view.setBackgroundResource(R.drawable.botton_shape_bg_2);
				musicFlow.addView(view);
			} else if (type == 3) {
				view.setBackgroundResource(R.drawable.botton_shape_bg_3);
				filmFlow.addView(view);
			}
		}
		
		
		
	}

	// isSay: spoken languages, otherwise languages being studied
	private void showIconLabels(boolean isSay) {
		if (isSay) {
			sayLayout.removeAllViews();
		} else {
			studyLayout.removeAllViews();
		}
		
		// An empty language string still splits into one empty code, which is skipped, so no icon
		// or label is added for it.
		String[] codes = null;
		// custInfo's language string must be non-null, since split is called on it directly.
		if (isSay) {
			codes = custInfo.speakLanguages.split(",");
		} else {
			codes = custInfo.learnLanguages.split(",");
		}
		for (int i=0, len=codes.length; i<len; i+=1) {
			if (TextUtils.isEmpty(codes[i])) {
				continue;
			}
			// Two-step lookup: the code gives a key, and that key gives both the flag image name
			// and the text label.
			String key = LanguageData.keyByCode.get(codes[i]);
			String image = LanguageData.imageByKey.get(key);
			String label = LanguageData.labelByKey.get(key);
			
			MaskImageView v = new MaskImageView(this);
			// The width keeps a 180:113 ratio to the height: if 14dp is 28px, the width is
			// 180*28/113 = 5040/113 = 44px after integer division.
			int height = ScreenUtils.dpToPx(14);
			int width = (180 * height) / 113;
			v.setLayoutParams(new LinearLayout.LayoutParams(width, height));
			v.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			v.setImageUrl(ApiUrls.getFlagUrl(image));
			
			TextView tv = new TextView(this);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(5, 0, 5, 0);
			// With no unit given, setTextSize takes the 14 as sp.
			tv.setTextSize(14);
			tv.setText(label);
			tv.setLayoutParams(layoutParams);
			tv.setTextColor(getResources().getColor(R.color.GrayColor));
			// Icon then label, so each language shows as a flag followed by its name in the same
			// row.
			if (isSay) {
				sayLayout.addView(v);
				sayLayout.addView(tv);
			} else {
				studyLayout.addView(v);
				studyLayout.addView(tv);
			}
		}
		
	}

	/**
	 * Same request and callback as loadUserDetail; the only difference is setUseCache(false).
	 */
	final void loadCustInfo() {
		loadingView.setVisibility(View.VISIBLE);
		UserDetailRequest request = new UserDetailRequest(custId);
		request.setUseCache(false);
		RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setPriority(0),
				new UserDetailCallback(this));
	}

	/**
	 * Friend list for custId with setUseCache(false); it shows loadingView, and nothing here hides
	 * it again.
	 */
	final void loadUserLists() {
		loadingView.setVisibility(View.VISIBLE);
		FriendListRequest request = new FriendListRequest(custId);
		request.setUseCache(false);
		RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setPriority(0),
				new FriendListCallback(this));
	}

	/**
	 * The only loader that also sends auth along with custId.
	 */
	final void loadUserDynamic() {  
		loadingView.setVisibility(View.VISIBLE);
		DynamicListRequest request = new DynamicListRequest(custId, auth);
		request.setUseCache(false);
		RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setPriority(0),
				new DynamicListCallback(this));
	}

	private void loadUserDetail() {		
		loadingView.setVisibility(View.VISIBLE);
		UserDetailRequest request = new UserDetailRequest(custId);
		RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setPriority(0),
				new UserDetailCallback(this));
	}

	/**
	 * Unlike the other loaders, it leaves loadingView alone.
	 */
	final void loadExtraInfo() {
		ExtraInfoRequest request = new ExtraInfoRequest(custId); 
		RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setPriority(0),
				new ExtraInfoCallback(this)); 
	}

	/**
	 * Appends one 40dp square avatar with a 20px right margin to userDynamicLayout; nothing here
	 * clears that row, so repeated calls add more avatars.
	 */
	final void addAvatar(String url) {
		MaskImageView imageView = new MaskImageView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenUtils.dpToPx(40),
				ScreenUtils.dpToPx(40));
		params.setMargins(0, 0, 20, 0);
		imageView.setLayoutParams(params);
		imageView.setPlaceholderResource(R.drawable.default_img_bg);
		imageView.setImageUrl(url);
		userDynamicLayout.addView(imageView);

	}

	/**
	 * Updates custInfo and the like views before the request is submitted, so the UI doesn't wait
	 * for LikeCallback. For example, likeCount 4 shows 5 at once. Each call adds one whether or
	 * not liked was already true, and custInfo must be non-null.
	 */
	final void likeCustomer() {
		// Receivers of this action get the liked user's id in cust_id; it is sent before any local
		// state changes.
		Intent intent = new Intent("com.zendatec.sweetalk.LIKE_CUST_ACTION");
		intent.putExtra("cust_id", custId);
		sendBroadcast(intent);
		
		custInfo.liked = true;
		custInfo.likeCount += 1;
		
		likeImage.setImageResource(R.drawable.ic_like);
		likeCountView.setTextColor(getResources().getColor(R.color.NormalColor));
		likeCountView.setText("" + custInfo.likeCount);
		
		// For 500 ms, with acceleration, the like icon fades from 1 to 0 while growing from its
		// current scale to 1.5; LikeAnimationListener receives the animator's events.
		AnimatorSet set = new AnimatorSet();
		ObjectAnimator alpha = ObjectAnimator.ofFloat(likeImage, "alpha", 1f, 0f);
		ObjectAnimator scaleX = ObjectAnimator.ofFloat(likeImage, "scaleX", likeImage.getScaleX(), 1.5f);
		ObjectAnimator scaleY = ObjectAnimator.ofFloat(likeImage, "scaleY", likeImage.getScaleY(), 1.5f);
		set.setDuration(500);
		set.setInterpolator(new AccelerateInterpolator());
		set.addListener(new LikeAnimationListener(this));
		set.playTogether(scaleX, scaleY, alpha);
		set.start(); 
		
		LikeUserRequest request = new LikeUserRequest(custId);
		RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setPriority(0),
				new LikeCallback(this));
	}
	
	/**
	 * The menu is created once and reused. Its items are rebuilt on every show, so the dynamic
	 * entry follows the current blockDynamic.
	 */
	final void showPopMenu(View anchor) {
		if (popMenu == null) {
			// Starts with an empty list; buildPopMenuItems fills it right after.
			ArrayList<PopMenuItem> menuItems = new ArrayList<PopMenuItem>();
			popMenu = new PopMenu(this, menuItems, new PopMenuItemListener(this));
			popMenu.setFocusable(true);
			popMenu.setOutsideTouchable(true);
			popMenu.setBackgroundDrawable(new ColorDrawable());
			popMenu.setOnDismissListener(new PopMenuDismissListener(this));
			popMenu.setAnimationStyle(R.style.popMenuAnim);
		}
		
		buildPopMenuItems();
		
		fadeInPopMenuBackground();
		
		// Shown at the anchor's on-screen x, 40dp below the anchor's top edge.
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		popMenu.update();
		popMenu.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], location[1] + ScreenUtils.dpToPx(40));
	}
	
	/**
	 * Always two items, report first and then the dynamic toggle. blockDynamic 1 offers "show",
	 * while any other value or a null custInfo offers "block". If popMenu doesn't exist yet, the
	 * list is built and dropped.
	 */
	final void buildPopMenuItems() {
		ArrayList<PopMenuItem> menuItems = new ArrayList<PopMenuItem>();
		PopMenuItem report = new PopMenuItem();
		report.iconResId = R.drawable.ic_pop_report;
		report.title = getString(R.string.report);
		menuItems.add(report);
		
		PopMenuItem dynamic = new PopMenuItem();
		
		if (custInfo != null) {
			if (custInfo.blockDynamic == 1) { // 1 屏蔽动态
				dynamic.iconResId = R.drawable.ic_pop_unblock;
				dynamic.title = getString(R.string.show_dynamic);
			} else {
				dynamic.iconResId = R.drawable.ic_pop_block;
				dynamic.title = getString(R.string.block_dynamic);
			}
		} else {
			dynamic.iconResId = R.drawable.ic_pop_block;
			dynamic.title = getString(R.string.block_dynamic);
		}

		menuItems.add(dynamic);
		
		if (popMenu != null) {
			popMenu.setItems(menuItems);
		}
	}

	/**
	 * Makes the dim background visible, then fades its alpha from 0 to 1 over 200 ms after a 100
	 * ms delay. fillAfter keeps the end state, and clearAnimation drops a fade that is still
	 * running, so a fade-in and a fade-out never overlap.
	 */
	public void fadeInPopMenuBackground() { 
		popMenuBackground.setVisibility(View.VISIBLE);
		AlphaAnimation animation = new AlphaAnimation(0, 1);  
		animation.setDuration(200);  
		animation.setFillAfter(true);
		animation.setStartOffset(100);
		animation.setAnimationListener(new FadeInListener(this));
		popMenuBackground.clearAnimation();
		popMenuBackground.setAnimation(animation);
		animation.startNow();
	}
	
	/**
	 * Mirror of the fade-in, from 1 to 0; visibility is not changed here.
	 */
	public void fadeOutPopMenuBackground() {
		AlphaAnimation animation = new AlphaAnimation(1, 0);  
		animation.setDuration(200);  
		animation.setFillAfter(true);
		animation.setStartOffset(100);
		animation.setAnimationListener(new FadeOutListener(this));
		popMenuBackground.clearAnimation();
		popMenuBackground.setAnimation(animation);
		animation.startNow();
	}
	
	/**
	 * Assigned in bindViews and given its click listener in setListeners.
	 */
	private ImageView rightImage;

	@Override
	protected void onDestroy() {
		
		// The pager is passed null before super.onDestroy, and the activity is removed from APP's
		// list last.
		if (viewPager != null) {
			viewPager.hideMissingImages(null);
		}
		
		super.onDestroy();

		APP.removeActivity(this);

	}

}
