/*
 * Connects the app to a bound push service over a binder interface and turns the service's
 * callbacks into EventBus events. A ServiceConnection sets pushService and bound, then notifies
 * the registered ConnectionListeners. A remote call that throws RemoteException reports the
 * disconnection to those same listeners, and every path except registerCallback also unbinds
 * first. Outgoing chat messages pass through a static first-in, first-out queue. While something
 * is already queued, or while the service is not bound, new messages go to the tail; the handler
 * later drains the queue one message at a time. A context must be set before binding.
 */
package com.zendatec.sweetalk.activity;

import cache.CacheManager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import app.config.ApiUrls;
import app.download.MessageEvent;
import app.download.TextHolder;

import app.util.ScreenUtils;

import com.alvotor.json.JsonBuilder;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.protocol.Chat;
import com.zendatec.sweetalk.protocol.ChatMsg;
import com.zendatec.sweetalk.protocol.FriendInfo;
import com.zendatec.sweetalk.service.PushService;

import push.PushService2;
import push.PushServiceCallback;

import userprofile.ChatMessageBox;
import userprofile.ChatMessageCard;
import userprofile.ChatMessageCell;
import userprofile.ChatMessageNode;
import userprofile.ChatMessageRef;
import userprofile.ChatMessageSlot;
import userprofile.ChatMessageTile;
import userprofile.CodeHolder;
import userprofile.CountHolder;
import userprofile.FlagHolder;
import userprofile.FriendHolder;
import userprofile.LabeledTimestamp;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

public class PushServiceConnector {
	
	/**
	 * Guarded by lock; both notify loops read it while holding that lock.
	 */
	public List<ConnectionListener> listeners = new ArrayList<ConnectionListener>();
    public final Object lock = new Object();     // lock for listeners
	public PushService2 pushService;
	
	public Context context;
	
	public void setContext(Context ctx){
		this.context = ctx;
	}
	
	public static interface ConnectionListener{
		public void onConnected(PushServiceConnector connector);
		public void onDisconnected(PushServiceConnector connector);
	}
	
	/**
	 * Static, so every connector instance shares these queued ChatMsg objects; code synchronizes
	 * on the list itself.
	 */
	public static LinkedList pendingMessages = new LinkedList();    // messages waiting to be handed to the push service
	
	public PushServiceCallback callback = new PushServiceCallback.Stub() {
		
		@Override
		public void onMessageAck(final ChatMsg msg) {
			// For type 48, three URLs are built from the "content" string: the avatar URL, the
			// 300x300 URL, and the avatar URL with "_150x150" stripped. All three are evicted from
			// CacheManager. An empty content or unparsable JSON ends the call silently.
			if (msg.type == 48) {
				if(TextUtils.isEmpty(msg.content)){
					return;
				}
				// Reuses the already parsed contentJson when present; otherwise it parses the raw
				// content.
				JsonBuilder jsonbuilder = msg.contentJson;
				if (jsonbuilder == null) {
					try {
						jsonbuilder = new JsonBuilder(msg.content);
					} catch (JSONException e) {
						return;
					}
				}
				String content = jsonbuilder.getString("content");
				if(TextUtils.isEmpty(content)){
					return;
				}
				String largePicUrl = ApiUrls.getAvatarUrl(content);
				String largePicUrl2 = ApiUrls.getAvatarUrlBySize(content, "300x300");
				String smallUrl = largePicUrl.replace("_150x150", "");
				
				CacheManager.getInstance().remove(largePicUrl);
				CacheManager.getInstance().remove(largePicUrl2);
				CacheManager.getInstance().remove(smallUrl);
			} else if(msg.type == 57){
				EventBus.getDefault().post(new ChatMessageCell(msg));
			} else if(msg.type == 50){
				EventBus.getDefault().post(new ChatMessageBox(msg));
			} else if(msg.type == 43 || msg.type == 8 || msg.type == 41){
				EventBus.getDefault().post(new ChatMessageNode(msg));
			} else if(msg.type == 46){
				EventBus.getDefault().post(new ChatMessageSlot(msg));
			} else if(msg.type == 58){
				EventBus.getDefault().post(new ChatMessageRef(msg));
				EventBus.getDefault().post(new ChatMessageTile(msg));
			} else {
				EventBus.getDefault().post(new ChatMessageTile(msg));
			}
		}

		@Override
		public void onUserEvent(long serverId, String label) {
			EventBus.getDefault().post(new LabeledTimestamp(serverId, label));
		}
		
		@Override
		public void onNotice(String str) {
			EventBus.getDefault().post(new TextHolder(str));
		}

		@Override
		public void onDataReceived(String from, String oriMsgId) {
			EventBus.getDefault().post(new MessageEvent(from, oriMsgId));
		}

		@Override
		public void onStatusChanged(int resultType) {
			EventBus.getDefault().post(new CodeHolder(resultType));
		}

		@Override
		public void onCodeReceived(int size) {
			// Posted as sticky, so subscribers that register later still receive the last count.
			EventBus.getDefault().postSticky(new CountHolder(size));
			// 200: the pending queue can be sent
			if(size == 200){
				// Hands the drain to the handler's thread instead of running it on the thread that
				// delivered this callback.
				handler.sendEmptyMessage(2);
			}
		}

		@Override
		public void onNetworkChanged(boolean success) {
			EventBus.getDefault().post(new FlagHolder(success));
		}

		@Override
		public void onFriendUpdated(FriendInfo friend) {
			EventBus.getDefault().post(new FriendHolder(friend));
		}

		@Override
		public void onConnected() {
			// Message 3 leads to the rate-limited check_internet toast in MessageHandler.
			handler.sendEmptyMessage(3);
		}

		@Override
		public void onMessage(final ChatMsg msg) {
			EventBus.getDefault().post(new ChatMessageCard(msg));
		}
	};
	
