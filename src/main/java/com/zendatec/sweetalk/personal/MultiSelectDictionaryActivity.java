/*
 * Lets the user pick several entries from a server-loaded dictionary list, narrow the list with a
 * search box, and hand back the chosen ids and names. onCreate reads the intent extras, maps the
 * field name to a title, a ProfileFields flag and search keying, then loadDictionary fetches the
 * items. On success the callback stores them and sends message 1 to ActivityHandler, which
 * pre-marks the initial selections, builds the MultiSelectAdapter and wires item clicks. The click
 * handler, the search filter and the send button share items, selectedItems and selectCount. The
 * send button joins the selection and either posts a ProfileItem over EventBus at once or first
 * saves it through SetCustomerInfoRequest.
 */
package com.zendatec.sweetalk.personal;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.moments2.DictionaryRequest;
import app.moments2.SetCustomerInfoRequest;

import app.callback.RequestCallback;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWEditText;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.entities.UserEntity;

import app.country2.ProfileFields;
import app.country2.SelectItem;

import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;

import org.greenrobot.eventbus.EventBus;

import userprofile.ProfileItem;

import toast.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 字典选择器 - 可以多选
 */
public class MultiSelectDictionaryActivity extends SlideActivity {

    public ASWEditText searchEditText;
    /**
     * items holds the full loaded list and is null until a load succeeds; filteredItems is reused
     * for every search result, and the adapter is switched between the two lists instead of being
     * rebuilt.
     */
    public ArrayList<SelectItem> items, filteredItems = new ArrayList<>();
    public MultiSelectAdapter adapter;
    public ASWImageView clearSearchImageView, pageLoadingImageView;
    public ASWTextView titleTextView, cancelSearchTextView;
    public ListView listView;
    /**
     * initialSelectId is a comma-separated id list from the intent; selectedNames and selectedIds
     * are built only when the send button is pressed.
     */
    public String dictionaryType, initialSelectId,selectedNames, selectedIds;
    public String fieldName;
    public int requestCode;
    /**
     * Upper bound on how many items may be chosen; zero or less means no bound, because the click
     * handler checks the bound only when it is above zero.
     */
    public int selectCount = 0;
    public View navLayout, contentLayout;
    public View searchLayout;
    public View searchClickLayout;
    public View pageLoadingLayout;
    /**
     * keyedSearch and idKey are set in initViews for some field names and passed unchanged to
     * MultiSelectAdapter.
     */
    public boolean keyedSearch = false;
    /**
     * When true, the send button posts the selection and finishes without calling the server.
     */
    public boolean isReturnData;
    public String idKey;
    public ProfileFields dictionaryFilter;
    /**
     * Holds the same SelectItem objects as items, so choices made while the list is filtered still
     * apply to the full list; its order is click order, which sets the order of the joined ids and
     * names.
     */
    public List<SelectItem> selectedItems = new ArrayList<>();
    /**
     * True from the start of loadDictionary until a successful response; filterItems ignores input
     * while it is set.
     */
    public boolean isLoading;
    public UserEntity userEntity;
    public ASWButton sendButton;

    /**
     * Created during activity construction, so its messages run on that thread's looper, where
     * touching views is allowed.
     */
    public final ActivityHandler handler = new ActivityHandler(this);

    /**
     * Holds the activity only through a WeakReference, so queued messages do not keep a finished
     * activity alive; what 0 hides the loading view and what 1 sets up the list once data has
     * arrived.
     */
    public static class ActivityHandler extends Handler {
        public final WeakReference<MultiSelectDictionaryActivity> activityRef;

