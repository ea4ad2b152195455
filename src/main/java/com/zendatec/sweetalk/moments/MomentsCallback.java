package com.zendatec.sweetalk.moments;

import android.text.TextUtils;
import android.view.View;

import com.zendatec.sweetalk.activity.APP;

import java.util.ArrayList;

import app.callback.RequestCallback;
import app.download.ApiResponse;
import app.util.TextUtil;
import app.valrara.MomentsListRequest;

/**
 * A page of a customer's moments: the first page replaces the list (moments not yet sent stay on
 * top), later pages are appended; an empty page ends the list.
 */
public class MomentsCallback extends RequestCallback {
    private final CustMomentsActivity activity;

    public MomentsCallback(CustMomentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw) {
        if (activity.isActivityDestroyed()) {
            return;
        }
        activity.loadingView.setVisibility(View.GONE);
        activity.listView.onRefreshComplete();
        MomentsListRequest page = (MomentsListRequest) response;
        if (page.code != ApiResponse.CODE_SUCCESS) {
            APP.showToast(page.msg);
            return;
        }
        ArrayList<MomentsEntity> list = page.moments == null ? new ArrayList<MomentsEntity>() : page.moments;
        int number = TextUtil.toIntOrZero(page.params.get("page"));
        // A page asked for twice (a pull and a scroll to the end at once) is taken once.
        if (number != 1 && number != activity.page) {
            return;
        }
        if (number == 1) {
            ArrayList<MomentsEntity> unsent = new ArrayList<>();
            for (MomentsEntity m : activity.moments) {
                if (m.momentId > 0 && TextUtils.isEmpty(m.infoId)) {
                    unsent.add(m);
                }
            }
            activity.moments.clear();
            activity.moments.addAll(unsent);
        }
        activity.moments.addAll(list);
        activity.dateKeys.clear();
        activity.groupByDate(activity.moments);
        activity.listView.setIsMoreData(!list.isEmpty());
        if (!list.isEmpty()) {
            activity.page = number + 1;
        }
        activity.adapter.notifyDataSetChanged();
    }

    @Override
    public void onFailure(Object target, boolean fromCache, String msg, String url) {
        if (activity.isActivityDestroyed()) {
            return;
        }
        activity.loadingView.setVisibility(View.GONE);
        activity.listView.onRefreshComplete();
        if (!fromCache) {
            APP.showToast(msg);
        }
    }
}