	/**
	 * Maps message 2 to sendFirstPending and message 3 to a toast. Once the connector has been
	 * collected, both become no-ops.
	 */
	public static class MessageHandler extends Handler {   // using a weak reference to avoid memory leak due to Handler
		
		public final WeakReference<PushServiceConnector> owner;
		
		public MessageHandler(PushServiceConnector owner){
			this.owner = new WeakReference<PushServiceConnector>(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			PushServiceConnector connector = owner.get();
			if(connector != null){
				switch(msg.what){
				case 2:
					connector.sendFirstPending();
					break;
				case 3:
					if(connector.context != null && APP.isForeground){
						final long secondsLater = 60L;
						// Shows the toast at most once per 60 seconds, and only with a context set
						// while APP.isForeground. With lastToastTime 1000, a callback at 1059 is
						// skipped; one at 1060 shows the toast and stores 1060.
						if(ScreenUtils.getCurrentTimeSeconds() - connector.lastToastTime >= secondsLater){
							connector.lastToastTime = ScreenUtils.getCurrentTimeSeconds();
							Toast.makeText(connector.context, R.string.check_internet, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * constructs the connector, and that thread must have one.
	 */
	public final MessageHandler handler = new MessageHandler(this);
	
	public long lastToastTime = 0;
	public boolean bound = false;
	
	public ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// bound becomes true only when the binder yields a non-null interface, but listeners
			// are notified either way.
			pushService = PushService2.Stub.asInterface(service);
			if(pushService != null){
				bound = true;
			}
			synchronized(lock){
				// Walking from the last index means a listener that removes itself in its
				// callback, as the one in connectWhenReady does, does not make the loop skip an
				// entry.
				for(int i = listeners.size() - 1; i >= 0; i--){
					ConnectionListener curListener = listeners.get(i);
					if(curListener != null){
						curListener.onConnected(PushServiceConnector.this);
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			bound = false;
			notifyDisconnected();
		}

		@Override
		public void onNullBinding(ComponentName name) {
			bound = false;
			notifyDisconnected();
		}

		@Override
		public void onBindingDied(ComponentName name) {
			bound = false;
			notifyDisconnected();
		}
	};
	
	public void bindPushService() {
		Intent intent = new Intent(context, PushService.class);
		// A false return means no connection callback will arrive, so listeners are told of the
		// disconnection at once.
		boolean ret = context.bindService(intent, connection,
				Context.BIND_AUTO_CREATE);
		if (!ret) {
			notifyDisconnected();
		}
	}
	
	public void enqueueMessage(ChatMsg msg){
		if(pushService != null && bound){
			// With messages already queued, the new one joins the tail and a drain is scheduled;
			// sending it directly would overtake older messages.
			if(pendingMessages.size() > 0){
				synchronized(pendingMessages){
					pendingMessages.addLast(msg);
				}
				handler.sendEmptyMessage(2);
			} else {
				sendMessage(msg);
			}
		} else {
			// Not bound: the message waits until a drain runs, triggered by a size of 200 in
			// onCodeReceived or a later enqueue while bound.
			synchronized(pendingMessages){
				pendingMessages.addLast(msg);
			}
		}
	}
	
	/**
	 * Only peeks at the head; sendMessage removes it after the remote call succeeds, so a failed
	 * send leaves it queued. getFirst runs under the lock because another thread may empty the
	 * list after the size check.
	 */
	public void sendFirstPending(){
		if(pendingMessages.size() == 0){
			return;
		}
		ChatMsg msg = null;
		synchronized(pendingMessages){
			try{
				msg = (ChatMsg)pendingMessages.getFirst();
			} catch(RuntimeException e){  // no such element exception
				// element cleared by another thread
				return;
			}
		}
		if(msg == null){  // just in case
			return;
		}
		sendMessage(msg);
	}
	
	public void sendMessage(ChatMsg msg){  
		if(pushService != null && bound){
			try {
				pushService.sendChatMsg(msg);
				synchronized(pendingMessages){
					if(pendingMessages.size() > 0){
						// Removing the head and posting message 2 again drains the queue one
						// message per handler turn until it is empty.
						pendingMessages.removeFirst();
						handler.sendEmptyMessage(2);
					}
				}
			} catch (RemoteException e) {
				unbind();
				notifyDisconnected();
			}
		} else {
			// Without a service, the message is marked sendStatus 2 and posted as a
			// ChatMessageCard rather than queued.
			msg.sendStatus = 2;
			EventBus.getDefault().post(new ChatMessageCard(msg));
		}
	}
	
	// cancel is done by comparing messageId
	public void cancelMessage(ChatMsg msg) {
		// Drops only the first queued message with a matching msgNo, then also passes the number
		// to the service if it is bound.
		if(pendingMessages.size() > 0){
			synchronized(pendingMessages){
				for(Object aMsg : pendingMessages){
					ChatMsg cur = (ChatMsg)aMsg;
					if(cur != null && cur.msgNo == msg.msgNo){
						pendingMessages.remove(cur);
						break;
					}
				}
			}
		}
		if(pushService != null && bound){
			try {
				// The message number is passed as its decimal string.
				pushService.hasFriend("" + msg.msgNo);
			} catch (RemoteException e) {
				unbind();
				notifyDisconnected();
			}
		}
	}
	
	/**
	 * Requires pushService to be set; connectWhenReady calls this only once the connection exists
	 * or from its onConnected callback.
	 */
	public void login() {
		try {
			pushService.login(APP.getInstance().getCustId(), APP.getInstance().getToken(), APP.getInstance().getSessionKey(), false);
			registerCallback();
		} catch (RemoteException e) {
			unbind();
			notifyDisconnected();
		}
	}
	
	/**
	* Adds a listener and syncs the session, or binds to the PushService if it is not connected yet.
	*/
	public void addListener(ConnectionListener listener){
		synchronized(lock){
			listeners.add(listener);
		}
		// Already bound: re-sends the session state instead of binding again.
		if(pushService != null && bound){
			syncSession();
		} else {
			bindPushService();
		}
	}
	
	public void sendDeviceInfo() {
		if (pushService != null && bound) {
			try {
				pushService.unsubscribe(ApiUrls.getOpenIndexUrl());
			} catch (RemoteException e) {
				unbind();
				notifyDisconnected();
			}
		}
	}
	
	public void sendCommand(String command, int chatType, String chatCommand){
		if (pushService == null || !bound) {
			return;
		}
		try {
			pushService.sendRequest(command, chatType, chatCommand);
		} catch (RemoteException e) {
			unbind();
			notifyDisconnected();
		}
	}
	
	public void syncSession(){
		try {
			// Needs pushService to be non-null. The first RemoteException skips the remaining
			// markRead and unsubscribe calls.
			pushService.login(APP.getInstance().getCustId(), APP.getInstance().getToken(), APP.getInstance().getSessionKey(), false);
			Chat cur = APP.getInstance().getCurrentChat();
			if(cur == null){
				// No chat open: markRead receives 0 for both ids.
				pushService.markRead(0, 0);
			} else {
				pushService.markRead(cur.fromCustId, cur.ownerId);
			}
			pushService.unsubscribe(ApiUrls.getOpenIndexUrl());
		} catch (RemoteException e) {
			unbind();
			notifyDisconnected();
		}
	}
	
	public void registerCallback(){
		if(pushService != null && bound){
			try {
				pushService.registerCallback(callback);
			} catch (RemoteException e) {
				// Unlike the other remote calls, a failure here only notifies listeners and keeps
				// the binding.
				notifyDisconnected();
			}
		}
	}

	public void unbind(){
		try {
			// Any exception from unbindService, such as when the connection is not bound, is
			// printed and ignored. bound is cleared either way.
			context.unbindService(connection);
		} catch (Exception e) {
			e.printStackTrace();
		}
		bound = false;
	}
	
	public void removeListener(ConnectionListener listener){
		synchronized(lock){
			if(listeners != null){
				listeners.remove(listener);
			}
		}
	}
	
	public void notifyDisconnected(){
		synchronized(lock){
			for(int i = listeners.size() - 1; i >= 0; i--){
				ConnectionListener curListener = listeners.get(i);
				if(curListener != null){
					curListener.onDisconnected(PushServiceConnector.this);
				}
			}
		}
	}
	

	/**
	* Calls login() as soon as the connection to the PushService is ready.
	*/
	public void connectWhenReady(){
		if(pushService != null && bound){
			login();
		} else {
			// One-shot listener: it logs in on the first connection and removes itself on either
			// outcome. The removal runs inside a notify loop that already holds lock.
			ConnectionListener l = new ConnectionListener(){
				@Override
				public void onConnected(PushServiceConnector connector) {
					login();
					listeners.remove(this);
				}
				@Override
				public void onDisconnected(PushServiceConnector connector) {
					listeners.remove(this);					
				}
			};
			synchronized(lock){
				listeners.add(l);
			}
			bindPushService();
		}
	}
}
