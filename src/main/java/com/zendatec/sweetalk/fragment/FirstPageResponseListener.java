/*
 * Runs when MomentFragment's first-page request returns. It ends the pull-to-refresh and hides the
 * loading view whether or not the request worked. On success it rebuilds fragment.moments, then
 * stores the page's first and last ids as the newest id and the "since" id for the next refresh
 * and paging.
 */
package com.zendatec.sweetalk.fragment;

import android.view.View;

import app.download.ApiResponse;
import app.valrara.MomentsListRequest;

import com.alvotor.callback.RequestCallback;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.moments.MomentsEntity;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * MomentFragment's first page came: it replaces the list (moments not yet sent stay on top), the next page
 * follows it, and the tip tells how many moments are new since the newest one seen before.
 */
public class FirstPageResponseListener extends RequestCallback {
    private final MomentFragment fragment;

    public FirstPageResponseListener(MomentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(ApiResponse request, boolean success, String message) {
        fragment.momentsList.onRefreshComplete();
        fragment.loadingView.setVisibility(View.GONE);
        MomentsListRequest r = (MomentsListRequest) request;
        if (r.code != ApiResponse.CODE_SUCCESS || fragment.adapter == null) {
            return;
        }
        ArrayList<MomentsEntity> list = r.moments == null ? new ArrayList<MomentsEntity>() : r.moments;
        ArrayList<MomentsEntity> unsent = new ArrayList<>();
        for (MomentsEntity m : fragment.moments) {
            // A moment counts as not yet sent when it has a positive momentId but no infoKey;
            // these are kept ahead of the server's list so a refresh does not drop them.
            if (m.momentId > 0 && (m.infoKey == null || m.infoKey.isEmpty())) {
                unsent.add(m);
            }
        }
        String newest = APP.getCurrentActivity.getNewestMomentId(fragment.feedType);
        // fresh counts the entries before the one whose infoId equals the stored newest id; if
        // that id sits at index 3, fresh is 3, and with no match it is the whole page size.
        int fresh = 0;
        for (MomentsEntity m : list) {
            if (newest.equals(m.infoId)) {
                break;
            }
            fresh++;
        }
        fragment.moments.clear();
        fragment.moments.addAll(unsent);
        fragment.moments.addAll(list);
        fragment.adapter.notifyDataSetChanged();
        // Page 1 is now shown, so the next load asks for page 2; an empty page turns loading more
        // off.
        fragment.page = 2;
        fragment.momentsList.setIsMoreData(!list.isEmpty());
        if (!list.isEmpty()) {
            APP.getCurrentActivity.setNewestMomentId(fragment.feedType, list.get(0).infoId);
            APP.getCurrentActivity.setNewestMomentId("since" + fragment.feedType, list.get(list.size() - 1).infoId);
        }
        if (fresh > 0 && fragment.isAdded()) {
            fragment.updateCountView.setText(MessageFormat.format(fragment.getString(R.string.update_dynamic_tip), fresh));
            fragment.animateTip(true);
        }
    }

    @Override
    public void onFailure(boolean fromCache, String message) {
        fragment.momentsList.onRefreshComplete();
        fragment.loadingView.setVisibility(View.GONE);
    }
}
