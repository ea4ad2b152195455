package com.zendatec.sweetalk.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.util.ScreenUtils;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.callback.StatsListener;
import app.db.ChatDao;
import com.zendatec.sweetalk.protocol.EliteTopMsg;
import com.zendatec.sweetalk.widget.CustomDialog;
import com.zendatec.sweetalk.widget.PopMenu;

import java.util.ArrayList;

public class TalkListFragment extends Fragment {
	Activity activity;
	private LayoutInflater inflater;
	private NotificationManager notificationManager;
	
	private ImageView rightImage;
	TextView connStatusView;
	ListView talkList;
	private LinearLayout headerLayout;
	protected TalkAdapter talkAdapter;
	private StatsListener tabCallback;
	private View rootView;
	private PopMenu popupMenu;
	View popMenuBg;
	private MsgReceiver receiver = null;
	ChatDao dataStore = new ChatDao();
	protected ArrayList<EliteTopMsg> topMsgs = new ArrayList<EliteTopMsg>();
	TalkListLoadTask loadTask = null;
	EliteTopMsg currentTopMsg;
	private boolean userVisible = false;
	
	
	private Handler handler = new TalkListHandler(this);
	

	private void findViews() {
		TextView title = (TextView) rootView.findViewById(R.id.middleTextView);
		title.setText(R.string.message);

		View backImage = rootView
				.findViewById(R.id.backImageView);
		backImage.setVisibility(View.INVISIBLE);

		connStatusView = (TextView) rootView.findViewById(R.id.conn_status);

		rightImage = (ImageView) rootView.findViewById(R.id.rightImageView);
		rightImage.setVisibility(View.VISIBLE);

		talkList = (ListView) rootView.findViewById(R.id.talk_list);
		headerLayout = (LinearLayout) inflater.inflate(
				R.layout.layout_talk_list_header, null);

		talkList.addHeaderView(headerLayout);		
	}

	

	@Override
	public View onCreateView(LayoutInflater mInflater, ViewGroup container,
			Bundle savedInstanceState) {
		inflater = mInflater;
		if(rootView==null){
			notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			rootView = inflater.inflate(R.layout.activity_talk, null);
			findViews();
		   	findPopMenuBg();
			bindListeners();	
			if (activity != null && receiver == null) {
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.zendatec.sweetalk.UPDATE_CONN_STAUTS_ACTION");
				filter.addAction("com.zendatec.sweetalk.activity.clear.CLEAR_TALK_MSG_ACTION");
				filter.addAction("com.zendatec.sweetalk.ACTION_PUSH_MSG_RECIVE");
				receiver = new MsgReceiver();
				activity.registerReceiver(receiver, filter);
			}			
		}
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if(parent!=null){
			parent.removeView(rootView);
		}
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		reloadTalkList();
		
		if(activity!=null && userVisible){
			Intent intent = new Intent("com.zendatec.sweetalk.IS_PUSH_NOTICE_ACTION");
			intent.putExtra("is_push_notice", false);
			activity.sendBroadcast(intent);
		}
		super.onResume();
	}

	

	private void bindListeners() {
		headerLayout.setOnClickListener(new TalkHeaderClickListener(this));

		talkList.setOnItemClickListener(new TalkItemClickListener(this));
		talkList.setOnItemLongClickListener(new TalkItemLongClickListener(this));
		
		rightImage.setOnClickListener(new TalkRightImageClickListener(this));
	}



	private void findPopMenuBg() {
		popMenuBg = rootView.findViewById(R.id.popMenuBgView);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		userVisible = isVisibleToUser;
		if(isVisibleToUser){
			if(activity!=null)
			{
				Intent intent = new Intent("com.zendatec.sweetalk.IS_PUSH_NOTICE_ACTION");
				intent.putExtra("is_push_notice", false);
				activity.sendBroadcast(intent);
				if (receiver==null) {
					IntentFilter filter = new IntentFilter();
					filter.addAction("com.zendatec.sweetalk.UPDATE_CONN_STAUTS_ACTION");
					filter.addAction("com.zendatec.sweetalk.activity.clear.CLEAR_TALK_MSG_ACTION");
					filter.addAction("com.zendatec.sweetalk.ACTION_PUSH_MSG_RECIVE");
					receiver = new MsgReceiver();
					activity.registerReceiver(receiver, filter);
				}
			}
			if(notificationManager == null){
				notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			}
	        notificationManager.cancel(1);
		}else{
			if(activity!=null){
				Intent intent = new Intent("com.zendatec.sweetalk.IS_PUSH_NOTICE_ACTION");
				intent.putExtra("is_push_notice", true);
				activity.sendBroadcast(intent);
			}
		}	
	}


		
	@Override
	public void onDestroy() {		
	    if(receiver!=null){
	    	activity.unregisterReceiver(receiver);
	     }
		super.onDestroy();
	}
		
	protected void reloadTalkList() {
		if (loadTask != null)
			loadTask.cancel(true);
		loadTask = new TalkListLoadTask();
		loadTask.execute();
	}
	
