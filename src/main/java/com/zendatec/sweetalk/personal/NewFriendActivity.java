/*
 * Lists pending friend requests read from the local chat store and lets the user delete one or
 * clear them all. Loading runs loadFriends on APP.threadPool, which replaces the friends list and
 * sends message 3 to FriendHandler. The handler then gives the list to NewFriendAdapter on the
 * main thread. Each deletion updates ChatDao, the friends list and the adapter together so the
 * three stay in step. TimedValue events of type 4000 remove a friend by custId, and opening the
 * screen resets the new-friend count.
 */
package com.zendatec.sweetalk.personal;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.protocol.FriendInfo;

import app.db.ChatDao;
import app.popup.DialogBuilder;
import userprofile.PacketType;
import userprofile.TimedValue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Future;

import org.greenrobot.eventbus.ThreadMode;

public class NewFriendActivity extends SlideActivity {
	
	public RecyclerView recyclerView;
	public LinearLayoutManager layoutManager;
	public NewFriendAdapter adapter;

	public ArrayList<FriendInfo> friends = new ArrayList<FriendInfo>();
	
	public ChatDao friendStore = new ChatDao();

	public FriendInfo selectedFriend;
	
	public Future<?> loadTask = null;
	
	/**
	 * Created during field initialisation on the main thread, so the no-argument Handler
	 * constructor binds it to the main looper and handleMessage runs there.
	 */
	public final FriendHandler handler = new FriendHandler(this);
	
	public static class FriendHandler extends Handler {
		/**
		 * A weak reference, so queued messages do not keep a finished activity in memory; once it
		 * is collected, messages are dropped.
		 */
		public final WeakReference<NewFriendActivity> activityRef;
		public FriendHandler(NewFriendActivity activity) {
			super();
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			NewFriendActivity ac = activityRef.get();
			if (null == ac) {
				return;
			}

			switch (msg.what) {
			case 3:
				ac.adapter.setFriends(ac.friends);
				break;
			default:
				break;
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void longEventBus(TimedValue _eventBus) {
		// Delivered on the main thread, so the adapter can be changed directly.
		if (null == _eventBus || isActivityDestroyed()) {
			return;
		}
		switch (_eventBus.type) {
			case 4000:
				if (null == friends) {
					return;
				}
				int size = friends.size();
				// For type 4000 the event's custId is matched
				// against friendId.
				long custId = _eventBus.custId;
				// Only the first friend with a matching custId is removed; breaking right after
				// the removal also avoids indexing past the shrunken list.
				for (int i = 0; i < size; i++) {
					if (friends.get(i).custId == custId) {
						adapter.removeFriend(friends.get(i));
						friends.remove(i);
						break;
					}
				}
				break;

			default:

				break;
		}

	}

	private void startLoadingFriends() {
		// An unfinished earlier load is cancelled, with interruption if it is running, before the
		// new one is submitted.
		if (null != loadTask) {
			if (!loadTask.isDone()) {
				loadTask.cancel(true);
			}
		}

		loadTask = APP.threadPool.submit(() -> loadFriends());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_new_friend);
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView),
				(v, windowInsets) -> {
					Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
					v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
					return windowInsets;
				});
		// Clears the stored new-friend count and posts a PacketType event with 36 and 0 before the
		// list is built.
		APP.getCurrentActivity.setNewFriendCount(0);
		EventBus.getDefault().post(new PacketType(36, 0));

		initViews();		
		initBackButton();
		
		startLoadingFriends();
		
		// EventBus throws if the same subscriber registers twice, hence the check.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering and cancelling the load stop further events and background work aimed at
		// this screen after it is gone.
		EventBus.getDefault().unregister(this);
		
		if (null != loadTask) {
			if (!loadTask.isDone()) {
				loadTask.cancel(true);
			}
		}
	}
	
	public final void initViews() {
		ASWTextView middleTV = (ASWTextView) findViewById(R.id.middleTextView);
		ASWImageView rightImage = (ASWImageView)findViewById(R.id.rightImageView);
		rightImage.setVisibility(View.VISIBLE);
		middleTV.setText(R.string.new_sweetalker);
		rightImage.setImageResource(R.drawable.ic_nav_delete);
		rightImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showClearDialog();
			}
		});
		
		recyclerView=(RecyclerView)findViewById(R.id.recyclerView);
		layoutManager=new LinearLayoutManager(this);
		layoutManager.setOrientation(RecyclerView.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		adapter=new NewFriendAdapter(this, new NewFriendAdapter.NewFriendListener() {
			
			@Override
			public void onRequestStart() {
				showLoading(getString(R.string.loading));
			}
			
			@Override
			public void onRequestEnd() {
				hideLoading();
			}
			
			@Override
			public void onItemLongClick(FriendInfo info) {
				confirmDelete(info);
			}
		});
		recyclerView.setAdapter(adapter);
	}
	
	public final void showClearDialog() {
		DialogBuilder.getInstance().show(
				this,
				null,
				getString(R.string.clear_confirm),
				getString(R.string.cancel),
				0,
				getString(R.string.ok),
				0,
				new DialogBuilder.DialogListener() {

					@Override
					public void onClick(int buttonIndex) {
						// Index 1 is the second button, OK; cancel leaves the store and list
						// untouched.
						if (buttonIndex == 1) {
							friendStore
									.deletePendingFriends();
							friends.clear();
							adapter.clear();
						}
					}
				});
	}
	
	public void confirmDelete(FriendInfo friend) {
		// Kept in a field so the dialog listener deletes the friend that was long-pressed.
		selectedFriend = friend;
		DialogBuilder.getInstance().show(
				this,
				null,
				getString(R.string.delete_confirm),
				getString(R.string.cancel),
				0,
				getString(R.string.delete),
				ContextCompat.getColor(this,
						R.color.RedColor),
				new DialogBuilder.DialogListener() {

					@Override
					public void onClick(int buttonIndex) {
						if (buttonIndex == 1) {
							// Removed from the store by row id, then from the list and adapter by
							// object.
							friendStore
									.deleteFriend(selectedFriend.id);
							friends.remove(selectedFriend);
							adapter.removeFriend(selectedFriend);
						}
					}
				});
	}
	
	public void initBackButton() {
		findViewById(R.id.backImageView).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}
	
	public final void loadFriends() {
		if (isActivityDestroyed()) {
			return;
		}
		
		// Runs on the thread pool; the list is replaced whole, and the adapter receives it only
		// through message 3 on the main looper.
		friends = friendStore.getUnconfirmedFriends();

		Message msg = handler.obtainMessage();
		msg.what = 3;
		handler.sendMessage(msg);
	}
}
