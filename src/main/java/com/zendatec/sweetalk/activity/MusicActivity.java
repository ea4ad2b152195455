/*
 * Shows a searchable list of music entries loaded from the server, and when one is picked it posts
 * a MusicEvent on the default EventBus and closes the screen. onCreate sets the layout, then
 * initViews finds the views and starts the request, then bindListeners wires search, clear, back
 * and list-touch handling. The request callbacks get the activity back as a plain object, so they
 * cast it and reach its private state through the static accessors at the bottom. The isLoading
 * flag is shared by the loader and the filter, so no search runs until a response has arrived.
 * musicList keeps the full list, while filteredList holds the matches for the current query.
 */
package com.zendatec.sweetalk.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWLinearLayoutManager;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;

import app.callback.RequestCallback;

import app.download.TextRequestBuilder;
import app.download.ApiResponse;
import app.download.RequestManager;

import toast.ToastUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

import event.MusicEvent;

import music.MusicAdapter;
import music.MusicModel;
import music.MusicResponse;

public class MusicActivity extends SlideActivity {

    // search
    private EditText searchEditText;
    private ASWImageView clearImageView;

    /**
     * Full server list with a "no music" entry at index 0; each filter pass reads from it and
     * never writes to it.
     */
    private ArrayList<MusicModel> musicList;

    private RecyclerView recyclerView;

    private ASWLinearLayoutManager layoutManager;

    private MusicAdapter adapter;

    /**
     * Reused for every non-empty query: it is cleared first, refilled with the matches, and then
     * passed to the adapter.
     */
    private ArrayList<MusicModel> filteredList = new ArrayList<>();

    private ASWTextView titleTextView;

    /**
     * True from initViews until either request callback runs; while it is true, filterMusic
     * ignores every text change.
     */
    private boolean isLoading;

