/*
 * Searches by the text typed into the box when the confirm button is pressed, then shows the
 * matches in a RecyclerView or a "no result" label instead. Tapping follow on a row stores that
 * row's holder and opens a confirmation dialog, and the dialog's callback calls cancelFollow on
 * the stored holder. The adapter reports its own load start and finish, which show and hide the
 * loading indicator, and both request callbacks call finishLoading to end it. onCreate gets the
 * input method manager before the views are built, because every keyboard hide relies on that
 * field.
 */
package com.zendatec.sweetalk.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;

import app.callback.RequestCallback;

import app.download.TextRequestBuilder;
import app.download.ApiResponse;
import app.download.RequestManager;

import ui.YubanAdapter;

import data.YubanSearch;

import app.popup.DialogBuilder;

public class SearchYubanResultActivity extends SlideActivity {

    private EditText searchEditText;

    private ASWImageView clearImageView;
    private ASWButton confirmButton;
    private LinearLayoutManager layoutManager;
    private ASWTextView noResultTextView;
    private RecyclerView recyclerView;


    private YubanAdapter adapter;
    /**
     * The row whose follow button was tapped last; each tap overwrites it, so the dialog always
     * acts on the most recent row.
     */
    private YubanAdapter.Holder holder;
    private InputMethodManager inputMethodManager;

    private void hideKeyboard() {
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
    }

    private void initViews() {

        confirmButton = findViewById(R.id.confirm_button);
        clearImageView = findViewById(R.id.search_close_iv);

        recyclerView = findViewById(R.id.recyclerView);

        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        searchEditText = findViewById(R.id.searchEditText);

        // The hint joins two string resources with a slash.
        searchEditText.setHint(getResources().getString(R.string.seach_id) + "/" + getResources().getString(R.string.mobile_no));

        noResultTextView = findViewById(R.id.noResultTv);


        adapter = new YubanAdapter(this, new YubanAdapter.Listener() {
            @Override
            public void onFollowClick(YubanAdapter.Holder requester) {

                // Stored before the dialog opens, so its callback can still find the row after the
                // listener method has returned.
                holder = requester;

                DialogBuilder.getInstance().show(SearchYubanResultActivity.this, null, getString(R.string.confirm_cancel_follow),
                        getString(R.string.cancel), 0, getString(R.string.ok), 0, new DialogBuilder.DialogListener() {

                            @Override
                            public void onClick(int arg0) {
                                // Only index 1 calls cancelFollow; any other index leaves the
                                // follow state as it was.
                                if (arg0 == 1) {
                                    SearchYubanResultActivity.getHolder(SearchYubanResultActivity.this).cancelFollow();
                                }
                            }
                        });
            }

            @Override
            public void onLoadStarted() {
                showLoading(getString(R.string.loading));
            }

            @Override
            public void onLoadFinished() {
                hideLoading();
            }
        });

        recyclerView.setAdapter(adapter);

    }

    private void bindListeners() {
        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow hides the keyboard and finishes at once, unlike onBackPressed,
                // which adds the 300 ms delay.
                requestHideKeyboard(SearchYubanResultActivity.this);
                finish();
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing only toggles the clear icon; a search runs only from the confirm button.
                if (searchEditText.getText().toString().length() > 0) {
                    clearImageView.setVisibility(View.VISIBLE);
                } else {
                    clearImageView.setVisibility(View.GONE);
                }

            }
        });


        clearImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchEditText.setText("");
                clearImageView.setVisibility(View.GONE);
                // Clearing also hides the no-result label but leaves the current rows in the list.
                noResultTextView.setVisibility(View.GONE);
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String text = searchEditText.getText().toString();

                // Only an empty box is ignored; the text is not trimmed, so "  " is sent as a
                // query.
                if (TextUtils.isEmpty(text)) return;

                // The old rows are cleared and the list shown again, because an earlier empty
                // result may have hidden it.
                adapter.clear();

                noResultTextView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                search(text);
            }
        });


    }

    private void finishWithDelay() {
        hideKeyboard();
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                finish();
            }
        }, 300);
    }

    public void search(String cust_id) {

        // The typed text is the fifth constructor argument; every other argument is a fixed value.
        YubanSearch vo = new YubanSearch(1, "", "", "0", cust_id, "", "", "", "", "",
                "", "0", "0");

        RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(this, vo).setMaxLength(4),
                new RequestCallback() {

                    @Override
                    public void onFailure(Object obj, boolean isFromCache, String errorInfo, String url) {

                        if (obj instanceof SearchYubanResultActivity) {
                            SearchYubanResultActivity a = (SearchYubanResultActivity) obj;
                            if (a.isActivityDestroyed()) return;

                            // On failure only the loading state ends; the list stays cleared and
                            // no message is shown.
                            if (getAdapter(a) != null) getAdapter(a).finishLoading();

                        }
                    }

                    @Override
                    public void onProgress(Object obj, long totalBytes, long downloadedBytes,
                                           String url) {

                    }

                    @Override
                    public void onSuccess(Object obj, ApiResponse rs, boolean isFromCache, String raw) {

                        if (obj instanceof SearchYubanResultActivity) {
                            SearchYubanResultActivity a = (SearchYubanResultActivity) obj;
                            if (a.isActivityDestroyed()) return;

                            // The response comes back as the same YubanSearch type that was sent.
                            YubanSearch vo = (YubanSearch) rs;

                            // If the response is null or has any code other than 2000, neither the
                            // list nor the label changes. An empty list shows the label and hides
                            // the RecyclerView until the next confirm makes it visible again.
                            if (vo != null && vo.code == 2000) {

                                if (vo.list.size() > 0) {
                                    // 有结果
                                    getNoResultTextView(a).setVisibility(View.GONE);
                                    getAdapter(a).setItems(vo.list, true);
                                } else {
                                    // 无结果
                                    getNoResultTextView(a).setVisibility(View.VISIBLE);
                                    getRecyclerView(a).setVisibility(View.GONE);
                                }
                            }

                            // This runs after every success on a live activity, whatever the code
                            // was.
                            if (getAdapter(a) != null) getAdapter(a).finishLoading();
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the superclass has handled back, the keyboard is hidden and finish is posted for
        // 300 ms later.
        finishWithDelay();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance finishes at once, with no layout set.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        setContentView(R.layout.activity_search_custid);
        initViews();
        bindListeners();
    }


    /**
     * The dialog callback and the request callbacks reach private state through these static
     * accessors.
     */
    public static YubanAdapter.Holder getHolder(SearchYubanResultActivity activity) {
        return activity.holder;
    }

    /**
     * Returns the holder passed in.
     */
    public static YubanAdapter.Holder setHolder(SearchYubanResultActivity activity, YubanAdapter.Holder holder) {
        activity.holder = holder;
        return holder;
    }

    public static void requestHideKeyboard(SearchYubanResultActivity activity) {
        activity.hideKeyboard();
    }

    public static EditText getSearchEditText(SearchYubanResultActivity activity) {
        return activity.searchEditText;
    }

    public static ASWImageView getClearImageView(SearchYubanResultActivity activity) {
        return activity.clearImageView;
    }

    public static ASWTextView getNoResultTextView(SearchYubanResultActivity activity) {
        return activity.noResultTextView;
    }

    public static YubanAdapter getAdapter(SearchYubanResultActivity activity) {
        return activity.adapter;
    }

    public static RecyclerView getRecyclerView(SearchYubanResultActivity activity) {
        return activity.recyclerView;
    }
}
