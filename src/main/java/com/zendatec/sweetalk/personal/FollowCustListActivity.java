/*
 * Shows the people the user follows as a RecyclerView list that fills one server page at a time.
 * onCreate sets up the title, list and listeners, then requests page 1. The result callback and
 * the scroll listener share currentPage and the adapter's loading-more flag. The callback replaces
 * or appends rows and moves the page on. The listener requests the next page only when the bottom
 * is reached and no request is pending.
 */
package com.zendatec.sweetalk.personal;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import social.CustListAdapter;
import social.FollowListResponse;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;

import app.callback.RequestCallback;

import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;

import model.CustomerInfo;

import app.popup.DialogBuilder;

public class FollowCustListActivity extends SlideActivity{

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    public CustListAdapter adapter;
    /**
     * Page number for the next request. It is incremented only after a non-empty page arrives, so
     * failed or empty responses keep it where it is.
     */
    public int currentPage = 1;

    private CustomerInfo selectedCustomer;

    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the system restores this screen from a saved bundle, it closes immediately instead
        // of rebuilding the list.
        if(savedInstanceState != null){
            // 被系统回收后重建时直接关闭页面
            finish();
            return;
        }

        setContentView(R.layout.activity_follow_cust_list);

        initContent();

        bindEvent();

        loadData();

    }

    public void initContent()
    {
        ASWTextView titleTextView = (ASWTextView) findViewById(R.id.middleTextView);
        titleTextView.setText(R.string.follow);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new CustListAdapter(this);
        adapter.setNoMoreText(getString(R.string.show_all_content));
        recyclerView.setAdapter(adapter);
        // The adapter starts out loading, which blocks the scroll trigger until the initial
        // loadData call has finished.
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

    public void loadData() {
        // The request carries currentPage as text. Each callback first confirms that the target is
        // this activity type and that it is not destroyed, since responses can outlive the screen.
        FollowListResponse req = new FollowListResponse("" + currentPage);
        TextRequestBuilder apiRequest = new TextRequestBuilder(this, req);
        RequestManager.getInstance().submitTarget(requestTag, apiRequest.setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object object, ApiResponse response, boolean cache, String raw) {
                if (object instanceof FollowCustListActivity) {
                    FollowCustListActivity activity = (FollowCustListActivity) object;
                    if (activity.isActivityDestroyed()) // 生命周期无效
                        return;
                    FollowListResponse followResponse = (FollowListResponse) response;
                    if (null != followResponse && followResponse.code == ApiResponse.CODE_SUCCESS) {
                        if (followResponse.list != null && followResponse.list.size() > 0) {
                            // On page 1 the adapter contents are replaced, so a fresh first page
                            // never stacks on old rows. Later pages are appended. Example: after
                            // pages 1 and 2 return rows, currentPage is 3.
                            if (activity.currentPage == 1) {
                                // 如果是第一页，直接替换，而不是添加
                                if (null != activity.adapter) {
                                    activity.adapter.setData(followResponse.list);
                                }
                            } else {
                                activity.adapter.addData(followResponse.list);
                            }

                            if (null != activity.adapter) {
                                activity.adapter.finishLoadingMore();//非加载状态,可触发更多加载
                            }

                            activity.currentPage++;
                        } else {
                            // An empty or missing list ends paging and shows the no-more footer.
                            // The page number is left unchanged.
                            if (null != activity.adapter)
                                activity.adapter.showNoMore();//底部显示没有更多内容
                        }
                    } else {
                        // A non-success code only ends the loading state, so the same page is
                        // requested again on the next scroll to the bottom.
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
                if (object instanceof FollowCustListActivity) {
                    FollowCustListActivity activity = (FollowCustListActivity) object;
                    if (activity.isActivityDestroyed()) // 生命周期无效
                    {
                        return;
                    }

                    // On failure the loading state is also cleared so that scrolling can retry.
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
                // The listener acts once scrolling is idle, children exist, the last visible index
                // is at least itemCount - 1, and isLoadingMore is false. For example, with 10
                // items it fires when index 9 is visible.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int lastVisible = FollowCustListActivity.getLayoutManager(FollowCustListActivity.this).findLastVisibleItemPosition();
                    if (FollowCustListActivity.getLayoutManager(FollowCustListActivity.this).getChildCount() > 0
                            && lastVisible >= (FollowCustListActivity.getLayoutManager(FollowCustListActivity.this).getItemCount() - 1)
                            && !adapter.isLoadingMore()) {//滚动到底部

                        if (null != adapter) {
                            // Marking the adapter as loading before the request stops repeated
                            // idle events from queuing duplicate page requests.
                            adapter.startLoadingMore();//加载状态，不再触发加载
                        }

                        loadData();//加载更多
                    }
                }
            }
        });

    }

    public static LinearLayoutManager getLayoutManager(FollowCustListActivity activity) {
        return activity.layoutManager;
    }

    public void showCancelFollowDialog(CustomerInfo customerInfo) {
        selectedCustomer = customerInfo;//先暂存到成员变量中
        // Index 1 triggers adapter.cancelFollow for the customer passed to this method; other
        // indices leave the list untouched.
        DialogBuilder.getInstance().show(FollowCustListActivity.this, null, getString(R.string.confirm_cancel_follow), getString(R.string.cancel), 0, getString(R.string.ok), 0, new DialogBuilder.DialogListener() {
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
        // This returns early once the activity is destroyed, so a late call does not touch the
        // loading UI.
        if (isActivityDestroyed())
            return;

        super.hideLoading();
    }

}
