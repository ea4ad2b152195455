/*
 * Runs a local photo and video picker. It reads its options from the launching intent and checks
 * the media or storage permissions that fit the Android version. With access, it scans MediaStore
 * on a pool thread into bucket albums and combined albums, then hands off to PostLoadTask, which
 * calls setupContent on the UI thread to build a four-column grid. Ticks live in selectedItems and
 * selectedTotal, which toggleSelection checks against the cap and the rule that a video or GIF
 * goes alone. EventBus messages switch albums and resync after preview, and the done, preview and
 * back paths each set a result before finishing.
 */
package com.zendatec.sweetalk.photo;

import android.content.pm.PackageManager;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.util.FileUtils2;
import app.util.ScreenUtils;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWGridLayoutManager;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import app.popup.DialogBuilder;

import androidx.core.graphics.Insets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Future;

import userprofile.PacketType;
import userprofile.PhotoSelection;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;


public class PhotoActivity extends SlideActivity {
    /**
     * Columns read by loadVideos; duration is used to drop rows with zero length.
     */
    public static final String[] VIDEO_PROJECTION = new String[]{"_id", "_size", "date_modified", "duration", "height", "width", "mime_type", "_data", "bucket_id", "bucket_display_name"};
    /**
     * Columns read by loadImages; _id, _data and the bucket columns feed PhotoItem and the album
     * grouping.
     */
    public static final String[] IMAGE_PROJECTION = new String[]{"_data", "width", "height", "_id", "bucket_id", "bucket_display_name", "date_modified", "mime_type", "_size"};
    public View accessButton;
    public View accessLayout;
    public ASWButton doneButton;
    public String doneText;
    /**
     * True only while the user was sent to the app settings page; if permissions are still missing
     * on return, requestStoragePermissions closes the picker instead of asking again.
     */
    public boolean awaitingSettings = false;
    /**
     * MediaStore id paired with firstPath, used as the combined album's cover id.
     */
    public long firstId;
    public ASWGridLayoutManager gridLayoutManager;
    /**
     * Reload guard: set by reloadMedia and cleared by PostLoadTask once the grid is rebuilt, so a
     * second reload during a scan is ignored.
     */
    public boolean loading = false;
    /**
     * Cap from the extra max_select_count, default 1; it bounds selectedTotal, which includes
     * items chosen before this screen opened.
     */
    public int maxSelectCount;
    public PhotoGridAdapter photoAdapter;
    public RecyclerView recyclerView;
    /**
     * Items already chosen by the caller before the picker opened (extra selected_count, default
     * 0); they count against maxSelectCount and block a video tick.
     */
    public int selectedCount;
    public ActivityResultLauncher<Intent> settingsLauncher;
    /**
     * Pending background scan; cancelled with interruption on a new reload or in onDestroy.
     */
    public Future<?> loadFuture = null;
    /**
     * Items ticked on this screen, in tick order; shared with the preview through PhotoSelection
     * and returned under gl_arr.
     */
    public ArrayList<PhotoItem> selectedItems = new ArrayList<>();
    public boolean isSelectVideo = false;
    public boolean isSelectPhoto = true;
    public String savePath;
    public ActivityResultLauncher<Intent> previewLauncher;
    public boolean pendingRefresh = false;
    /**
     * Bucket id to album, filled by loadImages and loadVideos on the worker thread and flattened
     * into albumList by buildAlbumList.
     */
    public Map<String, PhotoAlbum> albumsByBucket = new HashMap<>();
    /**
     * Albums offered by the album menu, in the order set by buildAlbumList.
     */
    public ArrayList<PhotoAlbum> albumList = new ArrayList<>();
    /**
     * Every accepted image, newest first; buildAlbumList merges the videos into it by date.
     */
    public PhotoAlbum allPhotosAlbum = new PhotoAlbum();
    public PhotoAlbum currentAlbum = new PhotoAlbum();
    /**
     * Stays null until loadVideos accepts a video, so null means the scan found none.
     */
    public PhotoAlbum allVideosAlbum;
    /**
     * selectedCount plus the items ticked here; compared with maxSelectCount in toggleSelection.
     */
    public int selectedTotal = 0;
    /**
     * Path of the first accepted row of a scan; empty until one is found, and reset by
     * reloadMedia.
     */
    public String firstPath = "";
    /**
     * While true, onDestroy posts PacketType(143, 1); each path that sets a result clears it
     * first, so the event marks leaving without one.
     */
    public boolean cancelOnDestroy = true;
    public ASWTextView chooseDirView;
    /**
     * Time of the last permission request from ScreenUtils; onRequestPermissionsResult measures
     * its 500 ms window from here.
     */
    public long permissionRequestTime = 0L;

    /**
     * Shown after a permission request ends without a usable grant. Option 1 opens this app's
     * system settings page through settingsLauncher, and any other option closes the picker as a
     * cancel. The settings result comes back through verifyingSettings, which re-runs
     * requestStoragePermissions.
     */
    private void showStoragePermissionDialog() {
        if (!isActivityDestroyed()) {
            final String message = getString(R.string.apply_storage_permission_content);
            DialogBuilder.getInstance().show(this, getString(R.string.apply_storage_permission), message, getString(R.string.cancel), 0, getString(R.string.setting), 0, new DialogBuilder.DialogListener() {
                @Override
                public void onClick(int option) {
                    if (option == 1) {
                        // Set before leaving so the settings result is re-checked and a second
                        // refusal closes the picker.
                        setAwaitingSettings(PhotoActivity.this, true);
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        // A package URI carrying this app's name selects its own details page.
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        settingsLauncher.launch(intent);
                    } else {
                        onBackAction();
                    }
                }
            });
        }
    }

