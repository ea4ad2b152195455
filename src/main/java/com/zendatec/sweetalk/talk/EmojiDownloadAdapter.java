/*
 * Lists downloadable emoji packs with a download button or progress bar for each row. A tap starts
 * one download for the pack thumbnail and two for each emoji file (a small preview and the full
 * image). Each finished file is counted, and when the count reaches the total, the pack is marked
 * owned, saved through ChatDao and reported to the registered listener. Because ListView rows are
 * recycled, each holder keeps its bound position and an attempt number. Download callbacks check
 * both values, so a stale callback only updates its own pack's model and never the row's widgets.
 */
package com.zendatec.sweetalk.talk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.alvotor.adapter.BaseListAdapter;
import app.db.ChatDao;
import app.download.ApiResponse;
import app.download.FileRequestBuilder;
import app.download.RequestManager;
import app.callback.RequestCallback;

import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.views.NumberProgressBar;

import java.io.File;
import java.util.List;

public class EmojiDownloadAdapter extends BaseListAdapter {
    private LayoutInflater inflater;
    /**
     * Kept as the caller's list, not a copy; the owned flags set here are visible to the caller.
     */
    private List<DownEmojiModel> emojis;
    private ChatDao emojiDb = new ChatDao();
    private Context context;

    public EmojiDownloadAdapter(List<DownEmojiModel> emojis, Context context) {
        super();
        inflater = LayoutInflater.from(context);
        this.emojis = emojis;
        this.context = context;
    }

    @Override
    public int getCount() {
        return emojis.size();
    }

    @Override
    public DownEmojiModel getItem(int position) {
        return emojis.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        EmojiViewHolder h;
        if (view == null) {
            // Inflated with no parent, so layout parameters from the list are not applied to the
            // row root.
            view = inflater.inflate(R.layout.adapter_load_emoji_list_view, null);
            h = new EmojiViewHolder(view);
            view.setTag(h);
        } else {
            h = (EmojiViewHolder) view.getTag();
        }

        DownEmojiModel emoji = getItem(position);
        // When a recycled row is bound to another position, the attempt number is raised. This
        // turns every in-flight callback for the old pack into a stale one, and the row's button
        // is shown again.
        if (h.position != position) {
            h.attempt++;
            h.downloading = false;
            h.downloadButton.setVisibility(View.VISIBLE);
            h.progressBar.setVisibility(View.INVISIBLE);
        }
        h.position = position;

        h.contentText.setText(emoji.name);
        h.summaryText.setText(emoji.summary);
        // The list image URL is the pack's pic base plus ".png", while the downloads below use
        // "_small.png" and per-file suffixes.
        h.image.loadUrlSimple(emoji.pic + ".png");

        // An owned pack shows a disabled "downloaded" button, so startDownload cannot run from it.
        if (emoji.owned) {
            h.downloadButton.setBackground(ContextCompat.getDrawable(context, R.drawable.button_like_bg));
            h.downloadButton.setTextColor(ContextCompat.getColor(context, R.color.TextColor));
            h.downloadButton.setText(R.string.downloaded);
            h.downloadButton.setEnabled(false);
        } else {
            h.downloadButton.setBackground(ContextCompat.getDrawable(context, R.drawable.button_login_bg));
            h.downloadButton.setTextColor(ContextCompat.getColor(context, R.color.WhiteColor));
            h.downloadButton.setText(R.string.download);
            h.downloadButton.setEnabled(true);
        }

        return view;
    }

    class EmojiViewHolder {
        ASWTextView contentText, summaryText, downloadButton;
        MaskImageView image;
        NumberProgressBar progressBar;

        /**
         * Position this row is bound to; download callbacks compare their start position against
         * it to tell whether the row still shows their pack.
         */
        int position = 0;
        /**
         * Progress counters for the current attempt on this row; totalCount is also the divisor in
         * advanceProgress.
         */
        int downloadedCount = 0, totalCount = 0;
        boolean downloading = false;
        /**
         * Raised on each rebind to a new position and on each startDownload. Callbacks whose
         * captured attempt differs are treated as stale.
         */
        int attempt = 0;

