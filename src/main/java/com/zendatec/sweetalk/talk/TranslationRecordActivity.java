/*
 * Shows a paged list of translation records filtered by type_id, reading 20 rows at a time from
 * ChatDao on APP.threadPool and handing each result back on the UI thread. onCreate finds the
 * views and then requests the first page, and scrolling to the last item requests the next one.
 * requestLoadData allows one load at a time through isLoadData and stamps each load with
 * loadGeneration, so a result that arrives after a delete has reset the list is dropped.
 * LoadDataTask2 then clears the flag, creates the adapter on first use and appends the rows. A
 * manage toggle puts the adapter into selection mode, where select-all and a confirmed delete
 * remove rows and their cached audio files, and the list then reloads from page one.
 */
package com.zendatec.sweetalk.talk;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.db.ChatDao;
import app.popup.DialogBuilder;
import app.util.FileUtils2;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWLinearLayoutManager;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import androidx.core.content.ContextCompat;

import androidx.core.graphics.Insets;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Future;

public class TranslationRecordActivity extends SlideActivity {
    public ASWTextView selectAllTextView;
    public ASWTextView deleteTextView;
    public ASWTextView rightTextView;
    /**
     * Serves the paged reads on a pool thread and the deletes on the UI thread.
     */
    public ChatDao recordStore = new ChatDao();
    public TranslationRecordAdapter adapter;
    public LinearLayout selectLayout;
    public RecyclerView recyclerView;
    public LinearLayoutManager firstLayoutManager;
    /**
     * Cleared when a page returns fewer than 20 rows, which stops both scroll triggers; a delete
     * sets it back to true.
     */
    public boolean hasMoreData = true;
    public boolean isLoadData = false;
    public Future<?> loadTask = null;
    /**
     * 1-based page counter that loadMoreMyTalkHistory turns into a row offset, so page 3 reads
     * from offset 40.
     */
    public int pageIndex = 1;
    /**
     * Filter passed to getTranslations; it is 0 when the launching intent has no "type_id" extra.
     */
    public int type_id = 0;
    /**
     * Bumped by each delete; a load whose captured value no longer matches is ignored when its
     * result arrives.
     */
    private int loadGeneration = 0;

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_translation_record);
        // Pads the root by the system bar insets so the list is not drawn under the status or
        // navigation bar; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rootLL), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        type_id = getIntent().getIntExtra("type_id",0);

        // initViews has to run first because setupAdapter, reached from the first load, uses
        // recyclerView, rightTextView and selectLayout found there.
        initViews();
        requestLoadData();
    }

    /**
     * Runs directly on the UI thread from requestLoadData rather than being submitted to a pool;
     * clearing isLoadData is what lets the next scroll start another load.
     */
    public class LoadDataTask2 implements Runnable {
        public final ArrayList list;

        public LoadDataTask2(final ArrayList list) {
            this.list = list;
        }

        @Override
        public void run() {
            if (isActivityDestroyed()) {
                return;
            }
            isLoadData = false;

            // Reached even for a null or empty list, so the adapter and the manage button exist
            // after the first load whatever it returned.
            setupAdapter();

            if (adapter != null && list != null) {
                adapter.appendRecords(list);
            }
        }
    }

    /**
     * Does work only on its first call: it builds the vertical layout manager and the adapter and
     * wires the manage toggle, and every later call returns without change.
     */
    public void setupAdapter() {
        if (adapter == null) {
            firstLayoutManager = new ASWLinearLayoutManager(this);
            firstLayoutManager.setOrientation(RecyclerView.VERTICAL);
            this.recyclerView.setLayoutManager(firstLayoutManager);

            // The adapter reports row taps here so the delete label and the select-all state
            // follow the selection.
            adapter = new TranslationRecordAdapter(this, new TranslationRecordAdapter.SelectionListener() {
                @Override
                public void onSelectionChanged() {
                    updateActionButtons();
                }
            });
            this.recyclerView.setAdapter(adapter);

            rightTextView.setText(R.string.manage);
            rightTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapter == null) return;

                    // Leaving manage mode only hides the bar; the old selection is cleared when
                    // the mode is entered again.
                    if (adapter.selectionMode) { // 取消管理
                        adapter.selectionMode = false;
                        rightTextView.setText(R.string.manage);
                        selectLayout.setVisibility(View.GONE);
                    } else { // 管理
                        adapter.selectionMode = true;
                        rightTextView.setText(R.string.cancel);
                        adapter.clearSelection();
                        selectLayout.setVisibility(View.VISIBLE);

                        updateActionButtons();
                    }

                    // Full rebind so every row redraws for the new mode.
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void initViews() {
        ((ASWTextView) findViewById(R.id.middleTextView)).setText(R.string.translation_record);

        recyclerView = findViewById(R.id.recyclerView);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The load fires when at least one child is laid out, more data may exist, and the
                // last visible position is the last item, e.g. 20 items with position 19 visible
                // requests the next page; repeated triggers are absorbed by isLoadData.
                int lastVisibleItemPosition = firstLayoutManager.findLastVisibleItemPosition();
                if (firstLayoutManager.getChildCount() > 0 &&
                        hasMoreData &&
                        lastVisibleItemPosition >= firstLayoutManager.getItemCount() - 1 &&
                        firstLayoutManager.getItemCount() >= firstLayoutManager.getChildCount()) {
                    requestLoadData();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Repeats the same test once scrolling stops, in case the list settled at the
                // bottom without a further onScrolled call.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int lastVisibleItemPosition = firstLayoutManager.findLastVisibleItemPosition();
                    if (firstLayoutManager.getChildCount() > 0 &&
                            hasMoreData &&
                            lastVisibleItemPosition >= firstLayoutManager.getItemCount() - 1 &&
                            firstLayoutManager.getItemCount() >= firstLayoutManager.getChildCount()) {
                        requestLoadData();
                    }
                }
            }
        });

        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        selectLayout = findViewById(R.id.selectLL);
        selectAllTextView = findViewById(R.id.selectAllTV);
        selectAllTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing first and refilling only when select-all is not yet highlighted makes a
                // second tap deselect everything; updateActionButtons then sets the highlight.
                adapter.selectedRecords.clear();
                if (!selectAllTextView.isSelected()) {
                    adapter.selectedRecords.addAll(adapter.records);
                }

                updateActionButtons();
                adapter.notifyDataSetChanged();
            }
        });

        deleteTextView = findViewById(R.id.deleteTV);
        deleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogBuilder.getInstance().show(TranslationRecordActivity.this, null,
                        TranslationRecordActivity.this.getString(R.string.delete_confirm),
                        TranslationRecordActivity.this.getString(R.string.cancel), 0,
                        TranslationRecordActivity.this.getString(R.string.incinerate),
                        ContextCompat.getColor(TranslationRecordActivity.this, R.color.RedColor),
                        new DialogBuilder.DialogListener() {
                            @Override
                            public void onClick(int which) {
                                if (which == 1) {
                                    // For each selected record, deletes its row by id and, when it
                                    // has an audio file name, removes that file from the app cache
                                    // folder.
                                    int size = adapter.selectedRecords.size();
                                    for (int i = 0; i < size; i++) {
                                        recordStore.deleteTranslation(adapter.selectedRecords.get(i).id);

                                        if (!TextUtils.isEmpty(adapter.selectedRecords.get(i).audioFileName)) {
                                            File pcmFile = new File(APP.getInstance().getCacheFolder(), adapter.selectedRecords.get(i).audioFileName);
                                            if (pcmFile.exists() && pcmFile.isFile()) {
                                                FileUtils2.deleteFile(pcmFile);
                                            }
                                        }
                                    }

                                    // Instead of removing rows in place, the list is rebuilt from
                                    // page 1; bumping loadGeneration drops any load still in
                                    // flight, and clearing isLoadData lets the reload start at
                                    // once.
                                    adapter.selectedRecords.clear();
                                    adapter.clearRecords();
                                    pageIndex = 1;
                                    hasMoreData = true;
                                    loadGeneration++;
                                    isLoadData = false;

                                    updateActionButtons();

                                    requestLoadData();  // 重新加载数据
                                }
                            }
                        });
            }
        });

        rightTextView = findViewById(R.id.rightTextView);
    }

    /**
     * Allows only one load in flight. isLoadData is set here and cleared by LoadDataTask2 or by a
     * delete, both on the UI thread.
     */
    public void requestLoadData() {
        if (isLoadData) {
            return;
        }
        isLoadData = true;

        // Interrupts a worker still running from before a reset.
        if (loadTask != null && !loadTask.isDone()) {
            loadTask.cancel(true);
        }

        // Captured so the UI-thread callback can tell whether a delete happened while the query
        // ran.
        final int generation = loadGeneration;
        loadTask = APP.threadPool.submit(() -> {
            if (isActivityDestroyed()) {
                return;
            }

            // Runs off the UI thread and reads pageIndex and type_id as they are at that moment.
            ArrayList<TranslationRecordEntity> records = loadMoreMyTalkHistory();

            runOnUiThread(() -> {
                if (generation != loadGeneration) {
                    return;
                }
                if(records != null && records.size() > 0) { // 如果完全没结果, 分页不累加上去, 以便下次仍旧刷这页
                    if (records.size() < 20) { // 取到的不到20条, 说明没有更多数据
                        hasMoreData = false;
                    } else {
                        // The page only advances after a full page of 20. A short page instead ends
                        // paging through hasMoreData.
                        pageIndex++;
                    }
                }
                // Called even for a null or empty result so isLoadData is cleared and loading can
                // be retried.
                new LoadDataTask2(records).run();
            });
        });
    }

    /**
     * Example: with 3 records selected, the delete button is enabled and shows the incinerate
     * label followed by "(3)"; with none, it is disabled and shows the plain label.
     */
    public void updateActionButtons() {
        if (adapter.selectedRecords.size() == 0) {
            deleteTextView.setEnabled(false);
            deleteTextView.setText(R.string.incinerate);
        } else {
            deleteTextView.setEnabled(true);
            deleteTextView.setText(getString(R.string.incinerate) + "(" + adapter.selectedRecords.size() + ")");
        }

        // Compares against the loaded records only, so select-all can be highlighted while later
        // pages are still unloaded.
        if (adapter.selectedRecords.size() > 0 && adapter.selectedRecords.size() == adapter.records.size()) {
            selectAllTextView.setSelected(true);
        } else {
            selectAllTextView.setSelected(false);
        }
    }

    private ArrayList<TranslationRecordEntity> loadMoreMyTalkHistory() {
        // Limit 20 and offset (pageIndex - 1) * 20, so page 2 reads rows 20 to 39.
        return recordStore.getTranslations(type_id,20, (pageIndex - 1) * 20);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops a pending load; a task that has not started yet also returns early through its
        // isActivityDestroyed check.
        if (loadTask != null && !loadTask.isDone()) {
            loadTask.cancel(true);
        }
    }
}
