/*
 * Pages a user's picture moments from the server into an XRecyclerView grid. The first load waits
 * until the view exists and the fragment becomes visible. After that, pull-to-refresh restarts at
 * page 1 and scrolling to the end asks for the next page, both through loadMoments, which submits
 * a UserPicRequest via RequestManager. pageIndex advances after each non-empty page, and the host
 * activity, cast to RefreshListener, is told "refreshing" when requests start and end.
 */
package com.zendatec.sweetalk.personal;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvotor.callback.RequestCallback;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.moments2.MomentsAdapter;
import app.util.ScreenUtils;
import com.alvotor.recyclerview.XRecyclerView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.listener.RefreshListener;
import com.zendatec.sweetalk.moments.MomentsEntity;

import java.util.ArrayList;

public class UserPicFragment extends Fragment{
    /**
     * Next page to request. Page 1 replaces the list instead of extending it.
     */
    private int pageIndex = 1;
    private XRecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private ArrayList<MomentsEntity> pics = new ArrayList<MomentsEntity>();
    private MomentsAdapter picAdapter;
    private String custId;
    /**
     * The host activity itself, assigned in bindActivity, so the host must implement
     * RefreshListener or the cast throws.
     */
    private RefreshListener refreshListener;
    private View rootView;
    private boolean needsRefresh = true; //数据是否需要加载
    private boolean visibleToUser = false;  //对用户是否可见
    private boolean viewCreated = false;   //界面是否构建好
    /**
     * Prevents overlapping requests. Both callbacks of the latest request clear it, but only while
     * the activity is still alive; refresh() also clears it.
     */
    private boolean loading = false;
    /** Identifies the latest request; callbacks of older requests are ignored. */
    private int requestSerial = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if(bundle != null) {
            custId = bundle.getString("cust_id");
        }
        if(custId == null) {
            custId = APP.getCurrentActivity.getCustId();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated once and reused, and only the first inflate marks viewCreated and
        // tries to load. It is detached from any previous parent before being returned.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_user_pic, null);
            viewCreated = true;
            loadIfReady();
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Only true is recorded, so hiding the fragment never clears visibleToUser.
            visibleToUser = isVisibleToUser;
            loadIfReady();
        }
    }

    void loadIfReady() {
        // Passes only once. Recycler setup and the "refreshing" 1 event happen only on this first
        // load, while later loads from refresh or load-more send only the closing 0.
        if (needsRefresh && visibleToUser && viewCreated ) {
            needsRefresh = false;
            // 加载你的数据
            setupRecyclerView();
            if (refreshListener != null){
                refreshListener.onFragmentEvent("refreshing", 1);
            }
            loadMoments();
        }
    }


    public void setupRecyclerView(){
        recyclerView = (XRecyclerView)rootView.findViewById(R.id.recyclerview);
        recyclerView.setFootViewText(getResources().getString(R.string.show_all_content));


        // Every cell gets a 1dp offset on its left, right and top, and the draw overrides only
        // call super.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }

            @Override
            public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDrawOver(c, parent, state);
            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.left  = ScreenUtils.dpToPx(1.0F);
                outRect.right = ScreenUtils.dpToPx(1.0F);
                outRect.top = ScreenUtils.dpToPx(1.0F);
            }
        });
        // Load-more requests the current pageIndex, and pull-to-refresh resets it to 1 through
        // refresh().
        recyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onLoadMore() {
                loadMoments();
            }

            @Override
            public void onRefresh() {
                refresh();
            }
        });
    }

    private void loadMoments(){
        if (!loading) {
            loading = true;
            // Example: if refresh() starts request 4 while request 3 is still pending, request 3's
            // callbacks compare 3 with 4 and change nothing.
            final int serial = ++requestSerial;
            UserPicRequest request = new UserPicRequest(pageIndex, custId);
            request.setRefresh(false);
            RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setMaxLength(0), new RequestCallback() {
                @Override
                public void onSuccess(ApiResponse request, boolean ok, String message) {
                    if(!isActivityGone() && serial == requestSerial) {
                        UserPicRequest userPicRequest = (UserPicRequest) request;
                        UserPicRequest.UserPicResult result = userPicRequest.result();
                        // A null result or a non-success code changes no items, but the refresh UI
                        // is still finished and loading is cleared below.
                        if (result != null && result.code == ApiResponse.CODE_SUCCESS) {
                            if (result.pictures != null && result.pictures.size() > 0) {
                                // Page 1 replaces the items, and builds the three-column grid when
                                // it is not in place. Later pages append.
                                if (pageIndex == 1) {
                                    recyclerView.setNoMore(false);
                                    pics = result.pictures;
                                    // After an empty first page has built a one-column layout, the
                                    // span count is 1. A later non-empty first page therefore goes
                                    // to setupAdapter and gets a fresh three-column adapter.
                                    if (picAdapter != null && gridLayoutManager.getSpanCount() == 3){
                                        picAdapter.setMoments(result.pictures);
                                    }else{
                                        setupAdapter();
                                    }
                                } else {
                                    picAdapter.appendMoments(result.pictures);
                                }
                                // Example: page 1 with 12 pictures sets pageIndex to 2, page 2
                                // appends and sets it to 3, and an empty page 3 marks no more and
                                // leaves pageIndex at 3.
                                pageIndex += 1;
                            } else {
                                // An empty first page clears the list and gets a one-column
                                // layout, and the list is marked as having no more.
                                if (pageIndex == 1) {
                                    if (activity == null) {
                                        return;
                                    }
                                    gridLayoutManager = new GridLayoutManager(activity, 1);
                                    pics = new ArrayList<MomentsEntity>();
                                    recyclerView.setLayoutManager(gridLayoutManager);
                                    picAdapter = new MomentsAdapter(activity, pics, custId);
                                    recyclerView.setAdapter(picAdapter);
                                }
                                recyclerView.setNoMore(true);
                            }
                        }
                        if (refreshListener != null) {
                            refreshListener.onFragmentEvent("refreshing", 0);
                        }
                        recyclerView.refreshComplete();
                        loading = false;
                    }
                }

                @Override
                public void onProgress(long l, long l1) {

                }

                @Override
                public void onFailure(boolean fromCache, String message) {
                    // A failure leaves pageIndex unchanged, so the next load asks for the same
                    // page again.
                    if(!isActivityGone() && serial == requestSerial) {
                        // The message is shown as a toast only when fromCache is true.
                        if (fromCache) {
                            APP.getInstance().showToast(message);
                        }
                        if (refreshListener != null) {
                            refreshListener.onFragmentEvent("refreshing", 0);
                        }
                        recyclerView.refreshComplete();
                        loading = false;
                    }
                }
            });
        }
    }

    /**
     * Works only after setupRecyclerView has set recyclerView, which happens only through
     * loadIfReady. Clearing loading lets a refresh start even while a request is pending, and the
     * higher serial then turns the pending request's callbacks into no-ops.
     */
    public void refresh(){
        if(isAdded() && !isDetached()) {
            if (recyclerView != null) {
                pageIndex = 1;
                loading = false;
                loadMoments();
            }
        }
    }

    /**
     * A null activity, as after onDetach, counts as gone. isDestroyed exists only from API 17, so
     * older versions fall back to isFinishing.
     */
    public boolean isActivityGone() {
        if (activity == null) {
            return true;
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return activity.isDestroyed();
        }else{
            return activity.isFinishing();
        }
    }

    /**
     * Set in bindActivity and cleared in onDetach. It is also the context for the grid layout
     * managers and adapters.
     */
    private Activity activity;

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        bindActivity(context);
    }

    /**
     * Deprecated in API 23
     * Use {@link #onAttach(Context)} instead.
     */
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // On API 23 and above, onAttach(Context) has already bound the activity and listener, so
        // this binds only on older versions.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            bindActivity(activity);
        }
    }

    protected void bindActivity(Context activity){
        if(activity instanceof Activity){
            this.activity = (Activity)activity;
            refreshListener = (RefreshListener)activity;
        }
    }

    /**
     * Builds a fresh three-column grid and adapter over the current pics, and does nothing while
     * detached.
     */
    public void setupAdapter(){
        if(activity != null){
            gridLayoutManager = new GridLayoutManager(activity, 3);
            recyclerView.setLayoutManager(gridLayoutManager);
            picAdapter = new MomentsAdapter(activity, pics, custId);
            recyclerView.setAdapter(picAdapter);
        }
    }
}