    /**
     * Decides per Android version whether to scan now, ask for access, or give up. API 34 and up
     * uses the media permissions plus the user-selected one, API 33 uses the two media
     * permissions, and older versions use read and write external storage. Each branch loads on
     * full access, closes if the user already came back from settings without it, shows an
     * explanation dialog while the APP flag is unset, and otherwise requests directly. Grants come
     * back through onRequestPermissionsResult, which calls this method again.
     */
    private void requestStoragePermissions() {
        String message;
        String title;
        // UPSIDE_DOWN_CAKE is API 34, where the user may grant access to chosen items only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_VIDEO") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_IMAGES") == PackageManager.PERMISSION_GRANTED) {
                // Full access hides the strip that offers to widen a partial grant.
                accessLayout.setVisibility(View.GONE);
                reloadMedia();
                return;
            } else if (ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_VISUAL_USER_SELECTED") == PackageManager.PERMISSION_GRANTED) {
                accessLayout.setVisibility(View.VISIBLE);
                reloadMedia();
                return;
            } else if (ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_VIDEO") != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_IMAGES") != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_VISUAL_USER_SELECTED") != PackageManager.PERMISSION_GRANTED) {
                // Coming back from settings still without access ends the picker rather than
                // looping through the dialogs.
                if (this.awaitingSettings) {
                    onBackAction();
                    return;
                }
                this.awaitingSettings = false;
                // Once this flag on APP.setCurrentActivity is set, the explanation dialog is
                // skipped and the system request is made straight away.
                if (!APP.setCurrentActivity.isRequestStoragePermission()) {
                    message = getString(R.string.apply_storage_permission_content);
                    title = getString(R.string.apply_storage_permission);
                    DialogBuilder.getInstance().show(this, title, message, getString(R.string.cancel), 0, getString(R.string.continues), 0, new DialogBuilder.DialogListener() {
                        @Override
                        public void onClick(int option) {
                            if (option == 1) {
                                APP.setCurrentActivity.setRequestStoragePermission(true);
                                // Stamped just before the request so onRequestPermissionsResult
                                // can time the answer.
                                permissionRequestTime = ScreenUtils.getCurrentTimeMillis();
                                // Asking for the user-selected permission alongside the full ones
                                // lets the system offer a partial choice.
                                ActivityCompat.requestPermissions(PhotoActivity.this, new String[]{"android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"}, ScreenUtils.REQUEST_CODE_PERMISSION);
                                return;
                            }
                            onBackAction();
                        }
                    });
                    return;
                } else {
                    permissionRequestTime = ScreenUtils.getCurrentTimeMillis();
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"}, ScreenUtils.REQUEST_CODE_PERMISSION);
                    return;
                }
            }
        } else {
            // API 33 splits reading into image and video permissions, with no partial grant.
            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt >= 33) {
                if (ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_VIDEO") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_IMAGES") == PackageManager.PERMISSION_GRANTED) {
                    reloadMedia();
                    return;
                } else if (this.awaitingSettings) {
                    onBackAction();
                    return;
                } else {
                    this.awaitingSettings = false;
                    if (!APP.setCurrentActivity.isRequestStoragePermission()) {
                        message = getString(R.string.apply_storage_permission_content);
                        title = getString(R.string.apply_storage_permission);
                        DialogBuilder.getInstance().show(this, title, message, getString(R.string.cancel), 0, getString(R.string.continues), 0, new DialogBuilder.DialogListener() {
                            @Override
                            public void onClick(int option) {
                                if (option == 1) {
                                    APP.setCurrentActivity.setRequestStoragePermission(true);

                                    permissionRequestTime = ScreenUtils.getCurrentTimeMillis();
                                    ActivityCompat.requestPermissions(PhotoActivity.this, new String[]{"android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_IMAGES"}, ScreenUtils.REQUEST_CODE_PERMISSION);
                                    return;
                                }
                                onBackAction();
                            }
                        });
                        return;
                    } else {
                        permissionRequestTime = ScreenUtils.getCurrentTimeMillis();
                        ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_IMAGES"}, ScreenUtils.REQUEST_CODE_PERMISSION);
                        return;
                    }
                }
            } else if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                reloadMedia();
                return;
            } else if (this.awaitingSettings) {
                onBackAction();
                return;
            } else {
                this.awaitingSettings = false;
                if (!APP.setCurrentActivity.isRequestStoragePermission()) {
                    message = getString(R.string.apply_storage_permission_content);
                    title = getString(R.string.apply_storage_permission);
                    DialogBuilder.getInstance().show(this, title, message, getString(R.string.cancel), 0, getString(R.string.continues), 0, new DialogBuilder.DialogListener() {
                        @Override
                        public void onClick(int option) {
                            if (option == 1) {
                                APP.setCurrentActivity.setRequestStoragePermission(true);
                                permissionRequestTime = ScreenUtils.getCurrentTimeMillis();
                                ActivityCompat.requestPermissions(PhotoActivity.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, ScreenUtils.REQUEST_CODE_PERMISSION);
                                return;
                            }
                            onBackAction();
                        }
                    });
                    return;
                } else {
                    permissionRequestTime = ScreenUtils.getCurrentTimeMillis();
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, ScreenUtils.REQUEST_CODE_PERMISSION);
                    return;
                }
            }
        }
        reloadMedia();
    }

    /**
     * Starts a fresh scan. All album, cover and selection state is reset first so results from the
     * last scan are not mixed in; ticks are dropped as well. The loading flag turns repeat calls
     * into no-ops until PostLoadTask clears it.
     */
    private void reloadMedia() {
        if (loading) {
            return;
        }
        loading = true;
        firstPath = "";
        firstId = 0L;
        allPhotosAlbum = new PhotoAlbum();
        allVideosAlbum = null;
        selectedTotal = 0;
        currentAlbum = new PhotoAlbum();
        selectedItems.clear();
        albumsByBucket.clear();
        albumList.clear();
        if (photoAdapter != null) {
            // The adapter is pointed at the new empty album so the grid stops showing items from
            // the lists just cleared.
            photoAdapter.setFolder(currentAlbum);
        }
        // An earlier scan still running is cancelled before the new one is submitted.
        if (loadFuture != null && !loadFuture.isDone()) {
            loadFuture.cancel(true);
        }
        showLoading(getString(R.string.loading));
        // The scan runs on APP.threadPool; its Future is kept so it can be cancelled.
        loadFuture = APP.threadPool.submit(() -> {
            collectMedia();
        });
    }

    /**
     * Worker-thread body of a scan. Images load before videos, so when both are wanted the
     * combined album's cover comes from the newest image. Albums are assembled here too, while
     * view work is left to PostLoadTask on the UI thread.
     */
    public final void collectMedia() {
        // Checked once at the start; the loaders themselves do not re-check.
        if (isActivityDestroyed()) {
            return;
        }
        if (isSelectPhoto) {
            loadImages();
        }
        if (isSelectVideo) {
            loadVideos();
        }
        buildAlbumList();
        runOnUiThread(new PostLoadTask(this));
    }

    /**
     * Frees the image held by each visible grid cell. Only children currently attached to the
     * layout manager are visited, and a cell counts only if its tag is a PhotoViewHolder with an
     * image view. Does nothing before setupContent has created the layout manager.
     */
    public final void releaseThumbnails() {
        View viewAt;
        PhotoGridAdapter.PhotoViewHolder photoViewHolder;
        MaskImageView maskImageView;
        if (gridLayoutManager == null) {
            return;
        }
        int count = gridLayoutManager.getChildCount();
        for (int i = 0; i < count; i++) {
            viewAt = gridLayoutManager.getChildAt(i);
            if (viewAt != null && viewAt.getTag() instanceof PhotoGridAdapter.PhotoViewHolder) {
                photoViewHolder = (PhotoGridAdapter.PhotoViewHolder) viewAt.getTag();
            } else {
                photoViewHolder = null;
            }
            if (photoViewHolder != null && (maskImageView = photoViewHolder.image) != null) {
                maskImageView.release();
            }
        }
    }

    /**
     * Ticks or unticks one item and returns whether the change was made. Unticking always
     * succeeds. A new tick is refused at the cap, for example cap 9 with 3 chosen earlier and 6
     * here. A video (type 2) is refused if anything was chosen earlier or here, an item whose cell
     * shows the type icon is refused while others are ticked, and any other item is refused while
     * a GIF or video is ticked.
     */
    public final boolean toggleSelection(PhotoItem photoItem, PhotoGridAdapter.PhotoViewHolder viewHolder) {
        if (photoItem.isSelected()) {
            photoItem.setSelected(false);
            // Counter and list move together; intEventBus rebuilds the counter from the list after
            // a preview.
            this.selectedTotal--;
            this.selectedItems.remove(photoItem);
            updateDoneButton();
            if (viewHolder != null) {
                viewHolder.setChecked(false);
            }
            return true;
        }
        // Checked before the type rules, so at the cap even an allowed pick is refused silently,
        // without a toast.
        if (this.selectedTotal >= this.maxSelectCount) {
            return false;
        }
        // Type 2 marks a video, set by loadVideos; images are type 1.
        if (photoItem.getType() == 2) {
            // selectedCount is included, so a video cannot join items picked before the picker
            // opened.
            if (this.selectedCount > 0 || this.selectedItems.size() > 0) {
                Toast.makeText(this, R.string.select_video_not_select_others, Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            // The cell's type icon is treated as the mark of a GIF here; without a view holder
            // this check is skipped and only the loop below applies.
            if (viewHolder != null && viewHolder.typeIcon.getVisibility() == View.VISIBLE) {
                if (this.selectedItems.size() > 0) {
                    Toast.makeText(this, R.string.select_gif_not_select_others, Toast.LENGTH_SHORT).show();
                    return false;
                }
            } else {
                // For a plain image, each ticked item is checked so the image cannot join a GIF or
                // a video.
                for (int index = 0; index < this.selectedItems.size(); index++) {
                    if (ScreenUtils.isGifFile(this.selectedItems.get(index).getPath())) {
                        Toast.makeText(this, R.string.select_gif_not_select_others, Toast.LENGTH_SHORT).show();
                        return false;
                    } else if (this.selectedItems.get(index).getType() == 2) {
                        Toast.makeText(this, R.string.select_video_not_select_others, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
            }
        }
        photoItem.setSelected(true);
        this.selectedItems.add(photoItem);
        this.selectedTotal++;
        updateDoneButton();
        if (viewHolder != null) {
            viewHolder.setChecked(true);
        }
        return true;
    }

    /**
     * Refreshes the done button from selectedItems. With nothing ticked it is disabled and shows
     * the bare text. Otherwise the label is text(n/limit), where the limit is 1 once a video or
     * GIF is ticked, else maxSelectCount minus selectedCount. For example, text Send, cap 9, 3
     * chosen earlier and 2 ticked gives Send(2/6).
     */
    public final void updateDoneButton() {
        if (this.selectedItems.size() == 0) {
            this.doneButton.setText(this.doneText);
            this.doneButton.setEnabled(false);
            return;
        }
        this.doneButton.setEnabled(true);
        Iterator<PhotoItem> it = this.selectedItems.iterator();
        while (it.hasNext()) {
            PhotoItem next = it.next();
            // A video or GIF can only be sent on its own
            if (next.getType() == 2 || ScreenUtils.isGifFile(next.getPath())) {
                this.doneButton.setText(this.doneText + "(" + this.selectedItems.size() + "/1)");
                return;
            }
        }
        this.doneButton.setText(this.doneText + "(" + this.selectedItems.size() + "/" + (this.maxSelectCount - this.selectedCount) + ")");
    }

    /**
     * Leaves as a cancel. The result code -1 equals Activity.RESULT_OK, so the caller tells the
     * cases apart by the is_cancel extra. Clearing cancelOnDestroy first keeps onDestroy from also
     * posting the 143 event.
     */
    @Override
    public void onBackAction() {
        this.cancelOnDestroy = false;
        Intent intent = new Intent();
        intent.putExtra("is_cancel", true);
        setResult(-1, intent);
        finish();
        // From API 34 the transitions were set in onCreate with overrideActivityTransition.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    /**
     * Main-thread EventBus handler. Minor 153 unblocks the grid that the album button blocked;
     * minor 185 resyncs counts and cells after the preview changed the shared selection.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void intEventBus(PacketType packetType) {
        if (packetType != null && !isActivityDestroyed()) {
            int type = packetType.minor;
            if (type == 153) {
                this.gridLayoutManager.setBlocked(false);
            } else if (type == 185) {
                RecyclerView.Adapter adapter = this.photoAdapter;
                // Before setupContent has built the adapter there is nothing to refresh.
                if (adapter != null) {
                    // The preview ticks and unticks the shared items, so the count follows them.
                    this.selectedTotal = this.selectedCount + this.selectedItems.size();
                    adapter.notifyDataSetChanged();
                    updateDoneButton();
                }
            }
        }
    }

    /**
     * Reads the picker options from the intent, binds the access strip and back button, and
     * registers the result launchers and EventBus. It then starts the permission check, which may
     * begin the scan; the grid itself is built later by setupContent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opening (0) and closing (1) fades for API 34 and up; older versions call
        // overridePendingTransition at each exit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(0, R.anim.fade_out, 0);
            overrideActivityTransition(1, 0, R.anim.fade_in);
        }
        setContentView(R.layout.activity_local_photo);
        // Pads the root view by the system bar insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rootRL), (v, insets) -> applySystemBarPadding(v, insets));
        if (getIntent() != null) {
            // Defaults when extras are absent: photos only, one item, none chosen earlier.
            isSelectVideo = getIntent().getBooleanExtra("is_select_video", false);
            isSelectPhoto = getIntent().getBooleanExtra("is_select_photo", true);
            maxSelectCount = getIntent().getIntExtra("max_select_count", 1);
            selectedCount = getIntent().getIntExtra("selected_count", 0);
            doneText = getIntent().getStringExtra("done_text");
            savePath = getIntent().getStringExtra("save_path");
            // A missing save path falls back to the app's image directory.
            if (TextUtils.isEmpty(savePath)) {
                savePath = APP.getInstance().getImageDir().getAbsolutePath();
            }
        }
        if (TextUtils.isEmpty(doneText)) {
            doneText = getResources().getString(R.string.complete);
        }
        accessLayout = this.findViewById(R.id.accessLL);
        accessButton = this.findViewById(R.id.accessBtn);
        // Lets a user with a partial grant ask again to add more items; on older versions the tap
        // does nothing.
        accessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    ActivityCompat.requestPermissions(PhotoActivity.this, new String[]{"android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"}, ScreenUtils.REQUEST_CODE_PERMISSION);
                }
            }
        });
        // Launchers must be registered while the activity is being created, before it starts;
        // registering later throws.
        registerResultLaunchers();
        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackAction();
            }
        });
        // The guard keeps EventBus from throwing on a second register of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Runs last so the views and launchers it uses already exist.
        requestStoragePermissions();
    }

    /**
     * Stops the scan and posts PacketType(143, 1) if no result path ran. It then unregisters from
     * EventBus and frees the visible thumbnails.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadFuture != null && !loadFuture.isDone()) {
            loadFuture.cancel(true);
        }
        if (cancelOnDestroy) {
            EventBus.getDefault().post(new PacketType(143, 1));
        }
        EventBus.getDefault().unregister(this);
        releaseThumbnails();
    }

    /**
     * Handles the system permission answer. A missing or short result array shows the settings
     * dialog. On the first denied entry it shows the settings dialog, or after the 500 ms window
     * it leaves, except that on API 34 and up a partial grant re-runs requestStoragePermissions,
     * which loads the picked items. When every entry is granted, requestStoragePermissions runs
     * again, finds access and loads.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty array comes from an interrupted request and is handled like a denial.
        if (permissions.length == 0 || grantResults.length < permissions.length) {
            showStoragePermissionDialog();
            return;
        }
        for (int index = 0; index < permissions.length; index++) {
            if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                // Denied within 500 ms of the request: offer the settings page instead
                if (ScreenUtils.getCurrentTimeMillis() - permissionRequestTime > 500L) {
                    // A denial of the full media permissions may still leave the user-selected one
                    // granted, which is enough to load.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_VISUAL_USER_SELECTED") == PackageManager.PERMISSION_GRANTED) {
                        requestStoragePermissions();
                        return;
                    }
                    // After the window a denial closes the picker as a cancel.
                    onBackAction();
                    return;
                }
                showStoragePermissionDialog();
                return;
            }
        }
        requestStoragePermissions();
    }

    /**
     * Main-thread handler for a PhotoAlbum posted on EventBus. The same PhotoItem objects sit in
     * the combined and bucket albums, so ticks carry over when switching; the grid is unblocked,
     * relabelled and scrolled to the top.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void photoAibumEventBus(PhotoAlbum album) {
        if (album != null && !isActivityDestroyed()) {
            this.gridLayoutManager.setBlocked(false);
            this.currentAlbum = album;
            this.chooseDirView.setText(album.name);
            this.photoAdapter.setFolder(album);
            this.gridLayoutManager.scrollToPosition(0);
        }
    }

    /**
     * Assembles albumList after the loaders ran: bucket albums in HashMap order, then the
     * all-videos album moved to the front, then, if photos are selectable, the combined album in
     * front of that. Videos are merged into the combined album by date even when photos are off,
     * but that album is listed only when they are on.
     */
    public final void buildAlbumList() {
        Iterator<String> it = albumsByBucket.keySet().iterator();
        while (it.hasNext()) {
            albumList.add(albumsByBucket.get(it.next()));
        }
        PhotoAlbum album = allVideosAlbum;
        if (album != null) {
            albumList.add(0, album);
            // Merge the videos into the combined album, newest first
            int videoCount = allVideosAlbum.items.size();
            int photoCount = allPhotosAlbum.items.size();
            int insertFrom = 0;
            for (int videoIndex = 0; videoIndex < videoCount; videoIndex++) {
                PhotoItem photoItem = allVideosAlbum.items.get(videoIndex);
                // Stays 1 when no photo is older than this video, so the video is appended at the
                // end.
                int notInserted = 1;
                // Both lists are newest first, so each video's search starts just after the
                // previous video's slot.
                int photoIndex = insertFrom;
                while (true) {
                    if (photoIndex >= photoCount) {
                        break;
                    }
                    PhotoItem otherItem = allPhotosAlbum.items.get(photoIndex);
                    // Strictly newer only, so a video with the same date lands after photos of
                    // that date. For photos dated 50, 30, 10 and videos 40, 20: 40 goes to index
                    // 1, the search restarts at 2, and 20 goes before 10, giving 50, 40, 30, 20,
                    // 10.
                    if (photoItem.getDateModified() > otherItem.getDateModified()) {
                        allPhotosAlbum.insertItem(photoIndex, photoItem);
                        insertFrom = photoIndex + 1;
                        // Tracks the list growing so the bound covers the inserted item.
                        photoCount++;
                        notInserted = 0;
                        break;
                    }
                    photoIndex++;
                }
                if (notInserted != 0) {
                    allPhotosAlbum.addItem(photoItem);
                }
            }
        }
        if (isSelectPhoto) {
            if (isSelectVideo) {
                allPhotosAlbum.name = getResources().getString(R.string.pictures_and_videos);
            } else {
                allPhotosAlbum.name = getResources().getString(R.string.all_photo);
            }
            // The count includes merged videos.
            allPhotosAlbum.count = allPhotosAlbum.items.size();
            // The cover is the first accepted row of the scan, which is the newest image when any
            // image was accepted.
            if (!TextUtils.isEmpty(this.firstPath)) {
                allPhotosAlbum.coverPath = this.firstPath;
                allPhotosAlbum.coverId = this.firstId;
            }
            // Inserted at index 0 last, so setupContent opens it as the first album.
            albumList.add(0, allPhotosAlbum);
        }
    }

    /**
     * Reads images newest first from MediaStore into the combined album and the bucket albums. A
     * row is skipped when size, width or height is not positive, a column is missing,
     * FileUtils2.isNonEmptyFile rejects the path, or the mime type is empty. Each accepted image
     * becomes a type-1 PhotoItem shared by the combined album and, when it has a bucket name, its
     * bucket album.
     */
    public final void loadImages() {
        Uri uri;
        // From API 29 the external volume is named through getContentUri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uri = MediaStore.Images.Media.getContentUri("external");
        } else {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        // Sorting by date_modified descending makes each album newest first and makes the first
        // accepted row the newest.
        Cursor cursor = getContentResolver().query(uri, IMAGE_PROJECTION, null, null, "date_modified DESC");
        if (cursor == null) {
            return;
        }
        int index = 0;
        while (cursor.moveToNext()) {
            long size;
            int width;
            int height;
            int sizeIndex = cursor.getColumnIndex("_size");
            if (sizeIndex >= 0 && (size = cursor.getLong(sizeIndex)) > 0L) {
                int widthIndex = cursor.getColumnIndex("width");
                if (widthIndex >= 0 && (width = cursor.getInt(widthIndex)) > 0) {
                    int heightIndex = cursor.getColumnIndex("height");
                    if (heightIndex >= 0 && (height = cursor.getInt(heightIndex)) > 0) {
                        int dataIndex = cursor.getColumnIndex("_data");
                        if (dataIndex >= 0) {
                            String path = cursor.getString(dataIndex);
                            // Skipped rows leave index unchanged, so index 0 still means the first
                            // accepted image.
                            if (!FileUtils2.isNonEmptyFile(path)) {
                                continue;
                            } else {
                                int mimeIndex = cursor.getColumnIndex("mime_type");
                                if (mimeIndex >= 0) {
                                    String mimeType = cursor.getString(mimeIndex);
                                    if (!TextUtils.isEmpty(mimeType)) {
                                        int bucketIdIndex = cursor.getColumnIndex("bucket_id");
                                        int bucketNameIndex = cursor.getColumnIndex("bucket_display_name");
                                        String bucketName = "";
                                        String bucketId;
                                        if (bucketIdIndex >= 0) {
                                            bucketId = cursor.getString(bucketIdIndex);
                                        } else {
                                            bucketId = "";
                                        }
                                        if (bucketNameIndex >= 0) {
                                            bucketName = cursor.getString(bucketNameIndex);
                                        }
                                        // _id is in IMAGE_PROJECTION, so its index is read without
                                        // a check.
                                        long id = cursor.getLong(cursor.getColumnIndex("_id"));
                                        if (index == 0 && TextUtils.isEmpty(firstPath)) {
                                            firstPath = path;
                                            firstId = id;
                                        }
                                        int dateIndex = cursor.getColumnIndex("date_modified");
                                        long dateModified = dateIndex >= 0 ? cursor.getLong(dateIndex) : 0L;
                                        PhotoItem photoItem = new PhotoItem(id, path);
                                        photoItem.setSize(size);
                                        photoItem.setType(1);
                                        photoItem.setMimeType(mimeType);
                                        photoItem.setDateModified(dateModified);
                                        photoItem.setWidth(width);
                                        photoItem.setHeight(height);
                                        allPhotosAlbum.addItem(photoItem);
                                        // Images without a bucket name appear only in the combined
                                        // album.
                                        if (!TextUtils.isEmpty(bucketName)) {
                                            if (!albumsByBucket.containsKey(bucketId)) {
                                                // The first image of a bucket is its newest, so it
                                                // becomes the cover.
                                                PhotoAlbum album = new PhotoAlbum();
                                                album.name = bucketName;
                                                album.coverPath = path;
                                                album.count = 1;
                                                album.coverId = id;
                                                album.addItem(photoItem);
                                                albumsByBucket.put(bucketId, album);
                                            } else {
                                                PhotoAlbum existingAlbum = albumsByBucket.get(bucketId);
                                                existingAlbum.count++;
                                                existingAlbum.addItem(photoItem);
                                            }
                                        }
                                        index++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        cursor.close();
    }

    /**
     * Reads videos newest first with the same filters as loadImages plus a non-zero duration; an
     * empty mime type is allowed. Each accepted video becomes a type-2 PhotoItem placed in its
     * bucket album and in allVideosAlbum, which is created on the first one.
     */
    public final void loadVideos() {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uri = MediaStore.Video.Media.getContentUri("external");
        } else {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        Cursor cursor = getContentResolver().query(uri, VIDEO_PROJECTION, null, null, "date_modified DESC");
        if (cursor == null) {
            return;
        }
        int index = 0;
        while (cursor.moveToNext()) {
            long size;
            int width;
            int height;
            int duration;
            int sizeIndex = cursor.getColumnIndex("_size");
            if (sizeIndex >= 0 && (size = cursor.getLong(sizeIndex)) > 0L) {
                int widthIndex = cursor.getColumnIndex("width");
                if (widthIndex >= 0 && (width = cursor.getInt(widthIndex)) > 0) {
                    int heightIndex = cursor.getColumnIndex("height");
                    if (heightIndex >= 0 && (height = cursor.getInt(heightIndex)) > 0) {
                        int dataIndex = cursor.getColumnIndex("_data");
                        if (dataIndex >= 0) {
                            String path = cursor.getString(dataIndex);
                            if (!FileUtils2.isNonEmptyFile(path)) {
                                continue;
                            } else {
                                int durationIndex = cursor.getColumnIndex("duration");
                                // Videos with zero duration are dropped.
                                if (durationIndex >= 0 && (duration = cursor.getInt(durationIndex)) != 0) {
                                    String mimeType = "";
                                    int bucketIdIndex = cursor.getColumnIndex("bucket_id");
                                    String bucketId = bucketIdIndex >= 0 ? cursor.getString(bucketIdIndex) : "";
                                    int bucketNameIndex = cursor.getColumnIndex("bucket_display_name");
                                    String bucketName = bucketNameIndex >= 0 ? cursor.getString(bucketNameIndex) : "";
                                    int mimeIndex = cursor.getColumnIndex("mime_type");
                                    if (mimeIndex >= 0) {
                                        mimeType = cursor.getString(mimeIndex);
                                    }
                                    int dateIndex = cursor.getColumnIndex("date_modified");
                                    long dateModified = 0L;
                                    if (dateIndex >= 0) {
                                        dateModified = cursor.getLong(dateIndex);
                                    }
                                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                                    PhotoItem photoItem = new PhotoItem(id, path, size, duration);
                                    photoItem.setType(2);
                                    photoItem.setMimeType(mimeType);
                                    photoItem.setHeight(height);
                                    photoItem.setWidth(width);
                                    photoItem.setDateModified(dateModified);
                                    // Only taken when no image set firstPath earlier in the scan.
                                    if (index == 0 && TextUtils.isEmpty(firstPath)) {
                                        firstPath = path;
                                        firstId = id;
                                    }
                                    if (!TextUtils.isEmpty(bucketName)) {
                                        // A bucket may already hold images from loadImages, so the
                                        // video is inserted by date rather than appended; for a
                                        // bucket dated 30, 10, a video dated 20 goes to index 1.
                                        if (albumsByBucket.containsKey(bucketId)) {
                                            PhotoAlbum album = albumsByBucket.get(bucketId);
                                            album.count++;
                                            // Keep the bucket sorted newest first
                                            int itemCount = album.items.size();
                                            int position = 0;
                                            while (true) {
                                                if (position < itemCount) {
                                                    PhotoItem otherItem = album.items.get(position);
                                                    if (photoItem.getDateModified() > otherItem.getDateModified()) {
                                                        album.insertItem(position, photoItem);
                                                        break;
                                                    }
                                                    position++;
                                                } else {
                                                    album.addItem(photoItem);
                                                    break;
                                                }
                                            }
                                        } else {
                                            PhotoAlbum newAlbum = new PhotoAlbum();
                                            newAlbum.name = bucketName;
                                            newAlbum.coverPath = path;
                                            newAlbum.count = 1;
                                            newAlbum.coverId = id;
                                            // Only buckets first seen through a video are flagged
                                            // as video albums.
                                            newAlbum.isVideo = true;
                                            newAlbum.addItem(photoItem);
                                            albumsByBucket.put(bucketId, newAlbum);
                                        }
                                    }
                                    // The first accepted video is the newest, so it becomes the
                                    // cover.
                                    if (this.allVideosAlbum == null) {
                                        this.allVideosAlbum = new PhotoAlbum();
                                        this.allVideosAlbum.name = getResources().getString(R.string.all_videos);
                                        PhotoAlbum videosAlbum = this.allVideosAlbum;
                                        videosAlbum.coverPath = path;
                                        videosAlbum.coverId = id;
                                        this.allVideosAlbum.isVideo = true;
                                        this.allVideosAlbum.count = 1;
                                    } else {
                                        PhotoAlbum videosAlbum = this.allVideosAlbum;
                                        videosAlbum.count++;
                                    }
                                    this.allVideosAlbum.addItem(photoItem);
                                    index++;
                                }
                            }
                        }
                    }
                }
            }
        }
        cursor.close();
    }

    /**
     * Runs during onCreate. settingsLauncher sends the settings result to verifyingSettings.
     * previewLauncher treats RESULT_OK from the preview as a confirmed choice and returns
     * selectedItems under gl_arr at once, without PhotoProcessor; any other code leaves the picker
     * open.
     */
    public void registerResultLaunchers () {
        settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> verifyingSettings(result));
        previewLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult (ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            cancelOnDestroy = false;
                            Intent intent = new Intent();
                            // selectedItems is the list shared with the preview, so it holds the
                            // preview's ticks.
                            intent.putExtra("gl_arr", selectedItems);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                overridePendingTransition(0, 0);
                            } else {
                                // No exit animation on either path.
                                overrideActivityTransition(1, 0, 0);
                            }
                        }
                    }
                }
        );
    }

    /**
     * The settings result itself is ignored. Permissions are re-checked only when the dialog sent
     * the user there, and with awaitingSettings still set, a missing grant closes the picker.
     */
    private void verifyingSettings (ActivityResult result) {
        if (awaitingSettings) {
            requestStoragePermissions();
        }
    }

    /**
     * Returns the insets unconsumed so child views still receive them.
     */
    private static WindowInsetsCompat applySystemBarPadding (View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }

    /**
     * Wires the done and album buttons; called once, when setupContent first binds the views.
     */
    public void bindListeners () {
        final PhotoActivity activity = this;
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so repeat taps cannot start a second processing run.
                getDoneButton(activity).setEnabled(false);
                showLoading(getString(R.string.loading));
                PhotoProcessor processor = PhotoProcessor.getInstance();
                // PhotoProcessor handles the selected items with the save path; the result is sent
                // only from its callback.
                processor.processPhotos(activity, getSelectedItems(activity), getSavePath(activity), new PhotoProcessor.PhotoProcessCallback() {
                    @Override
                    public void onFinished() {
                        // If the activity is already destroyed, no result is set and the loading
                        // view stays.
                        if (isActivityDestroyed()) {
                            return;
                        }
                        hideLoading();
                        cancelOnDestroy = false;
                        Intent intent = new Intent();
                        intent.putExtra("gl_arr", getSelectedItems(activity));
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                        }

                    }
                });
            }
        });
        chooseDirView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The grid stays blocked until photoAibumEventBus or a PacketType with minor 153
                // unblocks it.
                getGridLayoutManager(activity).setBlocked(true);
                // Sticky, so the list stays available to subscribers that register after the menu
                // activity starts.
                EventBus.getDefault().postSticky(getAlbumList(activity));
                Intent intent = new Intent();
                intent.setClass(PhotoActivity.this, PhotoMenuActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                }
            }
        });
    }

    /**
     * Shows the scan result; PostLoadTask runs it on the UI thread after each scan. It opens the
     * first album and recounts selectedTotal. On the first call it builds the grid, adapter and
     * listeners, and later calls only swap the adapter's album. The album chooser and done button
     * become visible only when the combined album has items.
     */
    public void setupContent () {
        if (this.albumList != null && this.albumList.size() > 0) {
            this.currentAlbum = this.albumList.get(0);
        }
        // Starts from items chosen earlier and adds ticks in the shown album; after a reload none
        // are ticked.
        this.selectedTotal = this.selectedCount;
        int size = this.currentAlbum.items.size();
        for (int i = 0; i < size; i++) {
            if (this.currentAlbum.items.get(i).isSelected()) {
                this.selectedTotal++;
            }
        }
        // A null doneButton marks the first call, so views and listeners are bound only once.
        if (this.doneButton == null) {
            this.doneButton = this.findViewById(R.id.btn_sure);
            this.recyclerView = this.findViewById(R.id.recyclerView);
            // Thin gaps between the four grid columns
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void onDraw (android.graphics.Canvas c, RecyclerView parent, RecyclerView.State state) {
                    super.onDraw(c, parent, state);
                }

                @Override
                public void onDrawOver (android.graphics.Canvas c, RecyclerView parent, RecyclerView.State state) {
                    super.onDrawOver(c, parent, state);
                }

                @Override
                public void getItemOffsets (android.graphics.Rect outRect, android.view.View view, RecyclerView parent, RecyclerView.State state) {
                    // Column comes from the layout position: for position 6, 6 % 4 = 2, so the
                    // cell gets 2 px on its right. Column 1 gets 2 px on both sides, columns 0 and
                    // 3 none, and every cell gets 2 px below.
                    if (parent.getChildLayoutPosition(view) % 4 == 1) {
                        outRect.set(2, 0, 2, 2);
                    } else if (parent.getChildLayoutPosition(view) % 4 == 2) {
                        outRect.set(0, 0, 2, 2);
                    } else if (parent.getChildLayoutPosition(view) % 4 == 3) {
                        outRect.set(0, 0, 0, 2);
                    } else {
                        outRect.set(0, 0, 0, 2);
                    }
                }
            });

            // Four columns, matching the % 4 in the decoration.
            this.gridLayoutManager = new ASWGridLayoutManager((android.content.Context) this, 4);
            recyclerView.setLayoutManager(gridLayoutManager);
            this.photoAdapter = new PhotoGridAdapter(this, this.currentAlbum, true);
            recyclerView.setAdapter(photoAdapter);
            photoAdapter.setClickListener(new PhotoGridAdapter.PhotoSelectListener() {
                @Override
                public void onCheckClicked (int position, PhotoItem photoItem, PhotoGridAdapter.PhotoViewHolder viewHolder) {
                    // Routed through the static helper to toggleSelection, which applies or
                    // refuses the tick.
                    toggleItemSelection(PhotoActivity.this, photoItem, viewHolder);
                }

                @Override
                public void onImageClicked (MaskImageView imageView, PhotoItem photoItem) {
                    Intent intent;
                    ArrayList<PhotoItem> photoList = getPhotoAdapter(PhotoActivity.this).getItems();
                    int selection = photoList.indexOf(photoItem);
                    // Posted sticky before launching so the preview can read it after it starts;
                    // selectedItems is passed as the same list, which is how the preview's ticks
                    // reach this screen.
                    EventBus.getDefault().postSticky(new PhotoSelection(selection, photoList, selectedItems));
                    intent = new Intent(PhotoActivity.this, PhotoPreviewActivity.class);
                    // The preview gets the same limits, text and save path as this screen.
                    intent.putExtra("max_select_count", getMaxSelectCount(PhotoActivity.this));
                    intent.putExtra("selected_count", getSelectedCount(PhotoActivity.this));
                    intent.putExtra("done_text", getDoneText(PhotoActivity.this));
                    intent.putExtra("save_path", getSavePath(PhotoActivity.this));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The result returns to previewLauncher's callback.
                    previewLauncher.launch(intent);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                    }
                }
            });
            this.chooseDirView = findViewById(R.id.choose_dir);
            this.bindListeners();
        } else {
            // Later scans only swap the album; listeners are already bound.
            this.photoAdapter.setFolder(this.currentAlbum);
        }
        doneButton.setText(this.doneText);
        // The label keeps its earlier text when the album is empty or unnamed.
        if (!TextUtils.isEmpty(currentAlbum.name) && currentAlbum.count > 0) {
            this.chooseDirView.setText(currentAlbum.name);
        }
        // Stay hidden when the combined album is empty; it holds merged videos too.
        if (allPhotosAlbum != null && allPhotosAlbum.items.size() > 0) {
            this.chooseDirView.setVisibility(View.VISIBLE);
            this.doneButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The static accessors and setters below are used by the anonymous listeners and PostLoadTask;
     * each setter returns the value it stored.
     */
    public static long setPermissionRequestTime (PhotoActivity activity, long value) {
        activity.permissionRequestTime = value;
        return value;
    }

    public static ASWButton getDoneButton (PhotoActivity activity) {
        return activity.doneButton;
    }

    public static boolean setCancelOnDestroy (PhotoActivity activity, boolean flag) {
        activity.cancelOnDestroy = flag;
        return flag;
    }

    public static ASWGridLayoutManager getGridLayoutManager (PhotoActivity activity) {
        return activity.gridLayoutManager;
    }

    public static ArrayList getAlbumList (PhotoActivity activity) {
        return activity.albumList;
    }

    /**
     * PostLoadTask calls this with false after setupContent to allow the next reload.
     */
    public static boolean setLoading (PhotoActivity activity, boolean flag) {
        activity.loading = flag;
        return flag;
    }

    public static ArrayList getSelectedItems (PhotoActivity activity) {
        return activity.selectedItems;
    }

    public static boolean setAwaitingSettings (PhotoActivity activity, boolean flag) {
        activity.awaitingSettings = flag;
        return flag;
    }

    /**
     * Delegates to toggleSelection and returns its answer.
     */
    public static boolean toggleItemSelection (PhotoActivity activity, PhotoItem photoItem, PhotoGridAdapter.PhotoViewHolder viewHolder) {
        return activity.toggleSelection(photoItem, viewHolder);
    }

    public static PhotoGridAdapter getPhotoAdapter (PhotoActivity activity) {
        return activity.photoAdapter;
    }

    public static int getMaxSelectCount (PhotoActivity activity) {
        return activity.maxSelectCount;
    }

    public static int getSelectedCount (PhotoActivity activity) {
        return activity.selectedCount;
    }

    public static String getDoneText (PhotoActivity activity) {
        return activity.doneText;
    }

    public static String getSavePath (PhotoActivity activity) {
        return activity.savePath;
    }
}
