/*
 * Merges one page of SearchUserRequest results into Home2Fragment.users, then updates paging, the
 * no-result view and the list. Both callbacks first clear the requesting flag, hide the loader and
 * end the pull-to-refresh, so a failed or empty reply leaves none of them running.
 */
package com.zendatec.sweetalk.fragment;

import android.view.View;

import app.api.SearchUserRequest;
import app.download.ApiResponse;

import com.alvotor.callback.RequestCallback;
import com.zendatec.sweetalk.entities.SearchUserEntity;

/**
 * A page of Home2Fragment's people came: page 1 replaces them, later pages add those not yet shown (of the
 * chosen country, when one is chosen); no one at all shows the no-result view and the reset tip.
 */
public class UsersResponseCallback extends RequestCallback {
    private final Home2Fragment fragment;
    private final boolean forward;
    private final int page;

    public UsersResponseCallback(Home2Fragment fragment, boolean forward, int page) {
        this.fragment = fragment;
        this.forward = forward;
        this.page = page;
    }

    @Override
    public void onSuccess(ApiResponse request, boolean success, String message) {
        fragment.requesting = false;
        fragment.loadingView.setVisibility(View.GONE);
        fragment.listView.onRefreshComplete();
        SearchUserRequest r = (SearchUserRequest) request;
        // A failed reply, or one without a users list, leaves the shown people as they are.
        if (!success || r.users == null) {
            return;
        }
        if (page == 1) {
            fragment.users.clear();
        }
        int added = 0;
        // Users are matched by custId: with A and B shown, a page of B and C adds only C (added
        // 1). A user whose custId is null is never matched, so it is always added.
        for (SearchUserEntity user : r.users) {
            boolean shown = false;
            for (SearchUserEntity old : fragment.users) {
                if (old.custId != null && old.custId.equals(user.custId)) {
                    shown = true;
                    break;
                }
            }
            if (!shown) {
                fragment.users.add(user);
                added++;
            }
        }
        // An empty page keeps the page number, so the next request asks for the same page.
        if (!r.users.isEmpty()) {
            fragment.page = page + 1;
        }
        // A page holding only already-shown users turns off load-more.
        fragment.listView.setIsMoreData(added > 0);
        boolean none = fragment.users.isEmpty();
        fragment.noResultView.setVisibility(none ? View.VISIBLE : View.GONE);
        if (none) {
            fragment.animateTip(true);
            return;
        }
        fragment.populateList();
    }

    @Override
    public void onFailure(boolean fromCache, String message) {
        fragment.requesting = false;
        fragment.loadingView.setVisibility(View.GONE);
        fragment.listView.onRefreshComplete();
    }
}
