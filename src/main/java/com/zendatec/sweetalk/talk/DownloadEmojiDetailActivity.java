/*
 * Shows one emoji pack, passed in the launching intent, as a four-column grid of thumbnails with
 * its name and description, and downloads the whole pack on request. startDownload fires every
 * request at once through downloadFile. Each success of the current attempt reaches
 * onFileDownloaded, which advances the progress bar and, once every file is in, stores the pack
 * through ChatDao and sets the activity result. attemptId ties callbacks to the attempt that
 * started them, so a restart makes older successes count for nothing. faceIds is set only on
 * completion and is posted over EventBus from onDestroy.
 */
package com.zendatec.sweetalk.talk;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.views.NumberProgressBar;

import app.db.ChatDao;
import app.download.ApiResponse;
import app.download.FileRequestBuilder;
import app.download.RequestManager;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import app.callback.RequestCallback;
import userprofile.StringEvent;
import app.util.ScreenUtils;
import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.List;

public class DownloadEmojiDetailActivity extends SlideActivity {
    public GridLayout emojiGrid;
    public ASWTextView titleTextView;
    public ASWTextView describeTextView;
    public NumberProgressBar progressBar;
    public ASWTextView downloadButton;
    public DownEmojiModel emojiModel;

    /**
     * Pads the root by the system bar insets so the layout sits inside the status and navigation
     * bars, and returns the insets unchanged.
     */
    private static WindowInsetsCompat applyWindowInsets(View root, WindowInsetsCompat insets) {
        Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        root.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
        return insets;
    }

    /**
     * Successes counted for the current attempt; completion is when this equals totalCount.
     */
    public int downloadedCount = 0;
    /**
     * Number of files the current attempt must fetch: two per emoji plus the pack cover thumbnail.
     */
    public int totalCount = 0;
    /**
     * Incremented by each startDownload; callbacks capture its value and count a success only
     * while it still matches.
     */
    private int attemptId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The model arrives as a parcelable named "data" inside a bundle extra also named "data";
        // a missing bundle or value leaves emojiModel null.
        Bundle bundle = this.getIntent().getBundleExtra("data");
        if (bundle != null) {
            emojiModel = bundle.getParcelable("data");
        }

        // Finishing before setContentView and returning keeps the rest of onCreate from
        // dereferencing a null model.
        if (emojiModel == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_download_emoji_detail);

        View mainView = findViewById(R.id.mainView);
        ViewCompat.setOnApplyWindowInsetsListener(mainView, DownloadEmojiDetailActivity::applyWindowInsets);

        // Ceiling of size / 4: 9 files give (9 + 3) / 4 = 3 rows, 8 give 2, and 0 give 0, which
        // skips the grid loop entirely.
        int rowCount = (emojiModel.files.size() + 3) / 4;

        ASWTextView middleTextView = (ASWTextView) findViewById(R.id.middleTextView);
        middleTextView.setText(R.string.emoji);

        View backImage = findViewById(R.id.backImageView);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        emojiGrid = (GridLayout) findViewById(R.id.gl_emojidetail_show);
        titleTextView = (ASWTextView) findViewById(R.id.tv_showemoji_title);
        describeTextView = (ASWTextView) findViewById(R.id.tv_showemoji_describe);
        downloadButton = (ASWTextView) findViewById(R.id.dpb_load_emoji_down);

        progressBar = (NumberProgressBar) findViewById(R.id.downloadPB);
        progressBar.setUnreachedBarColor(ContextCompat.getColor(this, R.color.ProgressBackgroundColor));
        progressBar.setReachedBarColor(ContextCompat.getColor(this, R.color.NormalColor));
        progressBar.setTextPreview(false);

        titleTextView.setText(emojiModel.name);
        describeTextView.setText(emojiModel.description);

        emojiGrid.setColumnCount(4);
        emojiGrid.setRowCount(rowCount);

