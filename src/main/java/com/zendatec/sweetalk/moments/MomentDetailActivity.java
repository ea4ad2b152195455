/*
 * Shows a single moment and its replies in a vertical list built by MomentsAdapter. onCreate
 * accepts either an "info_key" extra or a parcelled moment in a "data" bundle, and finishes at
 * once when both are missing. With a key, fetchDetail loads the moment from the server and, on
 * success, setupAdapter builds the list; without a key, the passed moment is shown directly.
 * showErrorView and setupAdapter toggle the same three views in opposite ways, so the screen shows
 * either the error text or the list with its reply entry. Replies open PopReplyActivity, and a
 * confirmed delete posts a deletion record on EventBus and closes the screen.
 */
package com.zendatec.sweetalk.moments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import toast.ToastUtils;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;

import androidx.core.content.ContextCompat;

import app.callback.RequestCallback;

import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;

import androidx.core.graphics.Insets;

import userprofile.MomentsRecord;

import app.valrara.MomentDetailResponse;

import org.greenrobot.eventbus.EventBus;

import app.popup.DialogBuilder;

public class MomentDetailActivity extends SlideActivity implements View.OnClickListener {

    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public MomentsAdapter adapter;

    public ASWTextView deleteView;

    public ASWTextView writeReplyView;

    public MomentsEntity entity;

    public String infoKey;

    /**
     * Shows the loading indicator and requests the moment for infoKey. The outcome is handled only
     * through the callbacks below.
     */
    public void fetchDetail() {
        showLoading(getString (R.string.loading));

        MomentDetailResponse response = new MomentDetailResponse(infoKey);

        RequestManager.getInstance().submitUrl(
                new TextRequestBuilder(this, response)
                        .setMaxLength(4)
                , new RequestCallback() {
                    @Override
                    public void onSuccess(Object contextObject, ApiResponse responseObject, boolean fromCache, String raw) {
                        // The callback works on the context object handed back by the request
                        // layer. It checks that the object is this activity type and not
                        // destroyed, and returns early otherwise, so a reply that arrives after
                        // the screen closes changes nothing.
                        if (contextObject instanceof MomentDetailActivity) {
                            final MomentDetailActivity context = (MomentDetailActivity) contextObject;

                            if (context.isActivityDestroyed()) {
                                return;
                            }
                            context.hideLoading();

                            MomentDetailResponse response = (MomentDetailResponse) responseObject;

                            // A success code with a moment that has an infoKey replaces entity and
                            // infoKey and builds the list. A moment without infoKey, a missing
                            // moment or a failure code shows an error text. A null response only
                            // hides the loading indicator.
                            if (response != null && response.code == ApiResponse.CODE_SUCCESS) {
                                if (response.moment != null) {
                                    context.entity = response.moment;
                                    // entity is replaced before this check, so it holds the
                                    // returned moment even when the error view is shown.
                                    if (TextUtils.isEmpty(context.entity.infoKey)) {
                                        // 没有 infoKey 时显示返回的内容
                                        context.showErrorView(context.entity.content);
                                        return;
                                    }

                                    context.infoKey = context.entity.infoKey;
                                    context.setupAdapter();
                                } else {
                                    context.showErrorView(response.msg);
                                }
                            } else {
                                if (response != null) {
                                    context.showErrorView(response.msg);
                                }
                            }
                        }
                    }

                    @Override
                    public void onProgress(Object contextObject, long total, long current, String url) {

                    }

                    @Override
                    public void onFailure(Object contextObject, boolean fromCache, String errorString, String url) {
                        if (contextObject instanceof MomentDetailActivity) {
                            final MomentDetailActivity context = (MomentDetailActivity) contextObject;

                            if (context.isActivityDestroyed()) {
                                return;
                            }
                            context.hideLoading();

                            // A failure from the cache only hides the dialog. Other failures also show
                            // the error string as a toast.
                            if (!fromCache) {
                                ToastUtils.show (context, errorString);
                            }
                        }
                    }
                });
    }

