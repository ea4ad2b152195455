/*
 * Shows video moments in a two-column staggered grid, loads them page by page, and opens a player
 * screen when one is tapped. Only category 4 moments with at least two files are kept. loadMoments
 * sends page, categoryId, lastMomentId and the app-wide coordinates. onMomentsLoaded then replaces
 * the grid on page 1 or appends to it, and advances page and lastMomentId. A receiver registered
 * on the host activity handles refresh, add, scroll and connectivity broadcasts, resetting page to
 * 1 and lastMomentId to "0" before a reload. Location is refreshed through a Handler message when
 * a provider and permission are available.
 */
package com.zendatec.sweetalk.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ScreenUtils;
import app.util.LocationTracker;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import com.alvotor.callback.RequestCallback;
import com.alvotor.media.MediaPlayerManager;
import com.alvotor.permission.PermissionHelper;
import com.alvotor.permission.PermissionListener;
import com.alvotor.permission.PermissionSettingPage;
import com.alvotor.recyclerview.XRecyclerView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.listener.RefreshListener;
import com.zendatec.sweetalk.moments.MomentPlayVideoActivity;
import com.zendatec.sweetalk.moments.MomentsEntity;
import app.valrara.MomentsListRequest;
import com.zendatec.sweetalk.moments.StoryInfo;
import com.zendatec.sweetalk.share.ShareHelper;
import com.zendatec.sweetalk.widget.dialog.AppDialogBuilder;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class VedioDynamicFragment extends Fragment {

    /**
     * Replaced by the received list on every page-1 load. Later pages go to the adapter through
     * addMoments. The scroll action searches this list for a matching info key.
     */
    private ArrayList<MomentsEntity> moments = new ArrayList<MomentsEntity>();

    public class MsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The connectivity check is a separate if from the chain below, which tests the other
            // three actions in turn.
            if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                // The fragment may be detached when a broadcast arrives. Without a host activity
                // the network check cannot run.
                if (isDetached() || (!isAdded()) || activity == null) {
                    return;
                }
                boolean is = ScreenUtils.isNetworkValidated(activity);
                if (!is) {
                    // The no-network image is shown only when the grid is empty. An existing list
                    // stays visible while offline.
                    if (noNetworkImage != null && adapter != null && adapter.getItemCount() == 0) {
                        noNetworkImage.setImageResource(R.drawable.ic_no_network);
                    }
                } else {
                    if (noNetworkImage != null) {
                        noNetworkImage.setImageResource(0);
                    }
                    // When the network comes back and nothing is loaded yet, loading restarts from
                    // the first page. An already-filled grid is not reloaded.
                    if (adapter != null && adapter.getItemCount() == 0 && recyclerView != null) {
                        layoutManager.scrollToPosition(0);
                        page = 1;
                        lastMomentId = "0";
                        refreshMoments();
                    }
                }
            }
            if (intent.getAction().equals(
                    "com.zendatec.sweetalk.REFRESH_MOMENTS_ACTIONS")) {
                // Ignored unless categoryId equals the app's current category as text. For
                // example, categoryId "3" reacts only when APP.currentCategoryId gives "3".
                if (!isAdded() || isDetached() || recyclerView == null || (categoryId != null && !categoryId.equalsIgnoreCase(APP.currentCategoryId + "")))
                    return;
                // Playback is stopped first, so no video keeps playing while the grid jumps to the
                // top and reloads.
                MediaPlayerManager.getInstance().stop();
                layoutManager.scrollToPosition(0);
                page = 1;
                lastMomentId = "0";
                refreshMoments();
            } else if (intent.getAction().equalsIgnoreCase("com.zendatec.sweetalk.ADD_VIDEO_MOMENTS")) {
                // 增加视频精彩数据
                if (!isAdded() || isDetached() || recyclerView == null)
                    return;
                // These are passed with isCache false. While page is still 1 they replace the grid
                // and reset the unread counts. Otherwise they are appended and page advances.
                ArrayList<MomentsEntity> pumpMoments = intent.getParcelableArrayListExtra("moments");
                if (pumpMoments != null) {
                    onMomentsLoaded(pumpMoments, false);
                }
            } else if (intent.getAction().equalsIgnoreCase("com.zendatec.sweetalk.SCROLL_VIDEO_MOMENTS")) {
                if (!isAdded() || isDetached() || recyclerView == null)
                    return;
                String infoKey = intent.getStringExtra("info_key");
                // The page from the intent replaces the fragment's own page, defaulting to 1, so
                // the next load-more uses the sender's page.
                page = intent.getIntExtra("page", 1);
                if (infoKey != null) {
                    int size = moments.size();
                    // The first moment whose infoKey matches, ignoring case, is scrolled into
                    // view. If none matches, the position is left as it is.
                    for (int i = 0; i < size; i++) {
                        if (moments.get(i).infoKey.equalsIgnoreCase(infoKey)) {
                            layoutManager.scrollToPosition(i);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Null means not registered. registerReceiver checks this so that repeated onCreateView calls
     * do not register twice.
     */
    private MsgReceiver receiver = null;
    private View rootView;
    /**
     * 今天有12个精彩
     */
    private TextView updateCountView;
    private XRecyclerView recyclerView;

    private StaggeredGridLayoutManager layoutManager;
    /**
     * page and lastMomentId are the paging cursor. Every reload resets them to 1 and "0", and each
     * non-empty batch advances them.
     */
    private int page = 1;
    private String categoryId = "";
    private String lastMomentId = "0";
    private String custId = "";
    private String typeId = "0";
    private String countryId = "0";
    private String sexId = "0";
    private Activity activity;
    private ImageView noNetworkImage;
    private RefreshListener refreshListener;

    private VideoMomentsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only categoryId and custId are turned into "" when absent. The other three filters
        // become null if their key is missing from a non-null bundle.
        Bundle mArgs = getArguments();
        if (mArgs != null) {
            typeId = mArgs.getString("type_id");
            countryId = mArgs.getString("country_id");
            sexId = mArgs.getString("sex_id");
            categoryId = mArgs.getString("category_id");
            custId = mArgs.getString("cust_id");
        }
        if (categoryId == null) {
            categoryId = "";
        }
        if (custId == null) {
            custId = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls, so the list and its loaded data
        // survive view re-creation. The first load starts only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_vedio_dynamic, container, false);
            initViews();
            initAdapter();
            refreshMoments();
        }
        registerReceiver();
        // A view can have only one parent, so the cached root is removed from its old container
        // before being returned for reattachment.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * 显示更新提示：今天有10个精彩
     *
     * @param updateCount
     */
    private void showUpdateTip(int updateCount) {
        // The tip needs the view and an attached fragment, because getResources fails when the
        // fragment is not added.
        if (updateCountView == null || !isAdded())
            return;
        String message = getResources().getString(R.string.update_dynamic_tip);
        // MessageFormat fills the string resource's argument placeholder with updateCount.
        message = MessageFormat.format(message, updateCount);
        updateCountView.setText(message);
        updateCountView.setVisibility(View.VISIBLE);

        // The tip hides itself after 2000 ms.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                updateCountView.setVisibility(View.GONE);
            }
        }, 2000);
    }

    private void initViews() {
        updateCountView = (TextView) rootView.findViewById(R.id.updateCountTV);
        noNetworkImage = (ImageView) rootView.findViewById(R.id.noNetWorkImgView);

        recyclerView = (XRecyclerView) rootView.findViewById(R.id.rv_water_fall);
        // GAP_HANDLING_NONE stops the layout from moving items between the two spans to fill gaps,
        // so items keep their columns.
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        recyclerView.setLayoutManager(layoutManager);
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
                // Each cell gets 1 dp on both sides and 2 dp on top, and no bottom offset.
                outRect.left = ScreenUtils.dpToPx(1.0F);
                outRect.right = ScreenUtils.dpToPx(1.0F);
                outRect.top = ScreenUtils.dpToPx(2.0F);
            }
        });
        // Pull-to-refresh does nothing here. Load-more requests the next page using the current
        // page and lastMomentId.
        recyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                loadMoments();
            }
        });

    }

    public void initAdapter() {
        // Without a host activity no adapter is built. onMomentsLoaded calls this again on a
        // page-1 load if the adapter is still null.
        if (activity == null) {
            return;
        }
        adapter = new VideoMomentsAdapter(moments, activity);
        adapter.setOnMomentsClickListener(new VideoMomentsAdapter.OnMomentsClickListener() {
            @Override
            public void onMomentsClick(ArrayList<MomentsEntity> moments) {
                if (activity == null) {
                    return;
                }
                // Each moment in the clicked list becomes its own StoryInfo holding just that one
                // moment, with its author's id and name.
                ArrayList<StoryInfo> storyInfos = new ArrayList<StoryInfo>();
                int size = moments.size();
                for (int i = 0; i < size; i++) {
                    MomentsEntity moment = moments.get(i);
                    StoryInfo info = new StoryInfo();
                    info.custId = moment.custId;
                    info.author = moment.custName;
                    info.moments = new ArrayList<MomentsEntity>();
                    info.moments.add(moment);
                    storyInfos.add(info);
                }
                // The filters, lastMomentId and page are passed along so the player screen can
                // keep loading from where this grid stopped.
                Intent intent = new Intent(activity, MomentPlayVideoActivity.class);
                intent.putParcelableArrayListExtra("moments", storyInfos);
                intent.putExtra("type_id", typeId);
                intent.putExtra("sex_id", sexId);
                intent.putExtra("country_id", countryId);
                intent.putExtra("category_id", categoryId);
                intent.putExtra("is_load_more", true);
                intent.putExtra("to_id", lastMomentId);
                intent.putExtra("page", page);
                intent.putExtra("is_story", false);
                startActivity(intent);
                if (activity instanceof Activity) {
                    activity.overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }


    private LocationTracker locationHelper;

    /**
     * 刷新列表数据
     */
    private void refreshMoments() {
        // Passing false means no dialog or permission request is shown here. A fix is requested
        // only when none is stored or the stored one is more than 600 seconds old. For example, a
        // locationTime 700 seconds ago triggers it. The message is handled later on the looper, so
        // this load still uses the old coordinates.
        if (checkLocationPermission(false)) {
            if ((APP.longitude == 0 && APP.latitude == 0) || (ScreenUtils.getCurrentTimeSeconds() - APP.locationTime > 600))
                handler.sendEmptyMessage(1);
        }
        // The host is told that refreshing started (1). Both request callbacks report 0 when the
        // request ends.
        if (refreshListener != null) {
            refreshListener.onFragmentEvent("refreshing", 1);
        }

        loadMoments();

    }

    /**
     * 加载新的moments数据
     */
    public void loadMoments() {
        String user = APP.getCurrentActivity.getCustId();
        // The request carries the paging cursor, the category and customer filters, the app-wide
        // longitude and latitude as strings, and the sex, country and type filters.
        MomentsListRequest mlr = new MomentsListRequest(page, categoryId, this.custId, lastMomentId, "1", String.valueOf(APP.longitude), String.valueOf(APP.latitude), "", "").filter(sexId, countryId, typeId);
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, mlr).setPriority(0), new RequestCallback() {

            @Override
            public void onSuccess(ApiResponse request, boolean success, String errorMessage) {

                // A response can arrive after the fragment leaves its activity. No views are
                // touched then.
                if (isDetached() || !isAdded()) {
                    return;
                }
                if (refreshListener != null) {
                    refreshListener.onFragmentEvent("refreshing", 0);
                }
                // Ends the list's refresh or load-more indicator before the response is inspected,
                // so it stops even when the code is not CODE_SUCCESS.
                recyclerView.refreshComplete();

                if (noNetworkImage != null) {
                    noNetworkImage.setImageResource(0);
                }

                MomentsListRequest result = (MomentsListRequest) request;
                if (result != null && result.code == ApiResponse.CODE_SUCCESS) {
                    // 只保留类型为4且至少有两项的动态
                    MomentsEntity moment;
                    if (result.moments != null) {
                        if (result.moments.size() > 0) {
                            // Iterating from the end means a removal does not shift items not yet
                            // visited. With three items, removing index 2 leaves indexes 0 and 1
                            // where they were.
                            for (int i = result.moments.size() - 1; i >= 0; i--) {
                                moment = result.moments.get(i);
                                if (moment.categoryId == 4) {
                                    if (moment.files == null || moment.files.size() < 2) {
                                        result.moments.remove(i);
                                    }
                                } else {
                                    result.moments.remove(i);
                                }
                            }
                        }
                    }
                    // The callback's success flag is passed as isCache. When it is true,
                    // onMomentsLoaded skips the unread reset and the update tip.
                    VedioDynamicFragment.this.onMomentsLoaded(result.moments, success);
                }
            }

            @Override
            public void onProgress(long max, long progress) {

            }

            @Override
            public void onFailure(boolean fromCache, String errmsg) {
                if (isDetached() || !isAdded()) {
                    return;
                }
                // A toast appears only for a failure from the cache.
                if (fromCache) {
                    APP.getInstance().showToast(errmsg);
                }
                if (refreshListener != null) {
                    refreshListener.onFragmentEvent("refreshing", 0);
                }
                recyclerView.refreshComplete();

            }
        });
    }

    private int lastMomentTime;

    /**
     * 加载成功后的处理
     */
    private void onMomentsLoaded(ArrayList<MomentsEntity> momentsList, boolean isCache) {
        // A null or empty batch marks the end of the list and leaves page and lastMomentId
        // unchanged.
        if (momentsList != null && momentsList.size() > 0) {
            // The last item's infoId becomes the cursor for the next request.
            lastMomentId = momentsList.get(momentsList.size() - 1).infoId;
            // Only a fresh first page clears the unread moment counts and sends the notice
            // broadcast.
            if (page == 1 && !isCache) {
                APP.getCurrentActivity.setMomentsUnread(0, 0);
                Intent noticeIntent = new Intent("com.zendatec.sweetalk.NEW_NOTICE_ACTION");
                activity.sendBroadcast(noticeIntent);
            }
            if (page == 1) {
                if (!isCache) {
                    if (momentsList.get(0).updateCount > 0) {
                        // For example, an updateCount of 12 shows "12" in the tip when this is the
                        // current category. For another category, 12 is stored in lastMomentTime
                        // instead.
                        if (categoryId != null && categoryId.equalsIgnoreCase(APP.currentCategoryId + "")) {
                            lastMomentTime = 0;
                            showUpdateTip(momentsList.get(0).updateCount);
                        } else {
                            lastMomentTime = momentsList.get(0).updateCount;
                        }
                    } else {
                        lastMomentTime = 0;
                    }
                    // For category "0", the first item's infoId is recorded as the newest moment
                    // id.
                    if (categoryId.equalsIgnoreCase("0")) {
                        APP.getCurrentActivity.setNewestMomentId("0", momentsList.get(0).infoId);
                    }
                }
                // A first page replaces everything. It also clears any earlier no-more state, so
                // load-more works again.
                moments = momentsList;
                recyclerView.setNoMore(false);
                if (adapter != null) {
                    adapter.setMoments(momentsList);
                } else {
                    initAdapter();
                }

            } else {
                // Later pages are appended through the adapter instead of replacing the list.
                adapter.addMoments(momentsList);
            }

            // page advances after every non-empty batch, whether it replaced the grid or was
            // appended.
            page++;
        } else {
            recyclerView.setNoMore(true);
        }

    }

    private void registerReceiver() {
        // Registration needs the host activity. It happens once per attachment, because onDetach
        // clears receiver.
        if (receiver == null && activity != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zendatec.sweetalk.REFRESH_MOMENTS_ACTIONS");
            filter.addAction("com.zendatec.sweetalk.ADD_VIDEO_MOMENTS");
            filter.addAction("com.zendatec.sweetalk.SCROLL_VIDEO_MOMENTS");
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            receiver = new MsgReceiver();
            // From Android 13 the receiver is registered as not exported, so broadcasts from other
            // apps are not delivered. Older releases use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(receiver, filter);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistering here pairs with registration on the activity. Clearing activity makes the
        // pending callbacks' null checks stop further work.
        if (receiver != null && activity != null) {
            activity.unregisterReceiver(receiver);
            receiver = null;
        }
        activity = null;
    }

    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setHostContext(context);
    }

    /**
     * On API 23 and later, the framework's onAttach(Context) also calls this method. The version
     * check keeps setHostContext from running twice there.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            setHostContext(activity);
        }
    }

    /**
     * The host activity must implement RefreshListener, or the cast throws ClassCastException.
     */
    protected void setHostContext(Context context) {
        if (context instanceof Activity) {
            this.activity = (Activity) context;
            refreshListener = (RefreshListener) context;
        }
    }

    /**
     * Message 1 starts a LocationTracker on the host activity. One tracker is created and reused
     * for later requests.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1 && !isDetached() && isAdded() && activity != null) {
                if (locationHelper == null) {
                    locationHelper = new LocationTracker();
                }
                locationHelper.start(activity, new LocationTracker.LocationFoundListener() {
                    @Override
                    public void onLocationFound(Location location) {
                        // A null location leaves the stored coordinates and their time unchanged.
                        // A real fix updates all three app-wide values, which the next loadMoments
                        // sends.
                        if (location != null) {
                            APP.locationTime = ScreenUtils.getCurrentTimeSeconds();
                            APP.latitude = location.getLatitude();
                            APP.longitude = location.getLongitude();
                        }
                    }
                });
            }
        }
    };

    private LocationManager locationManager;

    private boolean checkLocationPermission(boolean check) {
        // When not attached, it reports true without checking anything.
        if (activity == null || isDetached() || (!isAdded())) {
            return true;
        }
        if (locationManager == null) {
            locationManager = (LocationManager) activity.getSystemService(this.activity.LOCATION_SERVICE);
        }
        boolean gpsSwitch = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // With both GPS and network providers off, check true shows the settings dialog and the
        // method reports false.
        if (!gpsSwitch && !isNetProvider) {
            if (check) {
                showGpsDialog(ScreenUtils.LOCATION_REQUEST_CODE);
            }
            return false;
        } else if (
                (!PermissionHelper.hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) && (!PermissionHelper.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION))) {

            // Neither coarse nor fine location is granted. check true requests both, and the
            // result comes back through onRequestPermissionsResult.
            if (check) {
                PermissionHelper.with(this).requestCode(ScreenUtils.LOCATION_REQUEST_CODE).permissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION).request();
            }
            return false;
        } else {
            return true;
        }

    }

    private void showGpsDialog(final int requestCode) {
        if (isDetached() || (!isAdded()) || this.activity == null) {
            return;
        }
        AppDialogBuilder appDialogBuilder = new AppDialogBuilder(this.activity);
        appDialogBuilder.setMessage(getResources().getString(R.string.use_gps_tip));
        appDialogBuilder.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                PermissionSettingPage setting = new PermissionSettingPage(VedioDynamicFragment.this.activity, requestCode);
                setting.open();
            }
        });
        appDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The fragment can detach while the dialog is being built, so attachment is checked again
        // before showing it.
        if (isDetached() || (!isAdded())) {
            return;
        }
        appDialogBuilder.build().show();
        // Applied after show, so back or an outside tap does not dismiss the dialog. Only its two
        // buttons close it.
        appDialogBuilder.getDialog().setCancelable(false);
    }

    private PermissionListener permissionCallback = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, List<String> grantedPermissions) {
            // Only a grant for the location request code starts a fix. Denials do nothing.
            if (requestCode == ScreenUtils.LOCATION_REQUEST_CODE) {
                handler.sendEmptyMessage(1);
            }
        }

        @Override
        public void onFailed(int requestCode, List<String> deniedPermissions) {
        }
    };


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the result to PermissionHelper together with permissionCallback, which then
        // receives the granted or denied lists.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, permissionCallback);
    }

    public ShareHelper.ShareResultListener shareListener = new ShareHelper.ShareResultListener() {

        @Override
        public void onShareResult(int results) {
        }
    };
}