        public ActivityHandler(MultiSelectDictionaryActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MultiSelectDictionaryActivity activity = activityRef.get();
            // The activity may already be collected when a message is handled; the message is then
            // dropped.
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    activity.hideLoading();
                    break;
                case 1:
                    // 已加载数据
                    if (activity.items == null) {
                        return;
                    }
                    if (!TextUtils.isEmpty(activity.initialSelectId)) {
                        // Wrapping both sides in commas makes the check match whole ids only:
                        // "3,12" becomes ",3,12,", so id 1 (",1,") is not matched while id 12
                        // (",12,") is.
                        activity.initialSelectId = "," + activity.initialSelectId + ",";
                        int total = activity.items.size();
                        for (int i = 0; i < total; i++) {
                            if (activity.initialSelectId.indexOf("," + activity.items.get(i).id + ",") > -1) {
                                activity.items.get(i).selected = true;
                                // Pre-selected items go into selectedItems too, so the bound check
                                // and the send button count them.
                                activity.selectedItems.add(activity.items.get(i));
                            }
                        }
                    }
                    // The adapter is created only here, so filterItems does nothing before the
                    // first successful load.
                    activity.adapter = new MultiSelectAdapter(activity.items, activity, activity.keyedSearch, activity.idKey);
                    activity.listView.setAdapter(activity.adapter);
                    activity.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (activity.adapter.getItem(position) != null) {
                                SelectItem selectItem = (SelectItem) activity.adapter.getItem(position);
                                MultiSelectAdapter.ViewHolder viewHolder = (MultiSelectAdapter.ViewHolder) view.getTag();
                                if (activity.selectCount > 0) {
                                    // Once the bound is reached a new item is refused, but an
                                    // already chosen item can still be clicked to deselect it:
                                    // with selectCount 3 and three chosen, a fourth item returns
                                    // early while one of the three is removed.
                                    if (activity.selectedItems.size() >= activity.selectCount && !activity.selectedItems.contains(selectItem)) {
                                        return;
                                    }
                                }
                                if (viewHolder != null) {
                                    // The mark on the clicked row is set from the negated old
                                    // flag, so the row updates without notifying the adapter.
                                    viewHolder.markView.setSelected(!selectItem.selected);
                                }
                                if (selectItem.selected) {
                                    activity.selectedItems.remove(selectItem);
                                } else {
                                    activity.selectedItems.add(selectItem);
                                }
                                // The flag flips only after the list update, so the branch above
                                // reads the old state.
                                selectItem.selected = !selectItem.selected;
                            }
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Posted with a delay by scheduleLoadingDisplay; shows the loading layout and starts the frame
     * animation held as the image view's background.
     */
    public Runnable showLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            if (pageLoadingLayout != null) {
                pageLoadingLayout.setVisibility(View.VISIBLE);
            }
            if (pageLoadingImageView != null) {
                // noinspection ConstantConditions
                AnimationDrawable ad = (AnimationDrawable) pageLoadingImageView.getBackground();
                if (ad != null) {
                    ad.start();
                }
            }
        }
    };