    public void setupAdapter() {
        // Does nothing without a moment, leaving the views in their current state.
        if (entity == null) {
            return;
        }

        // Hides the error text and shows the list and the reply entry, the reverse of
        // showErrorView.
        deleteView.setVisibility (View.GONE);
        recyclerView.setVisibility (View.VISIBLE);
        writeReplyView.setVisibility (View.VISIBLE);

        // A new adapter is made on every call, bound to the current entity. Its callbacks give it
        // this activity's loading indicator, reply entry and delete confirmation.
        adapter = new MomentsAdapter(this, entity, new MomentsAdapter.MomentsListener() {
            @Override
            public void hideLoading() {
                MomentDetailActivity.this.hideLoading();
            }

            @Override
            public void showLoading() {
                MomentDetailActivity.this.showLoading(getString (R.string.loading));
            }

            @Override
            public void onReplyClick() {
                // Reuses the reply entry's click handler, so both paths open the same reply
                // screen.
                writeReplyView.performClick();
            }

            @Override
            public void onDeleteSuccess() {
                if (entity != null) {
                    // Posts a KIND_DELETED record carrying the moment on the default EventBus
                    // before closing. With no entity, the screen still closes.
                    EventBus.getDefault().post(new MomentsRecord(MomentsRecord.KIND_DELETED, entity));
                }
                finish();
            }

            @Override
            public void onDeleteClick() {
                // The confirmation offers a cancel button with colour 0 and a delete button in the
                // red colour resource.
                DialogBuilder.getInstance().show(MomentDetailActivity.this, null, getString(R.string.delete_confirm),
                        getString(R.string.cancel), 0, getString (R.string.delete), ContextCompat.getColor(
                                MomentDetailActivity.this, R.color.RedColor),
                        new DialogBuilder.DialogListener() {
                            @Override
                            public void onClick(int which) {
                                // Only a result of 1 starts the delete; any other value does
                                // nothing here.
                                if(which == 1){
                                    adapter.deleteMoment(entity);
                                }
                            }
                        });
            }
        });
        recyclerView.setAdapter (adapter);
    }

    public void bindClicks() {
        findViewById(R.id.backImageView).setOnClickListener(this);

        writeReplyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MomentDetailActivity.this, PopReplyActivity.class);

                Bundle bundle = new Bundle();
                // The moment is nested as a Parcelable under "data" inside a bundle that is itself
                // put under "data", the same layout onCreate reads back.
                bundle.putParcelable("data", entity);
                intent.putExtra("data", bundle);

                startActivity(intent);
                // Below Android 14 the opening animation is replaced by zero animations; from
                // Android 14 on, this call is skipped.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    overridePendingTransition(0, 0);
                }
            }
        });
    }

    public void initViews() {
        deleteView = (ASWTextView) findViewById(R.id.deleteTV);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);

        writeReplyView = (ASWTextView) findViewById(R.id.writeReplyTV);
    }

    public final void showErrorView (String error) {
        // The delete text view doubles as the error display, and the list and reply entry are
        // hidden while it shows.
        deleteView.setText (error);

        deleteView.setVisibility (View.VISIBLE);
        recyclerView.setVisibility (View.GONE);
        writeReplyView.setVisibility (View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.backImageView) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            infoKey = intent.getStringExtra("info_key");

            Bundle bundle = getIntent().getBundleExtra("data");
            if (bundle != null) {
                entity = bundle.getParcelable("data");
            }
        }

        // An empty key with no moment leaves nothing to show, so the screen closes before any
        // layout is set.
        if(TextUtils.isEmpty (infoKey) && entity == null) {
            finish ();
            return;
        }

        setContentView(R.layout.activity_moment_detail);

        // Pads the root by the system bar insets, so content is not drawn under the status or
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.parent), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        // initViews must run before setupAdapter or fetchDetail, since both use the view fields it
        // fills.
        initViews();
        bindClicks();

        // The check above guarantees entity is non-null on this path, so entity.infoKey can be
        // read after the list is built.
        if (TextUtils.isEmpty(infoKey)) { // 没有 infoKey 时直接展示传入的数据
            setupAdapter ();
            infoKey = entity.infoKey;
        } else {
            showLoading(getString (R.string.loading));

            fetchDetail ();
        }
    }
}
