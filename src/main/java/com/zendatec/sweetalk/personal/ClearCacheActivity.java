/*
 * Shows how much cache the app holds and deletes older files on request. On creation it lays out
 * the screen, disables the clear button and starts a background thread that walks the pictures,
 * sound and text cache directories through scanDirectory. The scan sums sizes into totalSize,
 * soundSize and clearableSize and collects deletable paths into picFiles and soundFiles. Both the
 * scan and the later delete run off the main thread and push label updates back with
 * runOnUiThread, at most once per 1000000 bytes of change. The clear button, enabled only once the
 * scan finds something clearable, opens a confirm dialog whose positive result runs
 * deleteCacheFiles over the collected paths.
 */
package com.zendatec.sweetalk.personal;

import android.app.AlarmManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import toast.ToastUtils;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import app.popup.DialogBuilder;

import java.io.File;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;

public class ClearCacheActivity extends SlideActivity implements View.OnClickListener {
    /**
     * Pads the root view by the system-bar insets so content sits clear of the status and
     * navigation bars in the edge-to-edge layout, and returns the insets unchanged so dispatch
     * continues to children.
     */
    private static WindowInsetsCompat applySystemInsetsPadding(View root, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        root.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }

    public ASWImageView pageLoadingImage = null;
    public View pageLoadingLayout = null;
    public View contentLayout = null;
    public ASWTextView picTextView = null;
    public ASWTextView cacheTextView = null;
    public ASWTextView soundTextView = null;
    public ASWButton clearButton = null;
    /**
     * Bytes of every non-audio file seen by the scan, including all files under the pictures
     * directory; deletion subtracts from it, and it feeds picTextView.
     */
    public long totalSize = 0;
    /**
     * Bytes of audio files, as judged by isAudioFile, found outside the pictures directory; it
     * feeds soundTextView.
     */
    public long soundSize = 0;
    /**
     * Sum of the sizes of every path placed in picFiles or soundFiles; the clear button is enabled
     * only when this is positive after scanning.
     */
    public long clearableSize = 0;
    /**
     * Value of totalSize at the last label refresh; a refresh fires when the difference exceeds
     * 1000000 bytes, and the baseline then moves to the current value.
     */
    public long previousTotalSize = 0;
    /**
     * Same refresh baseline as previousTotalSize, tracked against soundSize.
     */
    public long previousSoundSize = 0;
    public ArrayList<String> soundFiles = new ArrayList<>(); // 待清理的声音文件
    public ArrayList<String> picFiles = new ArrayList<>(); // 待清理的图片及其他文件
    /**
     * Shows the loading layout and starts its frame animation. It is only posted with a one-second
     * delay by scheduleLoadingDisplay, and hideLoadingView removes it, so a scan that finishes
     * within a second never shows the spinner.
     */
    public Runnable showLoadingTask = new Runnable() {
        public void run()  {
            if (getPageLoadingLayout(ClearCacheActivity.this) != null) {
                getPageLoadingLayout(ClearCacheActivity.this).setVisibility(View.VISIBLE);
            }

            if (getPageLoadingImage(ClearCacheActivity.this) != null) {
                AnimationDrawable loading = (AnimationDrawable)getPageLoadingImage(ClearCacheActivity.this).getBackground();
                if (loading != null) {
                    loading.start();
                }
            }
        }
    };
    /**
     * Created during construction on the main thread, so the delayed showLoadingTask runs on the
     * UI thread.
     */
    public Handler handler = new Handler();
    private void setClearButtonEnabled(boolean enabled) {
        clearButton.setEnabled(enabled);
    }

    /**
     * Static accessors over fields and methods, used by the anonymous Runnables and the dialog
     * listener; the set and subtract variants return the new value.
     */
    public static View getPageLoadingLayout(ClearCacheActivity activity) {
        return activity.pageLoadingLayout;
    }

    public static ASWImageView getPageLoadingImage(ClearCacheActivity activity) {
        return activity.pageLoadingImage;
    }

    public static ASWTextView getSoundTextView(ClearCacheActivity activity) {
        return activity.soundTextView;
    }

    public static ArrayList getPicFiles(ClearCacheActivity activity) {
        return activity.picFiles;
    }

