/*
 * Provides a screen for searching the user's friends by name and for looking up a user by an ID or
 * phone number typed into one text field. Each edit rebuilds a list of three result sections.
 * Numeric input adds a single lookup entry to section 0, and friend matches fill section 2 under a
 * header. The friend list is loaded once on a pool thread, then filtered on the main thread
 * through ActivityHandler. ResultAdapter flattens the sections into one list, and its rows open
 * the user detail screen, a call screen or the message list, or start a server lookup through
 * searchUserById.
 */
package com.zendatec.sweetalk.talk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenUtils;
import app.util.TextUtil;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWEditText;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWLinearLayoutManager;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.RoundedImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.personal.UserDetail2Activity;
import com.zendatec.sweetalk.protocol.Chat;
import com.zendatec.sweetalk.protocol.FriendInfo;

import app.api.SearchUserRequest;
import app.config.ApiUrls;
import app.db.ChatDao;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.popup.DialogBuilder;
import app.callback.RequestCallback;
import androidx.core.graphics.Insets;
import userprofile.TimedText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Future;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

public class SearchTalkMsgActivity extends SlideActivity {

	/**
	 * True until the window first gains focus; onWindowFocusChanged clears it so the keyboard is
	 * raised only on that first focus gain.
	 */
	private boolean focusPending = true;
	/**
	 * Set by the first scheduleSearch and never cleared in this class, so the friend list is
	 * loaded at most once and later searches filter the list already held.
	 */
	private boolean searchRunning = false;

	private InputMethodManager inputMethodManager;

	private ASWEditText searchEditText;
	/**
	 * 0 enables searching local friends as the text changes; 1 only changes the hint; other values
	 * do neither.
	 */
	private int typeId;
	private ASWImageView closeIconIV;
	private ASWTextView closeTV;
	private RecyclerView recyclerView;
	private ASWLinearLayoutManager layoutManager;

	private ResultAdapter resultAdapter;
	private ChatDao friendRepository = new ChatDao();
	/**
	 * Always holds exactly three lists, added in onCreate; code reads them by index 0, 1 and 2,
	 * and the adapter shows them concatenated in that order.
	 */
	private ArrayList<ArrayList<FriendInfo>> resultSections = new ArrayList<ArrayList<FriendInfo>>();

	/**
	 * Replaced wholesale by loadFriends on a pool thread and read on the main thread by
	 * filterResults and friendMemoEventBus.
	 */
	private ArrayList<FriendInfo> allFriends = new ArrayList<>();
	private Future<?> searchTask = null;
	private final ActivityHandler handler = new ActivityHandler(this);
	/**
	 * Holds the activity only weakly, so a message still pending after the activity is gone is
	 * dropped instead of reaching it.
	 */
	private static class ActivityHandler extends Handler {
		private final WeakReference<SearchTalkMsgActivity> activityRef;

