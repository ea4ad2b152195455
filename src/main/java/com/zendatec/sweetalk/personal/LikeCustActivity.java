/*
 * Shows the customers who liked the current user, loaded from the local chat database off the main
 * thread, with dialogs to clear the list or delete one entry. onCreate wires the views and
 * listeners, starts the load, zeroes the new-like count and cancels notification 6. The background
 * task fills likeCustList and then posts message 3 to LikeCustHandler, which was built with this
 * activity. Each click and dialog listener is also handed this activity, and the menu listener
 * also gets the chosen item and its builder.
 */
package com.zendatec.sweetalk.personal;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvotor.activity.Slide.SlideActivity;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import app.db.ChatDao;
import com.zendatec.sweetalk.protocol.LikeCustInfo;
import com.zendatec.sweetalk.widget.dialog.DialogBuilder;

import java.util.ArrayList;

public class LikeCustActivity extends SlideActivity {

	private TextView clearButton;

	ListView listView;
	public View loadingView;

	protected LikeCustAdapter adapter;
	/**
	 * Replaced as a whole by each load on the worker thread; it is read only after the task posts
	 * its message.
	 */
	protected ArrayList<LikeCustInfo> likeCustList;
	ChatDao repository = new ChatDao();

	LoadLikeCustTask loadTask = null;

	/**
	 * onDestroy empties this handler's queue, so a message posted by a late load is dropped
	 * instead of reaching a destroyed activity.
	 */
	private Handler handler = new LikeCustHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_like_cust);

		APP.addActivity(this);

		initViews();
		initListeners();

		loadData();

		// Opening the list counts as seeing every new like, so the app-wide counter is reset here.
		APP.getCurrentActivity.setNewLikeCount(0);

		NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes any posted notification with id 6 once this screen is shown.
		manager.cancel(6);

	}

	public void initViews() {
		TextView titleView = (TextView) findViewById(R.id.middleTextView);
		titleView.setText(R.string.who_like_me);

		clearButton = (TextView) findViewById(R.id.rightTextView);
		clearButton.setText(R.string.clear);

		listView = (ListView) findViewById(R.id.listView);
		loadingView = findViewById(R.id.loading);
	}

	public void initListeners() {
		clearButton.setOnClickListener(new LikeCustClearClickListener(this));

		findViewById(R.id.backImageView).setOnClickListener(new LikeCustBackClickListener(this));
		listView.setOnItemLongClickListener(new LikeCustItemLongClickListener(this));
		listView.setOnItemClickListener(new LikeCustItemClickListener(this));
	}

	public void showContextMenu(final LikeCustInfo likeCustInfo) {
		String[] items = { getResources().getString(R.string.delete) };

		DialogBuilder builder = new DialogBuilder(this);

		ListView listView = new ListView(this);
		listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// Keeps the item array on the list view as its tag, so code that holds only the view can
		// get the items back.
		listView.setTag(items);
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.layout_custom_contenxt_menu, items));

		builder.setContentView(listView);
		builder.setMessage("");

		builder.create().show();

		// The listener gets the builder the dialog came from, along with the entry that was
		// long-pressed.
		listView.setOnItemClickListener(new LikeCustMenuItemListener(this, likeCustInfo, builder));
	}

	final void showClearConfirm() {
		DialogBuilder builder = new DialogBuilder(this);
		builder.setMessage(getResources().getString(R.string.clear_confirm));
		builder.setPositiveButton(R.string.sure, new LikeCustClearConfirmListener(this));
		builder.setNegativeButton(R.string.cancel, new LikeCustClearCancelListener(this));

		builder.create().show();
	}

	private void loadData() {
		// Cancels any earlier load so that only the newest task fills the list and posts a result.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		loadTask = new LoadLikeCustTask();
		loadTask.execute();
	}

	class LoadLikeCustTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			likeCustList = repository.getLikeCustList();
			// The result carries no data; onPostExecute ignores it and the list travels through
			// the shared field.
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the main thread and hands off to the handler with what set to 3.
			Message msg = handler.obtainMessage();
			msg.what = 3;
			handler.sendMessage(msg);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		// A null token removes every pending message and callback.
		handler.removeCallbacksAndMessages(null);
		APP.removeActivity(this);
	}
}