        // i lives outside the loops so the outer check can stop after the inner break; with the
        // ceiling row count that only happens in the last, partly filled row, e.g. 9 files stop at
        // r = 2, c = 1.
        int i = 0;
        int size = emojiModel.files.size();
        for (int r = 0; r < rowCount; r++) {
            for (int c = 0; c < 4; c++) {
                i = r * 4 + c;
                if (i >= size) {
                    break;
                }
                // Thumbnail URL is the pack base plus _<id>_small.png, the same URL startDownload
                // later fetches for that emoji.
                final String url = emojiModel.pic + "_" + emojiModel.files.get(i).id + "_small.png";
                MaskImageView maskView = new MaskImageView(DownloadEmojiDetailActivity.this);
                maskView.setPadding(ScreenUtils.dpToPx(10.0F), ScreenUtils.dpToPx(10.0F),
                        ScreenUtils.dpToPx(10.0F), ScreenUtils.dpToPx(10.0F));
                // Each cell is a fixed 80dp square, centred, with 10dp padding around the image.
                GridLayout.LayoutParams gp = new GridLayout.LayoutParams();
                gp.height = ScreenUtils.dpToPx(80.0F);
                gp.width = ScreenUtils.dpToPx(80.0F);
                gp.setGravity(Gravity.CENTER);
                maskView.setLayoutParams(gp);
                maskView.loadUrlSimple(url);
                emojiGrid.addView(maskView);
            }

            if (i >= size)
                break;
        }

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload();
            }
        });

        // An owned pack gets the disabled "downloaded" look that onFileDownloaded applies on
        // completion; otherwise the button stays enabled and starts startDownload.
        if (emojiModel.owned) {
            downloadButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_like_bg));
            downloadButton.setTextColor(ContextCompat.getColor(this, R.color.TextColor));
            downloadButton.setText(R.string.downloaded);
            downloadButton.setEnabled(false);
        } else {
            downloadButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_login_bg));
            downloadButton.setTextColor(ContextCompat.getColor(this, R.color.WhiteColor));
            downloadButton.setText(R.string.download);
            downloadButton.setEnabled(true);
        }
    }

    /**
     * Saves the response under filename in the pictures directory (where the face panel reads
     * packs) with no retries. The
     * callback may be null, progress events are ignored, and what is only handed back to the
     * callback.
     */
    public final void downloadFile(int what, String url, String filename, EmojiDownloadCallback callback) {
        File file = new File(APP.getInstance().getPicturesDir(), filename);
        String filePath = file.getAbsolutePath();

        RequestManager rm = RequestManager.getInstance();

        // A retry count of 0 means one failed transfer goes straight to onFailure.
        FileRequestBuilder builder = new FileRequestBuilder(DownloadEmojiDetailActivity.this, url).setRetryCount(0).setSavePath(filePath).setProgressEnabled(true);

        rm.submitUrl(builder, new RequestCallback() {
            @Override
            public void onProgress(Object o, long l, long l1, String s) {
            }

            @Override
            public void onFailure(Object o, boolean b, String s, String s1) {
                if (callback != null) {
                    callback.onFailure(what);
                }
            }

            @Override
            public void onSuccess(Object o, ApiResponse apiResponse, boolean b, String s) {
                if (callback != null) {
                    // The last string argument of the request callback is what reaches the caller
                    // as filepath.
                    callback.onSuccess(s, what);
                }
            }

        });
    }

    public String faceIds;

    /**
     * Issues every request without waiting for earlier ones, so completions can arrive in any
     * order; only the count, not the order, decides when the pack is done.
     */
    public void startDownload() {
        downloadButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        // Per emoji a small thumbnail and the full image are fetched, plus one cover thumbnail for
        // the pack: 8 emojis give 8 * 2 + 1 = 17 requests.
        List<DownEmojiFileModel> files = emojiModel.files;
        // Local file names start with only the last path segment of pic, while the request URLs
        // use pic in full.
        String[] _s = emojiModel.pic.split("\\/");
        String prefix = _s[_s.length - 1];

        // 初始化任务数
        totalCount = files.size() * 2 + 1;
        // The count starts afresh before the first request, so no callback of this attempt is lost.
        downloadedCount = 0;
        // Capturing the new id lets each callback tell whether a later startDownload has replaced
        // this attempt.
        final int attempt = ++attemptId;
        // Pack cover thumbnail: <pic>_small.png saved as <prefix>_small.png.
        downloadFile(0, emojiModel.pic + "_small.png", prefix + "_small.png", new EmojiDownloadCallback() {
            @Override
            public void onFailure(int what) {
                // A failure shows the button again so a new attempt can start; this attempt's
                // count then stays short of totalCount, so its completion branch is not reached.
                downloadButton.setEnabled(true);
                downloadButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSuccess(String filepath, int what) {
                // Successes from an attempt that a newer startDownload replaced are dropped.
                if (attempt == attemptId) {
                    onFileDownloaded();
                }
            }
        });

        for (int i = 0; i < files.size(); i++) {
            final DownEmojiFileModel faceinfo = files.get(i);
            // Per-emoji thumbnail, the same URL the grid displays.
            downloadFile(0, emojiModel.pic + "_" + faceinfo.id + "_small.png", prefix + "_" + faceinfo.id + "_small.png", new EmojiDownloadCallback() {
                @Override
                public void onFailure(int what) {
                    downloadButton.setEnabled(true);
                    downloadButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onSuccess(String filepath, int what) {
                    if (attempt == attemptId) {
                        onFileDownloaded();
                    }
                }
            });
            // Full image: ext is appended right after the id with no separator added, so it has to
            // carry its own dot.
            downloadFile(0, emojiModel.pic + "_" + faceinfo.id + emojiModel.ext, prefix + "_" + faceinfo.id + emojiModel.ext, new EmojiDownloadCallback() {
                @Override
                public void onFailure(int what) {
                    downloadButton.setEnabled(true);
                    downloadButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onSuccess(String filepath, int what) {
                    if (attempt == attemptId) {
                        onFileDownloaded();
                    }
                }
            });
        }
    }

    /**
     * Called once per counted success; progress is the done fraction, e.g. 5 of 17 gives about
     * 0.294.
     */
    public void onFileDownloaded() {
        downloadedCount++;
        progressBar.setProgress(downloadedCount * 1.0f / totalCount);

        // Completion restores the button in its disabled "downloaded" state, records the pack in
        // the local database, and returns its id to the caller under face_ids with RESULT_OK.
        if (downloadedCount == totalCount) {
            downloadButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_like_bg));
            downloadButton.setTextColor(ContextCompat.getColor(this, R.color.TextColor));
            downloadButton.setText(R.string.downloaded);
            downloadButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            downloadButton.setEnabled(false);

            ChatDao dao = new ChatDao();
            dao.saveFace(emojiModel);

            // Setting faceIds here is what makes onDestroy announce the new pack.
            faceIds = emojiModel.id + "";
            Intent data = new Intent();
            data.putExtra("face_ids", faceIds);
            this.setResult(RESULT_OK, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a pack finished in this activity instance is announced, as StringEvent code 10
        // carrying the pack id.
        if (!TextUtils.isEmpty(faceIds)) {
            EventBus.getDefault().post(new StringEvent(10, faceIds));
        }
    }

    /**
     * what is handed through untouched from downloadFile; every call in startDownload passes 0.
     */
    public interface EmojiDownloadCallback {

        void onFailure(int what);
        void onSuccess(String filepath, int what);
    }
}