	final void updateUnreadCount() {
		int unread = 0;
		for (int i = 0; i < topMsgs.size(); i++) {
			if(topMsgs.get(i).status != 0){
				unread += topMsgs.get(i).status;
			}
		}
		APP.getCurrentActivity.setUnreadChatMsgCount(unread);
		if (tabCallback != null) {
			tabCallback.onCountChanged("add", unread);
		}
	}
	
	public void showItemMenu(final EliteTopMsg topMsg) {
		if (activity != null) {

			String[] lst = {activity.getResources().getString(R.string.delete)};

			CustomDialog.DialogBuilder actionSheetDialog = new CustomDialog.DialogBuilder(activity);
			 ListView listView = new ListView(activity);
			 listView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			 listView.setTag(lst);
			 listView.setAdapter(new ArrayAdapter<String>(activity,
					R.layout.layout_custom_contenxt_menu, lst));
			 actionSheetDialog.setContentView(listView);
			 actionSheetDialog.setTitle("");		
			actionSheetDialog.create().show();
			listView.setOnItemClickListener(new TalkMenuItemClickListener(this, actionSheetDialog));
		}
	}
	@Override
	public void onDetach() {
		super.onDetach();
		activity = null;
	}
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		tabCallback = (StatsListener)activity;
	}
	

	public void fadeInPopMenu() {
		popMenuBg.setVisibility(View.VISIBLE);
		AlphaAnimation popBgAni = new AlphaAnimation(0.0f, 1.0f);
		popBgAni.setDuration(200);
		popBgAni.setFillAfter(true);
		popBgAni.setStartOffset(100);
		popBgAni.setAnimationListener(new FadeInAnimationListener(this));
		popMenuBg.clearAnimation();
		popMenuBg.setAnimation(popBgAni);
		popBgAni.startNow();
	}

	
	void showPopupMenu(final View parentView) {

		if (popupMenu == null) {
			ArrayList<PopMenu.PopMenuItem> menuItemList = new ArrayList<PopMenu.PopMenuItem>();

			PopMenu.PopMenuItem scanMenuItem = new PopMenu.PopMenuItem();
			scanMenuItem.iconResId = R.drawable.ic_pop_scan;
			scanMenuItem.title = this.getString(R.string.scan_qrcode);
			menuItemList.add(scanMenuItem);

			PopMenu.PopMenuItem searchMenuItem = new PopMenu.PopMenuItem();
			searchMenuItem.iconResId = R.drawable.ic_pop_search;
			searchMenuItem.title = this.getString(R.string.seach_yuban);

			menuItemList.add(searchMenuItem);

			if (activity == null)
				return;

			popupMenu = new PopMenu(activity, menuItemList,
					new PopupItemClickListener(this));
			popupMenu.setFocusable(true);
			popupMenu.setOutsideTouchable(true);
			popupMenu.setBackgroundDrawable(new ColorDrawable());
			popupMenu.setAnimationStyle(R.style.popMenuAnim);
			popupMenu.setOnDismissListener(
		     		new PopupDismissListener(this));
		}
		fadeInPopMenu();
		int[] location = new int[2];
		parentView.getLocationOnScreen(location);
		popupMenu.update();
		popupMenu.showAtLocation(parentView, Gravity.NO_GRAVITY, location[0],
				location[1]+ ScreenUtils.dpToPx(40.0f));
	}
	
	 public void fadeOutPopMenu() {
			AlphaAnimation popBgAni = new AlphaAnimation(1.0f, 0.0f);
			popBgAni.setDuration(200);
			popBgAni.setFillAfter(true);
			popBgAni.setStartOffset(100);
			popBgAni.setAnimationListener(new FadeOutAnimationListener(this));
			popMenuBg.clearAnimation();
			popMenuBg.setAnimation(popBgAni);
			popBgAni.startNow();
		}
	
	class TalkListLoadTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			return queryTopMsgs(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			notifyLoaded(result);
		}

		protected Integer queryTopMsgs(final Void... params) {
			final ArrayList<EliteTopMsg> list = dataStore
					.getTopMsgs(Long.parseLong(APP.getCurrentActivity.getCustId()));
			topMsgs = list;
			return null;
		}

		protected void notifyLoaded(Integer result) {

			Message msg = handler.obtainMessage();
			msg.what = 3;
			handler.sendMessage(msg);
		}
	}
	
	public class MsgReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.zendatec.sweetalk.UPDATE_CONN_STAUTS_ACTION")) {
				int statusCode = intent.getIntExtra("status_code", 0);
				Message msg = handler.obtainMessage();
				msg.arg1 = statusCode;
				msg.what = 1;
				handler.sendMessage(msg);
			} else if (intent.getAction().equals("com.zendatec.sweetalk.activity.clear.CLEAR_TALK_MSG_ACTION")) {
				Message msg = handler.obtainMessage();
				msg.what = 2;
				handler.sendMessage(msg);
			}else if (intent.getAction().equals("com.zendatec.sweetalk.ACTION_PUSH_MSG_RECIVE")) {
				Message msg = handler.obtainMessage();
				msg.what = 2;
				handler.sendMessage(msg);
			}
		}

	}
}
