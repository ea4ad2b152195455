/*
 * Shows the messages of one stored translation record in a paged list, and lets the user export
 * the whole record as an HTML page whose upload link can be copied. The record arrives as a
 * parcelable in the launching intent, and without it the screen closes. Page reads and the export
 * both run on the app thread pool through the single loadTask future. Their results come back to
 * the UI thread: page reads through TranslationRecordLoader, which appends rows, and exports
 * through the upload listener, which offers a copy-link dialog. The loading, hasMore and page
 * fields steer when scrolling asks for the next page.
 */
package com.zendatec.sweetalk.talk;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ApiUrls;
import app.db.ChatDao;
import app.download.RequestManager;
import app.download.UploadTask;
import app.callback.UploadListener;
import app.popup.DialogBuilder;
import toast.ToastUtils;
import app.util.FileUtils2;
import app.util.ScreenUtils;
import app.util.TextUtil;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.json.JsonBuilder;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWLinearLayoutManager;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Future;

import org.json.JSONException;

public class TranslationRecordMsgActivity extends SlideActivity {

    public ChatDao chatMessageStore = new ChatDao();
    /**
     * Record being shown, taken from the intent in onCreate; its id keys the store reads, its
     * state picks titles and styles, and its sourceText decides which side a message belongs to.
     */
    public TranslationRecordEntity record;
    public ChatMessageAdapter adapter;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    /**
     * Cleared once a page returns fewer than 50 rows; an empty or null read leaves it set.
     */
    public boolean hasMore = true;
    /**
     * Set by scheduleLoad before a page read is submitted and cleared by TranslationRecordLoader
     * on the UI thread, so it stays true until the page has been shown, even after the background
     * future is done.
     */
    public boolean loading = false;
    /**
     * Shared by page loading and share-file building. A page read waits while an export runs,
     * and an export leaves a pending page read to finish.
     */
    public Future<?> loadTask = null;
    public ASWButton startButton;
    public ASWImageView shareImageView;
    /**
     * One-based number of the next page to read; the row offset is (page-1)*50, so page 3 starts
     * at row 100.
     */
    public int page=1;