		public ActivityHandler(SearchTalkMsgActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SearchTalkMsgActivity activity = activityRef.get();
			if (activity == null) return;

			// Friends finished loading in the background
			if (msg.what == 3) {
				activity.filterResults();
			}
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Zero animation resources turn off the open and close transitions on API 34 and later;
		// onBackAction does the same for close on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
			overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, 0, 0);
			overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0);
		}

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        setContentView(R.layout.activity_talk_search_layout);


		// Pads the main view with the four values of the insets returned for WindowInsetsCompat.Type.systemBars(), and
		// passes the insets on unchanged.
		ViewCompat.setOnApplyWindowInsetsListener(
				(findViewById(R.id.mainView)),
				(v, insets) -> applyWindowInsets(v, insets)
		);


		typeId = getIntent().getIntExtra("type_id", 0);

		// Section 0 receives the ID/phone lookup entry and section 2 the friend matches; section 1
		// is cleared with the others when the text becomes empty.
		ArrayList<FriendInfo> friendSection = new ArrayList<FriendInfo>();
		ArrayList<FriendInfo> idSection = new ArrayList<FriendInfo>();
		ArrayList<FriendInfo> appSection = new ArrayList<FriendInfo>();
		resultSections.add(friendSection);
		resultSections.add(idSection);
		resultSections.add(appSection); 

		initViews();
		bindListeners();

		if (typeId == 1) {
			searchEditText.setHint(getString(R.string.seach_id)+"/"+getString(R.string.mobile_no));
		}
		// The guard avoids registering twice, which EventBus rejects; onDestroy unregisters.
		if(!EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().register(this);
		}
    }


	private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
		Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
		v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
		return insets;
	}

    private void initViews(){

		closeIconIV =findViewById(R.id.searchCloseIV);
		closeTV =findViewById(R.id.closeTV);
		searchEditText =findViewById(R.id.searchEditText);


		recyclerView = findViewById(R.id.recyclerView);

		layoutManager = new ASWLinearLayoutManager(SearchTalkMsgActivity.this);
		layoutManager.setOrientation(RecyclerView.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);

		resultAdapter = new ResultAdapter(this);
		recyclerView.setAdapter(resultAdapter);

    }

	private void bindListeners() {

		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// Runs after every edit, including the programmatic clear from the close icon, so
				// all result updates start here.
				String input = s.toString();
				updateQuery(input);

				if (searchEditText.getText().toString().length() > 0) {
					closeIconIV.setVisibility(View.VISIBLE);
				} else {
					closeIconIV.setVisibility(View.GONE);
				}

			}
		});
		closeIconIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged with an empty string, which empties
				// every section and hides the icon there as well.
				searchEditText.setText("");
				closeIconIV.setVisibility(View.GONE);
			}
		});
		closeTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackAction();
			}
		});

	}


	/**
	 * Rebuilds section 0 from the input and then, when typeId is 0, starts or reuses the friend
	 * search that fills section 2; empty input clears all sections and stops there.
	 */
	private void updateQuery(String input) {
		if (TextUtils.isEmpty(input)) {
			resultSections.get(0).clear();
			resultSections.get(1).clear();
			resultSections.get(2).clear();
			resultAdapter.setSections(resultSections);
			return;
		}
		String code = "";
		String phoneNum = "";
		// Splits off the first character only when there are at least two; for "+8612" code is "+"
		// and phoneNum "8612", which qualifies, while a lone "+" leaves code empty and fails
		// isDigitsOnly.
		if (input.length() > 1) {
			code = input.substring(0, 1);
			phoneNum = input.substring(1);
		}

		ArrayList<FriendInfo> extraData = resultSections.get(0);
		extraData.clear();

		// Numeric input (optionally starting with "+") offers an ID/phone search entry
		if (!TextUtils.isEmpty(input)) {
			if (TextUtils.isDigitsOnly(input) || (code.equals("+") && TextUtils.isDigitsOnly(phoneNum))) {
				FriendInfo data = new FriendInfo();
				// custId 0 marks this item as the lookup entry; getItemViewType maps it to the
				// NEW_FRIEND row type.
				data.custId = 0;
				data.custName = input;
				extraData.add(data);
			}
		}

		resultAdapter.setSections(resultSections);

		if (typeId == 0) {
			scheduleSearch();
		}
	}
	/**
	 * The first call submits loadFriends; later calls only filter again, and do nothing while the
	 * list is still empty.
	 */
	private void scheduleSearch() {
		if (searchRunning) {
			// An empty list means the load has not finished; the handler message sent when it does
			// will filter using whatever text is current then.
			if (allFriends.size() > 0) {
				filterResults();
			}

			return;
		}

		searchRunning = true;
		// Only a task started earlier and still running is cancelled before a new one is
		// submitted.
		if (searchTask != null && !searchTask.isDone()) {
			searchTask.cancel(true);
		}


		searchTask = APP.threadPool.submit(() -> loadFriends());
	}
	/**
	 * Reads the text from the field rather than taking a parameter, so a filter triggered by the
	 * load message uses the latest input, not the text that started the load.
	 */
	private void filterResults() {
		ArrayList<FriendInfo> appSection = resultSections.get(2);
		appSection.clear();

		String input = searchEditText.getText().toString();
		if (TextUtils.isEmpty(input)) {
			resultAdapter.setSections(resultSections);
			return;
		}

		String query = input.toLowerCase();
		ArrayList<FriendInfo> appBuffer = new ArrayList<FriendInfo>();
		int total = allFriends.size();
		for (int i = 0; i < total; i++) {
			FriendInfo friend = allFriends.get(i);
			// Matching is a case-insensitive substring test on getDisplayName, so "an" matches
			// "Anna"; items with custId 0 are skipped.
			if (friend.custId != 0 && friend.getDisplayName().toLowerCase().contains(query)) {
				// The header is added only before the first match, so no matches means no header
				// and an empty section 2.
				if (appBuffer.size() == 0) {
					// Section header entry (custId 1)
					FriendInfo header = new FriendInfo();
					header.custId = 1;
					header.custName = getString(R.string.maillist);

					appBuffer.add(header);
				}
				appBuffer.add(friend);
			}
		}

		if (appBuffer.size() > 0) {
			appSection.addAll(appBuffer);
		}

		resultAdapter.setSections(resultSections);
	}
	/**
	 * Runs on a pool thread; the result is handed to the main thread by message what 3, which
	 * ActivityHandler turns into filterResults.
	 */
	private void loadFriends() {
		if (isActivityDestroyed()) return;

		allFriends = friendRepository.getFriends();
		Message msg = handler.obtainMessage();
		msg.what = 3;
		handler.sendMessage(msg);
	}

	private void showKeyboard() {
		searchEditText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchEditText, 0);
	}

	private void hideKeyboard() {
		searchEditText.clearFocus();
		// Hiding is requested only while the input method manager reports itself active.
		if (inputMethodManager.isActive()) {
			inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
		}
	}



	@Override
	public void onBackAction() {
		hideKeyboard();

		// finish runs 300 ms after the keyboard hide request, on a Handler bound to the calling
		// thread's looper.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
					overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0);
				}else{
					overridePendingTransition(0, 0);
				}
			}
		}, 300);
	}



	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// searchEditText is null only if focus arrives before onCreate assigned it;
			// focusPending keeps later focus gains from reopening the keyboard.
			if (focusPending && searchEditText != null) {
				focusPending = false;

				searchEditText.setFocusable(true);
				searchEditText.setFocusableInTouchMode(true);

				showKeyboard();
			}
		}
	}


	@Subscribe(threadMode = ThreadMode.MAIN)
	public void friendMemoEventBus(TimedText msg) {
		// The event's custId is compared with the friend's custId, and only the first matching friend is
		// updated. info is regenerated so that it stays in step with infoJson. If a JSONException
		// occurs, the refresh of info is skipped.
		if (msg == null) return;

		// The friends in section 2 are these same objects, so changing one here and notifying the
		// adapter shows the new memo without filtering again.
		ArrayList<FriendInfo> friends = allFriends;
		if (friends != null) {
			int total = friends.size();
			for (int i = 0; i < total; i ++) {
				FriendInfo friend = friends.get(i);
				if (msg.custId == friend.custId) {
					try {
						friend.infoJson.putString("memo", msg.text);
						friend.info = friend.infoJson.toString();
					} catch (JSONException e) {

					}

					if (resultAdapter != null) {
						resultAdapter.notifyDataSetChanged();
					}
					break;
				}
			}
		}
	}
	@Override
	public void onDestroy() {
		// Cancels a load still running so it does not keep working after the screen closes; a
		// message already sent is dropped by the weak reference in ActivityHandler.
		if (searchTask != null && !searchTask.isDone()) {
			searchTask.cancel(true);
		}

		EventBus.getDefault().unregister(this);

		super.onDestroy();
	}

	/**
	 * Shows a loading indicator and asks the server for a user matching searchKey; the callbacks
	 * hide the indicator unless the activity is already destroyed.
	 */
	public void searchUserById(String searchKey) {
		showLoading(getString(R.string.loading));
		SearchUserRequest request = new SearchUserRequest( 1, "", searchKey, "", "", "", "0");
		RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setMaxLength(0), new RequestCallback() {
			@Override
			public void onProgress(Object tag, long total, long current, String url) {

			}

			@Override
			public void onSuccess(Object tag, ApiResponse ret, boolean mem, String raw) {
				// The callbacks act only when the request tag is an instance of this activity; any
				// other tag returns early and the loading indicator stays up.
				if (!(tag instanceof SearchTalkMsgActivity)) return;
				SearchTalkMsgActivity context = (SearchTalkMsgActivity)tag;
				if (context.isActivityDestroyed()) return;
				context.hideLoading();

				SearchUserRequest request = (SearchUserRequest)ret;
				if (request != null) {
					// Only code 2000 is handled: the first user found opens the detail screen, and
					// an empty list shows a not-found dialog; other codes just hide the loading.
					if (request.code == 2000) {
						if (request.users.size() > 0) {
							hideKeyboard();

							Intent intent = new Intent();
							intent.putExtra("cust_id", request.users.get(0).custId);
							intent.putExtra("cust_name", request.users.get(0).custName);
							intent.putExtra("from", "search");
							intent.setClass(SearchTalkMsgActivity.this, UserDetail2Activity.class);
							startActivity(intent);
						} else {
							hideKeyboard();

							DialogBuilder.getInstance().show(SearchTalkMsgActivity.this, null, 
									getString(R.string.user_not_exist), null, 0, 
									getString(R.string.sure), 0, new DialogBuilder.DialogListener() {

								@Override
								public void onClick(int which) {

								}
							});
						}
					}
				}
			}

			@Override
			public void onFailure(Object tag, boolean mem, String msg, String url) {
				if (tag instanceof SearchTalkMsgActivity) {
					SearchTalkMsgActivity context = (SearchTalkMsgActivity)tag;
					if (context.isActivityDestroyed()) return;
					context.hideLoading();
				}
			}
		});
	}
	
	/**
	 * Shows a single flat list built from the sections; row type is chosen from each item's
	 * custId, with 0 for the lookup entry, 1 for a header and anything else for a friend.
	 */
	private class ResultAdapter extends RecyclerView.Adapter {

		private final int VIEW_TYPE_CUSTOMER = 0;
		private final int VIEW_TYPE_HEADER = 1;
		private final int VIEW_TYPE_NEW_FRIEND = 3;

		private LayoutInflater inflater;

		private ArrayList<FriendInfo> items;


		/**
		 * The value from ApiUrls.getIconSize(), passed as both size arguments when loading each
		 * avatar.
		 */
		private int currentUserId = ApiUrls.getIconSize();

		private Context context = null;

		public ResultAdapter(Context context) {
			items = new ArrayList<FriendInfo>();
			this.inflater = LayoutInflater.from(context); 

			this.context = context;
		}
		/**
		 * Copies the items out of the sections into the adapter's own list, so later clearing of a
		 * section changes nothing on screen until setSections or filterResults runs again.
		 */
		public void setSections(ArrayList<ArrayList<FriendInfo>> sections) {
			items.clear();

			for (ArrayList<FriendInfo> itemsList : sections) {
				items.addAll(itemsList);
			}

			notifyDataSetChanged();
		}

		public FriendInfo getItem(int position) {
			return this.items.get(position);
		}

		@Override
		public int getItemViewType(int position) {
			// custId 0 marks the ID/phone search entry, 1 a section header
			FriendInfo item = getItem(position);
			if (item.custId == 0) {
				return VIEW_TYPE_NEW_FRIEND;
			} else if (item.custId == 1) {
				return VIEW_TYPE_HEADER;
			} else {
				return VIEW_TYPE_CUSTOMER;
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Any type other than CUSTOMER or NEW_FRIEND falls through to the header layout.
			if (viewType == VIEW_TYPE_CUSTOMER) {
				View itemView = inflater.inflate(R.layout.item_search_cust, parent, false);

				CustomerHolder holder = new CustomerHolder(itemView);
				itemView.setTag(holder);
				return holder;
			} else if (viewType == VIEW_TYPE_NEW_FRIEND) {
				View itemView = inflater.inflate(R.layout.item_search_top, parent, false);

				return new NewFriendHolder(itemView);
			} else {
				View itemView = inflater.inflate(R.layout.item_search_header, parent, false);

				return new HeaderHolder(itemView);
			}
		}
		
		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Binding picks the holder by its class, which matches the view type chosen in
			// onCreateViewHolder.
			if (holder instanceof NewFriendHolder) {
				NewFriendHolder h = (NewFriendHolder) holder;
				h.bind(getItem(position));
			} else if (holder instanceof HeaderHolder) {
				HeaderHolder h = (HeaderHolder) holder;
				h.bind(getItem(position));
			} else if (holder instanceof CustomerHolder) {
				CustomerHolder h = (CustomerHolder) holder;
				h.bind(getItem(position));
			}
		}


		private class CustomerHolder
				extends RecyclerView.ViewHolder {

			private FriendInfo friend;
			private ASWTextView nameView;
			private View custLL;
			private View videoIV;
			private View talkIV;
			private View phoneIV;
			private RoundedImageView avatarIV;

			public CustomerHolder(View itemView) {
				super(itemView);

				custLL = itemView.findViewById(R.id.custLL);
				videoIV = itemView.findViewById(R.id.videoIV);
				talkIV = itemView.findViewById(R.id.talkIV);
				phoneIV = itemView.findViewById(R.id.phoneIV);

				custLL.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hideKeyboard();
						Intent intent = new Intent(context, UserDetail2Activity.class);
						// The ID is sent here as a string, together with friend_status 1, to the
						// detail screen.
						intent.putExtra("cust_id", ""+friend.custId);
						intent.putExtra("cust_name", friend.custName);
						intent.putExtra("friend_status", 1);
						context.startActivity(intent);
					}
				});
				videoIV.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						hideKeyboard();
						// A call already in progress shows a tip instead; otherwise the APP flags
						// are set before the call screen starts, with translationMode 2 for video
						// and 1 for the audio-only button.
						if(APP.getInstance().isInCall()){

							APP.getInstance().showInCallTip();
						}
						else{
							APP.inCallScreen = true;
							APP.translationMode = 2;


							APP.callStartTime = friend.custId;
							Intent intent_fc = new Intent(context, FriendCallActivity.class);

							intent_fc.putExtra("cust_name", friend.custName);
							intent_fc.putExtra("cust_id", friend.custId);
							intent_fc.putExtra("is_only_audio", false);

							intent_fc.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent_fc);

							// Before API 34 the pending transition is set with the two fade
							// animations; on later versions none is set here.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
								overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
							}
						}
					}
				});
				talkIV.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hideKeyboard();

						// A chatId of 0 is taken to mean no stored chat, and a new Chat is filled
						// from the friend and the current user's ID, which is converted with
						// toLongOrZero.
						Chat friendItem = new ChatDao().getChat(0, friend.custId, TextUtil.toLongOrZero(APP.setCurrentActivity.getCustId()));
						// No stored chat yet: fill in a new one from the friend
						if (friendItem.chatId == 0) {
							friendItem.fromCustId = 0;
							friendItem.name = friend.custName;
							friendItem.avatarUrl = "";
							friendItem.createTime = ScreenUtils.getCurrentTimeSeconds();
							friendItem.lastMsgTime = "";
							friendItem.ownerId = friend.custId;
							friendItem.toCustId = TextUtil.toLongOrZero(APP.setCurrentActivity.getCustId());
							friendItem.type = 0;

							// lastContent is set to the serialized extraJson; if any put throws
							// JSONException, lastContent is left unset while the other fields keep
							// their values.
							try {
								friendItem.extraJson.putInt("country_id", friend.countryId);
								friendItem.extraJson.putString("from_lang", friend.fromLang);
								friendItem.extraJson.putString("to_lang", friend.toLang);
								if (!TextUtils.isEmpty(friend.getMemo())) {
									friendItem.extraJson.putString("memo", friend.getMemo());
								}

								friendItem.lastContent = friendItem.extraJson.toString();
							} catch (JSONException e) {

							}
						}
						// The chat travels as a Parcelable inside a Bundle stored under "data",
						// and REORDER_TO_FRONT brings an existing message list to the front
						// instead of starting another.
						Intent intent = new Intent(context, MessageListActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

						Bundle bundle = new Bundle();
						bundle.putParcelable("data", friendItem);
						intent.putExtra("data", bundle);

						startActivity(intent);
					}
				});
				phoneIV.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hideKeyboard();
						if(APP.getInstance().isInCall()){

							APP.getInstance().showInCallTip();
						}
						else{
							APP.inCallScreen = true;
							APP.callStartTime = friend.custId;
							APP.translationMode = 1;

							Intent intent_fc = new Intent(context, FriendCallActivity.class);

							intent_fc.putExtra("cust_name", friend.custName);
							intent_fc.putExtra("cust_id", friend.custId);
							intent_fc.putExtra("is_only_audio", true);

							intent_fc.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent_fc);

							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
								overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
							}
						}
					}
				});

				nameView = itemView.findViewById(R.id.nameTV);

				avatarIV = itemView.findViewById(R.id.avatarIV);
			}
			
			public void bind(FriendInfo item) {
				this.friend = item;


				// The avatar URL is built from the friend's custId, and the image is loaded at the
				// adapter's icon size.
				avatarIV.loadImage(ApiUrls.getAvatarUrl(""+item.custId), currentUserId, currentUserId, true);
				nameView.setText(item.getDisplayName());
			}
		}


		public class HeaderHolder
				extends RecyclerView.ViewHolder {

			private ASWTextView nameView;

			public HeaderHolder(View itemView) {
				super(itemView);

				nameView = itemView.findViewById(R.id.nameTV);
			}

			public void bind(FriendInfo item) {
				nameView.setText(item.custName);
			}
		}

		private class NewFriendHolder
				extends RecyclerView.ViewHolder {

			private ASWTextView textView;
			private FriendInfo friend;
			private View container;

			public NewFriendHolder(View itemView) {
				super(itemView);

				textView = itemView.findViewById(R.id.newFriendTV);

				container = itemView.findViewById(R.id.newFriendLL);

				container.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (context == null) return;

						// For the lookup entry custName holds the raw input, such as "+8612", and
						// it is sent unchanged as the search key.
						searchUserById(friend.custName);
					}
				});
			}

			public void bind(FriendInfo item) {
				this.friend = item;
				// The label joins the ID and mobile-number strings with "/" and then appends the
				// typed input after ": ".
				textView.setText(getString(R.string.seach_id)+"/"+getString(R.string.mobile_no)+": "+friend.custName);
			}
		}
	}


}
