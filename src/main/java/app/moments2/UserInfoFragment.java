/*
 * Hosts UserInfoAdapter in a vertical RecyclerView and builds the list only after the view exists,
 * the fragment is visible and a user has been supplied. onCreateView, setUser and
 * setUserVisibleHint each call setupList, which returns early until all three hold and then clears
 * pendingInit so setup runs only once. The activity reference is set in onAttach(Context) and
 * cleared in onDetach.
 */
package app.moments2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.popup.BaseFragment;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.entities.UserEntity;

public class UserInfoFragment extends BaseFragment {
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public UserEntity user;
    public View rootView;

    public boolean pendingInit = true;
    public String custId;
    public Activity activity;
    public UserInfoAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached and reused across onCreateView calls.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_user_info, null);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
            created = true;
            setupList();
        }

        // A View can have only one parent, so the cached root is removed from any previous
        // container before it is returned again.
        ViewGroup vg = (ViewGroup) rootView.getParent();
        if (vg != null) vg.removeView(rootView);
        return rootView;
    }

    public boolean visible = false;
    public boolean created = false;
    public void setupList() {
        // A later call after setup has run returns immediately, so calling setUser again does not
        // rebuild the adapter.
        if (!pendingInit || !visible || !created) return;
        if (user == null) return;
        pendingInit = false;

        layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new UserInfoAdapter(activity, user);
        recyclerView.setAdapter(adapter);

        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener marks touching on MOVE and clears it on UP or CANCEL. It returns
                // false so the RecyclerView still handles scrolling.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (adapter != null) adapter.touching = false;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (adapter != null) adapter.touching = true;
                }
                return false;
            }
        });
    }

    public void setUser(UserEntity user) {
        if (user == null) return;
        this.user = user;
        // Supplying a user also counts as becoming visible, so setUser alone can trigger setup
        // once the view is created.
        visible = true;
        setupList();
    }

    public boolean isActivityDead() {
        if (activity == null) return true;
        return activity.isDestroyed();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onAttach(Context c) {
        super.onAttach(c);
        attachActivity(c);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity a) {
        // This overload does not call attachActivity, so activity is set only through
        // onAttach(Context).
        super.onAttach(a);
    }

    public void attachActivity(Context c) {
        if (c instanceof Activity) activity = (Activity) c;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getting args
        Bundle bundle = getArguments();
        if (bundle != null) {
            custId = bundle.getString("cust_id");
        }

        // current user
        if (custId == null) {
            custId = APP.getInstance().getCustId();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only a true hint changes state. Becoming hidden never resets visible.
        if (isVisibleToUser) {
            visible = isVisibleToUser;
            setupList();
        }
    }
}
