/*
 * Shows a list of DemandEntity items passed in the launching intent, lets the user pick between a
 * minimum and an optional maximum number of them, and submits the picked ids as one
 * comma-separated string in a DemandSubmitRequest. onCreate reads every intent extra first, then
 * builds the views and listeners only when the list is non-empty; otherwise it closes at once. The
 * inner DemandAdapter counts selections and reports each change through DemandSelectListener,
 * which enables the save button only once the count reaches minCount. Both finishWithTransition
 * and onDestroy clear APP.demandDialogShown.
 */
package com.zendatec.sweetalk.help;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWLinearLayoutManager;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import app.callback.RequestCallback;

import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;

import androidx.core.graphics.Insets;

import java.util.ArrayList;

import od.DemandSelectListener;
import od.DemandSubmitRequest;

public class DemandActivity extends BaseActivity {
    /**
     * Read from the "data" list inside the "data" bundle extra. The adapter holds this same list
     * and flips each item's selected flag in place, and the save handler reads those flags back.
     */
    public ArrayList<DemandEntity> demands;
    /**
     * From "is_show_close", default 1. When positive the close icon shows and onBackAction
     * finishes; at zero or below the icon is invisible and onBackAction does nothing.
     */
    public int showClose = 0;
    /**
     * From "max_count", default 0. It is handed to the adapter, where a value of zero or less sets
     * no upper limit.
     */
    public int maxCount;
    /**
     * From "min_count", default 1; the save button stays disabled while fewer items than this are
     * selected.
     */
    public int minCount;
    /**
     * From "demand_id", default 0, and sent with the selected ids on save.
     */
    public int demandId;

    public ASWTextView titleText;
    public ASWImageView closeImage;
    public ASWButton saveButton;
    public RecyclerView recyclerView;
    public ASWLinearLayoutManager layoutManager;
    public DemandAdapter adapter;

