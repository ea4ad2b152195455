/*
 * Filters a friend list, passed in through the "top_list" intent extra, as the user types, and
 * shows either the matches or a no-result view. Each text change calls filterFriends, which
 * matches the lowercased keyword against each friend's lowercased custName or intro and pushes the
 * hits into the adapter. An EventBus subscription removes a friend when a type-1000 TimedValue
 * names their custId, then refilters with the current text. The activity registers on the default
 * EventBus in onCreate and unregisters in onDestroy.
 */
package com.zendatec.sweetalk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.protocol.FriendInfo;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

import userprofile.TimedValue;

import app.moments.FriendListAdapter;

import utils.StringUtils;

public class SearchFriendsActivity extends SlideActivity {
	private View backImageView;
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private EditText searchEditText;
	private ASWImageView closeImageView;
	public FriendListAdapter friendAdapter;
	public ArrayList<FriendInfo> friends = new ArrayList<FriendInfo>();
	private View noResultView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated instance closes at once, so it never inflates views or registers on the
		// EventBus.
		if (savedInstanceState != null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_search_contacts);
		// The caller's list replaces the empty default. Every filter pass reads from it, and
		// removals edit it in place.
		friends = (ArrayList<FriendInfo>) getIntent().getSerializableExtra("top_list");
		initViews();
		bindListeners();

		// The guard matters because the default EventBus throws if the same subscriber registers
		// twice.
		if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
			org.greenrobot.eventbus.EventBus.getDefault().register(this);
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
		}
	}

	private void bindListeners() {
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every edit refilters, including the setText("") done by the close button, which
				// therefore switches to the no-result view.
				filterFriends(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (searchEditText.getText().toString().length() > 0) {
					closeImageView.setVisibility(View.VISIBLE);
				} else {
					closeImageView.setVisibility(View.GONE);
				}
			}
		});

		closeImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchEditText.setText("");
				closeImageView.setVisibility(View.GONE);
			}
		});

		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
                // Passing 0 for both animations closes the screen with no transition.
                overridePendingTransition(0, 0);
			}
		});
	}

	private void initViews() {
		noResultView = findViewById(R.id.noResultTv);
		backImageView = findViewById(R.id.backImageView);

		closeImageView = (ASWImageView) findViewById(R.id.search_close_iv);
		searchEditText = (EditText) findViewById(R.id.searchEditText);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(RecyclerView.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		friendAdapter = new FriendListAdapter(SearchFriendsActivity.this, false, new FriendListAdapter.OnFriendClickListener() {
			@Override
			public void onFriendClick(FriendInfo friend) {
				hideKeyboard();
			}
		});
		recyclerView.setAdapter(friendAdapter);
	}

	/**
	 * An empty keyword skips matching and leaves showNoResult true, so clearing the text hides the
	 * list. Example: typing "An" becomes "an". A friend named "Daniel" matches on the name, and
	 * one whose intro is "and more" matches on the intro. The else-if adds a friend at most once
	 * even if both match.
	 */
	private void filterFriends(String keyWord) {
		boolean showNoResult = true;
		ArrayList<FriendInfo> filterList = new ArrayList<FriendInfo>();
		if (!TextUtils.isEmpty(keyWord)) {
			keyWord = StringUtils.orDefault(keyWord, "").toLowerCase();
			for (int i = 0, imax = friends.size(); i < imax; i++) {
				FriendInfo friend = friends.get(i);
				// Entries with custId 0 are never offered as results.
				if (friend.custId == 0) {
					continue;
				}
				String name = StringUtils.orDefault(friend.custName, "").toLowerCase();
				String intro = StringUtils.orDefault(friend.intro, "").toLowerCase();
				if (name.contains(keyWord)) {
					filterList.add(friend);
				} else if (intro.contains(keyWord)) {
					filterList.add(friend);
				}
			}
			// With no matches the adapter keeps its previous list, but that list is hidden behind
			// the no-result view.
			if (filterList.size() > 0) {
				showNoResult = false;
				friendAdapter.setFriends(filterList);
			}
		}

		if (showNoResult) {
			recyclerView.setVisibility(View.GONE);
			noResultView.setVisibility(View.VISIBLE);
		} else {
			recyclerView.setVisibility(View.VISIBLE);
			noResultView.setVisibility(View.GONE);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void longEventBus(TimedValue longEvent) {
		if (longEvent == null) {
			return;
		}
		if (longEvent.type == 1000) {
			if (longEvent.custId == 0) {
				return;
			}
			if (friends != null) {
				for (int j = 0, jmax = friends.size(); j < jmax; j++) {
					FriendInfo friend = friends.get(j);
					if (longEvent.custId == friend.custId) {
						friends.remove(friend);
						// Refiltering with the current text drops the removed friend from the
						// visible results immediately.
						filterFriends(searchEditText.getText().toString());
						break;
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
        overridePendingTransition(0, 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
	}
}
