/*
 * Keeps a long-running background service whose broadcast receiver turns in-app broadcasts into
 * notifications. The receiver handles three actions. One switches message notifications on or off.
 * One shows a notification for a pushed message and raises an unread count. One shows a
 * friend-request notification. The switch and the time of the last notification are fields of the
 * service that the inner receiver reads and writes, and on destroy the service unregisters the
 * receiver and broadcasts a restart action.
 */
package com.zendatec.sweetalk.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;

import app.util.ScreenUtils;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.protocol.EliteMsg;
import notification.NotificationHelper;

public class NotifyService extends Service
{
	/**
	 * Null until registBroadcast runs; the null check there stops onCreate and each later
	 * onStartCommand from registering a second receiver.
	 */
	private SetBroadcastReceiver receiver = null;
	public boolean is_push_notice=true;//推送提示是否打开
	/**
	 * Seconds value of the last message notification; a message is notified only when the current
	 * second is later, so two messages arriving in the same second give one notification.
	 */
	public long nextPushTime=0;
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public void onCreate()
	{
		registBroadcast();
	}
	
	private void registBroadcast(){
		if (receiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.zendatec.sweetalk.IS_PUSH_NOTICE_ACTION");
			filter.addAction("com.zendatec.sweetalk.ACTION_PUSH_MSG_RECIVE");
			filter.addAction("com.zendatec.sweetalk.PUSH_FRIEND_REQUEST_ACTION");
			receiver = new SetBroadcastReceiver();
			// Registered as not exported, so only broadcasts sent from within this app reach the
			// receiver.
			androidx.core.content.ContextCompat.registerReceiver(this, receiver, filter, androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		registBroadcast();
		flags = Service.START_STICKY;
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		if (receiver != null)
			unregisterReceiver(receiver);
		sendBroadcast(new Intent("com.zendatec.sweetalk.RESTART_NOTIFY_SERVICE_ACTION"));
		super.onDestroy();
	}

	public class SetBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("com.zendatec.sweetalk.IS_PUSH_NOTICE_ACTION"))
			{
				is_push_notice = intent.getBooleanExtra("is_push_notice", true);
			}else if (intent.getAction().equals("com.zendatec.sweetalk.ACTION_PUSH_MSG_RECIVE"))
			{
				Bundle bundle = intent.getExtras();
				EliteMsg eliteMsg=bundle.getParcelable("message");//推送的時候 是EliteMsg
				if (eliteMsg!=null)
				{
					if(is_push_notice && ScreenUtils.getCurrentTimeSeconds()>nextPushTime)
					{
						nextPushTime=ScreenUtils.getCurrentTimeSeconds();
						NotificationHelper.notifyMessage(eliteMsg);
					}
					// When statusQ is 0 and an activity is current, its unread count for key 53
					// goes up by one, for example from 4 to 5.
					if (eliteMsg.statusQ==0 && APP.getCurrentActivity!=null)
					{
						int cout=APP.getCurrentActivity.getUnreadCount(53);
						APP.getCurrentActivity.setMomentsUnread(53, cout+1);
					}
				}
			}else if(intent.getAction().equals("com.zendatec.sweetalk.PUSH_FRIEND_REQUEST_ACTION")){
				String str=intent.getStringExtra("content");
				EliteMsg eliteMsg = new EliteMsg();
				// The friend-request notification carries a blank message with sender and chat ids
				// of 0, and the content text is passed separately as both text arguments.
				eliteMsg.fromCustId=0;
				eliteMsg.chatId=0;
				NotificationHelper.showNotification("com.zendatec.sweetalk.activity.MainActivity", 0, APP.getInstance().getApplicationContext(),
		                APP.getInstance().getApplicationContext().getResources().getString(R.string.app_name),str, str,System.currentTimeMillis(),
		                eliteMsg,2);
			}
		}
	}
}
