/*
 * Shows a paged list of account records for the type_id passed in, loading page 1 at start and
 * more pages as the user scrolls. Pull-to-refresh resets pageIndex to 1. Each request's callback
 * either replaces the list (page 1) or appends to it, and pageIndex advances only when a page
 * returns records.
 */
package com.zendatec.sweetalk.wallet;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.callback.RequestCallback;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import com.alvotor.ui.PullToRefreshListView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import java.util.ArrayList;
import java.util.List;

public class AccountDetailActivity extends SlideActivity {

	private PullToRefreshListView listView ;
	
	private AccountDetailAdapter adapter ;
	
	/**
	 * The adapter is built over this same list, so changes to it show after notifyDataSetChanged.
	 */
	private List<AccountDetailRequest.AccountRecord> items = new ArrayList<AccountDetailRequest.AccountRecord>();
	
	/**
	 * The next page to request; it starts at 1 and moves only after a page arrives with records.
	 */
	private int pageIndex = 1;
	
	private int typeId = 0 ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_detail);
		APP.addActivity(this);
		if(getIntent() != null)
		  typeId = getIntent().getIntExtra("type_id", 0);
		
		initTitleBar();
		initListView();
		initListeners();
		loadData();
	}
	
	private void loadData(){
		listView.showRefreshing() ;
		requestPage();
	}
	
	/**
	 * 刷新列表
	 */
	private void refreshList(){
		// The adapter is created lazily on the first result and reused afterwards.
		if(adapter == null){
			adapter = new AccountDetailAdapter(this, items);
			listView.setAdapter(adapter);	
		}else{
			adapter.notifyDataSetChanged();
		}
	}
	
	private void requestPage(){
		AccountDetailRequest request = new AccountDetailRequest(typeId, pageIndex) ;
		request.setCacheEnabled(false);
		TextRequestBuilder task = new TextRequestBuilder(this, request).setPriority(0); 
		RequestManager.getInstance().submitUrl(task, new RequestCallback() {
			
			@Override
			public void onSuccess(ApiResponse task, boolean success, String message) {
				// The view may be gone by the time the response arrives, so nothing is touched
				// after destruction.
				if(isActivityDestroyed())
					return ;
				// The refresh indicator is closed 300 ms later on success and failure alike.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						listView.onRefreshComplete() ;
					}
				}, 300);
				
				AccountDetailRequest.AccountDetailResponse response = ((AccountDetailRequest)task).getResult();
				// 2000 is the success code; any other code with a message shows that message
				// instead.
				if(response != null && 2000 == response.code){
					if(response.records != null && response.records.size() > 0){
						if(pageIndex == 1){
							listView.setIsMoreData(true);
							items.clear() ;
							items.addAll(response.records);
							refreshList();
						}else{
							items.addAll(response.records) ;
							refreshList();
						}
						pageIndex ++ ;
					}else{
						// An empty first page clears old rows; an empty page of any number stops
						// further paging.
						if(pageIndex == 1){
							items.clear() ;
							refreshList();
						}
						listView.setIsMoreData(false);
					}
				}else if(response != null && response.message != null){
					APP.showToast(response.message);
				}
			}
			
			@Override
			public void onFailure(boolean success, String message) {
				if(isActivityDestroyed())
					return ;
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						listView.onRefreshComplete() ;
					}
				}, 300);
			}
			
			@Override
			public void onProgress(long current, long total) {
				
			}
		});
	}
	
	private void initListeners() {
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				//刷新
				pageIndex = 1 ;
				listView.showRefreshing() ;
				requestPage();
			}
		});
		listView.setOnLastItemVisibleListener(new PullToRefreshListView.OnLastItemVisibleListener() {
			
			@Override
			public void onLastItemVisible() {
				// 上拉
				if(!listView.isLoading()){
					requestPage();
				}
			}
		});

	}
	private void initListView() {
		listView = (PullToRefreshListView) findViewById(R.id.ptlv_account_detail_list);
		listView.setNoMoreText(R.string.show_all_content);
	}
	
	private void initTitleBar() {
		((TextView) findViewById(R.id.middleTextView)).setText(R.string.account_detail);

		findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		APP.removeActivity(this);
	}
}
