/*
 * Lets the user pick a language from a list, with a search box that narrows the list, and reports
 * the choice once the screen is destroyed. onCreate reads the "is_all_enable" extra. initViews
 * then builds Dictionary entries from LocaleResources and splits them into enabled and disabled
 * groups, and setListeners wires up the search bar, back button and list. Picking a row stores it
 * in selectedDictionary and finishes. onDestroy then posts a ProfileItem with the intent's "code"
 * and the chosen code and name to the default EventBus, and releases row icons. initViews must run
 * before setListeners, because the listeners attach to views that initViews looks up.
 */
package com.zendatec.sweetalk.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWEditText;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWLinearLayoutManager;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.personal.DictionaryAdapter;
import com.zendatec.sweetalk.personal.GetDictionaryInvokeItem;

import app.country.LocaleResources;

import org.greenrobot.eventbus.EventBus;

import userprofile.ProfileItem;

import app.util.ScreenUtils;

import java.util.ArrayList;

public class TranslationLanguageActivity extends SlideActivity {
    public RecyclerView recyclerView;
    public RelativeLayout rootLayout;
    public ASWTextView titleTextView;
    public ASWLinearLayoutManager layoutManager;

    public ASWImageView searchImageView;
    public ASWImageView clearSearchImageView;
    public ASWTextView cancelSearchTextView;
    public View navLayout;
    public View searchLayout;
    public ASWEditText searchEditText;

    public DictionaryAdapter languageAdapter;
    public String countryKey;
    /**
     * Taken from the "code" extra (0 if absent) and copied unchanged into the posted ProfileItem.
     */
    public int requestCode;

    /**
     * Stays null until a row is picked; onDestroy posts a result only when it is set, so leaving
     * through the back button posts nothing.
     */
    public GetDictionaryInvokeItem.Dictionary selectedDictionary;

    /**
     * Holds the enabled entries, then one marker entry whose fields are all null, then the
     * disabled entries; the list goes back to this whenever the search text is empty.
     */
    public ArrayList<GetDictionaryInvokeItem.Dictionary> allItems = new ArrayList<GetDictionaryInvokeItem.Dictionary>();
    public ArrayList<GetDictionaryInvokeItem.Dictionary> enabledItems = new ArrayList<GetDictionaryInvokeItem.Dictionary>();
    public ArrayList<GetDictionaryInvokeItem.Dictionary> disabledItems = new ArrayList<GetDictionaryInvokeItem.Dictionary>();
    /**
     * The same list object is refilled on each non-empty search and handed to the adapter.
     */
    public ArrayList<GetDictionaryInvokeItem.Dictionary> searchResults = new ArrayList<GetDictionaryInvokeItem.Dictionary>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        boolean is_all_enable = intent.getBooleanExtra("is_all_enable", false);
        setContentView(R.layout.activity_translation_language);
        // Each time insets are dispatched, this replaces the root padding with the system bar
        // insets, overriding the padding initViews set from ScreenUtils.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rootRL), (v, insets) -> applyWindowInsets(v, insets));

