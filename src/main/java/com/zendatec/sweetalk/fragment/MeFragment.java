/*
 * Profile tab fragment that caches its view. On the first onCreateView it wires click listener
 * classes and registers a non-exported receiver. It then shows the loading view and fetches the
 * user's info through UserInfoRequest. renderUserInfo fills the header from the user field and
 * builds an avatar pager with page dots. MsgReceiver turns like, profile-edit and share broadcasts
 * into MeHandler messages or a share request. MeHandler, MePageChangeListener and the request
 * callbacks all receive this fragment. When the tab becomes visible, setUserVisibleHint updates
 * the like badge, then either shows the cached word count or refetches the profile.
 */
package com.zendatec.sweetalk.fragment;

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
import androidx.viewpager.widget.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.util.ScreenUtils;
import com.alvotor.task.RequestTask;
import com.alvotor.task.TaskExecutor;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.entities.CustInfo;
import com.zendatec.sweetalk.listener.StatsListener;
import com.zendatec.sweetalk.personal.ProfileRequest;
import com.zendatec.sweetalk.protocol.EliteMsg;
import com.zendatec.sweetalk.request.UserInfoRequest;
import com.zendatec.sweetalk.service.NotificationHelper;
import com.zendatec.sweetalk.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class MeFragment extends Fragment {
	private View rootView = null;
	Activity activity;
	StatsListener statsListener = null;
	private TextView likeCustCountText;
	private TextView likeCountText;
	private ScrollView scrollView;
	TextView nameText;
	MaskImageView countryImage;
	ImageView sexImage;
	TextView ageText;
	TextView myWordCountText;
	private View courseView;
	private View momentsView;
	private View likeCustView;
	View loadingView;
	private ImageView editImage;
	private View meView;
	private View shareView;
	private View settingView;
	private View myWordView;
	private View qrCodeView;
	private LinearLayout viewPagerContainer;
	private ViewGroup indicatorGroup;
	private ImageView[] indicators;
	/**
	 * In seconds and compared by refreshOrFetch against the current time; at 0 the five-minute
	 * window has already passed.
	 */
	long lastFetchTime = 0;

	/**
	 * Reset to false when the view is first built; refreshOrFetch sends a ProfileRequest only
	 * while it is true.
	 */
	boolean needsRefresh;
	/**
	 * renderUserInfo dereferences this without a null check, so it must be set first; the share
	 * action returns early while it is null.
	 */
	CustInfo user;
	
	private MsgReceiver msgReceiver = null;
	private Handler handler = new MeHandler(this);
	/**
	 * Created once with the fragment and handed to every ASWViewPager that renderUserInfo builds.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new MePageChangeListener(this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflation, receiver registration and the first fetch happen only once; later calls reuse
		// the cached view.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.activity_me, null);
			needsRefresh = false;
			initViews();
			setListeners();
			registerReceivers();

			loadingView.setVisibility(View.VISIBLE);
			fetchUserInfo();
		}
		// A reused view must be detached from its old container before being returned, or
		// re-adding it throws.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}
	
	private void registerReceivers() {
		// Needs the activity as the registration context, and the msgReceiver check keeps
		// registration to a single receiver.
		if (activity != null && msgReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.zendatec.sweetalk.MODIFY_CUST_INFO");
			filter.addAction("com.zendatec.sweetalk.PUSH_LIKE_CUST_ACTION");
			filter.addAction("com.zendatec.sweetalk.SHARE_ME_ACTION");
			msgReceiver = new MsgReceiver();
			// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
			ContextCompat.registerReceiver(activity, msgReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
	}
	
	private void initViews() {
		loadingView = rootView.findViewById(R.id.loading);
		scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
		editImage = (ImageView) rootView.findViewById(R.id.rightImageView);
		editImage.setVisibility(View.VISIBLE);
		editImage.setImageResource(R.drawable.edit_profile);
		TextView middleTV = (TextView) rootView.findViewById(R.id.middleTextView);
		middleTV.setText(R.string.my);
		View backImage = rootView.findViewById(R.id.backImageView);
		backImage.setVisibility(View.INVISIBLE);
		likeCustCountText = (TextView) rootView.findViewById(R.id.likeCustCountTV);
		likeCountText = (TextView) rootView.findViewById(R.id.likeCountTextView);
		nameText = (TextView) rootView.findViewById(R.id.nameTextView);
		countryImage = (MaskImageView) rootView.findViewById(R.id.countryImage);
		sexImage = (ImageView) rootView.findViewById(R.id.sexImage);
		viewPagerContainer = (LinearLayout) rootView.findViewById(R.id.viewPagerLL);
		indicatorGroup = (ViewGroup) rootView.findViewById(R.id.viewGroup);
		meView = rootView.findViewById(R.id.meLL);
		shareView = rootView.findViewById(R.id.shareLL);
		settingView = rootView.findViewById(R.id.settingLL);
		myWordView = rootView.findViewById(R.id.mywordLL);
		qrCodeView = rootView.findViewById(R.id.qrcodeLL);
		momentsView = rootView.findViewById(R.id.momentsLL);
		courseView = rootView.findViewById(R.id.courseLL);
		likeCustView = rootView.findViewById(R.id.likeCustLL);
		ageText = (TextView) rootView.findViewById(R.id.ageTv);
		myWordCountText = (TextView) rootView.findViewById(R.id.mywordCountTV);
	}
	
	private void setListeners() {
		likeCustView.setOnClickListener(new LikeCustClickListener(MeFragment.this));

		courseView.setOnClickListener(new CourseClickListener(MeFragment.this));

		momentsView.setOnClickListener(new MomentsClickListener(MeFragment.this));

		editImage.setOnClickListener(new EditProfileClickListener(MeFragment.this));

		meView.setOnClickListener(new MeClickListener(MeFragment.this));

		shareView.setOnClickListener(new ShareClickListener(MeFragment.this));

		settingView.setOnClickListener(new SettingClickListener(MeFragment.this));

		myWordView.setOnClickListener(new MyWordClickListener(MeFragment.this));

		qrCodeView.setOnClickListener(new QrCodeClickListener(MeFragment.this));
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		statsListener = (StatsListener)activity;
	}
	
	final void renderUserInfo(){
		// Skips rendering when detached, because the views built below need the activity as
		// context.
		if( activity == null)
			return;

		// Clearing both containers first lets a later re-render replace the pager and dots rather
		// than stack new ones beside the old.
		viewPagerContainer.removeAllViews();
		indicatorGroup.removeAllViews();
		
		// update like count.
		if(user.likeCount > 0) {
			// A like count of 0 or less leaves the text showing whatever it had before.
			likeCountText.setText("" + user.likeCount);
		}

		nameText.setText(user.name);

		countryImage.setImageUrl(AppUtils.getCountryIconUrl(user.countryId + ""));
		// Only sexId 1 and 2 pick an icon; any other value leaves the image unchanged.
		if (user.sexId == 1) {
			sexImage.setImageResource(R.drawable.ic_boy);
		} else if (user.sexId == 2) {
			sexImage.setImageResource(R.drawable.ic_gril);
		}

		// An empty age or "0" leaves the age text unchanged.
		if (!TextUtils.isEmpty(user.age)
				&& !user.age.equalsIgnoreCase("0")) {
			ageText.setText(user.age);
		}

		myWordCountText.setText(user.myWordCount + "");

		// setup indicator
		List<String> avatars = new ArrayList<String>();
		// Only non-empty URLs count: avatars ["a", "", "b"] give count 2, and the dots and pages
		// follow this filtered list rather than user.avatars.
		int count = 0;
		for( int i=0; i < user.avatars.size(); ++i ){
			if( !TextUtils.isEmpty(user.avatars.get(i)))
			{
				avatars.add(user.avatars.get(i));
				count++;
			}
		}
		indicators = new ImageView[count];
		for (int i = 0; i < count; i++) {
			ImageView imageView = new ImageView(activity);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
			indicators[i] = imageView;
			// The first dot starts focused, matching the pager's initial page 0.
			if (i == 0) {
				indicators[i]
						.setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				indicators[i]
						.setBackgroundResource(R.drawable.page_indicator_unfocused);
			}

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 5;
			layoutParams.rightMargin = 5;

			indicatorGroup.addView(imageView, layoutParams);
		}

		// Without avatars a static placeholder replaces the pager; indicators is then an empty
		// array, so highlightIndicator changes nothing.
		if (count == 0) {
			MaskImageView v = new MaskImageView(activity);
			v.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, APP.getInstance().getScreenWidth()));
			v.setScaleType(ImageView.ScaleType.CENTER_CROP);
			v.setImageResource(R.drawable.no_avatar);
			viewPagerContainer.addView(v);
		} else {
			ASWViewPager viewPager = new ASWViewPager(activity);
			viewPager.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT, APP.getInstance().getScreenWidth()));
			viewPagerContainer.addView(viewPager);

			// With no click listener and clickable true, ASWViewPager attaches its own
			// ImageClickListener to each page.
			viewPager.setData(avatars, pageChangeListener, null, true);

			viewPager.setItemClickListener(new IndicatorPagerListener(this));
		}

		scrollView.setVisibility(View.VISIBLE);
	}
	
	final void refreshOrFetch(){
		long currentTime = ScreenUtils.getCurrentTimeSeconds();
		// Within 5 * 60 = 300 seconds of the last fetch, only the word count is refreshed from the
		// shared counter. With lastFetchTime 1000 and now 1250, 250 < 300, so no request is sent.
		// Past that window a ProfileRequest goes out only when needsRefresh is true.
		if( ( currentTime - this.lastFetchTime ) < ( 5 * 60 ) )
		{
			int count = APP.getCurrentActivity.getNewMyWordCount();
			myWordCountText.setText(count + "");
		} else if( needsRefresh == true )
		{
			ProfileRequest req = new ProfileRequest();
			TaskExecutor.getInstance().execute(new RequestTask(req).setMode(0),
					new ProfileCallback(this));
		}
	}
	
	final void fetchUserInfo(){
		UserInfoRequest req = new UserInfoRequest("");
		// Mode 0 is set on the task, and the result goes to UserInfoCallback, which holds this
		// fragment.
		TaskExecutor.getInstance().execute(new RequestTask(req).setMode(0),
				new UserInfoCallback(this));
	}
	
	private void shareTo(String shareTo) {
		// The loading view is shown before the share request starts.
		loadingView.setVisibility(View.VISIBLE);
		ShareRequest req = new ShareRequest(shareTo);
		TaskExecutor.getInstance().execute(new RequestTask(req).setMode(0), new ShareCallback(this));
	}
	
	final void refreshLikeCount() {
		int count = APP.getCurrentActivity.getNewLikeCustCount();
		if (likeCustCountText != null) {
			if (count > 0) {
				// The badge caps at "99+": 150 shows "99+", 42 shows "42", and 0 hides the badge.
				if (count > 99) {
					likeCustCountText.setText("99+");
				} else {
					likeCustCountText.setText(count + "");
				}
				likeCustCountText.setVisibility(View.VISIBLE);
			}
			else {
				likeCustCountText.setVisibility(View.GONE);
			}
			// The count is reported under "me_num", but only once the badge view exists.
			if( statsListener != null )
				statsListener.onCountChanged("me_num", count);
		}
	}
	
	@Override
	public void onDestroy() {
		// onDestroy precedes onDetach, so activity is normally still set when unregistering.
		if (msgReceiver != null && activity != null) {
			activity.unregisterReceiver(msgReceiver);
		}
		super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		this.activity = null;
	}
	
	@Override
	public void onResume() {
		// Both onResume and setUserVisibleHint refresh the badge, covering a return to the app and
		// a switch back to this tab.
		refreshLikeCount();
		super.onResume();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		if (isVisibleToUser) {
			refreshLikeCount();
			registerReceivers();
			refreshOrFetch();
		}
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	private void highlightIndicator(int position) {
		// Needs indicators built by renderUserInfo; a position past the last dot leaves every dot
		// unfocused.
		for (int i = 0; i < indicators.length; i++) {
			if(i == position){
				indicators[i].setBackgroundResource(R.drawable.page_indicator_focused);
			}else{
				indicators[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
			}
		}
	}
	
	public class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.zendatec.sweetalk.PUSH_LIKE_CUST_ACTION")) {
				// The shared like count is incremented on every like broadcast. A notification
				// appears only when the content extra is non-empty and the fragment is added.
				// Message 6 is posted in every case.
				int count = APP.getCurrentActivity.getNewLikeCustCount();
				APP.getCurrentActivity.setNewLikeCustCount(++count);
				String content = intent.getStringExtra("content");
				if (!TextUtils.isEmpty(content) && isAdded()) {
					NotificationHelper.showNotification("com.zendatec.sweetalk.activity.MainActivity", 0,
							APP.getInstance().getApplicationContext(), APP.getInstance().getApplicationContext().getResources().getString(R.string.app_name), content,
							content, System.currentTimeMillis(), new EliteMsg(), 6);
				}
				Message msg = handler.obtainMessage();
				msg.what = 6;
				handler.sendMessage(msg);
			} else if (intent.getAction().equals("com.zendatec.sweetalk.MODIFY_CUST_INFO")) {
				String sex = intent.getStringExtra("sex_id");
				String country = intent.getStringExtra("country_id");
				String name = intent.getStringExtra("cust_name");
				String age = intent.getStringExtra("age");
				String all = intent.getStringExtra("all");
				// Each non-empty extra posts its own message: sex as 1, country as 2, name as 3
				// and age as 5. A non-empty "all" posts 4, carrying the cust_name value as its
				// object.
				if (!TextUtils.isEmpty(sex)) {
					Message msg = handler.obtainMessage();
					msg.obj = sex;
					msg.what = 1;
					handler.sendMessage(msg);
				}
				if (!TextUtils.isEmpty(country)) {
					Message msg = handler.obtainMessage();
					msg.obj = country;
					msg.what = 2;
					handler.sendMessage(msg);
				}
				if (!TextUtils.isEmpty(name)) {
					Message msg = handler.obtainMessage();
					msg.obj = name;
					msg.what = 3;
					handler.sendMessage(msg);
				}
				
				if(!TextUtils.isEmpty(age)){
					Message msg = handler.obtainMessage();
					msg.obj = age;
					msg.what = 5;
					handler.sendMessage(msg);
				}
				
				if (!TextUtils.isEmpty(all)) {
					Message msg = handler.obtainMessage();
					msg.obj = name;
					msg.what = 4;
					handler.sendMessage(msg);
				}
			} else if (intent.getAction().equals("com.zendatec.sweetalk.SHARE_ME_ACTION")) {
				// Share requests are ignored until user is loaded, and also when the share_to
				// extra is missing.
				if (user == null) {
					return;
				}
				String shareTo = intent.getStringExtra("share_to");
				if (shareTo != null) {
					shareTo(shareTo);
				}
			}
		}
	}
}
