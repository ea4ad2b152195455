/*
 * Shows the stored messages of one meeting, each with its original text and its translation, and
 * lets the user share the whole record as a link. At creation the activity reads the meeting id,
 * builds the list and loads the first page from ChatDao. Scrolling to the end loads further pages
 * until a short page clears hasMore. The share button builds an HTML page on a pool thread and
 * hands the file to the UI thread, which uploads it. On a successful upload a dialog offers to
 * copy the returned link.
 */
package com.zendatec.sweetalk.talk;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.FileUtils2;
import app.util.ScreenUtils;
import app.util.TextUtil;

import app.chat.ChatAdapter;
import app.chat.ChatMessage;
import app.config.ApiUrls;
import app.db.ChatDao;
import app.download.RequestManager;
import app.download.UploadTask;
import app.callback.UploadListener;
import app.popup.DialogBuilder;
import toast.ToastUtils;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.json.JsonBuilder;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWLinearLayoutManager;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.protocol.ChatMsg;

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

public class MeetingMsgActivity extends SlideActivity {
    public ChatAdapter adapter;
    public LinearLayoutManager layoutManager;
    public RecyclerView recyclerView;
    public long meetingId;
    public long selfId;
    /**
     * One DAO serves two reads: paged reads for the on-screen list and a full, unpaged read for
     * the shared page.
     */
    public ChatDao translationStore = new ChatDao();
    /**
     * Starts true and is cleared once a page comes back short or empty. Both scroll callbacks
     * check it, so no further queries run after the last page.
     */
    public boolean hasMore = true;
    /**
     * Holds the pending share-file build. Each share click cancels an unfinished one before
     * storing the new task, and onDestroy cancels it too.
     */
    public Future<?> loadTask = null;
    public ASWImageView shareButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_msg);

        // The system-bar insets become padding on the root view, so content avoids the status and
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), MeetingMsgActivity::applyWindowInsets);

        this.meetingId = this.getIntent().getLongExtra("meeting_id", 0L);

        // The intent extra defaults to 0, so a missing id closes the screen before any view or
        // query is set up.
        if (this.meetingId == 0) {
            this.finish();
            return;
        }

        // Falls back to 0 when the customer id cannot be read as a number. It is compared with
        // each message's sender to mark the user's own messages.
        this.selfId = TextUtil.toLongOrZero(APP.getInstance().getCustId());

        // Must come before loadMessages, which reads the adapter's item count as its offset, and
        // the adapter is created in initViews.
        this.initViews();

        this.loadMessages();
    }

    /**
     * Pads all four sides by the system-bar insets and returns the insets unconsumed, so child
     * views still receive them.
     */
    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(statusBarInsets.left, statusBarInsets.top, statusBarInsets.right, statusBarInsets.bottom);
        return insets;
    }

    private void loadMessages() {
        final int pageSize = 100;
        // The offset is the number of rows already shown, so each call fetches the next page. For
        // example, with 100 rows shown the next query starts at 100.
        int startPosition = this.adapter.getItemCount();

        ArrayList<ChatMsg> translations = this.translationStore.getMeetingMsgPage(this.meetingId, this.selfId, pageSize, startPosition);

        if (translations != null && translations.size() > 0) {
            // A page with fewer than 100 rows must be the last, for example 37 rows. Those rows
            // are still added, but no later load is tried.
            if (translations.size() < pageSize) {
                this.hasMore = false;
            }

            ArrayList<ChatMessage> chatMessages = new ArrayList<>();

            final int size = translations.size();

            for (int i = 0; i < size; i++) {
                ChatMsg translation = translations.get(i);

                ChatMessage chatMessage = new ChatMessage();

                chatMessage.timestamp = translation.fromCustId;
                chatMessage.messageId = translation.fromCustName;
                chatMessage.content = translation.contentJson.optString("content");
                chatMessage.translation = translation.contentJson.optString("translation");

                // Sets whether the message is the user's own, by comparing its sender id with
                // selfId.
                if (translation.fromCustId == this.selfId) {
                    chatMessage.isMe = true;
                } else {
                    chatMessage.isMe = false;
                }

                // Stored meeting messages already carry their translation, so every row is marked
                // translated.
                chatMessage.isTranslated = true;

                chatMessages.add(chatMessage);
            }

            this.adapter.addMessages(chatMessages);
        } else {
            // A null or empty result also ends paging, so an empty meeting never queries again.
            this.hasMore = false;
        }
    }

    public void initViews() {
        this.shareButton = this.findViewById(R.id.rightImageView);
        this.shareButton.setVisibility(View.VISIBLE);
        this.shareButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_nav_share));
        // Tapping share starts this flow: show loading, build the file off the UI thread, then
        // post the outcome back to the UI thread. An error or an empty meeting only hides the
        // loading indicator. A finished file starts the upload.
        this.shareButton.setOnClickListener(
            new View.OnClickListener() {

                // Writes the meeting's messages into an HTML page that is then uploaded for sharing.
                private void buildShareFile() {
                    // Runs on a pool thread, so the activity may already be gone when the task
                    // starts.
                    if (MeetingMsgActivity.this.isActivityDestroyed()) {
                        return;
                    }

                    // Reads every message of the meeting in one call, not just the pages shown, so
                    // the shared page is complete even if the user never scrolled.
                    ArrayList<ChatMsg> translations = MeetingMsgActivity.this.translationStore.getMeetingMsgs(getMeetingId(MeetingMsgActivity.this), getSelfId(MeetingMsgActivity.this));

                    if (translations == null || translations.size() == 0) {
                        MeetingMsgActivity.this.runOnUiThread(
                            this::onNoMessages
                        );
                    } else {

                        // A random UUID names the file uniquely, so repeated shares do not
                        // overwrite each other. The same id is passed to the upload task.
                        String fileId = UUID.randomUUID().toString().toLowerCase();
                        String fileName = fileId + ".html";

                        // The file goes into the app's temp directory. It is deleted after a write
                        // error, an upload failure or an upload success.
                        File shareFile = new File(APP.getInstance().getTempDirectory(), fileName);

                        try (FileOutputStream fos = new FileOutputStream(shareFile)) {

                            // The title is built from a localized template, the
                            // conference-translation label and the current time in the localized
                            // date pattern. Multiplying by 1000L turns seconds into the
                            // milliseconds Date expects, using long arithmetic.
                            String title = MessageFormat.format(
                                MeetingMsgActivity.this.getString(R.string.share_translation_record_title),
                                MeetingMsgActivity.this.getString(R.string.conference_translation),
                                new SimpleDateFormat(MeetingMsgActivity.this.getString(R.string.year_month_day_hour_minute_second)).format(new Date(ScreenUtils.getCurrentTimeSeconds() * 1000L))
                            );

                            // The title is used twice, as the page title and as a visible heading.
                            // The two divs opened here stay open until the tail closes them after
                            // the message loop.
                            String head = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no,viewport-fit=cover\"/><meta charset=\"utf-8\"/><link rel=\"stylesheet\" href=\"https://www.chatsite.example/static/css/translation.css\"/><script src=\"https://www.chatsite.example/static/js/translation.js\"></script><title>" + title + "</title></head><body><div class=\"meeting\"><div class=\"title\">" + title + "</div><div class=\"content\">";

                            fos.write(head.getBytes(StandardCharsets.UTF_8));

                            final int size = translations.size();

                            for (int i = 0; i < size; i++) {
                                // Null entries in the list are skipped, so a gap in the data does
                                // not stop the page from being written.
                                if (translations.get(i) == null) {
                                    continue;
                                }

                                ChatMsg chatMsg = translations.get(i);

                                String content = chatMsg.contentJson.optString("content"); // From Lang
                                String translation = chatMsg.contentJson.optString("translation"); // To Lang

                                if (content == null) {
                                    content = "";
                                }

                                if (translation == null) {
                                    translation = "";
                                }

                                // Both texts are HTML-escaped, so message text cannot add markup
                                // to the page. For example, "<b>" is written as "&lt;b&gt;".
                                content = TextUtils.htmlEncode(content);
                                translation = TextUtils.htmlEncode(translation);

                                // Own messages get the "me" class and all others get "you". Each
                                // block holds the original text and then its translation.
                                if (chatMsg.fromCustId == getSelfId(MeetingMsgActivity.this)) {
                                    fos.write(("<div class=\"me\"><div class=\"from_lang\">" + content + "</div><div class=\"to_lang\">" + translation + "</div></div>").getBytes(StandardCharsets.UTF_8));
                                } else {
                                    fos.write(("<div class=\"you\"><div class=\"from_lang\">" + content + "</div><div class=\"to_lang\">" + translation + "</div></div>").getBytes(StandardCharsets.UTF_8));
                                }
                            }

                            String tail = "</div></div></body></html>";

                            fos.write(tail.getBytes(StandardCharsets.UTF_8));

                            fos.close();
                        } catch (FileNotFoundException e) {
                            // Deletes the partly created file so nothing is left in the temp
                            // directory. The return below ensures no upload is tried.
                            FileUtils2.deleteFile(shareFile);
                            MeetingMsgActivity.this.runOnUiThread(
                                this::onFileNotFound
                            );
                            return;
                        } catch (IOException e) {
                            FileUtils2.deleteFile(shareFile);
                            MeetingMsgActivity.this.runOnUiThread(
                                this::onWriteError
                            );
                            return;
                        }

                        // Only reached when every write succeeded. The file details move to the UI
                        // thread, because the upload is started from there.
                        MeetingMsgActivity.this.runOnUiThread(
                            () -> this.onShareFileReady(fileId, fileName, shareFile)
                        );
                    }
                }

                // An empty meeting only dismisses the loading indicator. No file is created and
                // nothing is uploaded.
                private void onNoMessages() {
                    if (MeetingMsgActivity.this.isActivityDestroyed()) {
                        return;
                    }

                    MeetingMsgActivity.this.hideLoading();
                }

                private void onFileNotFound() {
                    if (MeetingMsgActivity.this.isActivityDestroyed()) {
                        return;
                    }

                    MeetingMsgActivity.this.hideLoading();
                }

                private void onWriteError() {
                    if (MeetingMsgActivity.this.isActivityDestroyed()) {
                        return;
                    }

                    MeetingMsgActivity.this.hideLoading();
                }

                // Leaves the loading indicator up during the upload. The upload listener hides it
                // on success or failure.
                private void onShareFileReady(String fileId, String fileName, File shareFile) {
                    if (MeetingMsgActivity.this.isActivityDestroyed()) {
                        return;
                    }

                    startFileUpload(MeetingMsgActivity.this, fileId, fileName, shareFile.getAbsolutePath());
                }

                @Override
                public void onClick(View v) {
                    // The indicator is shown before the work is queued, so it covers the whole
                    // build-and-upload sequence.
                    MeetingMsgActivity.this.showLoading(
                        MeetingMsgActivity.this.getString(R.string.loading)
                    );

                    // A second tap while a build is still running cancels that build with an
                    // interrupt request, so only the latest tap can produce a file.
                    if (MeetingMsgActivity.getLoadTask(MeetingMsgActivity.this) != null && !MeetingMsgActivity.getLoadTask(MeetingMsgActivity.this).isDone()) {
                        MeetingMsgActivity.getLoadTask(MeetingMsgActivity.this).cancel(true);
                    }

                    // Stores the Future so the next click and onDestroy can cancel it.
                    MeetingMsgActivity.setLoadTask(MeetingMsgActivity.this,
                        APP.threadPool.submit(this::buildShareFile)
                    );
                }
            }
        );

        ((ASWTextView) this.findViewById(R.id.middleTextView)).setText(R.string.conference_minutes);
        this.recyclerView = this.findViewById(R.id.recyclerView);

        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Runs when scrolling comes to rest, so a slow drag that ends at the bottom still
                // loads the next page.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager layoutManager = MeetingMsgActivity.getLayoutManager(MeetingMsgActivity.this);
                    int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                    // Load the next page once the end of the list is reached.
                    if (layoutManager.getChildCount() > 0 && MeetingMsgActivity.hasMoreMessages(MeetingMsgActivity.this) && lastVisiblePosition >= layoutManager.getItemCount() - 1 && layoutManager.getItemCount() >= layoutManager.getChildCount()) {
                        // Example: with 100 rows and row 99 visible, 99 >= 99 holds and hasMore is
                        // still true, so rows from offset 100 are fetched. The childCount > 0
                        // check skips the test before anything is laid out.
                        MeetingMsgActivity.loadMoreMessages(MeetingMsgActivity.this);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = MeetingMsgActivity.getLayoutManager(MeetingMsgActivity.this);
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                // The same test runs on every scroll step, so a fling reaching the end starts the
                // next page without waiting for the list to stop.
                if (layoutManager.getChildCount() > 0 && MeetingMsgActivity.hasMoreMessages(MeetingMsgActivity.this) && lastVisiblePosition >= layoutManager.getItemCount() - 1 && layoutManager.getItemCount() >= layoutManager.getChildCount()) {
                    MeetingMsgActivity.loadMoreMessages(MeetingMsgActivity.this);
                }
            }
        });
        // Vertical linear layout; the adapter is attached right after, so loadMessages can rely on
        // it once initViews returns.
        this.layoutManager = new ASWLinearLayoutManager(this);
        this.layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.adapter = new ChatAdapter(this);
        this.recyclerView.setAdapter(this.adapter);

        this.findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MeetingMsgActivity.this.finish();
            }
        });
    }

    /**
     * These static accessors give the anonymous listeners above access to the activity's fields
     * and methods.
     */
    public static Future getLoadTask(MeetingMsgActivity activity) {
        return activity.loadTask;
    }

    public static Future setLoadTask(MeetingMsgActivity activity, Future loadTask) {
        activity.loadTask = loadTask;
        return loadTask;
    }

    public static long getMeetingId(MeetingMsgActivity activity) {
        return activity.meetingId;
    }

    public static long getSelfId(MeetingMsgActivity activity) {
        return activity.selfId;
    }

    public static ChatDao getTranslationStore(MeetingMsgActivity activity) {
        return activity.translationStore;
    }

    /**
     * Called from the UI-thread callback once the HTML file is complete; forwards the file's id,
     * name and path to the upload.
     */
    public static void startFileUpload(MeetingMsgActivity activity, String fileId, String fileName, String filePath) {
        activity.uploadChatFile(fileId, fileName, filePath);
    }

    public static LinearLayoutManager getLayoutManager(MeetingMsgActivity activity) {
        return activity.layoutManager;
    }

    public static boolean hasMoreMessages(MeetingMsgActivity activity) {
        return activity.hasMore;
    }

    public static void loadMoreMessages(MeetingMsgActivity activity) {
        activity.loadMessages();
    }

    public final void uploadChatFile(final String fileId, final String fileName, final String filePath) {
        // The upload parameters are added to the base URL as a query string.
        String uploadURL = ApiUrls.getChatFileUploadUrl() + "return=url&m=chat_file";

        // The activity is passed to the task; the listener callbacks receive a target and act only
        // when it is a MeetingMsgActivity.
        UploadTask task = new UploadTask(this, fileId, filePath, uploadURL, "uploadedFile", fileName) {
        };

        RequestManager.getInstance().submitTask(task, new UploadListener() {
            @Override
            public void onProgress(Object target, String taskCode, long total, long progress) {
                // NOOP
            }

            @Override
            public void onFailure(Object target, String taskCode, String errorMsg) {
                if (!(target instanceof MeetingMsgActivity)) {
                    return;
                }

                // The temp file is removed on failure as well as on success, so each share leaves
                // no file behind.
                FileUtils2.deleteFile(filePath);

                ((MeetingMsgActivity) target).hideLoading();
            }

            @Override
            public void onSuccess(Object target, String taskCode, String result, String fileTitle) {
                if (!(target instanceof MeetingMsgActivity)) {
                    return;
                }

                FileUtils2.deleteFile(filePath);

                MeetingMsgActivity activity = ((MeetingMsgActivity) target);
                activity.hideLoading();

                try {
                    JsonBuilder jsonBuilder = new JsonBuilder(result);

                    // The link is shown only when the response code is 2000 and a data object
                    // exists; any other response, or a JSON parse error, ends silently because
                    // loading is already hidden.
                    if (jsonBuilder.getInt("code") == 2000) {
                        JsonBuilder data = jsonBuilder.getJsonObject("data");

                        if (data != null) {
                            String url = data.getString("url");

                            // The copied text combines a localized template, the
                            // conference-translation label, the current time and the returned URL.
                            final String shareText = MessageFormat.format(
                                activity.getString(R.string.translation_pen_share),
                                MeetingMsgActivity.this.getString(R.string.conference_translation),
                                new SimpleDateFormat(activity.getString(R.string.year_month_day_hour_minute_second)).format(new Date(ScreenUtils.getCurrentTimeSeconds() * 1000L)),
                                url
                            );

                            DialogBuilder.getInstance().show(MeetingMsgActivity.this, null, MeetingMsgActivity.this.getString(R.string.download_link_generated), null, 0, MeetingMsgActivity.this.getString(R.string.copy_link), 0, new DialogBuilder.DialogListener() {
                                @Override
                                public void onClick(int action) {
                                    // Only action 1, the copy-link button, copies the text and
                                    // confirms it with a toast; any other action just closes the
                                    // dialog.
                                    if (action == 1) {
                                        TextUtil.copyToClipboard(MeetingMsgActivity.this, shareText);
                                        ToastUtils.show(MeetingMsgActivity.this, R.string.copy_success);
                                    }
                                }
                            });
                        }
                    }
                } catch (JSONException ignored) {

                }

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels an unfinished share build, with an interrupt request, when the screen is
        // destroyed. The isActivityDestroyed checks cover callbacks that were already posted.
        if (this.loadTask != null && !this.loadTask.isDone()) {
            this.loadTask.cancel(true);
        }
    }
}
