/*
 * Shows a user's moment pictures in a paged grid and loads them lazily. onCreate resolves the user
 * id and registers for events. onCreateView and setUserVisibleHint both call loadIfReady, which
 * builds the list once and sends the first request. loadPictures submits a MomentPicRequest under
 * requestLock and lets only one run at a time through the requesting flag; its callbacks replace
 * or append to the adapter and advance page. Event bus messages clear the adapter's loading flag
 * or sync page and scroll with the moment list, and onDestroy cancels requests and releases
 * pictures.
 */
package app.moments2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.popup.BaseFragment;

import app.callback.RequestCallback;

import com.zendatec.sweetalk.R;
import com.alvotor.recyclerview.XRecyclerView;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.moments.MomentsEntity;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

import userprofile.MomentsPage;
import userprofile.PacketType;

import toast.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PicFragment extends BaseFragment{

    public XRecyclerView recyclerView;
    public View rootView;
    public String custId;
    public MomentsAdapter adapter;
    /**
     * Next page number to request. It starts at 1, onSuccess advances it after each non-empty
     * page, refresh or reload resets it to 1, and momentListEventBus overwrites it.
     */
    public int page = 1;
    public Activity activity;
    public GridLayoutManager layoutManager;
    /**
     * With the two flags below this gates the first load. loadIfReady acts only when all three
     * hold, then clears this one so setup and the first request happen once.
     */
    public boolean loadPending = true;
    public boolean viewVisible = false;
    public boolean viewCreated = false;
    /**
     * Set by loadPictures and cleared by either callback; while it is true, further loads are
     * ignored.
     */
    public boolean requesting = false;
    /**
     * Plain object used only as the request target: requests are submitted under it and onDestroy
     * cancels them by it.
     */
    public Object requestLock = new Object();

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activity is set only here, and only from a Context that is an Activity. isActivityGone
        // treats it as gone until then and after onDetach.
        attachActivity(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //获取传参
        Bundle bundle = getArguments();
        if (bundle != null){
            custId = bundle.getString("cust_id");
        }
        // With no cust_id argument, or a null one, the fragment shows the current user's pictures.
        if (custId == null){
            custId = APP.getInstance().getCustId();
        }
        //注册事件
        if (!EventBus.getDefault().isRegistered(this)) {
            // The check stops a repeated onCreate on the same instance from registering twice,
            // which EventBus rejects.
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls so the list and its data survive
        // view recreation. Only the first call marks the view created and visible and tries to
        // load.
        if (rootView == null){
            rootView = inflater.inflate(com.zendatec.sweetalk.R.layout.activity_user_pic,null);
            viewCreated = true;
            viewVisible = true;
            loadIfReady();
        }
        // A cached view may still be attached to its previous container, and Android will not add
        // a view that already has a parent, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null){
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears only the MomentsPage sticky event that momentListEventBus consumes.
        EventBus.getDefault().removeStickyEvent(MomentsPage.class);
        EventBus.getDefault().unregister(this);
        // Cancels any picture request still pending under requestLock so no callback reaches a
        // destroyed fragment, then frees the images of the cells on screen.
        RequestManager.getInstance().cancelTarget(requestLock);
        releaseMaskImages();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only a true hint is recorded. A false one leaves viewVisible as it was, so once shown
        // the fragment stays eligible to load.
        if (isVisibleToUser){
            viewVisible = isVisibleToUser;
            loadIfReady();
        }
    }

    public void loadIfReady(){
        if (loadPending && viewVisible && viewCreated){
            loadPending = false;
            // Setup must come before loadPictures because the callbacks use recyclerView.
            setupRecyclerView();
            loadPictures();
        }
    }

    public void setupRecyclerView(){
        recyclerView = (XRecyclerView) rootView.findViewById(com.zendatec.sweetalk.R.id.recyclerview);
        recyclerView.setFootViewText(getResources().getString(R.string.show_all_content));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Positions 2, 5, 8 and so on get 1 px left and right, and every cell gets 1 px
                // below.
                int lp = parent.getChildLayoutPosition(view);
                int margin_2 = 1;
                int margin_1 = 0;
                if (lp % 3 == 2){
                    outRect.set(margin_2, margin_1, margin_2, margin_1 + 1);
                }else{
                    outRect.set(margin_1, margin_1, margin_1, margin_1 + 1);
                }
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }

            @Override
            public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDrawOver(c, parent, state);
            }
        });
        recyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts from page 1; one made while a request is in flight is dropped
                // and leaves page alone. Load more reuses page, which onSuccess advances.
                if (!requesting){
                    page = 1;
                }
                loadPictures();
            }

            @Override
            public void onLoadMore() {
                loadPictures();
            }
        });
    }

    public boolean isActivityGone(){
        if (activity == null){
            return true;
        }
        return activity.isDestroyed();
    }

    public void attachActivity(Context context){
        if (context instanceof Activity){
            activity = (Activity) context;
        }
    }

    /**
     * Public way to restart from page 1. It does nothing while detached or before loadIfReady has
     * built the list. If a request is running, page is still reset but the new request is dropped.
     */
    public void reload(){
        if (isDetached()){
            return;
        }
        if (recyclerView == null){
            return;
        }
        page = 1;
        loadPictures();
    }


    private void loadPictures(){
        // A call made while a request is in flight returns here, so at most one page is fetched at
        // a time and no page number is skipped.
        if (requesting){
            return;
        }
        requesting = true;
        MomentPicRequest request = new MomentPicRequest(this.page,custId);
        // The fragment is passed as the request context, and each callback casts its context
        // argument back to PicFragment before touching it.
        RequestManager.getInstance().submitTarget(requestLock, new TextRequestBuilder(this,request).setMaxLength(0), new RequestCallback() {
            @Override
            public void onProgress(Object context,long total,long current,String info) {

            }

            @Override
            public void onSuccess(Object context,ApiResponse response, boolean fromCache,String info) {
                if (context instanceof PicFragment){
                    PicFragment fragment = (PicFragment) context;
                    if (fragment.isActivityGone()) {
                        return;
                    }
                    MomentPicRequest request = (MomentPicRequest) response;
                    // refreshComplete runs for every reply, whatever its code, ending the list's
                    // refresh or load-more state.
                    fragment.recyclerView.refreshComplete();
                    // A reply with a code other than CODE_SUCCESS changes no data, but requesting
                    // is still cleared below.
                    if (request != null && request.code == ApiResponse.CODE_SUCCESS) {

                        if (request.moments != null && request.moments.size() > 0) {
                            // Page 1 replaces the content, building a 3-column adapter the first
                            // time or after the 1-column empty layout. Later pages append.
                            if (fragment.page == 1) {
                                fragment.recyclerView.setFootViewText(getResources().getString(R.string.show_all_content));
                                fragment.recyclerView.setNoMore(false);
                                // The existing adapter is reused only when the grid already has 3
                                // columns. After the 1-column empty layout, a new grid and a new
                                // adapter are built.
                                if (fragment.adapter != null && fragment.layoutManager.getSpanCount() == 3){
                                    fragment.adapter.setMoments(request.moments);
                                }else{
                                    if(activity != null) {
                                        layoutManager = new GridLayoutManager(activity, 3);
                                        recyclerView.setLayoutManager(layoutManager);
                                        adapter = new MomentsAdapter(activity, request.moments, custId);
                                        recyclerView.setAdapter(adapter);
                                    }

                                }
                            } else {
                                fragment.adapter.appendMoments(request.moments);
                            }
                            // Example: page 1 loads, page becomes 2, and the next load more asks
                            // for page 2. The new value is also passed to setSourceType.
                            fragment.page++;
                            if (fragment.adapter != null){
                                fragment.adapter.setSourceType(fragment.page);
                            }

                        } else {
                            // An empty first page switches to a 1-column layout with an empty
                            // adapter and a blank footer. An empty later page only marks the list
                            // as having no more.
                            if (fragment.page == 1) {
                                if(fragment.activity == null) {
                                    return;
                                }
                                fragment.recyclerView.setFootViewText("");
                                fragment.layoutManager = new GridLayoutManager(fragment.activity,1);
                                fragment.recyclerView.setLayoutManager(fragment.layoutManager);
                                fragment.adapter = new MomentsAdapter(fragment.activity, new ArrayList<MomentsEntity>(), custId);
                                // When the reply's dialog equals AD, ignoring case,
                                // adapter.loading is set; intEventBus clears it later.
                                if(!TextUtils.isEmpty(request.dialog) && request.dialog.equalsIgnoreCase("AD")) {
                                    fragment.adapter.loading = true;
                                }
                                fragment.recyclerView.setAdapter(fragment.adapter);
                            }
                            fragment.recyclerView.setNoMore(true);
                        }

                    }
                    fragment.requesting = false;
                }
            }

            @Override
            public void onFailure(Object context,boolean fromCache, String errorMsg,String info) {
                if (context instanceof PicFragment){
                    PicFragment fragment = (PicFragment) context;
                    if (fragment.isActivityGone()) {
                        return;
                    }
                    // Only a failure with fromCache set shows a message. Others just end the refresh.
                    if (fromCache) {
                        ToastUtils.show(fragment.activity,errorMsg);
                    }
                    fragment.recyclerView.refreshComplete();
                    // page is not advanced on failure, so the next refresh or load more asks for
                    // the same page again.
                    fragment.requesting = false;
                }
            }
        });
    }

    private void releaseMaskImages() {
        if (layoutManager == null) {
            return;
        }

        // Only views currently laid out are visited. The holder is found through each view's tag,
        // and views tagged with anything else are skipped.
        int childCount = layoutManager.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = layoutManager.getChildAt(i);
            if (child == null) {
                continue;
            }

            Object tag = child.getTag();
            if (!(tag instanceof MomentsAdapter.PictureViewHolder)) {
                continue;
            }

            MomentsAdapter.PictureViewHolder pictureViewHolder = (MomentsAdapter.PictureViewHolder) tag;
            if (pictureViewHolder != null && pictureViewHolder.picture != null) {
                pictureViewHolder.picture.release();
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void intEventBus(PacketType packet) {
        if (packet == null || isActivityGone()) {
            return;
        }
        // Only packets whose minor is 184 act. They clear adapter.loading, which the empty-page
        // branch may have set, and redraw the list.
        if (packet.minor == 184) {
            if (adapter != null) {
                adapter.loading = false;
                adapter.notifyDataSetChanged();
            }
        }
    }



    // Syncs the page and scroll position with the moment list of the same user
    @Subscribe(threadMode = ThreadMode.MAIN,sticky = true)
    public void momentListEventBus(MomentsPage request) {
        if (request == null){
            return;
        }
        // Acts only for direction 2 with a cursor equal to custId, ignoring case. Because the
        // subscription is sticky, the latest such event is also delivered when the fragment
        // registers.
        if (request.direction == 2 && custId != null && request.cursor.equalsIgnoreCase(custId)){
            if (adapter != null) {
                // page takes the list's pageSize so the next load more continues from there.
                page = request.pageSize;
                adapter.notifyDataSetChanged();
                int cnt = adapter.getItemCount();
                // Example: total 7 with 12 items gives (7/3)*3+1 = 7, which is below 12, so the
                // list scrolls to 7. Total 9 with 10 items gives 10, which is not below 10, so it
                // scrolls to 9. Nothing scrolls when total is at least the item count.
                if (request.total < cnt){
                    int result = (request.total / 3) * 3 + 1;
                    if (result < cnt){
                        recyclerView.scrollToPosition(result);
                    }else{
                        recyclerView.scrollToPosition(request.total);
                    }

                }
            }
        }

    }

}
