/*
 * Acts on the two rows of the profile's pop-up menu using the activity's custId and custInfo. Row
 * 0 starts InfoReportActivity with info_id and module_id extras. Row 1 submits a
 * BlockDynamicRequest for the opposite of the current blockDynamic state. Only when the server
 * answers with success does it store the new flag and have the activity rebuild the menu items.
 */
package com.zendatec.sweetalk.personal;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.callback.RequestCallback;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;

import com.zendatec.sweetalk.help.InfoReportActivity;

import toast.ToastUtils;

/**
 * The profile's menu: item 0 reports the customer (the report page, module 18); item 1 hides their
 * moments from the feed, or shows them again when hidden.
 */
public class PopMenuItemListener implements AdapterView.OnItemClickListener {
    private final UserDetailActivity activity;

    public PopMenuItemListener(UserDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            Intent intent = new Intent(activity, InfoReportActivity.class);
            intent.putExtra("info_id", activity.custId);
            intent.putExtra("module_id", "18");
            activity.startActivity(intent);
        } else if (position == 1 && activity.custInfo != null) {
            // blockDynamic 1 means the moments are already hidden, so the request asks for block
            // false. Any other value, such as 0, asks for true.
            final boolean block = activity.custInfo.blockDynamic != 1;
            RequestManager.getInstance().submitUrl(new TextRequestBuilder(activity, new BlockDynamicRequest(activity.custId, block)).setMaxLength(0),
                    new RequestCallback() {
                        @Override
                        public void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw) {
                            // The reply can arrive after the page has closed or while it has no
                            // profile, and in either case it is dropped.
                            if (activity.isActivityDestroyed() || activity.custInfo == null) {
                                return;
                            }
                            if (response != null && response.code == ApiResponse.CODE_SUCCESS) {
                                // The flag is set from the requested state, not read back from the
                                // reply, so it changes only on CODE_SUCCESS.
                                activity.custInfo.blockDynamic = block ? 1 : 0;
                                activity.buildPopMenuItems();
                            } else if (response != null) {
                                // A reply with another code shows the server message and leaves
                                // the flag unchanged; a null reply does nothing.
                                ToastUtils.show(activity, response.msg);
                            }
                        }

                        @Override
                        public void onFailure(Object target, boolean fromCache, String msg, String url) {
                            if (!activity.isActivityDestroyed()) {
                                ToastUtils.show(activity, msg);
                            }
                        }
                    });
        }
    }
}
