/*
 * Discover tab fragment that builds its view once and reuses it. Its entry rows open through
 * separate click listener classes, and it shows a new-friend badge. A MsgReceiver registered on
 * the host activity listens for friend-request and notice broadcasts. A friend request bumps the
 * count kept by APP.getCurrentActivity, and both broadcasts post message 1 to FindHandler.
 * refreshBadge reads that shared count, updates the badge and reports it to the host, which must
 * implement StatsListener.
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
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.callback.StatsListener;

public class FindFragment extends Fragment {
	
	private StatsListener statsListener = null;
	Activity activity;
	private View rootView = null;
	private View newFriendView;
	private View mailListView;
	private View translateView;
	private View scanView;
	private TextView newFriendCountText;
	private MsgReceiver msgReceiver = null;
	private Handler handler = new FindHandler(this);
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated only the first time; later calls return the same cached view, so
		// listeners and the receiver are set up once.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.activity_find, null);
			initViews();
			setListeners();
			registerReceivers();
		}
		// The cached view may still hang on its previous container. It must be detached before it
		// is returned, or adding it again throws IllegalStateException.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}
	
	private void registerReceivers() {
		// setUserVisibleHint can run before attachment, while activity is still null. The
		// msgReceiver check keeps registration to a single receiver.
		if (msgReceiver == null && activity != null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.zendatec.sweetalk.PUSH_FRIEND_REQUEST_ACTION");
			filter.addAction("com.zendatec.sweetalk.NEW_NOTICE_ACTION");
			msgReceiver = new MsgReceiver();
			activity.registerReceiver(msgReceiver, filter);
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
	
	final void refreshBadge() {
		// The count lives in APP.getCurrentActivity, not in this fragment; 0 hides the badge and 3
		// shows "3".
		int count = APP.getCurrentActivity.getNewFriendCount();
		if (newFriendCountText != null) {
			newFriendCountText.setText("" + count);
			if (count > 0) {
				newFriendCountText.setVisibility(View.VISIBLE);
			}
			else {
				newFriendCountText.setVisibility(View.GONE);
			}
		}
		// Reported under "find_num" even when the badge view has not been built yet.
		if( statsListener != null )
			statsListener.onCountChanged("find_num", count);
	}
	
	private void initViews() {
		TextView middleTV = (TextView) rootView.findViewById(R.id.middleTextView);
		middleTV.setText(R.string.find);
		View backImage = rootView.findViewById(R.id.backImageView);
		backImage.setVisibility(View.INVISIBLE);
		newFriendCountText = (TextView) rootView.findViewById(R.id.newfriendCountTV);
		newFriendView = rootView.findViewById(R.id.newfriendLL);
		mailListView = rootView.findViewById(R.id.maillistLL);
		translateView = rootView.findViewById(R.id.translateLL);
		scanView = rootView.findViewById(R.id.scanLL);
	}
	
	private void setListeners() {
		newFriendView.setOnClickListener(new NewFriendClickListener(FindFragment.this));
		
		mailListView.setOnClickListener(new MailListClickListener(FindFragment.this));
		
		translateView.setOnClickListener(new TranslateClickListener(FindFragment.this));
		
		scanView.setOnClickListener(new ScanClickListener(FindFragment.this));
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		// Throws ClassCastException if the host activity does not implement StatsListener.
		statsListener = (StatsListener)activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so registerReceivers skips registering after detach.
		this.activity = null;
	}
	
	

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Becoming visible refreshes the badge from the shared count and registers the receiver if
		// that has not happened yet.
		if (isVisibleToUser) {
			refreshBadge();
			registerReceivers();
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	public class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The shared count is incremented before the message is posted, so the handler sees
			// the new value. Notice broadcasts post the same message without changing any count.
			if (intent.getAction().equals("com.zendatec.sweetalk.PUSH_FRIEND_REQUEST_ACTION")) {
				int count = APP.getCurrentActivity.getNewFriendCount();
				APP.getCurrentActivity.setNewFriendCount(++count);
				Message msg = handler.obtainMessage();
				msg.what = 1;
				handler.sendMessage(msg);
			} else if( intent.getAction().equals("com.zendatec.sweetalk.NEW_NOTICE_ACTION")) {
				Message msg = handler.obtainMessage();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		}
	}
	
}
