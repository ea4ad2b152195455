/*
 * Shows the signed-in user's friends grouped under header rows, with a search box that narrows the
 * list by name. loadFriends reads friends from the local ChatDao on a background task, and
 * onLoaded then asks the server for changes since the stored sync cursor. groupFriends builds the
 * header-plus-member rows and installs or updates the adapter. allFriends holds the raw list,
 * filteredFriends the last full grouped list, and the adapter whatever is on screen. A broadcast
 * receiver removes a deleted friend from all three.
 */
package com.zendatec.sweetalk.personal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvotor.activity.Slide.SlideActivity;
import app.db.ChatDao;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.moments2.FriendListRequest;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.protocol.FriendInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AddressBookActivity extends SlideActivity{

    /**
     * Created by the first groupFriends call; until then filterFriends returns without doing
     * anything.
     */
    protected FriendAdapter adapter;

    /**
     * Raw friend list from the local store, assigned on the background thread in loadLocal.
     */
    protected ArrayList<FriendInfo> allFriends;
    
    ChatDao dataStore = new ChatDao();
    
    /**
     * Full grouped list, saved by groupFriends when saveAsync is true. filterFriends puts it back
     * when the search key is cleared.
     */
    protected ArrayList<FriendInfo> filteredFriends = new ArrayList<FriendInfo>();
    
    LoadFriendsTask loadTask = null;

    public View loadingView;
    private ListView listView;

    EditText searchEditText;
    ImageView clearButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_address_book);
        
        APP.addActivity(this);
        
        initViews();
    
        bindListeners();

        loadFriends();
        
        // Registered once here and unregistered in onDestroy.
        if (receiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zendatec.sweetalk.DELETE_FRIEND_ACTION");
            receiver = new MsgReceiver();
            registerReceiver(receiver, filter);
        }
        
    }
    
    public void initViews(){
    	TextView titleView = (TextView) this.findViewById(R.id.middleTextView);
        titleView.setText(R.string.maillist);

        listView = (ListView) this.findViewById(R.id.listView);
        loadingView = this.findViewById(R.id.loading);

        clearButton = (ImageView)findViewById(R.id.search_close_iv);
        searchEditText = (EditText) this.findViewById(R.id.searchEditText);
    }

    public void bindListeners(){
    	searchEditText.addTextChangedListener(new SearchTextWatcher(this));
    	
    	clearButton.setOnClickListener(new ClearClickListener(this));
    	
        //返回按钮
        this.findViewById(R.id.backImageView).setOnClickListener(new BackClickListener2(this));
        listView.setOnItemClickListener(new ItemClickListener(this));
    }

    final void loadFriends() {
    	// A running load is cancelled so that only the newest task's result is applied.
    	if(loadTask != null){
    		loadTask.cancel(true);
    	}
    	loadTask = new LoadFriendsTask();
    	loadTask.execute();
	}

	/**
	 * An empty key restores the saved full list. Otherwise names are matched case-insensitively in
	 * the default locale, so "an" matches "Anna", and the matches are regrouped without
	 * overwriting filteredFriends.
	 */
	final void filterFriends(String key) {

        if (adapter == null)
            return;

        ArrayList<FriendInfo> newItems = new ArrayList<FriendInfo>();
        boolean needReload = true;

        if (!TextUtils.isEmpty(key)) {
        	key = key.toLowerCase(Locale.getDefault());
        	int size = allFriends.size();
            for (int index = 0; index < size; index++) {
                if (allFriends.get(index).custName.toLowerCase(Locale.getDefault()).contains(key)) {
                    newItems.add(allFriends.get(index));
                }
            }
            groupFriends(newItems, false);
            needReload = false;
        }
        if (needReload) {
            adapter.setItems(filteredFriends);
        }
    }
	
	/**
	 * Builds one header row per distinct groupId, with custId 0 and the group's name, followed by
	 * that group's friends in their input order. Friends with groupId 0 go under a header with an
	 * empty name. Groups come out in HashMap iteration order, not sorted, and if friends in one
	 * group carry different names, the later one wins.
	 */
	final void groupFriends(ArrayList<FriendInfo> friends, boolean saveAsync){

        // 构造分组信息
        int count = friends.size();
        HashMap<Integer, String> groups = new HashMap<Integer, String>();
        boolean hasOther = false;
        for (int i = 0; i < count; i++) {
            FriendInfo frield = friends.get(i);
            if (frield.groupId == 0) {
                hasOther = true;
            } else {
            	groups.put((int) frield.groupId, frield.groupName);
            }
        }
        
        if (hasOther) {
        	groups.put(0, "");
        }
        
        // 合并成新的分组列表
        ArrayList<FriendInfo> newItems = new ArrayList<FriendInfo>();
        Set<Map.Entry<Integer, String>> entries = groups.entrySet();
        for (Map.Entry<Integer, String> entry : entries) {

        	Integer groupId = entry.getKey();
        	String groupName = entry.getValue();

            FriendInfo groupRow = new FriendInfo();
            groupRow.custId = 0;
            groupRow.groupId = groupId;
            groupRow.groupName = groupName;
            newItems.add(groupRow);

            for (int i = 0; i < count; i++) {
                FriendInfo frield = friends.get(i);
                if (frield.groupId == groupId) {
                    newItems.add(frield);
                }
            }
        }
        if(adapter == null){
        	adapter = new FriendAdapter(this, newItems);

            listView.setAdapter(adapter);
     
        }else{
        	adapter.setItems(newItems);
        }
        // Only full lists are saved, so a filtered view never replaces the copy that clearing the
        // search restores.
        if (saveAsync) {
        	filteredFriends = newItems;
        }
        // Every grouping, full or filtered, hides the loading view.
        loadingView.setVisibility(View.GONE);
	}

    
    class LoadFriendsTask extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            return loadLocal(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onLoaded(result);
        }

        /**
         * 从本地加载数据
         * 
         * @param items
         */
        protected Integer loadLocal(Void... items) {
            // Runs off the main thread. It writes the activity field that onLoaded later reads on
            // the main thread.
            allFriends = dataStore.getFriends();
            return null;
        }

        /**
         * 加载完本地数据后，再从服务端刷新
         * 
         * @param cnt
         */
        protected void onLoaded(Integer cnt)
        {
            // With cached friends, the server refresh runs without the loading view and message 3
            // goes to the handler. With none, the refresh runs with the loading view shown.
            if (allFriends.size() > 0) {
            	if(showLoading){
            		requestFriends(false);
            	}
            	Message msg = handler.obtainMessage();
        		msg.what = 3;
        		handler.sendMessage(msg);
            } else {
            	if(showLoading)
            		requestFriends(true);
            }
        }
    }
    
    /**
     * Gates both server refreshes in onLoaded; it starts as true.
     */
    boolean showLoading = true;
    private Handler handler = new FriendsHandlerCallback(this);
    protected void requestFriends(boolean showLoading) {
    	
    	if(showLoading){
            loadingView.setVisibility(View.VISIBLE);
    	}

        // The stored sync cursor is sent with the request and also handed to the callback.
        long cursor = APP.getCurrentActivity.getSyncFriendId();
        FriendListRequest request = new FriendListRequest(String.valueOf(cursor));
    	// Caching is turned off for this request.
    	request.setUseCache(false);
    	RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setMaxLength(
                0), new FriendsCallback(this, cursor));

    }

    private MsgReceiver receiver = null;

    /**
     * On a delete broadcast with a positive "cust_id", removes the first matching friend from
     * allFriends. It also removes that friend from the adapter's current items, refreshing the
     * view, and from filteredFriends when that is a different list, so clearing the search does
     * not bring the friend back.
     */
    public class MsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.zendatec.sweetalk.DELETE_FRIEND_ACTION")) {
                long custId = intent.getLongExtra("cust_id", 0);
                if (custId > 0) {
                    if (allFriends != null) {
                        int size = allFriends.size();
                        for (int i = 0; i < size; i++) {
                            FriendInfo item = allFriends.get(i);
                            if (custId == item.custId) {
                                allFriends.remove(i);
                                break;
                            }
                        }
                    }

                    if (adapter != null) {
                        ArrayList<FriendInfo> friends = adapter.getItems();
                        int size = friends.size();
                        for (int i = 0; i < size; i++) {
                            FriendInfo item = friends.get(i);
                            if (custId == item.custId) {
                                friends.remove(i);
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                        // When the adapter is showing filteredFriends itself, the removal above
                        // has already covered it.
                        if (friends != filteredFriends) {
                            for (int i = 0; i < filteredFriends.size(); i++) {
                                if (custId == filteredFriends.get(i).custId) {
                                    filteredFriends.remove(i);
                                    break;
                                }
                            }
                        }
                    }
                }
            }

        }
    }
    @Override
    protected void onDestroy() {

        // The receiver registered in onCreate is unregistered before super.onDestroy.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
        
        APP.removeActivity(this);
    }
}
