/*
 * Lists the time zones from TimeZoneTable and lets the user filter them by name or GMT offset,
 * then reports the one picked. initViews builds allZones and the adapter, and bindListeners wires
 * the search bar, the back button and list touches. Each text change calls filterZones, which
 * switches the adapter between allZones and filteredZones. A tap stores selectedZone and finishes,
 * and onDestroy posts that choice on the EventBus. Leaving with back posts nothing.
 */
package com.zendatec.sweetalk.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.recyclerview.widget.RecyclerView;

import app.util.TextUtil;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWEditText;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWLinearLayoutManager;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;

import app.country.InfoRecord;
import app.country.TimeZoneTable;

import androidx.core.graphics.Insets;

import java.util.ArrayList;

public class TimeZoneActivity extends SlideActivity {


    public ASWTextView titleTextView;
    public RecyclerView recyclerView;
    public ASWLinearLayoutManager layoutManager;
    public TimeZoneAdapter adapter;

    public View navLayout;
    public View searchLayout;
    public ASWEditText searchEditText;
    public ASWImageView searchImageView;
    public ASWImageView clearSearchImageView;
    public ASWTextView cancelSearchTextView;

    /**
     * Stays null until a row is tapped. onDestroy posts it only when it is set.
     */
    public InfoRecord selectedZone;

    /**
     * Stores the choice before finishing so onDestroy can post it. When hideSoftInput reports the
     * keyboard was active, finishing waits 300 ms.
     */
    private class OnItemClickListener implements TimeZoneAdapter.OnItemClickListener {
        public void onItemClick(InfoRecord item) {
            selectedZone = item;
            if (hideSoftInput()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 300);
            } else {
                finish();
            }
        }
    }

    /**
     * Cleared and refilled on each non-empty search. The adapter shows this list while the search
     * text is non-empty.
     */
    public ArrayList<InfoRecord> filteredZones = new ArrayList<InfoRecord>();
    /**
     * The full list, built once in initViews, and restored whenever the search text is empty.
     */
    public ArrayList<InfoRecord> allZones = new ArrayList<InfoRecord>();

    /**
     * Must run after initViews, because every listener uses the views it looks up.
     */
    private void bindListeners() {
        searchImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search icon swaps the title bar for the search bar and opens the keyboard.
                navLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                showSearchInput();
            }
        });

        cancelSearchTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput();
                // Clearing the text fires afterTextChanged, which restores the full list before
                // the bars are swapped back.
                searchEditText.setText("");
                cancelSearchTextView.setVisibility(View.GONE);
                navLayout.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Filters on every edit. The clear icon shows only while the text is non-empty.
                filterZones(s);

                String key = searchEditText.getText().toString();

                if (key.length() > 0) {
                    clearSearchImageView.setVisibility(View.VISIBLE);
                } else {
                    clearSearchImageView.setVisibility(View.GONE);
                }
            }
        });

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Gaining focus again shows the keyboard and the cancel button.
                if (hasFocus) {
                    showSearchInput();
                }
            }
        });

        clearSearchImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditText.setText("");
            }
        });

        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hideSoftInput()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 300);
                } else {
                    finish();
                }
            }
        });

        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Any touch on the list hides the keyboard. Returning false lets scrolling and
                // clicks still reach the RecyclerView.
                hideSoftInput();
                return false;
            }
        });
    }

    private void initViews() {
        titleTextView = (ASWTextView) findViewById(R.id.middleTextView);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);

        layoutManager = new ASWLinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        navLayout = findViewById(R.id.navLL);
        searchLayout = findViewById(R.id.searchLL);
        searchEditText = (ASWEditText) findViewById(R.id.searchEditText);
        searchImageView = (ASWImageView) findViewById(R.id.searchIV);
        clearSearchImageView = (ASWImageView) findViewById(R.id.clearSearchIV);
        cancelSearchTextView = (ASWTextView) findViewById(R.id.cancelSearchTV);

        titleTextView.setText(R.string.select_time_zone);
        // Each row is read by position: 0 is the id, 1 the GMT offset, 2 the country code and 3
        // the name. Every row therefore needs at least four entries.
        ArrayList<String[]> zones = TimeZoneTable.getZones(getApplicationContext());
        for (int i = 0; i < zones.size(); i++) {
            InfoRecord r = new InfoRecord();
            r.id = TextUtil.toIntOrZero(zones.get(i)[0]);
            r.name = zones.get(i)[3];
            r.countryCode = zones.get(i)[2];
            r.gmtOffset = zones.get(i)[1];
            allZones.add(r);
        }
        adapter = new TimeZoneAdapter(this, allZones);
        adapter.setItemClickListener(new OnItemClickListener());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Clears the search focus and hides the keyboard only when the input method manager reports it
     * is active. The returned flag tells callers whether to delay their finish by 300 ms.
     */
    public final boolean hideSoftInput() {
        searchEditText.clearFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            return true;
        }
        return false;
    }

    /**
     * A null adapter means initViews has not run yet, so nothing happens. A non-empty key is
     * matched case-insensitively as a substring of the name, then of the GMT offset. The else-if
     * adds each item at most once. For example, the key "LON" becomes "lon" and matches a name
     * such as "Europe/London". A null or empty key shows the full list.
     */
    public final void filterZones(CharSequence key) {
        if (adapter == null) {
            return;
        }

        if (key != null && key.length() > 0) {
            filteredZones.clear();
            if (allZones == null) {
                return;
            }
            String lowerCaseKey = key.toString().toLowerCase();
            for (int i = 0; i < allZones.size(); i++) {
                InfoRecord item = allZones.get(i);
                if (item.name.toLowerCase().contains(lowerCaseKey)) {
                    filteredZones.add(item);
                } else if (item.gmtOffset.toLowerCase().contains(lowerCaseKey)) {
                    filteredZones.add(item);
                }
            }
            adapter.setItems(filteredZones);
        } else {
            if (allZones == null) {
                return;
            }
            adapter.setItems(allZones);
        }
    }

    public final void showSearchInput() {
        // Focus is requested before showSoftInput so the keyboard has a focused view to attach to.
        searchEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEditText, 0);

        cancelSearchTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Pads the root view by the system bar sizes and returns the insets unchanged.
     */
    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_zone);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), (v, insets) -> applyWindowInsets(v, insets));

        // initViews runs before bindListeners, because the listeners use the views and the adapter
        // it creates.
        initViews();
        bindListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (selectedZone != null) {
            // The InfoRecord itself is posted, so subscribers receive the chosen zone's id, name,
            // country code and offset.
            org.greenrobot.eventbus.EventBus.getDefault().post(selectedZone);
        }
    }
}