    public static long getPreviousTotalSize(ClearCacheActivity activity) {
        return activity.previousTotalSize;
    }

    public static long setPreviousTotalSize(ClearCacheActivity activity, long size) {
        activity.previousTotalSize = size;
        return size;
    }

    public static void enableClearButton(ClearCacheActivity activity, boolean enabled) {
        activity.setClearButtonEnabled(enabled);
    }

    public static void scanCacheDirectory(ClearCacheActivity activity, File dir, long timePoint, boolean isPic) {
        activity.scanDirectory(dir, timePoint, isPic);
    }

    public static void stopLoadingAnimation(ClearCacheActivity activity) {
        activity.hideLoadingView();
    }

    public static View getContentLayout(ClearCacheActivity activity) {
        return activity.contentLayout;
    }

    public static void runDeleteCacheFiles(ClearCacheActivity activity) {
        activity.deleteCacheFiles();
    }

    public static ArrayList getSoundFiles(ClearCacheActivity activity) {
        return activity.soundFiles;
    }

    public static long getSoundSize(ClearCacheActivity activity) {
        return activity.soundSize;
    }

    /**
     * Called from the delete worker thread; each call lowers the running sound total by one file's
     * length.
     */
    public static long subtractSoundSize(ClearCacheActivity activity, long size) {
        return activity.soundSize -= size;
    }

    public static long getClearableSize(ClearCacheActivity activity) {
        return activity.clearableSize;
    }

    public static long setClearableSize(ClearCacheActivity activity, long size) {
        activity.clearableSize = size;
        return size;
    }

    public static long subtractClearableSize(ClearCacheActivity activity, long size) {
        return activity.clearableSize -= size;
    }

    public static long getPreviousSoundSize(ClearCacheActivity activity) {
        return activity.previousSoundSize;
    }

    public static long setPreviousSoundSize(ClearCacheActivity activity, long size) {
        activity.previousSoundSize = size;
        return size;
    }

    public static String formatSizeFor(ClearCacheActivity activity, long size) {
        return activity.formatSize(size);
    }

    public static ASWTextView getCacheTextView(ClearCacheActivity activity) {
        return activity.cacheTextView;
    }

    public static long getTotalSize(ClearCacheActivity activity) {
        return activity.totalSize;
    }

    public static long subtractTotalSize(ClearCacheActivity activity, long size) {
        return activity.totalSize -= size;
    }

    public static ASWTextView getPicTextView(ClearCacheActivity activity) {
        return activity.picTextView;
    }

    /**
     * Matches the extension text anywhere in the name, case-sensitively, so "clip.mp3" and
     * "clip.mp3.bak" both count while "CLIP.MP3" does not.
     */
    public final boolean isAudioFile(String name) {
        if (name.indexOf(".amr") > -1) {
            return true;
        }
        else if (name.indexOf(".wav") > -1) {
            return true;
        }
        else if (name.indexOf(".mp3") > -1 ) {
            return true;
        }
        else if (name.indexOf(".mp4") > -1) {
            return true;
        }
        return false;
    }

    /**
     * Picks a unit by range in 1024-based steps and rounds to two decimals half-up. For example,
     * 1536 bytes gives 1536/1024 = 1.5, printed "1.50K"; 2621440 bytes gives 2.5, printed "2.50M".
     * Zero prints "0M" and anything from 1 to 1023 bytes prints "1K", so a nonzero size never
     * shows as zero.
     */
    public final String formatSize(long size) {
        if (size == 0) {
            return "0M";
        }
        else if (size < 1024) {
            return "1K";
        }
        else if (size < 1024L*1024L) {
            // The quotient is computed in float before BigDecimal wraps it, so setScale rounds the
            // float's exact binary value to two places for display.
            BigDecimal a = new BigDecimal(((float)size)/1024f);
            a = a.setScale(2, BigDecimal.ROUND_HALF_UP);
            return a + "K";
        }
        else if (size < 1024L*1024L*1024L) {
            BigDecimal a = new BigDecimal(((float)size)/1024f/1024f);
            a = a.setScale(2, BigDecimal.ROUND_HALF_UP);
            return a + "M";
        }
        else {
            BigDecimal a = new BigDecimal(((float)size)/1024f/1024f/1024f);
            a = a.setScale(2, BigDecimal.ROUND_HALF_UP);
            return a + "G";
        }
    }

