/*
 * Lets the user pick one entry from a dictionary list that may have several levels. The "type"
 * extra chooses what is listed and sets the title. Each level's list is fetched through
 * RequestManager, or built from LocaleResources for "language3", and is cached in levelCache under
 * index level-1. Tapping an entry either loads the next level with that entry's id as parentId,
 * or, on an end level, records the entry and finishes. onDestroy then posts the recorded choice as
 * a ProfileItem on the EventBus. A search box filters the current level's cached list by name, and
 * busy blocks filtering while a load or a list swap is under way.
 */
package com.zendatec.sweetalk.personal;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.recyclerview.widget.RecyclerView;

import app.util.TextUtil;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWEditText;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWLinearLayoutManager;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.personal.GetDictionaryInvokeItem.Dictionary;

import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;

import app.country.LocaleResources;

import androidx.core.graphics.Insets;

import java.util.ArrayList;

import toast.ToastUtils;
import userprofile.ProfileItem;
import app.callback.RequestCallback;

public class DictionaryActivity extends SlideActivity {
    /**
     * Caller-supplied value that is echoed back in the ProfileItem posted from onDestroy.
     */
    public int code;
    /**
     * Id of the entry whose children are listed. It starts from the parent_id extra (default 0)
     * and is replaced by the tapped entry's id, parsed with toIntOrZero, when drilling down.
     */
    public int parentId;
    /**
     * 1-based depth of the list on screen. The list for level n is cached at index n-1, so level 3
     * reads levelCache.get(2).
     */
    public int level;
    /**
     * Passed unchanged into every GetDictionaryInvokeItem request.
     */
    public int isAll;
    public String type;
    public String valueKey;
    /**
     * Set only for the language and country types. It goes to the adapter together with valueKey,
     * which stays null for all other types.
     */
    public boolean idEnabled = false;

    public View navLayout;
    public View searchLayout;

    public ASWTextView titleText, cancelSearchText;
    public ASWImageView searchImage, clearSearchImage;

    public ASWEditText searchEdit;
    public RecyclerView recyclerView;
    public ASWLinearLayoutManager layoutManager;
    /**
     * Reused buffer of search matches, cleared and refilled on each non-empty query and handed to
     * the adapter as is.
     */
    public ArrayList<Dictionary> filteredList = new ArrayList<>();
    public DictionaryAdapter adapter;

    /**
     * 1 marks the shown list as the last level, so a tap returns the entry; 0 means a tap loads
     * children. Server lists take it from isEnd.
     */
    public int mode;
    /**
     * Entry picked on the last level; onDestroy posts a result only when this is non-null.
     */
    public Dictionary selected;
    /**
     * One list per depth, keyed by level-1, so going back and searching both need no new request.
     */
    public SparseArray<ArrayList<Dictionary>> levelCache = new SparseArray<>();

    // loading
    public View pageLoadingLayout;
    public ASWImageView pageLoadingImage;
    public View contentLayout;

    /**
     * Schedules and cancels loadingRunnable for the delayed loading indicator.
     */
    public Handler handler = new Handler();

    /**
     * True while a list is loading or being swapped; filterList does nothing while it is set.
     */
    public boolean busy;

    private void initViews() {
        contentLayout = findViewById(R.id.contentLL);
        pageLoadingImage = (ASWImageView) findViewById(R.id.pageLoadingIV);
        pageLoadingLayout = findViewById(R.id.pageLoadingLL);

        titleText = (ASWTextView) findViewById(R.id.middleTextView);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        layoutManager = new ASWLinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);


        searchEdit = (ASWEditText) findViewById(R.id.searchEditText);
        navLayout = findViewById(R.id.navLL);
        searchLayout = findViewById(R.id.searchLL);
        searchImage = (ASWImageView) findViewById(R.id.searchIV);
        // The search icon stays hidden until a list is on screen.
        searchImage.setVisibility(View.GONE);
        clearSearchImage = (ASWImageView) findViewById(R.id.clearSearchIV);
        cancelSearchText = (ASWTextView) findViewById(R.id.cancelSearchTV);

        // Blocks filtering until the first list has been set.
        busy = true;