    private void bindListeners() {

        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This also runs on the programmatic clear from clearImageView, which restores the
                // full list.
                filterMusic(s);

                if (searchEditText.getText().toString().length() > 0) {
                    clearImageView.setVisibility(View.VISIBLE);
                } else {
                    clearImageView.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        clearImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                searchEditText.setText("");
                clearImageView.setVisibility(View.GONE);
            }
        });
        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                closeScreen();
            }
        });
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                closeKeyboard();
                // Returning false leaves the touch to the list for scrolling and item clicks;
                // hiding the keyboard is the only side effect.
                return false;
            }
        });
    }

    private void initViews() {

        titleTextView = findViewById(R.id.middleTextView);
        titleTextView.setText(R.string.music);

        recyclerView = findViewById(R.id.recyclerview);

        findViewById(R.id.searchLLayout).setVisibility(View.VISIBLE);
        isLoading = true;

        searchEditText = findViewById(R.id.searchEditText);
        clearImageView = findViewById(R.id.search_close_iv);

        // The request starts before bindListeners, so the setText("") inside loadMusicList fires
        // before any text watcher is attached.
        loadMusicList();
    }

    private void loadMusicList() {

        isLoading = true;
        // Disabled until a response arrives; both callbacks enable it again.
        searchEditText.setEnabled(false);
        showLoading(getString(R.string.loading));

        searchEditText.setText("");

        closeKeyboard();

        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, new MusicResponse())
                .setMaxLength(0), new RequestCallback() {

            @Override
            public void onFailure(Object obj, boolean isFromCache, String errorInfo, String url) {
                // The activity comes back as obj; each callback checks its type and whether it is
                // destroyed before touching any view.
                if (obj instanceof MusicActivity) {
                    MusicActivity a = (MusicActivity) obj;

                    if (a.isActivityDestroyed()) return;

                    getSearchEditText(a).setEnabled(true);
                    setIsLoading(a, false);

                    a.hideLoading();

                }
            }

            @Override
            public void onProgress(Object obj, long totalBytes, long downloadedBytes,
                                   String url) {

            }

            @Override
            public void onSuccess(Object obj, ApiResponse rs, boolean isFromCache, String raw) {
                if (obj instanceof MusicActivity) {
                    MusicActivity a = (MusicActivity) obj;

                    if (a.isActivityDestroyed()) return;

                    a.hideLoading();

                    MusicResponse listResponse = (MusicResponse) rs;

                    // Only code 2000 builds the list; any other code shows the server message if
                    // one is present, and a null response only ends the loading state.
                    if (listResponse != null && 2000 == listResponse.code) {
                        // The adapter is built only on the first successful load; a later success
                        // that finds an adapter already in place leaves the shown list unchanged.
                        if (getAdapter(a) == null) {

                            // leading entry for choosing no music
                            MusicModel noMusicItem = new MusicModel();
                            noMusicItem.name = getResources().getString(R.string.no_music);
                            noMusicItem.clickable = false;

                            // The entry is inserted into the response list itself, which becomes
                            // musicList, so it takes part in name filtering like any other item.
                            listResponse.items.add(0, noMusicItem);

                            setMusicList(a, listResponse.items);

                            setLayoutManager(a, new ASWLinearLayoutManager(a));
                            getLayoutManager(a).setOrientation(RecyclerView.VERTICAL);
                            getRecyclerView(a).setLayoutManager(getLayoutManager(MusicActivity.this));

                            setAdapter(a, new MusicAdapter(a, getMusicList(a), new MusicAdapter.Listener() {

                                @Override
                                public void onMusicClick(MusicModel model) {
                                    // The chosen model goes to whoever subscribes to MusicEvent,
                                    // and the screen then closes through closeScreen with its
                                    // delay.
                                    EventBus.getDefault().post(new MusicEvent(model));
                                    requestClose(MusicActivity.this);
                                }
                            }));


                            getRecyclerView(a).setAdapter(getAdapter(a));
                        }
                    } else if (listResponse != null) {

                        if (listResponse.message != null) {
                            ToastUtils.show(a, listResponse.message);
                        }
                    }

                    // This runs for a 2000 response, another code and a null response alike, so
                    // the search box always comes back after any reply.
                    getSearchEditText(a).setEnabled(true);
                    setIsLoading(a, false);
                }
            }
        });
    }

    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
    }

    /**
     * Example: with names "No music", "Rain" and "Brain", the query "RAIN" is lowercased to "rain"
     * and keeps "Rain" and "Brain"; empty text hands the full musicList back. resetFilter runs
     * before every pass.
     */
    private void filterMusic(CharSequence charSeq) {
        if (isLoading) return;

        if (adapter == null) return;

        if (adapter != null) {
            adapter.resetFilter();
        }

        if (charSeq != null && charSeq.length() > 0) {
            filteredList.clear();

            if (musicList == null) return;

            String query = charSeq.toString().toLowerCase();

            MusicModel item;
            for (int i = 0; i < musicList.size(); i++) {
                item = musicList.get(i);
                // Every item needs a non-null name, since it is lowercased without a check.
                if (item.name.toLowerCase().contains(query)) {
                    filteredList.add(item);
                }
            }
            adapter.setItems(filteredList);
        } else {
            if (musicList == null) return;
            adapter.setItems(musicList);
        }
    }

    private void closeScreen() {
        // The adapter is released and the keyboard hidden at once, but finish is posted for 300 ms
        // later on a new Handler.
        if (adapter != null) adapter.release();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                finish();
            }
        }, 300);
    }

    @Override
    public void onBackPressed() {
        // Back goes through closeScreen instead of the default finish, so the adapter release and
        // keyboard hide run first.
        closeScreen();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // closeScreen also calls release, so a screen closed through it reaches release on both
        // paths.
        if (adapter != null) adapter.release();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance finishes at once, with no layout set, instead of rebuilding the
        // screen.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_music);
        initViews();
        bindListeners();
    }


    /**
     * These static accessors let the request callbacks, which only receive the activity as an
     * Object, read and write its private fields after casting.
     */
    public static MusicAdapter getAdapter(MusicActivity activity) {
        return activity.adapter;
    }

    public static MusicAdapter setAdapter(MusicActivity activity, MusicAdapter adapter) {
        activity.adapter = adapter;
        return adapter;
    }

    public static ArrayList getMusicList(MusicActivity activity) {
        return activity.musicList;
    }

    public static ArrayList setMusicList(MusicActivity activity, ArrayList musicList) {
        activity.musicList = musicList;
        return musicList;
    }

    public static ASWLinearLayoutManager getLayoutManager(MusicActivity activity) {
        return activity.layoutManager;
    }

    public static ASWLinearLayoutManager setLayoutManager(MusicActivity activity, ASWLinearLayoutManager layoutManager) {
        activity.layoutManager = layoutManager;
        return layoutManager;
    }

    public static RecyclerView getRecyclerView(MusicActivity activity) {
        return activity.recyclerView;
    }

    public static void requestClose(MusicActivity activity) {
        activity.closeScreen();
    }

    public static EditText getSearchEditText(MusicActivity activity) {
        return activity.searchEditText;
    }

    /**
     * Returns the value passed in, not the previous one.
     */
    public static boolean setIsLoading(MusicActivity activity, boolean isLoading) {
        activity.isLoading = isLoading;
        return isLoading;
    }

    public static void onSearchTextChanged(MusicActivity activity, CharSequence text) {
        activity.filterMusic(text);
    }

    public static ASWImageView getClearImageView(MusicActivity activity) {
        return activity.clearImageView;
    }

    public static void onListTouched(MusicActivity activity) {
        activity.closeKeyboard();
    }
}