    /**
     * Needs initViews to have run first, since clearButton is null until then.
     */
    public void bindClickListeners() {
        findViewById(R.id.backImageView).setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    /**
     * Caches every view the other methods touch; it must run after setContentView and before
     * bindClickListeners or any scan callback reads these fields.
     */
    public void initViews() {
        contentLayout = findViewById(R.id.contentLL);
        pageLoadingImage = (ASWImageView)findViewById(R.id.pageLoadingIV);
        pageLoadingLayout= findViewById(R.id.pageLoadingLL);
        picTextView = (ASWTextView)findViewById(R.id.picTextView);
        cacheTextView = (ASWTextView)findViewById(R.id.cacheTextView);
        soundTextView = (ASWTextView)findViewById(R.id.soundTextView);
        clearButton = (ASWButton)findViewById(R.id.clearButton);

        ASWTextView tv = (ASWTextView)findViewById(R.id.middleTextView);
        tv.setText(R.string.clear_cache);
    }

    /**
     * Posts the delayed loading indicator, then scans on a new thread. The value passed as
     * timePoint is now minus seven days, and scanDirectory derives a second cutoff two weeks
     * before that. The pictures directory is scanned with isPic true, then the sound and text
     * cache directories with isPic false, one after another on the same thread.
     */
    public final void startCacheScan() {
        scheduleLoadingDisplay();
        new Thread(new Runnable() {
            public void run() {
                long threeWeeksAgo = System.currentTimeMillis() - 7*AlarmManager.INTERVAL_DAY;
                File picDir = APP.getInstance().getPicturesDir();
                scanCacheDirectory(ClearCacheActivity.this, picDir, threeWeeksAgo, true);

                File soundDir = APP.getInstance().getSoundDir();
                scanCacheDirectory(ClearCacheActivity.this, soundDir, threeWeeksAgo, false);
                File textCacheDir = APP.getInstance().getTextCacheDir();
                scanCacheDirectory(ClearCacheActivity.this, textCacheDir, threeWeeksAgo, false);

                // 完成缓存扫描之后，把状态修改为完成
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Returns early when isActivityDestroyed reports true, leaving the views
                        // untouched.
                        if (isActivityDestroyed()) {
                            return;
                        }

                        // With nothing clearable the button stays disabled from onCreate, so an
                        // empty delete cannot be started.
                        if (getClearableSize(ClearCacheActivity.this) > 0) {
                            enableClearButton(ClearCacheActivity.this, true);
                        }

                        stopLoadingAnimation(ClearCacheActivity.this);
                        getContentLayout(ClearCacheActivity.this).setVisibility(View.VISIBLE);
                    }
                } );
            }
        }).start();
    }

    /**
     * Removing any pending post first keeps repeated calls from stacking several delayed shows;
     * the indicator appears only if hideLoadingView has not run within 1000 ms.
     */
    public final void scheduleLoadingDisplay() {
        this.handler.removeCallbacks(this.showLoadingTask);
        this.handler.postDelayed(this.showLoadingTask, 1000L);
    }
    /**
     * Cancels the pending show before hiding, so a late showLoadingTask cannot reopen the
     * indicator. The animation is stopped and reset to its first frame, and the instanceof check
     * skips this when the image has no animation background.
     */
    public final void hideLoadingView()  {
        this.handler.removeCallbacks(this.showLoadingTask);
        if (this.pageLoadingLayout != null) {
            this.pageLoadingLayout.setVisibility(View.GONE);
        }
        if ((this.pageLoadingImage != null) && ((this.pageLoadingImage.getBackground() instanceof AnimationDrawable))) {
            AnimationDrawable loading = (AnimationDrawable)this.pageLoadingImage.getBackground();
            loading.stop();
            loading.selectDrawable(0);
        }
    }

    /**
     * The back image closes the screen; the clear button goes through a confirmation dialog rather
     * than deleting at once.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.backImageView) {
            finish();
        }
        else if (id == R.id.clearButton) {
            confirmClearCache();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // edge-to-edge
        setContentView(R.layout.activity_clear_cache);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), ClearCacheActivity::applySystemInsetsPadding);

        initViews();
        bindClickListeners();

        // Starts disabled; only the scan completion can enable it, once clearableSize is known to
        // be positive.
        setClearButtonEnabled(false);

        // clearableSize is still 0 here, so the can-clear message shows "0M" until the scan's
        // updates overwrite these labels.
        this.cacheTextView.setText(MessageFormat.format(getResources().getString(R.string.can_clear_cache), new Object[] { formatSize(this.clearableSize) }));
        this.picTextView.setText("0M");
        this.soundTextView.setText("0M");

        // The scan must start after initViews, because its UI callbacks read the cached text views
        // and layouts.
        startCacheScan();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes a still-pending showLoadingTask so it does not run against a finished activity.
        hideLoadingView();
    }

    /**
     * Copies the current totals into the refresh baselines so labels update after each further
     * 1000000 bytes deleted, then deletes on a worker thread, sound paths first and then picture
     * and other paths. Each existing file's length is subtracted from its category total and from
     * clearableSize before the delete call; paths that no longer exist are skipped and leave the
     * totals unchanged.
     */
    public final void deleteCacheFiles() {
        previousTotalSize = this.totalSize;
        previousSoundSize = this.soundSize;
        showLoading(getString(R.string.loading));
        new Thread(new Runnable() {
            public void run() {
                // The list size is read once; the scan that fills these lists posts its
                // completion, the only place the button is enabled, after it has finished adding.
                int soundSizeCount = getSoundFiles(ClearCacheActivity.this).size();

                for (int i = 0; i < soundSizeCount; i++) {
                    File file = new File((String) getSoundFiles(ClearCacheActivity.this).get(i));
                    if (file.exists()) {
                        subtractSoundSize(ClearCacheActivity.this, file.length());
                        subtractClearableSize(ClearCacheActivity.this, file.length());
                        file.delete();
                        // Example: with previousSoundSize at 5000000, deleting until soundSize
                        // reaches 3900000 makes the difference 1100000, so the labels refresh and
                        // the baseline drops to 3900000.
                        if (getPreviousSoundSize(ClearCacheActivity.this) - getSoundSize(ClearCacheActivity.this) > 1000000L) {
                            setPreviousSoundSize(ClearCacheActivity.this, getSoundSize(ClearCacheActivity.this));
                            ClearCacheActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    ClearCacheActivity.getCacheTextView(ClearCacheActivity.this).setText(MessageFormat.format(ClearCacheActivity.this.getResources().getString(R.string.can_clear_cache), new Object[]{ClearCacheActivity.formatSizeFor(ClearCacheActivity.this, ClearCacheActivity.getClearableSize(ClearCacheActivity.this))}));
                                    ClearCacheActivity.getPicTextView(ClearCacheActivity.this).setText(ClearCacheActivity.formatSizeFor(ClearCacheActivity.this, ClearCacheActivity.getTotalSize(ClearCacheActivity.this)));
                                    ClearCacheActivity.getSoundTextView(ClearCacheActivity.this).setText(ClearCacheActivity.formatSizeFor(ClearCacheActivity.this, ClearCacheActivity.getSoundSize(ClearCacheActivity.this)));
                                }
                            });
                        }
                    }
                }
                int picSizeCount = getPicFiles(ClearCacheActivity.this).size();
                for (int i = 0; i < picSizeCount; i++) {
                    File file = new File((String) getPicFiles(ClearCacheActivity.this).get(i));
                    if (file.exists()) {
                        subtractTotalSize(ClearCacheActivity.this, file.length());
                        subtractClearableSize(ClearCacheActivity.this, file.length());
                        file.delete();
                        // Same refresh rule as the sound loop, measured against totalSize.
                        if (getPreviousTotalSize(ClearCacheActivity.this) - getTotalSize(ClearCacheActivity.this) > 1000000L) {
                            setPreviousTotalSize(ClearCacheActivity.this, getTotalSize(ClearCacheActivity.this));
                            ClearCacheActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    ClearCacheActivity.getCacheTextView(ClearCacheActivity.this).setText(MessageFormat.format(ClearCacheActivity.this.getResources().getString(R.string.can_clear_cache), new Object[]{ClearCacheActivity.formatSizeFor(ClearCacheActivity.this, ClearCacheActivity.getClearableSize(ClearCacheActivity.this))}));
                                    ClearCacheActivity.getPicTextView(ClearCacheActivity.this).setText(ClearCacheActivity.formatSizeFor(ClearCacheActivity.this, ClearCacheActivity.getTotalSize(ClearCacheActivity.this)));
                                    ClearCacheActivity.getSoundTextView(ClearCacheActivity.this).setText(ClearCacheActivity.formatSizeFor(ClearCacheActivity.this, ClearCacheActivity.getSoundSize(ClearCacheActivity.this)));
                                }
                            });
                        }
                    }
                }

                // Final refresh after both loops, skipped if the activity was destroyed meanwhile.
                ClearCacheActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (isActivityDestroyed()) {
                            return;
                        }

                        // clearableSize is set to zero rather than left at the running
                        // subtraction, so the label reads "0M" after a completed pass, and the
                        // button is then disabled.
                        ClearCacheActivity.setClearableSize(ClearCacheActivity.this, 0L);
                        ClearCacheActivity.getCacheTextView(ClearCacheActivity.this).setText(MessageFormat.format(ClearCacheActivity.this.getResources().getString(R.string.can_clear_cache), new Object[]{ClearCacheActivity.formatSizeFor(ClearCacheActivity.this, ClearCacheActivity.getClearableSize(ClearCacheActivity.this))}));
                        ClearCacheActivity.getPicTextView(ClearCacheActivity.this).setText(ClearCacheActivity.formatSizeFor(ClearCacheActivity.this, ClearCacheActivity.getTotalSize(ClearCacheActivity.this)));
                        ClearCacheActivity.getSoundTextView(ClearCacheActivity.this).setText(ClearCacheActivity.formatSizeFor(ClearCacheActivity.this, ClearCacheActivity.getSoundSize(ClearCacheActivity.this)));
                        ClearCacheActivity.this.hideLoading();
                        ToastUtils.show(ClearCacheActivity.this, R.string.clean_up_successfully);
                        ClearCacheActivity.enableClearButton(ClearCacheActivity.this, false);
                    }
                });
            }
        }).start();
    }

    /**
     * The listener receives a result code; only 1 starts deletion, and any other result leaves the
     * files in place.
     */
    public void confirmClearCache() {
        DialogBuilder.getInstance().show(this, null, getString(R.string.delete_confirm), getString(R.string.cancel), 0, getString(R.string.ok), 0, new DialogBuilder.DialogListener() {
            @Override
            public void onClick(int result)
            {
                if (result == 1) {
                    ClearCacheActivity.runDeleteCacheFiles(ClearCacheActivity.this);
                }
            }
        });
    }

    /**
     * Walks dir recursively and classifies each regular file. timePoint is the one-week cutoff: a
     * file modified before timePoint minus two weeks, three weeks ago, is listed whatever its
     * size, while one modified between three weeks and one week ago is listed only when larger
     * than 50000 bytes. Newer files count toward the totals but are never listed.
     */
    public final void scanDirectory(File dir, long timePoint, boolean isPic) {
        // Two weeks in milliseconds, subtracted from timePoint to get the older cutoff.
        long weekDbl2 = 2*7*AlarmManager.INTERVAL_DAY;
        // Each call, including each recursive one, starts both refresh baselines from zero.
        previousTotalSize = 0;
        previousSoundSize = 0;

        // listFiles returns null when dir is missing, not a directory or unreadable, so such a
        // directory adds nothing and posts no final refresh.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        else {
            for (File f : files) {
                if (f.isDirectory()) {
                    scanDirectory(f, timePoint, isPic);
                }
                else {
                    // 预先统计下图片的可删除大小
                    if (isPic) {
                        // In the pictures directory every file counts toward totalSize, audio
                        // extensions included; isAudioFile is not consulted here.
                        totalSize += f.length();
                        // Example with timePoint at now minus 7 days: a 20000-byte file modified
                        // 25 days ago passes this test, while the same file modified 10 days ago
                        // fails both tests because it is not over 50000 bytes.
                        if (f.lastModified() < timePoint - weekDbl2) {
                            picFiles.add(f.getAbsolutePath());
                            clearableSize += f.length();
                        }
                        else {
                            // 如果是一周前大于50K的图片也清理
                            if (f.lastModified() < timePoint && f.length() > 50000) {
                                picFiles.add(f.getAbsolutePath());
                                clearableSize += f.length();
                            }
                        }
                    }
                    else {
                        // Outside the pictures directory, audio files go to soundSize and
                        // soundFiles, and everything else goes to totalSize and picFiles under the
                        // same age and size rules.
                        if (isAudioFile(f.getName())) {
                            soundSize += f.length();
                            if (f.lastModified() < timePoint - weekDbl2) {
                                soundFiles.add(f.getAbsolutePath());
                                clearableSize += f.length();
                            }
                            else {
                                // 如果是一周前大于50K的声音也清理
                                if (f.lastModified() < timePoint && f.length() > 50000) {
                                    soundFiles.add(f.getAbsolutePath());
                                    clearableSize += f.length();
                                }
                            }
                        }
                        else {
                            totalSize += f.length();
                            if (f.lastModified() < timePoint - weekDbl2) {
                                picFiles.add(f.getAbsolutePath());
                                clearableSize += f.length();
                            }
                            else {
                                // 如果是一周前大于50K的图片也清理
                                if (f.lastModified() < timePoint && f.length() > 50000) {
                                    picFiles.add(f.getAbsolutePath());
                                    clearableSize += f.length();
                                }
                            }
                        }
                    }

                    // 大于一兆，UI更新一次
                    if ((totalSize - previousTotalSize > 1000000L) || (soundSize - previousSoundSize > 1000000L)) {
                        // Moving both baselines together means one refresh covers whichever total
                        // crossed the threshold.
                        previousTotalSize = totalSize;
                        previousSoundSize = soundSize;
                        runOnUiThread(new Runnable(){
                            public void run() {
                                // The Runnable reads the fields when it runs, not when posted, so
                                // it shows whatever totals the scan has reached by then.
                                ClearCacheActivity.getPicTextView(ClearCacheActivity.this).setText(ClearCacheActivity.formatSizeFor(ClearCacheActivity.this, ClearCacheActivity.getTotalSize(ClearCacheActivity.this)));
                                ClearCacheActivity.getSoundTextView(ClearCacheActivity.this).setText(ClearCacheActivity.formatSizeFor(ClearCacheActivity.this, ClearCacheActivity.getSoundSize(ClearCacheActivity.this)));
                                ClearCacheActivity.getCacheTextView(ClearCacheActivity.this).setText(MessageFormat.format(ClearCacheActivity.this.getResources().getString(R.string.can_clear_cache), new Object[] { ClearCacheActivity.formatSizeFor(ClearCacheActivity.this, ClearCacheActivity.getClearableSize(ClearCacheActivity.this)) }));
                            }
                        } );
                    }
                }
            }
            // Posted once per directory visited, recursive calls included, so the labels end on
            // the totals as of the last directory finished.
            runOnUiThread(new Runnable() {
                public void run() {
                    ClearCacheActivity.getPicTextView(ClearCacheActivity.this).setText(ClearCacheActivity.formatSizeFor(ClearCacheActivity.this, ClearCacheActivity.getTotalSize(ClearCacheActivity.this)));
                    ClearCacheActivity.getSoundTextView(ClearCacheActivity.this).setText(ClearCacheActivity.formatSizeFor(ClearCacheActivity.this, ClearCacheActivity.getSoundSize(ClearCacheActivity.this)));
                    ClearCacheActivity.getCacheTextView(ClearCacheActivity.this).setText(MessageFormat.format(ClearCacheActivity.this.getResources().getString(R.string.can_clear_cache), new Object[] { ClearCacheActivity.formatSizeFor(ClearCacheActivity.this, ClearCacheActivity.getClearableSize(ClearCacheActivity.this)) }));
                }
            });
        }
    }
}