        Intent intent = getIntent();
        parentId = intent.getIntExtra("parent_id", 0);
        type = intent.getStringExtra("type");
        code = intent.getIntExtra("code", 0);
        // Depth defaults to 1, the top level.
        level = intent.getIntExtra("level", 1);
        isAll = intent.getIntExtra("is_all", 0);

        // Without a type there is nothing to request or title, so the screen closes at once.
        if (type == null) {
            finish();
            return;
        }

        if (type.equals("language") || type.equals("language2")|| type.equals("language3")) {
            titleText.setText(R.string.language_select);
            idEnabled = true;
            valueKey = "country_id";
        } else {
            if (type.equals("country")) {
                titleText.setText(R.string.country);
                idEnabled = true;
                valueKey = "id";
            } else if (type.equals("constellation")) {
                titleText.setText(R.string.constellation);
            } else if (type.equals("age")) {
                titleText.setText(R.string.age);
            } else if (type.equals("industry")) {
                titleText.setText(R.string.industry);
            } else if (type.equals("job")) {
                titleText.setText(R.string.my_job);
            } else if (type.equals("degree")) {
                titleText.setText(R.string.degree);
            }
        }
        if (type.equals("language3")) {
            // this list is built locally instead of being requested
            hideLoading();
            contentLayout.setVisibility(View.VISIBLE);
            searchImage.setVisibility(View.VISIBLE);
            ArrayList<String> mLocaleCodes = LocaleResources.getLocaleCodes();
            ArrayList<String> mAllIds = LocaleResources.getAllIds();
            ArrayList<Integer> mLocaleNameResIds = LocaleResources.getLocaleNameResIds();
            ArrayList<Dictionary> temp = new ArrayList<>();
            // The three LocaleResources lists are read by the same index, so entry i pairs code i
            // with name resource i and id i. The other two lists must be at least as long as the
            // codes list.
            for (int i = 0; i < mLocaleCodes.size(); i++) {
                Dictionary item = new Dictionary();
                item.id = mLocaleCodes.get(i);
                item.name = getString(mLocaleNameResIds.get(i));
                item.subId = mAllIds.get(i);
                item.local = true;
                temp.add(item);
            }
            // A locally built list is a single final level, so a tap returns the entry. It is
            // stored at index 0, the slot for level 1.
            mode = 1;
            levelCache.put(0, temp);
            setAdapter(temp);
            busy = false;
        } else {
            loadData();
        }
    }

    /**
     * Builds a new adapter on every call and replaces the one on the RecyclerView. The success
     * path in loadData calls it only when no adapter exists yet; later lists go through setItems.
     */
    public final void setAdapter(ArrayList<Dictionary> temp) {
        adapter = new DictionaryAdapter(this, temp, mode, idEnabled, valueKey);
        adapter.setListener(new DictionaryAdapter.OnItemSelectListener() {
            @Override
            public void onItemSelected(Dictionary item) {
                // mode 1 is the last level: the selection is returned
                if (mode == 1) {
                    selected = item;
                    finish();
                } else {
                    // Drilling down: level is raised before loadData, so both the request and the
                    // cache slot use the new depth.
                    parentId = TextUtil.toIntOrZero(item.id);
                    level++;
                    loadData();
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private void bindListeners() {
        searchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                // Focuses the box, opens the keyboard and shows the cancel text.
                showSearch();
            }
        });
        cancelSearchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // Clearing the text fires afterTextChanged, which puts back the full cached list
                // of the current level.
                searchEdit.setText("");
                cancelSearchText.setVisibility(View.GONE);
                navLayout.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                filterList(s);
                if (searchEdit.getText().toString().length() > 0) {
                    clearSearchImage.setVisibility(View.VISIBLE);
                } else {
                    clearSearchImage.setVisibility(View.GONE);
                }
            }
        });
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    showSearch();
            }
        });
        clearSearchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setText("");
            }
        });
        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the top level, back closes the screen, 300 ms after asking the keyboard to
                // hide.
                if (level == 1) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 300);
                } else {
                    // Deeper levels step back to the cached parent list without a request. busy is
                    // set first, so the text clear does not filter against the old level. mode is
                    // forced to 0 because any parent level leads further down. For example, from
                    // level 3 this shows levelCache.get(1) as level 2.
                    busy = true;
                    searchEdit.setText("");
                    level--;
                    mode = 0;
                    adapter.setItems(levelCache.get(level - 1), mode);
                    busy = false;
                }
            }
        });
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                // Returning false lets the touch still reach the list for scrolling and taps.
                return false;
            }
        });
    }

    /**
     * An empty query restores the current level's cached list. Otherwise it keeps entries whose
     * lowercased name contains the lowercased query, so "ch" keeps "China" and "Czech". It does
     * nothing while busy, before an adapter exists, or when the level has no cached list.
     */
    private void filterList(CharSequence s) {
        if (busy || adapter == null)
            return;
        if (s == null || s.length() <= 0) {
            if (levelCache.get(level - 1) == null)
                return;
            adapter.setItems(levelCache.get(level - 1), mode);
        } else {
            filteredList.clear();
            ArrayList<Dictionary> temp = levelCache.get(level - 1);
            if (temp == null)
                return;
            String str = s.toString().toLowerCase();
            for (int i = 0; i < temp.size(); i++) {
                Dictionary item = temp.get(i);
                if (item.name.toLowerCase().contains(str))
                    filteredList.add(item);
            }
            adapter.setItems(filteredList, mode);
        }
    }

    private void showSearch() {
        searchEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEdit, 0);
        cancelSearchText.setVisibility(View.VISIBLE);
    }

    /**
     * Focus is cleared first so the focus listener does not reopen the keyboard.
     */
    private void hideKeyboard() {
        searchEdit.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_item);
        final View root = findViewById(R.id.mainView);
        // Pads the root view by the system bar insets so the content sits clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> applyInsets(v, insets));
        // initViews must run first, because bindListeners attaches to the views it looks up.
        initViews();
        bindListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending loading indicator so it cannot run after destruction.
        hideLoading();
        // Posting here means every way of closing reports the choice, but only a tap on an end
        // level sets selected.
        if (selected != null)
            org.greenrobot.eventbus.EventBus.getDefault().post(new ProfileItem(code, selected.id, selected.name));
        if (layoutManager != null) {
            // Releases the MaskImageView of each attached row whose view tag is an ItemViewHolder.
            for (int i = 0, n = layoutManager.getChildCount(); i < n; i++) {
                View child = layoutManager.getChildAt(i);
                Object holder = child != null ? child.getTag() : null;
                if (holder instanceof DictionaryAdapter.ItemViewHolder) {
                    MaskImageView image = ((DictionaryAdapter.ItemViewHolder) holder).iconView;
                    if (image != null)
                        image.release();
                }
            }
        }
    }

    /**
     * Requests the list for the current level and parentId. Search stays disabled and busy stays
     * set until the reply is handled.
     */
    public final void loadData() {
        busy = true;
        searchEdit.setEnabled(false);
        scheduleLoading();
        // Captured so a reply can tell whether the user has moved to another level or parent since
        // the request.
        final int requestLevel = level;
        final int requestParentId = parentId;
        // Cleared while busy, so the old query is dropped without filtering.
        searchEdit.setText("");
        hideKeyboard();
        GetDictionaryInvokeItem invokeItem = new GetDictionaryInvokeItem(type, parentId, level, isAll);
        // Each callback casts its tag to DictionaryActivity and drops replies for a destroyed
        // activity or for a stale request.
        RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(this, invokeItem).setMaxLength(1), new RequestCallback() {

            @Override
            public void onProgress(Object tag, long total, long current, String url) {
            }

            @Override
            public void onFailure(Object tag, boolean fromCache, String errMsg, String url) {
                if (!(tag instanceof DictionaryActivity)) {
                    return;
                }
                DictionaryActivity activity = (DictionaryActivity) tag;
                if (activity.isActivityDestroyed()) {
                    return;
                }
                if (activity.isStale(requestLevel, requestParentId)) {
                    return;
                }
                activity.searchEdit.setEnabled(true);
                activity.busy = false;
                activity.hideLoading();
                // Undoes the level step of a failed drill-down.
                activity.revertLevel(requestLevel);
            }

            @Override
            public void onSuccess(Object tag, ApiResponse result, boolean fromCache, String raw) {
                if (!(tag instanceof DictionaryActivity)) {
                    return;
                }
                DictionaryActivity activity = (DictionaryActivity) tag;
                if (activity.isActivityDestroyed()) {
                    return;
                }
                if (activity.isStale(requestLevel, requestParentId)) {
                    return;
                }
                activity.hideLoading();
                GetDictionaryInvokeItem item = (GetDictionaryInvokeItem) result;
                if (item != null) {
                    if (item.code == ApiResponse.CODE_SUCCESS && item.dictionaries != null) {
                        activity.contentLayout.setVisibility(View.VISIBLE);
                        activity.searchImage.setVisibility(View.VISIBLE);
                        // isEnd from the server decides whether taps on this list return an entry
                        // or load a deeper level.
                        activity.mode = item.isEnd;
                        activity.levelCache.put(activity.level - 1, item.dictionaries);
                        // The first server list creates the adapter; later lists reuse it.
                        if (activity.adapter == null)
                            setAdapter(item.dictionaries);
                        else
                            activity.adapter.setItems(item.dictionaries, activity.mode);
                    } else {
                        // On a server error, shows the dialog text if there is any and steps the
                        // level back.
                        if (item.dialog != null)
                            ToastUtils.show(activity, item.dialog);
                        activity.revertLevel(requestLevel);
                    }
                } else {
                    activity.searchEdit.setEnabled(true);
                    activity.revertLevel(requestLevel);
                }
                // Reached on every success path, including errors, so search and filtering always
                // come back.
                activity.searchEdit.setEnabled(true);
                activity.busy = false;
            }
        });
    }

    /**
     * The indicator appears only if the load takes over 1000 ms. Removing any pending run first
     * keeps a single one queued.
     */
    private void scheduleLoading() {
        handler.removeCallbacks(loadingRunnable);
        handler.postDelayed(loadingRunnable, 1000);
    }

    /**
     * A reply is current only if level and parentId still match the request. If the user has since
     * gone back above the requested level, for example to level 2 after requesting level 3, the
     * load is abandoned, so the loading state is reset here. A stale reply is always ignored.
     */
    private boolean isStale(int requestLevel, int requestParentId) {
        if (level == requestLevel && parentId == requestParentId)
            return false;
        if (level < requestLevel) {
            hideLoading();
            searchEdit.setEnabled(true);
            busy = false;
        }
        return true;
    }

    /**
     * After a failed drill-down, moves level back one step when the previous level's list is
     * cached. A failed request for level 3 with index 1 cached sets level to 2. A level-1 request
     * looks up index -1, so level stays as it is.
     */
    private void revertLevel(int requestLevel) {
        if (levelCache.get(requestLevel - 2) != null)
            level = requestLevel - 1;
    }

    /**
     * Stops the animation and rewinds it to its first frame, so the next start begins there.
     */
    public void hideLoading() {
        handler.removeCallbacks(loadingRunnable);
        if (pageLoadingLayout != null)
            pageLoadingLayout.setVisibility(View.GONE);
        if (pageLoadingImage != null) {
            if (pageLoadingImage.getBackground() instanceof AnimationDrawable) {
                AnimationDrawable drawable = (AnimationDrawable) pageLoadingImage.getBackground();
                drawable.stop();
                drawable.selectDrawable(0);
            }
        }
    }

    /**
     * Runs after the delay set by scheduleLoading and shows the loading layout with its animation.
     */
    public Runnable loadingRunnable = new Runnable() {
        @Override
        public void run() {
            if (pageLoadingLayout != null)
                pageLoadingLayout.setVisibility(View.VISIBLE);
            if (pageLoadingImage != null) {
                AnimationDrawable drawable = (AnimationDrawable) pageLoadingImage.getBackground();
                if (drawable != null)
                    drawable.start();
            }
        }
    };
    /**
     * Sets the padding from the system bar insets and returns the insets unchanged.
     */
    private static WindowInsetsCompat applyInsets(View v, WindowInsetsCompat insets) {
        Insets systemInsets = insets
        .getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
        return insets;
    }
}
