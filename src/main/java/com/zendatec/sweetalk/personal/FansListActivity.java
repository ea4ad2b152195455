/*
 * Shows the people following the user as a paged RecyclerView list and fetches more pages as the
 * user scrolls to the bottom. onCreate builds the views, wires the back button and the scroll
 * listener, clears the new-fans count and its notification, then asks for the first page. loadData
 * and its callback share currentPage: each non-empty response fills or extends the adapter and
 * moves the page on. The adapter's loading-more flag is set before each request and cleared when
 * it ends, so the scroll listener never sends a second request while one is still running.
 */
package com.zendatec.sweetalk.personal;

import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import social.CustListAdapter;
import social.FansListResponse;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import app.callback.RequestCallback;

import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;

import org.greenrobot.eventbus.EventBus;

import model.CustomerInfo;

import userprofile.PacketType;

import app.popup.DialogBuilder;

import notification.NotificationIds;

public class FansListActivity extends SlideActivity{

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    public CustListAdapter adapter;
    /**
     * Next page to request. It starts at 1 and only moves on after a page comes back non-empty, so
     * an error or failure leaves it on the same page for the next try.
     */
    public int currentPage = 1;

    private CustomerInfo selectedCustomer;

    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the system is recreating the activity. It finishes before
        // setContentView, so no view field is set on this path.
        if(savedInstanceState != null){
            // 被系统回收后重建时直接关闭页面
            finish();
            return;
        }

        setContentView(R.layout.activity_follow_cust_list);

        initContent();

        bindEvent();

        // The counter is reset, a PacketType(35, 0) event is posted and the NEW_FANS notification
        // is cancelled before the first request. These are cleared as soon as the screen opens,
        // whether or not the fetch succeeds.
        APP.getCurrentActivity.setNewFansCount(0);

        EventBus.getDefault().post(new PacketType(35, 0));
        NotificationManager nm = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
        nm.cancel(NotificationIds.NEW_FANS);

        loadData();

    }

    public void initContent()
    {
        ASWTextView titleTextView = (ASWTextView) findViewById(R.id.middleTextView);
        titleTextView.setText(R.string.fans);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new CustListAdapter(this);
        adapter.setNoMoreText(getString(R.string.show_all_content));
        recyclerView.setAdapter(adapter);
        // The adapter starts in the loading state, so the scroll listener ignores idle events
        // until the first request from onCreate has finished.
        adapter.startLoadingMore();//显示加载更多
    }

    public void showLoading()
    {
        super.showLoading(getString(R.string.loading));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The page goes out as a string, "1" on the first call. The callback receives the activity as
     * object and checks isActivityDestroyed before touching the adapter, because the response can
     * arrive after the screen has closed.
     */
    public void loadData() {
        FansListResponse req = new FansListResponse("" + currentPage);
        TextRequestBuilder apiRequest = new TextRequestBuilder(this, req);
        RequestManager.getInstance().submitTarget(requestTag, apiRequest.setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object object, ApiResponse response, boolean cache, String raw) {
                if (object instanceof FansListActivity) {
                    FansListActivity activity = (FansListActivity) object;
                    if (activity.isActivityDestroyed()) // 生命周期无效
                        return;
                    FansListResponse fansResponse = (FansListResponse) response;
                    if (null != fansResponse && fansResponse.code == ApiResponse.CODE_SUCCESS) {
                        if (fansResponse.list != null && fansResponse.list.size() > 0) {
                            // Example: page 1 returns 20 fans, so setData replaces the list and
                            // currentPage becomes 2. The next scroll to the bottom requests "2",
                            // and addData appends the result.
                            if (activity.currentPage == 1) {
                                // 如果是第一页，直接替换，而不是添加
                                if (null != activity.adapter) {
                                    activity.adapter.setData(fansResponse.list);
                                }
                            } else {
                                activity.adapter.addData(fansResponse.list);
                            }

                            if (null != activity.adapter) {
                                activity.adapter.finishLoadingMore();//非加载状态,可触发更多加载
                            }

                            activity.currentPage++;
                        } else {
                            // A null or empty list is taken as the end of the data. The footer
                            // shows the no-more text and currentPage stays where it is.
                            if (null != activity.adapter)
                                activity.adapter.showNoMore();//底部显示没有更多内容
                        }
                    } else {
                        // For an error code only the loading state is cleared, so the next scroll
                        // to the bottom retries the same page.
                        if (null != activity.adapter)
                            activity.adapter.finishLoadingMore();//非加载状态,可触发更多加载
                    }
                }
            }

            @Override
            public void onProgress(Object object, long total_bytes, long downloaded_bytes, String url) {

            }

            @Override
            public void onFailure(Object object, boolean fromCache, String error_msg, String url) {
                if (object instanceof FansListActivity) {
                    FansListActivity activity = (FansListActivity) object;
                    if (activity.isActivityDestroyed()) // 生命周期无效
                    {
                        return;
                    }

                    // A transport failure is handled like an error code: the loading state is
                    // cleared and the page is unchanged.
                    if (null != activity.adapter)
                        activity.adapter.finishLoadingMore();//非加载状态,可触发更多加载
                }
            }
        });

    }

    public void bindEvent()
    {
        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // More data is loaded only when all of these hold: scrolling has stopped, at least
                // one child is laid out, the last visible position reaches the final item, and no
                // load is running. For example, with 21 items a last visible position of 20
                // qualifies.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int lastVisible = FansListActivity.getLayoutManager(FansListActivity.this).findLastVisibleItemPosition();
                    if (FansListActivity.getLayoutManager(FansListActivity.this).getChildCount() > 0
                            && lastVisible >= (FansListActivity.getLayoutManager(FansListActivity.this).getItemCount() - 1)
                            && !adapter.isLoadingMore()) {//滚动到底部

                        if (null != adapter) {
                            // This is set before loadData, so any idle event that arrives before
                            // the response fails the isLoadingMore check.
                            adapter.startLoadingMore();//加载状态，不再触发加载
                        }

                        loadData();//加载更多
                    }
                }
            }
        });

    }

    public static LinearLayoutManager getLayoutManager(FansListActivity activity) {
        return activity.layoutManager;
    }

    public void showCancelFollowDialog(CustomerInfo customerInfo) {
        selectedCustomer = customerInfo;//先暂存到成员变量中
        // Only a click reported with index 1 calls cancelFollow, using the customerInfo argument;
        // any other index does nothing here.
        DialogBuilder.getInstance().show(FansListActivity.this, null, getString(R.string.confirm_cancel_follow), getString(R.string.cancel), 0, getString(R.string.ok), 0, new DialogBuilder.DialogListener() {
            @Override
            public void onClick(int index) {
                if (index == 1) {
                    if (null != adapter) {
                        adapter.cancelFollow(customerInfo);
                    }
                }
            }
        });
    }

    public void hideLoading() {
        super.hideLoading();
    }

}