        initViews(is_all_enable);
        setListeners();
    }



    private void setListeners() {
        //search
        searchImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the title bar for the search bar, then focuses the input and raises the
                // keyboard.
                getNavLayout(TranslationLanguageActivity.this).setVisibility(View.GONE);
                getSearchLayout(TranslationLanguageActivity.this).setVisibility(View.VISIBLE);
                showSearchInput();
            }
        });
        cancelSearchTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text here also fires the watcher, which puts the full list back
                // before the bars are swapped back.
                hideKeyboard();
                getSearchEditText(TranslationLanguageActivity.this).setText("");
                getCancelSearchTextView(TranslationLanguageActivity.this).setVisibility(View.GONE);
                getNavLayout(TranslationLanguageActivity.this).setVisibility(View.VISIBLE);
                getSearchLayout(TranslationLanguageActivity.this).setVisibility(View.GONE);
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every edit, including the setText("") calls from clear and cancel, so
                // emptying the box always restores allItems; the clear icon shows only while the
                // text is non-empty.
                filterDictionaries(TranslationLanguageActivity.this, editable);
                if (getSearchEditText(TranslationLanguageActivity.this).getText().toString().length() > 0) {
                    getClearSearchImageView(TranslationLanguageActivity.this).setVisibility(View.VISIBLE);
                } else {
                    getClearSearchImageView(TranslationLanguageActivity.this).setVisibility(View.GONE);
                }
            }
        });

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    // Focus gained by tapping the field brings the keyboard and the cancel button
                    // back after hideKeyboard cleared them.
                    showSearchInput();
                }
            }
        });

        clearSearchImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getSearchEditText(TranslationLanguageActivity.this).setText("");
            }
        });

        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getSearchEditText(TranslationLanguageActivity.this).getWindowToken(), 0);

                // Only the hide request runs at once; finish is posted to run 300 ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 300);
            }
        });

        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Any touch on the list dismisses the keyboard; returning false leaves the touch
                // to the RecyclerView, so scrolling and row taps still work.
                hideKeyboard();
                return false;
            }
        });

    }

    private void showSearchInput() {
        // Focus is requested first, because showSoftInput acts on the view that holds input focus.
        searchEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEditText, 0);
        cancelSearchTextView.setVisibility(View.VISIBLE);
    }

    public final void initViews(boolean is_all_enable) {
        titleTextView = (ASWTextView) findViewById(R.id.middleTextView);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        rootLayout = findViewById(R.id.rootRL);
        // Pads the root by the status bar and navigation bar heights until the insets listener
        // sets its own padding.
        rootLayout.setPadding(0, ScreenUtils.getStatusBarHeightCompat(this), 0, ScreenUtils.getNavigationBarHeightCompat(this));

        layoutManager = new ASWLinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        //search
        navLayout = findViewById(R.id.navLL);
        searchLayout = findViewById(R.id.searchLL);
        searchImageView = (ASWImageView) findViewById(R.id.searchIV);
        clearSearchImageView = (ASWImageView) findViewById(R.id.clearSearchIV);
        cancelSearchTextView = (ASWTextView) findViewById(R.id.cancelSearchTV);
        searchEditText = (ASWEditText) findViewById(R.id.searchEditText);

        Intent intent = getIntent();
        requestCode = intent.getIntExtra("code", 0);
        final String dataType = intent.getStringExtra("type");

        titleTextView.setText(R.string.language_select);

        // Passed unchanged to DictionaryAdapter.
        countryKey = "country_id";
        // Keeps only the language part of the current locale, lower-cased, e.g. "zh-CN" gives
        // "zh".
        String currentLang = LocaleResources.getCurrentLocale().split("-")[0].toLowerCase();
        ArrayList<String> internationalCodes = null;
        ArrayList<String> internationalIds = null;
        ArrayList<Integer> nameRes = null;

        // A "type" of "image" (any case) uses short codes, top ids and language names; a missing
        // or other type uses full locale codes, all ids and locale names. The three lists are read
        // by the same index, so they must match in order and length, since the loop is bounded
        // only by the code list.
        if (!TextUtils.isEmpty(dataType) &&
                dataType.equalsIgnoreCase("image")) {
            internationalCodes = LocaleResources.getShortLocaleCodes();
            internationalIds = LocaleResources.getTopIds();
            nameRes = LocaleResources.getLanguageNameResIds();
        } else {
            internationalCodes = LocaleResources.getLocaleCodes();
            internationalIds = LocaleResources.getAllIds();
            nameRes = LocaleResources.getLocaleNameResIds();
        }

        for (int i = 0; i < internationalCodes.size(); i++) {
            GetDictionaryInvokeItem.Dictionary dictionary = new GetDictionaryInvokeItem.Dictionary();
            dictionary.code = internationalCodes.get(i);
            dictionary.name = getString(nameRes.get(i));
            dictionary.id = internationalIds.get(i);

            String lang = internationalCodes.get(i).split("-")[0].toLowerCase();
            // An entry is disabled only when is_all_enable is false and its language part does not
            // contain currentLang. With currentLang "zh", "zh-TW" stays enabled, while "en-US"
            // gives "en", "en".indexOf("zh") is -1, and it is disabled. This is a substring test,
            // not equality.
            if (!is_all_enable && lang.indexOf(currentLang) <= -1) {
                dictionary.enabled = false;
                disabledItems.add(dictionary);
            } else {
                dictionary.enabled = true;
                enabledItems.add(dictionary);
            }
        }

        allItems.addAll(enabledItems);
        // The marker goes between the two groups only when at least one entry is disabled; with
        // none, allItems has the same entries as enabledItems.
        if (disabledItems.size() > 0) {
            //add a mark here
            GetDictionaryInvokeItem.Dictionary dictionary = new GetDictionaryInvokeItem.Dictionary();
            dictionary.code = null;
            dictionary.name = null;
            dictionary.id = null;
            allItems.add(dictionary);

            allItems.addAll(disabledItems);
        }
        // The adapter gets allItems and countryKey, plus the constants 1 and true as they stand.
        languageAdapter = new DictionaryAdapter(this, allItems, 1, true, countryKey);
        languageAdapter.setListener(new DictionaryAdapter.OnItemSelectListener() {
            @Override
            public void onItemSelected(GetDictionaryInvokeItem.Dictionary dictionary) {
                // The choice is only stored here; finish leads to onDestroy, which sends it.
                selectedDictionary = dictionary;
                finish();
            }
        });
        recyclerView.setAdapter(languageAdapter);
    }

    private void hideKeyboard() {
        searchEditText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The hide request is sent only while the input method is active for this window.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
    }

    /**
     * An empty or null filter shows allItems, including the marker and disabled entries. Any other
     * text matches names case-insensitively as substrings against enabledItems only, so the marker
     * and disabled entries never appear in search results.
     */
    private void applyFilter(CharSequence filter) {
        if (languageAdapter == null) {
            return;
        }

        if (filter == null || filter.length() <= 0) {
            if (allItems == null) {
                return;
            }
            languageAdapter.setItems(allItems, 1);
            return;
        }

        // The list is cleared in place, so the adapter, which was handed this same list by the
        // last search, sees only the new matches.
        searchResults.clear();

        ArrayList<GetDictionaryInvokeItem.Dictionary> resultArrayList = enabledItems;
        if (resultArrayList == null) {
            return;
        }

        // e.g. filter "EN" becomes "en" and matches both "English" and "French".
        String filterString = filter.toString().toLowerCase();
        for (int i = 0; i < resultArrayList.size(); i++) {
            GetDictionaryInvokeItem.Dictionary item = (GetDictionaryInvokeItem.Dictionary) resultArrayList.get(i);
            if (item.name.toLowerCase().contains(filterString)) {
                searchResults.add(item);
            }
        }
        languageAdapter.setItems(searchResults, 1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The result is posted only after super.onDestroy, and carries requestCode with the chosen
        // code and name.
        if (selectedDictionary != null) {
            ProfileItem profileItem = new ProfileItem(requestCode, selectedDictionary.code, selectedDictionary.name);
            EventBus.getDefault().post(profileItem);
        }

        if (layoutManager != null) {
            // Only the children currently attached to the layout manager are visited; each one
            // whose tag is an ItemViewHolder with an icon has that icon released.
            int childNum = layoutManager.getChildCount();
            for (int i=0; i<childNum; i++) {
                View childView = layoutManager.getChildAt(i);
                if (childView != null) {
                    Object tag = childView.getTag();
                    if (tag != null && tag instanceof DictionaryAdapter.ItemViewHolder) {
                        DictionaryAdapter.ItemViewHolder viewHolder = (DictionaryAdapter.ItemViewHolder)tag;
                        if (viewHolder.iconView != null) {
                            viewHolder.iconView.release();
                        }
                    }
                }
            }
        }
    }

    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()); // 获取系统栏区域的insets
        view.setPadding(insets.left, insets.top, insets.right, insets.bottom); // 为View设置padding，避免与系统栏重叠
        return windowInsets; // 返回insets供后续处理
    }

    /**
     * These static helpers let the anonymous listener classes reach the activity's fields and
     * private methods through the instance they are given; this one stores the dictionary and
     * returns it.
     */
    public static GetDictionaryInvokeItem.Dictionary setSelectedDictionary(TranslationLanguageActivity translationLanguageActivity, GetDictionaryInvokeItem.Dictionary dictionary) { translationLanguageActivity.selectedDictionary = dictionary; return dictionary;
    }

    public static View getNavLayout(TranslationLanguageActivity translationLanguageActivity) { return translationLanguageActivity.navLayout;
    }

    public static View getSearchLayout(TranslationLanguageActivity translationLanguageActivity) { return translationLanguageActivity.searchLayout;
    }

    public static void showSearchInput(TranslationLanguageActivity translationLanguageActivity) { translationLanguageActivity.showSearchInput();
    }

    public static void hideKeyboard(TranslationLanguageActivity translationLanguageActivity) { translationLanguageActivity.hideKeyboard();
    }

    public static ASWEditText getSearchEditText(TranslationLanguageActivity translationLanguageActivity) { return translationLanguageActivity.searchEditText;
    }

    public static ASWTextView getCancelSearchTextView(TranslationLanguageActivity translationLanguageActivity) { return translationLanguageActivity.cancelSearchTextView;
    }

    /**
     * The text watcher routes every edit to applyFilter through here.
     */
    public static void filterDictionaries(TranslationLanguageActivity translationLanguageActivity, CharSequence filter) { translationLanguageActivity.applyFilter(filter);
    }

    public static ASWImageView getClearSearchImageView(TranslationLanguageActivity translationLanguageActivity) { return translationLanguageActivity.clearSearchImageView;
    }
}
