/*
 * Handles the answer to MomentFragment's next-page request for moments. On success it appends only
 * the moments whose infoKey is not already in fragment.moments, then moves fragment.page forward
 * and stores the last moment's infoId through APP under a key built from the feed type. An empty
 * page switches off further loading. A failure only stops the list's loading indicator.
 */
package com.zendatec.sweetalk.fragment;

import app.download.ApiResponse;
import app.valrara.MomentsListRequest;

import com.alvotor.callback.RequestCallback;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.moments.MomentsEntity;

/** MomentFragment's next page came: its moments not yet listed are added; an empty page means no more. */
public class NextPageResponseListener extends RequestCallback {
    private final MomentFragment fragment;

    public NextPageResponseListener(MomentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(ApiResponse request, boolean success, String message) {
        // This runs before any check, so the loading indicator stops on every path, including the
        // early returns below.
        fragment.momentsList.onRefreshComplete();
        MomentsListRequest r = (MomentsListRequest) request;
        if (r.code != ApiResponse.CODE_SUCCESS || fragment.adapter == null) {
            return;
        }
        // An empty page marks the end of the data and leaves page unchanged, so the list stops
        // asking for more.
        if (r.moments == null || r.moments.isEmpty()) {
            fragment.momentsList.setIsMoreData(false);
            return;
        }
        int added = 0;
        for (MomentsEntity m : r.moments) {
            boolean listed = false;
            // This is a linear scan of the whole list for each new moment. A listed entry with a
            // null infoKey never matches, and a new moment with a null infoKey never equals a
            // listed key, so such moments are always added.
            for (MomentsEntity old : fragment.moments) {
                if (old.infoKey != null && old.infoKey.equals(m.infoKey)) {
                    listed = true;
                    break;
                }
            }
            if (!listed) {
                fragment.moments.add(m);
                added++;
            }
        }
        if (added > 0) {
            fragment.adapter.notifyDataSetChanged();
        }
        // The page advances even when every moment was a duplicate and added stayed 0.
        fragment.page++;
        // The key is "since" joined with feedType; a feed type of 1 gives "since1". The value is
        // the infoId of the page's last moment.
        APP.getCurrentActivity.setNewestMomentId("since" + fragment.feedType, r.moments.get(r.moments.size() - 1).infoId);
    }

    @Override
    public void onFailure(boolean fromCache, String message) {
        fragment.momentsList.onRefreshComplete();
    }
}