    /**
     * Clears the shared flag before finishing. Below API 34 the fade animations are applied here;
     * on 34 and above onCreate has already set them with overrideActivityTransition.
     */
    private void finishWithTransition() {
        APP.demandDialogShown = false;
        finish();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            this.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    private void bindListeners() {
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithTransition();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(demands != null) {
                    // Collects the selected ids in list order, not the order they were tapped. For
                    // example, if the items have ids 3, 7 and 9 and only 3 and 9 are selected, the
                    // result is "3,9". With nothing selected, the string stays empty.
                    String demandsId = "";
                    for(DemandEntity di : demands) {
                        if(di.selected) {
                            // The first id goes in without a comma; every later one is preceded by
                            // a comma.
                            if(TextUtils.isEmpty(demandsId)) {
                                demandsId += di.id;
                            } else {
                                demandsId += "," + di.id;
                            }
                        }
                    }
                    // Disabling save and showing the loading view stops a second tap from sending
                    // a duplicate request while this one is pending; both callbacks re-enable the
                    // button.
                    saveButton.setEnabled(false);
                    showLoading(getString(R.string.loading));
                    final DemandSubmitRequest request = new DemandSubmitRequest(demandId, demandsId);
                    RequestManager.getInstance().submitUrl(new TextRequestBuilder(DemandActivity.this, request)
                            .setMaxLength(0), new RequestCallback() {
                        @Override
                        public void onSuccess(Object target, ApiResponse response, boolean from_cache, String raw) {
                            // Each callback checks that the target is still a live DemandActivity
                            // before touching its views, so a reply after destruction is dropped.
                            if (target instanceof DemandActivity) {
                                if(((DemandActivity) target).isActivityDestroyed()) {
                                    return;
                                }
                                hideLoading();
                                saveButton.setEnabled(true);
                                DemandSubmitRequest resp = (DemandSubmitRequest) response;
                                if(resp != null) {
                                    // Success, dialog and error-message codes all close the
                                    // screen. A null response or any other code leaves it open
                                    // with save enabled again, so the user can retry.
                                    if(resp.code == ApiResponse.CODE_SUCCESS || resp.code == ApiResponse.CODE_DIALOG || resp.code == ApiResponse.CODE_ERROR_MESSAGE) {
                                        finishWithTransition();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onProgress(Object target, long total,
                                               long current, String url) {}

                        @Override
                        public void onFailure(Object target, boolean fromCache, String reason, String url) {
                            if (target instanceof DemandActivity) {
                                if(((DemandActivity) target).isActivityDestroyed()) {
                                    return;
                                }
                                hideLoading();
                                saveButton.setEnabled(true);
                            }
                        }
                    });
                } else {
                    finishWithTransition();
                }
            }
        });
    }

    private void initViews() {
        titleText = findViewById(R.id.titleTV);
        saveButton = findViewById(R.id.saveBtn);
        closeImage = findViewById(R.id.closeIV);
        recyclerView = findViewById(R.id.recyclerview);
        layoutManager = new ASWLinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter receives maxCount as a value when it is built, so onCreate must read the
        // extras before calling initViews.
        adapter = new DemandAdapter(this, maxCount, demands, new DemandSelectListener() {
            @Override
            public void onCountChanged(int totalCount) {
                // Example with minCount 2: the first selection reports 1 and save stays disabled,
                // the second reports 2 and save becomes enabled, and deselecting one disables it
                // again.
                if(totalCount < minCount) {
                    saveButton.setEnabled(false);
                } else {
                    saveButton.setEnabled(true);
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return windowInsets;
    }

    @Override
    public void onBackAction() {
        // With showClose at zero or below this override does nothing, so the close icon is the
        // only way this method exits.
        if (showClose > 0) {
            finishWithTransition();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 34 the open and close fades are set once here; older versions get them through
        // overridePendingTransition in finishWithTransition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            this.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, R.anim.fade_out, 0);
            this.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, R.anim.fade_in);
        }
        setContentView(R.layout.activity_demand);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), (v, insets) -> applyWindowInsets(v, insets));
        String title = getIntent().getStringExtra("title");
        showClose = getIntent().getIntExtra("is_show_close", 1);
        maxCount = getIntent().getIntExtra("max_count", 0);
        minCount = getIntent().getIntExtra("min_count", 1);
        demandId = getIntent().getIntExtra("demand_id", 0);
        Bundle bundleData = getIntent().getBundleExtra("data");
        if(bundleData != null) {
            demands = bundleData.getParcelableArrayList("data");
        }
        // A missing or empty list closes the screen without building any views, so initViews, the
        // listeners and the adapter only ever run when there are items to show.
        if(demands != null && demands.size() != 0) {
            initViews();
            bindListeners();
            if(title != null) {
                titleText.setText(title);
            }
            if(showClose > 0) {
                closeImage.setVisibility(View.VISIBLE);
            } else {
                closeImage.setVisibility(View.INVISIBLE);
            }
            // Save starts disabled whatever minCount is; it is only checked again when the first
            // tap goes through the listener. So even with minCount 0, saving needs at least one
            // tap.
            saveButton.setEnabled(false);
        } else {
            finishWithTransition();
        }

    }

    @Override
    public void onDestroy() {
        // Clears the flag here as well, so it is reset even when the activity is destroyed without
        // going through finishWithTransition.
        APP.demandDialogShown = false;
        super.onDestroy();
    }



    /**
     * Shares the activity's list object. selectedCount starts at zero and counts only the toggles
     * made through this adapter, not flags that were already set in the list.
     */
    public class DemandAdapter extends RecyclerView.Adapter {
        public LayoutInflater inflater;
        public ArrayList<DemandEntity> demands;
        public int maxCount;
        public int selectedCount;
        public DemandSelectListener listener;

        public DemandAdapter(Context context, int maxCount, ArrayList<DemandEntity> list, DemandSelectListener listener) {
            this.inflater = LayoutInflater.from(context);
            this.demands = list;
            this.maxCount = maxCount;
            this.listener = listener;
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses the same item_demand layout, so a single view type is enough.
            return 1;
        }

        @Override
        public int getItemCount() {
            return demands.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = inflater.inflate(R.layout.item_demand, parent, false);
            return new DemandViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((DemandViewHolder)holder).bind(demands.get(position));
        }

        public class DemandViewHolder extends RecyclerView.ViewHolder {
            public DemandEntity entity;
            public ASWTextView titleText;
            public ASWImageView selectIcon;

            public DemandViewHolder(View view) {
                super(view);
                titleText = view.findViewById(R.id.titleTV);
                selectIcon = view.findViewById(R.id.selectIV);
                // The listener is attached once per holder and acts on whichever entity was bound
                // last, so a recycled holder toggles the item it is showing now.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deselecting always goes through. Selecting is refused when the cap is
                        // reached: with maxCount 2 and two items already selected, tapping a third
                        // returns early, with no icon change and no listener call.
                        if(entity.selected) {
                            selectedCount--;
                            entity.selected = false;
                            selectIcon.setImageResource(R.drawable.ic_unselect);
                        } else {
                            // a positive maxCount caps how many items can be selected
                            if((maxCount > 0) && (selectedCount >= maxCount)) {
                                return;
                            }
                            selectedCount++;
                            entity.selected = true;
                            selectIcon.setImageResource(R.drawable.ic_select);
                        }

                        // Reports the new total only after a toggle has been accepted; a refused
                        // selection returns before reaching this point.
                        if(listener != null) {
                            listener.onCountChanged(selectedCount);
                        }
                    }
                });
            }

            /**
             * Sets the icon from the entity's own flag on every bind, so a recycled row never
             * keeps the previous item's tick.
             */
            public void bind(DemandEntity entity) {
                this.entity = entity;
                titleText.setText(this.entity.title);
                if(entity.selected) {
                    selectIcon.setImageResource(R.drawable.ic_select);
                } else {
                    selectIcon.setImageResource(R.drawable.ic_unselect);
                }
            }
        }
    }


}
