/*
 * Shows one user's profile details in a vertical RecyclerView through UserInfoAdapter. The list is
 * built lazily, the first time the view exists, the fragment is visible and loading is still
 * pending. custId comes from the "cust_id" argument or, failing that, from APP.getCurrentActivity.
 * setUserEntity must be called before that first load, because loadContentIfReady builds the list
 * only once and builds nothing while userEntity is null.
 */
package com.zendatec.sweetalk.personal;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.entities.UserEntity;

import app.moments2.UserInfoAdapter;

public class UserContentFragment extends Fragment {
    private String custId;
    private RecyclerView recyclerView;
    private UserInfoAdapter contentAdapter;
    private LinearLayoutManager layoutManager;
    private UserEntity userEntity;
    private Activity activity;
    private View rootView;
    private boolean dataPending = true; //数据是否需要加载
    private boolean visibleToUser = false;  //对用户是否可见
    private boolean viewCreated = false;   //界面是否构建好
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null) {
            custId = bundle.getString("cust_id");
        }
        // Falls back when the arguments are missing or lack "cust_id".
        if(custId == null) {
            custId = APP.getCurrentActivity.getCustId();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept and reused when the view is created again, and only the first
        // inflate marks viewCreated and tries to load. It is detached from any previous parent
        // before being returned so it can be added again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_user_info, null);
            recyclerView = (RecyclerView)rootView.findViewById(R.id.recyclerView);
            viewCreated = true;
            loadContentIfReady();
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
        // Only true is recorded, so becoming hidden never clears visibleToUser.
        if (isVisibleToUser) {
            visibleToUser = isVisibleToUser;
            loadContentIfReady();
        }
    }

    void loadContentIfReady() {
        if (dataPending && visibleToUser && viewCreated ) {
            // Cleared before the null check, so a userEntity still null at this point is never
            // retried.
            dataPending = false;
            // 加载你的数据
            if(userEntity != null) {
                layoutManager = new LinearLayoutManager(activity);
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(layoutManager);
                contentAdapter = new UserInfoAdapter(activity, userEntity);
                recyclerView.setAdapter(contentAdapter);
            }
        }
    }

    public void setUserEntity(UserEntity userEntity){
        // Null is ignored and any earlier entity is kept.
        if(userEntity != null) {
            this.userEntity = userEntity;
        }
    }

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
        // On API 23 and above, the framework's onAttach(Context) has already reached bindActivity,
        // so this binds only on older versions, where it is the sole attach callback.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            bindActivity(activity);
        }
    }

    protected void bindActivity(Context activity){
        // Contexts that are not an Activity are ignored and leave activity unchanged.
        if(activity instanceof Activity){
            this.activity = (Activity)activity;
        }
    }
}