    //创建Handler用于延迟显示加载界面
    public Handler delayHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multi_select);


        // Pads the root view by the system bar insets so content is not drawn under the status and
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), MultiSelectDictionaryActivity::applyWindowInsets);

        isReturnData = getIntent().getBooleanExtra("is_return_data", false);
        fieldName = getIntent().getStringExtra("field_name");
        selectCount = getIntent().getIntExtra("select_count", 0);
        dictionaryType = getIntent().getStringExtra("dictionary_type");
        // Read before initViews runs; that method reads fieldName straight away.
        initialSelectId = getIntent().getStringExtra("select_id");
        requestCode = getIntent().getIntExtra("code",0);

        // Order matters: initViews needs fieldName from the extras, bindListeners needs the views
        // initViews finds, and loadDictionary uses the loading views.
        initViews();
        bindListeners();
        loadDictionary();
    }

    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        // The insets are returned unconsumed so child views still receive them.
        return insets;
    }

    private void initViews() {
        userEntity = new UserEntity();
        contentLayout = findViewById(R.id.contentLL);

        // 加载圈
        pageLoadingImageView = findViewById(R.id.pageLoadingIV);
        pageLoadingLayout = findViewById(R.id.pageLoadingLL);

        titleTextView = findViewById(R.id.middleTextView);
        searchEditText = findViewById(R.id.searchEditText);
        navLayout = findViewById(R.id.navLL);
        searchLayout = findViewById(R.id.searchLL);
        searchClickLayout = findViewById(R.id.searchClickLL);
        clearSearchImageView = findViewById(R.id.clearSearchIV);
        cancelSearchTextView = findViewById(R.id.cancelSearchTV);
        sendButton = findViewById(R.id.sentBtn);
        listView = findViewById(R.id.multiSelectlistView);

        // Each branch picks the title and, for some fields, a filter flag and search keying;
        // "language" and "country" set no filter flag, and an unmatched name leaves every default
        // in place.
        dictionaryFilter = new ProfileFields();
        if(fieldName.equalsIgnoreCase("interest_film")){
            dictionaryFilter.filmId = true;
            titleTextView.setText(R.string.film);
        }else if(fieldName.equalsIgnoreCase("interest_music")){
            dictionaryFilter.musicId = true;
            titleTextView.setText(R.string.music);
        }else if(fieldName.equalsIgnoreCase("interest_play")){
            dictionaryFilter.playId = true;
            titleTextView.setText(R.string.play);
        }else if(fieldName.equalsIgnoreCase("say_language")){
            dictionaryFilter.sayLanguage = true;
            titleTextView.setText(R.string.language);
            keyedSearch = true;
            idKey = "country_id";
        }else if(fieldName.equalsIgnoreCase("language")) {
            titleTextView.setText(R.string.language);
            keyedSearch = true;
            idKey = "country_id";
        }else if(fieldName.equalsIgnoreCase("country")){
            titleTextView.setText(R.string.country);
            keyedSearch = true;
            idKey = "id";
        }else if(fieldName.equalsIgnoreCase("want_go_id")){
            dictionaryFilter.wantGoId = true;
            titleTextView.setText(R.string.want_go_city);
            keyedSearch = true;
            idKey = "id";
        }

    }

    /**
     * Marks loading, schedules the delayed spinner and submits a DictionaryRequest for
     * dictionaryType; each callback checks the target's type and isActivityDestroyed before
     * touching views.
     */
    private void loadDictionary() {
        isLoading = true;
        scheduleLoadingDisplay();
        DictionaryRequest apiRequest = new DictionaryRequest(dictionaryType);
        RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(this, apiRequest).setMaxLength(1), new RequestCallback() {
            @Override
            public void onSuccess(Object target, ApiResponse result, boolean isCache, String raw) {
                if (target instanceof MultiSelectDictionaryActivity) {
                    MultiSelectDictionaryActivity activity = (MultiSelectDictionaryActivity) target;
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    // The spinner is removed for any response; contentLayout is made visible only
                    // when the response code is success.
                    activity.hideLoading();
                    DictionaryRequest response = (DictionaryRequest) result;
                    if (response != null && response.code == ApiResponse.CODE_SUCCESS) {
                        // 加载成功
                        activity.contentLayout.setVisibility(View.VISIBLE);
                        activity.isLoading = false;
                        activity.items = response.items;
                        // Items are stored first, then list setup runs through message 1, which
                        // reads activity.items.
                        activity.handler.sendEmptyMessage(1);
                    }else {
                        if (response != null && response.dialog != null) {
                            ToastUtils.show(activity, response.dialog);
                        }
                    }
                }
            }

            @Override
            public void onProgress(Object target, long total, long current, String url) {

            }

            @Override
            public void onFailure(Object target, boolean isCache, String errorMessage, String url) {
                if (target instanceof MultiSelectDictionaryActivity) {
                    MultiSelectDictionaryActivity activity = (MultiSelectDictionaryActivity) target;
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    // On a network failure only the spinner is removed; no message is shown and
                    // isLoading stays true.
                    activity.hideLoading();
                }
            }
        });
    }

    private void bindListeners() {
        // Touching the list hides the keyboard; returning false lets the list still scroll and
        // take clicks.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });
        // Tapping the search bar swaps the title bar for the search row and opens the keyboard.
        searchClickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navLayout.setVisibility(View.GONE);
                searchClickLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                showSearchKeyboard();
            }
        });

        cancelSearchTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // Clearing the text triggers afterTextChanged, which restores the full list before
                // the search row is hidden.
                searchEditText.setText("");
                cancelSearchTextView.setVisibility(View.GONE);
                navLayout.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);
                searchClickLayout.setVisibility(View.VISIBLE);
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // 根据条件过滤list
                filterItems(s);
                // The clear icon is shown only while the box holds text.
                if (searchEditText.getText().toString().length() > 0) {
                    clearSearchImageView.setVisibility(View.VISIBLE);
                } else {
                    clearSearchImageView.setVisibility(View.GONE);
                }
            }
        });
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showSearchKeyboard();
                }
            }
        });

        // 点击X号清空搜索内容
        clearSearchImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditText.setText("");
            }
        });

        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing is sent when no item is chosen.
                if( selectedItems.size() == 0 ) {
                    return;
                }

                // Rebuilt from scratch on each press, since index 0 overwrites both strings; ids
                // are joined with commas and names with "、". Example: id 4 "Rock" then id 9 "Jazz"
                // give "4,9" and "Rock、Jazz".
                for (int i = 0; i < selectedItems.size(); i++) {
                    if (i == 0) {
                        selectedIds = selectedItems.get(i).id;
                        selectedNames = selectedItems.get(i).name;
                    }else {
                        selectedIds = selectedIds+ "," + selectedItems.get(i).id ;
                        selectedNames = selectedNames + "、" + selectedItems.get(i).name;
                    }
                }

                // Copies the joined strings into the UserEntity field pair that matches fieldName;
                // "language" and "country" set none of them.
                if(fieldName.equalsIgnoreCase("interest_film")){
                    userEntity.film = selectedNames;
                    userEntity.filmId = selectedIds;
                }else if(fieldName.equalsIgnoreCase("interest_music")){
                    userEntity.music = selectedNames;
                    userEntity.musicId = selectedIds;
                }else if(fieldName.equalsIgnoreCase("interest_play")){
                    userEntity.play = selectedNames;
                    userEntity.playId = selectedIds;
                }else if(fieldName.equalsIgnoreCase("say_language")){
                    userEntity.sayLanguage = selectedIds;
                    userEntity.say = selectedNames;
                }else if(fieldName.equalsIgnoreCase("want_go_id")){
                    userEntity.wantGoId = selectedIds;
                    userEntity.wantGo = selectedNames;
                }

                // Both paths send the same ProfileItem with requestCode, so a listener sees one
                // shape whether or not the server was called.
                if(isReturnData) {
                    EventBus.getDefault().post(new ProfileItem(requestCode, selectedIds, selectedNames));
                    finish();
                }else {
                    // 保存设置
                    saveSelection();
                }
            }
        });
    }



    /**
     * Focus is requested first so the input method targets the search box; the cancel text appears
     * along with the keyboard.
     */
    private void showSearchKeyboard() {
        searchEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEditText, 0);

        cancelSearchTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Case-insensitive substring match on each item's name under the default locale; "ro" matches
     * "Rock" and "Euro Pop". Empty or null text restores the full list, and the guards skip all
     * work until data and adapter exist.
     */
    private void filterItems(CharSequence text) {
        if (isLoading) {
            return;
        }

        if (items == null) {
            return;
        }
        if (filteredItems == null) {
            return;
        }
        if (adapter == null) {
            return;
        }
        if (text != null && text.length() > 0) {
            // 有搜索条件，则进行搜索
            filteredItems.clear();
            String searchTarget = text.toString().toLowerCase(Locale.getDefault());
            for (int i = 0; i < items.size(); i++) {
                SelectItem item = items.get(i);
                if (item.name.toLowerCase(Locale.getDefault()).contains(searchTarget)) {
                    filteredItems.add(item);
                }
            }
            // 设置过滤后的list
            adapter.setItems(filteredItems);
        } else {
            // 没有搜索条件，则显示全部项
            adapter.setItems(items);
        }
    }

    /**
     * 延迟显示加载界面
     */
    private void scheduleLoadingDisplay () {
        // Removing first keeps a single pending post on repeated calls; the spinner appears only
        // if loading still runs after 1000 ms.
        delayHandler.removeCallbacks(showLoadingRunnable);
        delayHandler.postDelayed(showLoadingRunnable, 1000);
    }

    /**
     * 移除加载圈，停止Handler
     */
    public void hideLoading() {
        // Cancelling the pending post means a response within the first second never shows the
        // spinner.
        delayHandler.removeCallbacks(showLoadingRunnable);
        if (pageLoadingLayout != null) {
            pageLoadingLayout.setVisibility(View.GONE);
        }
        if (pageLoadingImageView != null) {
            if (pageLoadingImageView.getBackground() instanceof AnimationDrawable) {
                AnimationDrawable loadingMainImgAnimDrawable = (AnimationDrawable) pageLoadingImageView.getBackground();
                loadingMainImgAnimDrawable.stop();
                // Resets the animation to its first frame so it starts clean next time.
                loadingMainImgAnimDrawable.selectDrawable(0);
            }
        }
    }

    private void hideKeyboard() {
        searchEditText.clearFocus();
        InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when the input method reports itself active.
        if (inputMgr.isActive()) {
            inputMgr.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the delayed runnable, then releases the icon views of rows attached to the list
        // at this moment.
        hideLoading();
        if (listView != null) {
            int size = listView.getChildCount();
            for (int i=0;i<size;i++) {
                View view = listView.getChildAt(i);
                if (view != null) {
                    if (view.getTag() instanceof MultiSelectAdapter.ViewHolder) {
                        MultiSelectAdapter.ViewHolder viewHolder = (MultiSelectAdapter.ViewHolder) view.getTag();
                        if ((viewHolder != null) && (viewHolder.iconView != null)) {
                            viewHolder.iconView.release();
                        }
                    }
                }
            }
        }
        super.onDestroy();
    }


    /**
     * Sends userEntity with the dictionaryFilter flags through SetCustomerInfoRequest; success
     * posts the selection and finishes, an error code shows the server's dialog text, and a
     * failure shows the error message.
     */
    private void saveSelection() {
        //显示加载框
        showLoading(getResources().getString(R.string.loading));
        //访问网络保存设置数据
        SetCustomerInfoRequest apiRequest = new SetCustomerInfoRequest(userEntity,dictionaryFilter,"");
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, apiRequest).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object target, ApiResponse result, boolean isCache, String raw) {
                if (target instanceof MultiSelectDictionaryActivity) {
                    MultiSelectDictionaryActivity activity = (MultiSelectDictionaryActivity) target;
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    activity.hideLoading();
                    SetCustomerInfoRequest response = (SetCustomerInfoRequest) result;
                    if (response != null) {
                        if(response.code == ApiResponse.CODE_SUCCESS) {
                            //保存成功后返回信息
                            EventBus.getDefault().post(new ProfileItem(requestCode, selectedIds, selectedNames));
                            activity.finish();
                        } else if (response.dialog != null) {
                            ToastUtils.show(activity, response.dialog);
                        }
                    }
                }
            }

            @Override
            public void onProgress(Object target, long total, long current, String url) {

            }

            @Override
            public void onFailure(Object target, boolean isCache, String errorMessage, String url) {
                if (target instanceof MultiSelectDictionaryActivity) {
                    MultiSelectDictionaryActivity activity = (MultiSelectDictionaryActivity) target;
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    activity.hideLoading();
                    // Unlike a failed dictionary load, a failed save reports its error to the
                    // user.
                    ToastUtils.show(activity,errorMessage);
                }
            }
        });
    }
}
