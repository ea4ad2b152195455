/*
 * Builds a two-item dialog and reuses its builder for every moment: show records the custId the
 * chosen action will use, has the fragment's momentListener show its mask, and hides it again from
 * the dialog's dismiss listener. Reporting starts InfoReportActivity from the fragment with module
 * "2", so the result arrives in the fragment's onActivityResult; blocking posts
 * BlockCustomerRequest through RequestManager and toasts the reply's message.
 */
package com.zendatec.sweetalk.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.moments2.BlockCustomerRequest;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.help.InfoReportActivity;

/**
 * The "more" menu of another user's moment in MomentContentFragment: report the user (the report screen,
 * opened for request 1000) or block the user (customer.blockCust); the list dims while it is open.
 */
public class MomentPopMenu {
    private final MomentContentFragment fragment;
    private final Activity activity;
    /**
     * Created once, by init or the first show; each show creates a fresh dialog from it, so
     * listeners set on one dialog never carry over.
     */
    private AlertDialog.Builder builder;
    /**
     * Set by each show and read by report and block, so an action uses the custId of the menu last
     * shown.
     */
    private String custId;

    public MomentPopMenu(MomentContentFragment fragment, Activity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    public void init() {
        // Item order matters: which 0 is report and which 1 is block in the click handler below.
        String[] items = {activity.getString(R.string.report), activity.getString(R.string.block)};
        builder = new AlertDialog.Builder(activity).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing also triggers the dismiss listener set in show, which hides the mask.
                dialog.dismiss();
                if (which == 0) {
                    report();
                } else if (which == 1) {
                    block();
                }
            }
        });
    }

    public void show(String custId) {
        this.custId = custId;
        // init may be called ahead; otherwise the first show creates the builder.
        if (builder == null) {
            init();
        }
        // Mask on before the dialog appears; the dismiss listener below turns it off however the
        // dialog closes, by an item, the back key or a touch outside.
        fragment.momentListener.showMask();
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                fragment.momentListener.hideMask();
            }
        });
        dialog.show();
    }

    private void report() {
        Intent intent = new Intent(activity, InfoReportActivity.class);
        intent.putExtra("info_id", custId);
        intent.putExtra("module_id", "2");
        // Started from the fragment rather than the activity, so request code 1000 comes back to
        // the fragment's onActivityResult.
        fragment.startActivityForResult(intent, 1000);
    }

    private void block() {
        // Without an id there is nothing to block, and no request is sent.
        if (TextUtils.isEmpty(custId)) {
            return;
        }
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(activity, new BlockCustomerRequest(custId)), new com.alvotor.callback.RequestCallback() {
            @Override
            public void onSuccess(app.download.ApiResponse request, boolean success, String message) {
                // Success without a message shows nothing, while a failure's message goes to the
                // toast unchecked.
                if (!TextUtils.isEmpty(message)) {
                    APP.showToast(message);
                }
            }

            @Override
            public void onFailure(boolean fromCache, String message) {
                APP.showToast(message);
            }
        });
    }

    /** The answer of the screen opened for request 1000: its message is shown. */
    public void handleResult(String oprKey) {
        if (!TextUtils.isEmpty(oprKey)) {
            APP.showToast(oprKey);
        }
    }
}