        public EmojiViewHolder(View view) {
            super();
            summaryText = (ASWTextView) view.findViewById(R.id.tv_load_emoji_summary);
            contentText = (ASWTextView) view.findViewById(R.id.tv_load_emoji_content);
            image = (MaskImageView) view.findViewById(R.id.miv_load_emoji_img);
            downloadButton = (ASWTextView) view.findViewById(R.id.dpb_load_emoji_down);
            progressBar = (NumberProgressBar) view.findViewById(R.id.downloadPB);

            progressBar.setUnreachedBarColor(ContextCompat.getColor(context, R.color.ProgressBackgroundColor));
            progressBar.setReachedBarColor(ContextCompat.getColor(context, R.color.NormalColor));
            progressBar.setTextPreview(false);

            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startDownload();
                }
            });
        }

        void startDownload(){
            // Blocks repeated taps while requests are in flight. The flag is cleared on completion,
            // on a failure, or when the row is bound to another pack.
            if (downloading) {
                return;
            }

            downloading = true;

            downloadButton.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            final DownEmojiModel emoji = getItem(position);
            List<DownEmojiFileModel> files = emoji.files;
            // The last path segment of pic names the saved files; for example, a pic of "x/y/cat"
            // gives "cat", so files are saved as "cat_small.png" and "cat_<id>...".
            String[] list = emoji.pic.split("\\/");
            String fileName = list[list.length - 1];
            // One thumbnail plus two images per emoji file; for example, 3 files gives 3 * 2 + 1 =
            // 7 downloads to count.
            totalCount = files.size() * 2 + 1;
            final int total = totalCount;
            // Each attempt keeps its own count, so results of an earlier attempt or of a row that
            // now shows another pack never mix with the current one.
            final int currentAttempt = ++attempt;
            // A one-element array so the anonymous callbacks can share and increase the same
            // per-attempt counter.
            final int[] doneCount = {0};

            // for thumb
            downloadFile(position, emoji.pic + "_small.png", fileName + "_small.png", new OnEmojiFileDownloadListener() {
                @Override
                public void onFileDownloaded(String filePath, int taskTag) {
                    // taskTag is the position when the download began. Rows are recycled, so a
                    // callback whose tag no longer matches this holder's position only counts
                    // toward its own pack. This keeps it from updating another pack's row.
                    fileDownloaded(taskTag, currentAttempt, emoji, doneCount, total);
                }

                @Override
                public void onFailure(int taskTag) {
                    // A failure from an earlier attempt or another position is ignored. Otherwise
                    // the button comes back and the download can be retried, while files already
                    // saved stay on disk.
                    if (taskTag != position || currentAttempt != attempt) {
                        return;
                    }

                    downloading = false;
                    downloadButton.setEnabled(true);
                    downloadButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });

            // Reset before any callback of this attempt can run advanceProgress, so the bar starts
            // from zero.
            downloadedCount = 0;
            for (int i = 0; i < files.size(); i++) {
                DownEmojiFileModel fileModel = files.get(i);
                // small
                String url = emoji.pic + "_" + fileModel.id + "_small.png";
                downloadFile(position, url, fileName + "_" + fileModel.id + "_small.png", new OnEmojiFileDownloadListener() {
                    @Override
                    public void onFileDownloaded(String filePath, int taskTag) {
                        fileDownloaded(taskTag, currentAttempt, emoji, doneCount, total);
                    }

                    @Override
                    public void onFailure(int taskTag) {
                        if (taskTag != position || currentAttempt != attempt) {
                            return;
                        }

                        downloading = false;
                        downloadButton.setEnabled(true);
                        downloadButton.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });
                // big
                url = emoji.pic + "_" + fileModel.id + emoji.ext;
                downloadFile(position, url, fileName + "_" + fileModel.id + emoji.ext, new OnEmojiFileDownloadListener() {
                    @Override
                    public void onFileDownloaded(String filePath, int taskTag) {
                        fileDownloaded(taskTag, currentAttempt, emoji, doneCount, total);
                    }

                    @Override
                    public void onFailure(int taskTag) {
                        if (taskTag != position || currentAttempt != attempt) {
                            return;
                        }

                        downloading = false;
                        downloadButton.setEnabled(true);
                        downloadButton.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }

        /**
         * Every result counts toward this attempt's shared total. The row is only updated when the
         * callback's position and attempt both still match. If they do not, the pack is finished
         * here once its own count reaches the total, so the model and database stay right even
         * after the row has moved on.
         */
        private void fileDownloaded(int taskTag, int tagAttempt, DownEmojiModel emoji, int[] done, int total) {
            done[0]++;
            if (taskTag == position && tagAttempt == attempt) {
                advanceProgress();
            } else if (done[0] == total) {
                // The row no longer shows this attempt, so only the model and database are updated.
                emoji.owned = true;
                emojiDb.saveFace(emoji);
                if (emojiDownloadListener != null) {
                    emojiDownloadListener.onEmojiDownloaded(emoji.id);
                }
            }
        }

        void advanceProgress () {
            downloadedCount++;
            // Shows progress as a fraction; with 7 files, the third finished download sets 3 / 7 ≈
            // 0.43.
            progressBar.setProgress(1f * downloadedCount / totalCount);

            // Reached only when all of this row's counted downloads have finished; the row then
            // switches to the same "downloaded" look that getView gives owned packs.
            if (downloadedCount == totalCount) {
                downloadButton.setBackground(ContextCompat.getDrawable(context, R.drawable.button_like_bg));
                downloadButton.setTextColor(ContextCompat.getColor(context, R.color.TextColor));
                downloadButton.setText(R.string.downloaded);
                downloadButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                downloadButton.setEnabled(false);
                downloading = false;

                // Read by the holder's current position, which matches the pack because the
                // callback passed the position and attempt check.
                DownEmojiModel emoji = emojis.get(position);
                emoji.owned = true;

                // Save to database
                emojiDb.saveFace(emoji);
                if (emojiDownloadListener != null) {
                    emojiDownloadListener.onEmojiDownloaded(emoji.id);
                }
            }
        }
    }

    public interface OnEmojiFileDownloadListener {

        void onFileDownloaded(String filePath, int taskTag);

        void onFailure(int taskTag);
    }

    /**
     * Saves one URL to a file in the app's pictures directory with no retries, and passes taskTag
     * (the start position) through to the listener unchanged.
     */
    private void downloadFile(final int taskTag, String url, String fileName, final OnEmojiFileDownloadListener listener) {

        String filePath = new File(APP.getInstance().getPicturesDir(), fileName).getAbsolutePath();

        FileRequestBuilder builder = new FileRequestBuilder(this, url)
                .setRetryCount(0)
                .setSavePath(filePath)
                .setProgressEnabled(true);

        RequestManager.getInstance().submitUrl(builder, new RequestCallback() {
            @Override
            public void onProgress(Object tag, long total, long current, String url) {
            }

            @Override
            public void onSuccess(Object tag, ApiResponse response, boolean fromCache, String raw) {
                if (listener != null) {
                    // For a file request the reply text is the saved file's path.
                    listener.onFileDownloaded(raw, taskTag);
                }
            }

            @Override
            public void onFailure(Object tag, boolean fromCache, String errorCode, String message) {
                if (listener != null) {
                    listener.onFailure(taskTag);
                }
            }
        });
    }

    /**
     * Tells the owner which pack id became owned, whether the finish came through the row or from
     * a stale callback.
     */
    public interface OnEmojiDownloadListener {
        public void onEmojiDownloaded(int id);
    }

    OnEmojiDownloadListener emojiDownloadListener;

    public void setEmojiDownloadListener(OnEmojiDownloadListener listener) {
        this.emojiDownloadListener = listener;
    }

}