    /**
     * Pads the main view by the system bar insets so content is not drawn under the status and
     * navigation bars; the insets are returned as they came so child views still receive them.
     */
    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        Insets decorInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(decorInsets.left, decorInsets.top, decorInsets.right, decorInsets.bottom);
        return windowInsets;
    }
    /**
     * Called by TranslationRecordLoader on the UI thread the first time a page arrives; the
     * adapter is given record.state.
     */
    void initRecyclerView() {
        layoutManager = new ASWLinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ChatMessageAdapter(TranslationRecordMsgActivity.this, record.state);
        recyclerView.setAdapter(adapter);
    }
    /**
     * Runs on the thread pool; the store read happens here and the result is handed to the UI
     * thread, where TranslationRecordLoader turns it into rows.
     */
    private void loadRecords() {
        if (isActivityDestroyed()) {
            return;
        }
        // Records are read 50 per page; a short page means there is nothing more to load
        ArrayList<String> list = chatMessageStore.getTranslationMsgPage(record.id, 50, (page-1)*50);
        if ((list != null) && (list.size()  > 0)) {
            // A full page of 50 moves page on so the next call reads the following 50; for example
            // 30 rows on page 2 set hasMore false and keep page at 2.
            if(list.size() < 50) {
                hasMore = false;
            } else {
                page++;
            }
        }

        // Posted whatever the read returned, since the loader is what clears the loading flag and
        // builds the list on the first page.
        runOnUiThread(new TranslationRecordLoader(TranslationRecordMsgActivity.this, list));
    }
    /**
     * Uploads the exported HTML page, then builds a share text from the record's title, the
     * current time and the returned URL and offers to copy it. The local file is deleted when the
     * upload succeeds or fails, and the loading indicator is hidden in both cases.
     */
    private void uploadFile(String sessionId, String fileName, String filePath) {
        final String uploadUrl = ApiUrls.getChatFileUploadUrl() + "return=url&m=chat_file";
        RequestManager.getInstance().submitTask(
                new UploadTask(this, sessionId, filePath, uploadUrl, "uploadedFile", fileName) {},
                new UploadListener() {
                    @Override
                    public void onProgress(Object attach, String id, long total, long progress) {}

                    @Override
                    public void onFailure(Object attach, String id, String errMsg) {
                        // The listener gets the activity back as attach and only acts when it is
                        // this activity type.
                        if (attach instanceof TranslationRecordMsgActivity) {
                            FileUtils2.deleteFile(filePath);
                            ((TranslationRecordMsgActivity) attach).hideLoading();
                        }
                    }

                    @Override
                    public void onSuccess(Object attach, String id, String data, String originUrl) {
                        if (attach instanceof TranslationRecordMsgActivity) {
                            FileUtils2.deleteFile(filePath);
                            TranslationRecordMsgActivity ac = ((TranslationRecordMsgActivity) attach);
                            ac.hideLoading();

                            JsonBuilder uploadImgResult;
                            try {
                                uploadImgResult = new JsonBuilder(data);
                                int retCode = uploadImgResult.getInt("code");
                                // Only a response code of 2000 with a data object leads to the
                                // dialog; any other code, or a JSON error, ends with just the
                                // loading indicator hidden.
                                if (retCode == 2000) {
                                    JsonBuilder viewParam = uploadImgResult.getObject("data");
                                    if (viewParam != null) {
                                        String url = viewParam.getString("url");
                                        String title = "";
                                        // States 1 to 5 pick the title; any other state leaves it
                                        // empty.
                                        if (record.state == 1) {
                                            title = getString(R.string.dialogue_translation);
                                        } else if (record.state == 2) {
                                            title = getString(R.string.listen_real_time);
                                        } else if (record.state == 3) {
                                            title = getString(R.string.car_translation);
                                        } else if (record.state == 4) {
                                            title = getString(R.string.headphone_translation);
                                        } else if (record.state == 5) {
                                            title = getString(R.string.translation_pen);
                                        }
                                        final String fileLink = MessageFormat.format(
                                                ac.getString(R.string.translation_pen_share),
                                                new Object[]{
                                                        title,
                                                        new SimpleDateFormat(ac.getString(R.string.year_month_day_hour_minute_second))
                                                                .format(new Date(ScreenUtils.getCurrentTimeSeconds() * 1000L)),
                                                        url,

                                                });
                                        DialogBuilder.getInstance().show(TranslationRecordMsgActivity.this,
                                                null,
                                                getString(R.string.download_link_generated),
                                                null,
                                                0, getString(R.string.copy_link),
                                                0, new DialogBuilder.DialogListener() {
                                                    @Override
                                                    public void onClick(int item) {
                                                        // Only a click reporting item 1 copies the share
                                                        // text to the clipboard and shows a toast.
                                                        if (item == 1) {
                                                            TextUtil.copyToClipboard(TranslationRecordMsgActivity.this, fileLink);
                                                            ToastUtils.show(TranslationRecordMsgActivity.this, R.string.copy_success);
                                                        }
                                                    }
                                                });

                                    }
                                }
                            }catch (JSONException e)
                            {

                            }
                        }
                    }
                });
    }

    public void initViews() {
        startButton = findViewById(R.id.startBtn);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the pen translation screen for the same record, passed as a parcelable
                // inside a bundle under "data", the same shape onCreate reads.
                Intent intent = new Intent(TranslationRecordMsgActivity.this, TranslationPenActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("data", record);
                intent.putExtra("data", bundle);
                startActivity(intent);
            }
        });

        shareImageView = findViewById(R.id.rightImageView);
        shareImageView.setVisibility(View.VISIBLE);
        shareImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_nav_share));
        shareImageView.setOnClickListener(new View.OnClickListener() {

            // These callbacks run on the UI thread, posted by buildShareFile from the pool thread;
            // each does nothing once the activity is destroyed.
            public final void onFileNotFound() {
                if (isActivityDestroyed()) {
                    return;
                }
                hideLoading();
            }

            public final void onWriteFailed() {
                if (isActivityDestroyed()) {
                    return;
                }
                hideLoading();
            }

            public final void onShareFileReady(String sessionId, String fileName, File shareFile) {
                if (isActivityDestroyed()) {
                    return;
                }
                // The success path leaves the loading indicator up, since uploadFile hides it when
                // the upload ends.
                uploadFile(sessionId, fileName, shareFile.getAbsolutePath());
            }

            public final void onNoRecords() {
                if (isActivityDestroyed()) {
                    return;
                }
                hideLoading();
            }

            // Writes the whole record into an HTML page, which is then uploaded for sharing
            public final void buildShareFile() {
                // Runs on the thread pool through loadTask; its results reach the UI only through
                // runOnUiThread.
                if (isActivityDestroyed()) {
                    return;
                }
                // Reads every message of the record at once, unlike the 50-row pages of the list.
                ArrayList<String> messages = chatMessageStore.getTranslationMsgs(record.id);
                if (messages == null || messages.size() == 0) {
                    runOnUiThread(this::onNoRecords);
                    return;
                }

                // A random lowercase UUID names the file and also serves as the upload session id,
                // so each export gets its own file.
                String sessionId = UUID.randomUUID().toString().toLowerCase();
                String fileName = sessionId + ".html";
                File shareFile = new File(APP.getInstance().getAudioDir(), fileName);
                try (FileOutputStream fileOutputStream = new FileOutputStream(shareFile)) {
                    String state = "";
                    String title = "";
                    // The state string becomes the CSS class of the outer div and the title goes
                    // into the page heading; states outside 1 to 5 leave both empty.
                    if (record.state == 1) {
                        state = "conversation";
                        title = getString(R.string.dialogue_translation);
                    } else if (record.state == 2) {
                        state = "radio";
                        title = getString(R.string.listen_real_time);
                    } else if (record.state == 3) {
                        state = "car";
                        title = getString(R.string.car_translation);
                    } else if (record.state == 4) {
                        state = "earphone";
                        title = getString(R.string.headphone_translation);
                    } else if (record.state == 5) {
                        state = "pen";
                        title = getString(R.string.translation_pen);
                    }

                    final String pageTitle = MessageFormat.format(
                            getString(R.string.share_translation_record_title),
                            new Object[]{
                                    title,
                                    new SimpleDateFormat(getString(R.string.year_month_day_hour_minute_second))
                                            .format(new Date(ScreenUtils.getCurrentTimeSeconds() * 1000L)),
                            });
                    String css = "https://www.translator.example/static/css/translation.css";
                    String js = "https://www.translator.example/static/js/translation.js";
                    // Header up to the opening content div; the closing tags are written after the
                    // messages.
                    String view = "<!DOCTYPE html>" +
                                    "<html>" +
                                    "<head>" +
                                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no,viewport-fit=cover\"/>" +
                                    "<meta charset=\"utf-8\"/>" +
                                    "<link rel=\"stylesheet\" href=\"" + css +"\"/>" +
                                    "<script src=\"" +js + "\"></script>" +
                                    "<title>" +
                                    pageTitle +
                                    "</title>" +
                                    "</head>" +
                                    "<body>" +
                                    "<div class=\"" + state + "\">" +
                                    "<div class=\"title\">" +
                                    pageTitle +
                                    "</div>" +
                                    "<div class=\"content\">";
                    fileOutputStream.write(view.getBytes(StandardCharsets.UTF_8));
                    int size = messages.size();
                    for (int i = 0; i < size; i++) {
                        if (messages.get(i) == null) {
                            continue;
                        }
                        JsonBuilder jsonBuilder;
                        try {
                            jsonBuilder = new JsonBuilder(messages.get(i));
                        } catch (JSONException e) {
                            continue;
                        }
                        // Message text and translation are HTML-escaped before being placed in the
                        // markup.
                        String content = TextUtils.htmlEncode(jsonBuilder.getStringOr("content", ""));
                        String translation = TextUtils.htmlEncode(jsonBuilder.getStringOr("translation", ""));
                        String from_lang = jsonBuilder.getStringOr("from_lang", "");
                        if (TextUtils.isEmpty(from_lang)) {
                            continue;
                        }
                        String message = "";
                        // Pen records (state 5) always use the other-side style; otherwise a
                        // message whose source language matches the record's sourceText is drawn
                        // as the user's own.
                        if (record.state != 5 && from_lang.equalsIgnoreCase(record.sourceText)) {
                            message = "<div class=\"me\"><div class=\"from_lang\">" +
                                    content +
                                    "</div><div class=\"to_lang\">" +
                                    translation +
                                    "</div></div>";
                        } else {
                            message = "<div class=\"you\"><div class=\"from_lang\">" +
                                    content +
                                    "</div><div class=\"to_lang\">" +
                                    translation +
                                    "</div></div>";
                        }
                        fileOutputStream.write(message.getBytes(StandardCharsets.UTF_8));
                    }
                    view = "</div></div></body></html>";
                    fileOutputStream.write(view.getBytes(StandardCharsets.UTF_8));
                    fileOutputStream.close();
                } catch (FileNotFoundException e) {
                    FileUtils2.deleteFile(shareFile);
                    runOnUiThread(this::onFileNotFound);
                    return;
                } catch (IOException e) {
                    FileUtils2.deleteFile(shareFile);
                    runOnUiThread(this::onWriteFailed);
                    return;
                }
                // sessionId, fileName and shareFile are effectively final, so the lambda can carry
                // them to the UI thread.
                runOnUiThread(() -> onShareFileReady(sessionId, fileName, shareFile));
            }

            @Override
            public void onClick(View v) {
                showLoading(getString(R.string.loading));

                // Cancels an earlier export still in flight. A pending page read is left to
                // finish, so its loader still shows the page and clears the loading flag.
                if (!loading && loadTask != null && !loadTask.isDone()) {
                    loadTask.cancel(true);
                }

                // The export replaces any page read in loadTask, so scheduleLoad refuses new page
                // reads until the export task finishes.
                loadTask = APP.threadPool.submit(this::buildShareFile);
            }
        });

        ASWTextView textView = findViewById(R.id.middleTextView);
        textView.setText(R.string.translation_record);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The same end-of-list test runs on every scroll too, and scheduleLoad drops
                // repeats while a read is pending.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The next page is requested only when the list has children, more rows may
                    // exist, the last item is visible, and the item count is at least the visible
                    // child count; for example with 50 items, a last visible position of 49
                    // qualifies.
                    int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                    if (!(layoutManager.getChildCount() <= 0) &&
                            hasMore &&
                            lastVisibleItemPosition >= layoutManager.getItemCount() - 1 &&
                            layoutManager.getItemCount() >= layoutManager.getChildCount()) {
                        scheduleLoad();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                if (!(layoutManager.getChildCount() <= 0) &&
                        hasMore &&
                        lastVisibleItemPosition >= layoutManager.getItemCount() - 1 &&
                        layoutManager.getItemCount() >= layoutManager.getChildCount()) {
                    scheduleLoad();
                }
            }
        });

        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void scheduleLoad() {
        // Returns at once while a page is flagged as loading or while any read or export task is
        // unfinished.
        if (loading || (loadTask != null && !loadTask.isDone())) {
            return;
        }
        loading = true;
        if (loadTask != null && !loadTask.isDone()) {
            loadTask.cancel(true);
        }
        // The future is kept so onDestroy and the share button can cancel it.
        loadTask = APP.threadPool.submit(this::loadRecords);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_translation_record_msg);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), (v, windowInsets) -> applyWindowInsets(v, windowInsets));

        // The record comes from a bundle stored under "data", matching how the start button
        // launches the pen screen.
        Bundle bundle = getIntent().getBundleExtra("data");
        if (bundle != null) {
            record = bundle.getParcelable("data");
        }

        if (record == null) {
            finish();
            return;
        }

        initViews();

        // The start button is made visible only when the record names an audio file that exists in
        // the cache folder.
        if (!TextUtils.isEmpty(record.audioFileName)) {
            File f = new File(APP.getInstance().getCacheFolder(), record.audioFileName);
            if (f.exists() && f.isFile()) {
                startButton.setVisibility(View.VISIBLE);
            }
        }
        // Requests the first page; its loader then builds the list.
        scheduleLoad();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts any unfinished read or export; the posted UI callbacks also check
        // isActivityDestroyed.
        if (loadTask != null && !loadTask.isDone()) {
            loadTask.cancel(true);
        }
    }
}
