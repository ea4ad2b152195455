/*
 * Shows a full-screen horizontal pager of images and videos passed in the intent bundle, with a
 * zoom animation from the tapped thumbnail into place on entry and back to it on exit. initViews
 * reads the bundle and builds one MomentsEntity per URL. playEnterAnimation waits for the first
 * layout and animates zoomImage from the thumbnail rect to a centred aspect-fit rect, then
 * setupGallery creates the adapter and the snapping pager. When scrolling settles, currentIndex
 * and currentEntity are updated, and the download click, the event-bus save handler and
 * onBackAction all read them.
 */
package com.zendatec.sweetalk.views;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.recyclerview.widget.PagerSnapHelper;

import cache.BitmapCache;
import cache.CacheManager;
import app.popup.DialogBuilder;
import androidx.core.content.ContextCompat;
import userprofile.PacketType;
import app.valrara.MomentTag;
import menu.MenuSheet;
import app.util.ScreenUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.moments.MomentsAdapter2;
import com.zendatec.sweetalk.moments.MomentsAdapter2.ImageViewHolder;
import com.zendatec.sweetalk.moments.MomentsEntity;
import com.zendatec.sweetalk.widget.MenuEntity;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Picture/video gallery screen with zoom transition, swipe paging, and download support.
 * Displays media in a horizontally scrolling RecyclerView.
 *
 * @see MomentsAdapter2
 * @see BaseActivity
 */
public class PictureShowActivity extends BaseActivity {

    // ========================================================================
    // Fields
    // ========================================================================

    public RelativeLayout rootLayout;
    /**
     * Overlay image that exists only for the enter and exit animations; the adapter's
     * onInitialized callback hides it once the pager is showing content.
     */
    public ASWImageView zoomImage;
    public LinearLayout contentLayout;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public MomentsAdapter2 momentsAdapter;
    public ASWTextView pageText;
    public ASWImageView downloadButton;

    /**
     * Size of recyclerView, captured in the first global-layout pass; it is 0 until then.
     * onBackAction reads it only when momentsAdapter exists, which setupGallery creates after
     * these are set.
     */
    public int viewWidth;
    public int viewHeight;

    /**
     * One entity per entry of imageUrls, in the same order, so an index here also indexes
     * imageUrls, smallImageUrls and viewPositions.
     */
    public ArrayList<MomentsEntity> entities = new ArrayList<>();
    /**
     * On-screen rects of the source thumbnails by index. The list may be shorter than imageUrls or
     * hold nulls, and either case makes both animations fall back.
     */
    public ArrayList<Rect> viewPositions = new ArrayList<>();
    public ArrayList<String> imageUrls = new ArrayList<>();
    public ArrayList<String> smallImageUrls = new ArrayList<>();
    /**
     * Starts from the intent's "index" extra and changes only when a scroll settles on an image
     * holder.
     */
    public int currentIndex = 0;
    public int imageCount = 0;
    public MomentsEntity currentEntity;
    /**
     * Set in onStop, so onResume resumes adapter playback only after the activity was really
     * stopped, not on first start or after a brief pause.
     */
    public boolean wasStopped = false;

    // ========================================================================
    // Permissions
    // ========================================================================

    private boolean checkStoragePermission() {
        // Storage permissions are only requested below API 33
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                || (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
            return true;
        // Past the API and grant check, the first request shows an explanatory dialog. Only a
        // result of 1 (the continue button) records that the request was made and asks the system.
        // Every later call goes straight to the system request.
        if (!APP.setCurrentActivity.isRequestStoragePermission()) {
            String message = getString(R.string.apply_storage_permission_content);
            String title = getString(R.string.apply_storage_permission);
            DialogBuilder.getInstance().show(this, title, message, getString(R.string.cancel), 0, getString(R.string.continues), 0,
                    result -> {
                        if (result == 1) {
                            APP.setCurrentActivity.setRequestStoragePermission(true);
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, ScreenUtils.CODE_1000);
                        }
                    });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, ScreenUtils.CODE_1000);
        }
        // Returns false even while a request is in flight, so the caller drops this click.
        // onRequestPermissionsResult does not retry the save, so the user taps again after
        // granting.
        return false;
    }

    private void showSettingsDialog() {
        // Guarded because this runs from the permission callback, which can arrive while the
        // activity is finishing; a dialog on a destroyed activity would fail.
        if (isActivityDestroyed()) return;
        String message = getString(R.string.apply_storage_permission_content);
        DialogBuilder.getInstance().show(this, getString(R.string.apply_storage_permission), message, getString(R.string.cancel), 0, getString(R.string.setting), 0, result -> {
            if (result == 1) {
                // Opens this app's system details screen, where the user can grant storage access
                // by hand after denying it.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty or short result arrays come back when the permission interaction is interrupted;
        // this is treated the same as a denial.
        if (permissions.length == 0 || grantResults.length < permissions.length) {
            showSettingsDialog();
            return;
        }
        // A single denied permission in the batch is enough to show the settings dialog. When all
        // are granted nothing more happens here.
        if (requestCode == ScreenUtils.CODE_1000) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    showSettingsDialog();
                    return;
                }
            }
        }
    }

    // ========================================================================
    // Lifecycle
    // ========================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 34 and later the open and close animations are set once here. Older versions set
        // them per call in onBackAction with overridePendingTransition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, R.anim.fade_out, 0);
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, R.anim.fade_in);
        }
        setContentView(R.layout.activity_select_photo);
        // initViews has already called finish when the bundle is missing or incomplete, so the
        // animation and the EventBus registration are skipped.
        if (!initViews())
            return;
        playEnterAnimation();
        // The isRegistered check keeps a repeated onCreate on the same instance from registering
        // twice, which EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (momentsAdapter != null) {
            // Tells the adapter to drop its pending work before the views go away.
            momentsAdapter.clearPending();
        }
        // Runs before super.onDestroy while the layout manager still has its attached children.
        releaseMaskImages();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (wasStopped && momentsAdapter != null) {
            momentsAdapter.resumePlayback();
        }
        wasStopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        wasStopped = true;
    }

    // ========================================================================
    // Event Bus
    // ========================================================================

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void intEventBus(PacketType packet) {
        if (packet == null)
            return;
        // Major 0, minor 59 matches the id that onLongPressed passes to MenuSheet.show, so this
        // handles the save-to-phone menu choice.
        if (packet.minor == 59 && packet.major == 0) {
            if (momentsAdapter != null) {
                // Uses the adapter's pendingUrl, not currentIndex, so the item that was
                // long-pressed is the one saved.
                String url = momentsAdapter.pendingUrl;
                // URLs starting with "http" in any case are swapped for their CacheManager local
                // path. A path such as "/storage/x.jpg" is passed through unchanged.
                if (url.substring(0, 4).equalsIgnoreCase("http")) {
                    url = CacheManager.getInstance().getCachePath(url);
                }
                momentsAdapter.saveMedia(url);
            }
        }
    }

    // ========================================================================
    // Initialization
    // ========================================================================

    private boolean initViews() {
        rootLayout = findViewById(R.id.rootRL);
        contentLayout = findViewById(R.id.contentLL);
        zoomImage = findViewById(R.id.zoomIV);
        pageText = findViewById(R.id.mPageTV);
        downloadButton = findViewById(R.id.iv_showbigimg_download);
        recyclerView = findViewById(R.id.recyclerView);

        // Every input comes from the bundle under "data". Without it the activity finishes and
        // returns false so that onCreate stops.
        Bundle bundle = getIntent().getBundleExtra("data");
        if (bundle == null) {
            finish();
            return false;
        }

        viewPositions = bundle.getParcelableArrayList("view_position");
        imageUrls = bundle.getStringArrayList("imgList");
        smallImageUrls = bundle.getStringArrayList("imgListSmall");
        // Both URL lists are required, and smallImageUrls must be at least as long as imageUrls
        // for the loop below. A missing position list becomes empty, so the animations take their
        // fallback path.
        if (imageUrls == null || smallImageUrls == null) {
            finish();
            return false;
        }
        if (viewPositions == null) {
            viewPositions = new ArrayList<>();
        }

        // Defaults to the first item. An index outside the list leaves currentEntity null, and
        // later code checks for that null.
        currentIndex = getIntent().getIntExtra("index", 0);
        imageCount = imageUrls.size();
        // Each entity gets one MomentTag, with the full URL in value and the small URL in label,
        // wrapped in a new files list.
        for (int i = 0; i < imageCount; i++) {
            MomentsEntity entity = new MomentsEntity();
            MomentTag fileTag = new MomentTag();
            fileTag.value = imageUrls.get(i);
            fileTag.label = smallImageUrls.get(i);
            entity.files = new ArrayList<>();
            entity.files.add(fileTag);
            // URLs that ScreenUtils.isVideoFile accepts get categoryId 4 and the same tag added a
            // second time; everything else gets categoryId 2. Code below uses 4 to hide the
            // download button.
            if (ScreenUtils.isVideoFile(imageUrls.get(i))) {
                entity.categoryId = 4;
                entity.files.add(fileTag);
            } else {
                entity.categoryId = 2;
            }
            entities.add(entity);
            // Only the entity at the starting index is remembered; for a video, the download
            // button is hidden from the start.
            if (i == currentIndex) {
                currentEntity = entities.get(currentIndex);
                if (currentEntity.categoryId == 4) {
                    downloadButton.setVisibility(View.GONE);
                }
            }
        }

        // The page label is 1-based, so index 2 of 5 items shows "3/5".
        pageText.setText((currentIndex + 1) + "/" + imageCount);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without permission the click ends here; checkStoragePermission has already
                // started the request.
                if (!checkStoragePermission())
                    return;
                // Images are saved from the full URL. Videos are saved from the small URL held in
                // smallImageUrls, which is also the tag's label.
                String url = imageUrls.get(currentIndex);
                if (currentEntity.categoryId == 4) {
                    url = smallImageUrls.get(currentIndex);
                }
                if (url.substring(0, 4).equalsIgnoreCase("http")) {
                    url = CacheManager.getInstance().getCachePath(url);
                }
                // Relies on momentsAdapter, which setupGallery creates after the enter animation.
                momentsAdapter.saveMedia(url);
            }
        });

        return true;
    }

    // ========================================================================
    // Resource Release
    // ========================================================================

    private void releaseMaskImages() {
        // layoutManager is null when setupGallery never ran, for example when initViews finished
        // early or the activity closed during the enter animation.
        if (layoutManager == null)
            return;
        // count is last minus first, so the loop visits count + 1 attached children. For example,
        // first 3 and last 4 visits children 0 and 1, since child indices start at the first
        // visible item.
        int firstPosition = layoutManager.findFirstVisibleItemPosition();
        int count = layoutManager.findLastVisibleItemPosition() - firstPosition;
        for (int i = 0; i <= count; i++) {
            View view = layoutManager.getChildAt(i);
            // Only image holders own a photoView whose resources are released; other views are
            // skipped.
            if (view != null && view.getTag() instanceof ImageViewHolder) {
                ImageViewHolder holder = (ImageViewHolder) view.getTag();
                if (holder != null && holder.photoView != null) {
                    holder.photoView.release();
                }
            }
        }
    }

    // ========================================================================
    // Entry Animation
    // ========================================================================

    public void playEnterAnimation() {
        // Sizes are 0 before layout, so all measuring waits for the first global layout.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed first so the animation and the gallery setup run only
                // once, even if layout happens again.
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Lifts the page label and the download button above the navigation bar by its
                // height plus 16dp.
                int bottomSpec = ScreenUtils.getNavigationBarHeightCompat(PictureShowActivity.this) + ScreenUtils.dpToPx(16.0f);
                RelativeLayout.LayoutParams pageParams = (RelativeLayout.LayoutParams) pageText.getLayoutParams();
                pageParams.bottomMargin = bottomSpec;
                pageText.setLayoutParams(pageParams);
                RelativeLayout.LayoutParams downloadParams = (RelativeLayout.LayoutParams) downloadButton.getLayoutParams();
                downloadParams.bottomMargin = bottomSpec;
                downloadButton.setLayoutParams(downloadParams);

                viewHeight = recyclerView.getHeight();
                viewWidth = recyclerView.getWidth();
                // With no thumbnail rect there is nothing to zoom from, so the content is shown at
                // full alpha and the gallery is built at once.
                if (viewPositions.size() <= currentIndex || viewPositions.get(currentIndex) == null) {
                    contentLayout.setAlpha(1.0F);
                    setupGallery();
                    return;
                }
                Rect rectSrc = viewPositions.get(currentIndex);
                // Zooms the small image from BitmapCache. A missing, recycled or zero-sized bitmap
                // also skips the animation, which also keeps the ratio below from dividing by
                // zero.
                Bitmap bitmap = BitmapCache.getInstance().getBitmap(smallImageUrls.get(currentIndex), "");
                if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
                    contentLayout.setAlpha(1.0F);
                    setupGallery();
                    return;
                }
                zoomImage.setImageBitmap(bitmap);
                // Aspect-fit inside rootLayout. Example: a 400x300 bitmap gives ratio 0.75. On a
                // 1080x1920 root, rootRatio is about 1.78, which is larger, so the image is 1080
                // wide and 810 high with top (1920 - 810) / 2 = 555.
                float ratio = bitmap.getHeight() * 1.0f / bitmap.getWidth();
                float rootRatio = rootLayout.getHeight() * 1.0f / rootLayout.getWidth();
                int dHeight;
                int dWidth;
                if (rootRatio > ratio) {
                    dHeight = (int) (rootLayout.getWidth() * ratio);
                    dWidth = rootLayout.getWidth();
                } else {
                    dHeight = rootLayout.getHeight();
                    dWidth = (int) (rootLayout.getHeight() / ratio);
                }
                Rect rectDest = new Rect();
                rectDest.left = (rootLayout.getWidth() - dWidth) / 2;
                rectDest.top = (rootLayout.getHeight() - dHeight) / 2;
                rectDest.right = rectDest.left + dWidth;
                rectDest.bottom = rectDest.top + dHeight;

                // Starts the overlay exactly over the thumbnail's rect, using margins in
                // rootLayout's coordinates.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) zoomImage.getLayoutParams();
                params.leftMargin = rectSrc.left;
                params.topMargin = rectSrc.top;
                params.width = rectSrc.width();
                params.height = rectSrc.height();
                zoomImage.setLayoutParams(params);
                zoomImage.setVisibility(View.VISIBLE);

                ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(contentLayout, "alpha", contentLayout.getAlpha(), 1.0F);
                // The animator counts from 0 to the larger of the horizontal and vertical offsets,
                // and each value becomes a 0-to-1 fraction. Example: source left 100, top 600 and
                // target left 0, top 555 give frame 100. At value 50 the fraction is 0.5, so left
                // is 50 and top is 577.
                int frame = Math.max(Math.abs(rectDest.left - rectSrc.left), Math.abs(rectDest.top - rectSrc.top));
                ValueAnimator interpolatorAnim = ValueAnimator.ofInt(new int[]{0, frame});
                interpolatorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int value = (Integer) animation.getAnimatedValue();
                        float percent = value * 1.0f / frame;
                        RelativeLayout.LayoutParams zoomParams = (RelativeLayout.LayoutParams) zoomImage.getLayoutParams();
                        zoomParams.leftMargin = (int) (rectSrc.left + (rectDest.left - rectSrc.left) * percent);
                        zoomParams.topMargin = (int) (rectSrc.top + (rectDest.top - rectSrc.top) * percent);
                        zoomParams.width = (int) (rectSrc.width() + (rectDest.width() - rectSrc.width()) * percent);
                        zoomParams.height = (int) (rectSrc.height() + (rectDest.height() - rectSrc.height()) * percent);
                        zoomImage.setLayoutParams(zoomParams);
                    }
                });

                // Both animators share the 250ms duration. End and cancel both call setupGallery,
                // so the pager is built even when the animation is interrupted.
                AnimatorSet group = new AnimatorSet();
                group.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setupGallery();
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        setupGallery();
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                group.playTogether(interpolatorAnim, fadeAnim);
                group.setDuration(250L);
                group.start();
            }
        });
    }

    private void setupGallery() {
        // Makes the controls visible that the animation period kept out of the way; the download
        // button stays hidden for video entries.
        pageText.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(currentEntity != null && currentEntity.categoryId == 4 ? View.GONE : View.VISIBLE);
        layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Save callbacks show and hide the loading indicator. onInitialized removes the zoom
        // overlay, close runs the exit animation, and a long press opens a one-item menu with id
        // 59, which intEventBus handles.
        momentsAdapter = new MomentsAdapter2(this, entities, new MomentsAdapter2.MomentsListener() {
            @Override
            public void onSaveFinished() {
                hideLoading();
            }
            @Override
            public void onSaveStarted() {
                showLoading(getString(R.string.loading));
            }
            @Override
            public void onInitialized() {
                zoomImage.setVisibility(View.GONE);
            }
            @Override
            public void close() {
                onBackAction();
            }
            @Override
            public void onLongPressed() {
                ArrayList<MenuEntity> list = new ArrayList<>();
                MenuEntity entity = new MenuEntity();
                entity.textColor = ContextCompat.getColor(PictureShowActivity.this, R.color.TextColor);
                entity.text = getString(R.string.save_to_phone);
                list.add(entity);
                MenuSheet.show(PictureShowActivity.this, 59, list);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Page state is updated only once a scroll has fully settled, not on every frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int firstPosition = layoutManager.findFirstVisibleItemPosition();
                    // Converts the adapter position to a child index by subtracting the first
                    // visible position. With no completely visible item the position is -1, the
                    // index is negative, and getChildAt returns null, which the check below
                    // handles.
                    View view = recyclerView.getChildAt(layoutManager.findLastCompletelyVisibleItemPosition() - firstPosition);
                    if (view != null) {
                        Object tag = view.getTag();
                        // Only views tagged with an ImageViewHolder update the current page; any
                        // other tag leaves the state as it was.
                        if (tag instanceof ImageViewHolder) {
                            ImageViewHolder holder = (ImageViewHolder) tag;
                            // The settled holder is released and its moment becomes current. The
                            // index is looked up in entities so that the label and the download
                            // URLs follow the same list.
                            momentsAdapter.releaseHolder(holder);
                            currentEntity = holder.moment;
                            currentIndex = entities.indexOf(currentEntity);
                            pageText.setText((currentIndex + 1) + "/" + imageCount);
                            if (currentEntity.categoryId == 4) {
                                downloadButton.setVisibility(View.GONE);
                            } else {
                                downloadButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        });
        SnapHelper snapHelper = new PagerSnapHelper();
        // attachToRecyclerView throws if an OnFlingListener is already set, so any existing one is
        // cleared first.
        recyclerView.setOnFlingListener(null);
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(momentsAdapter);
        // Jumps without animation to the item that was tapped; this needs the adapter to be set
        // just before it.
        recyclerView.scrollToPosition(currentIndex);
    }

    // ========================================================================
    // Exit Animation
    // ========================================================================

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public void onBackAction() {
        // The animated exit needs a current holder with a usable bitmap; otherwise the code falls
        // through to a plain finish at the bottom.
        if (momentsAdapter != null && (momentsAdapter.currentImageHolder != null || momentsAdapter.currentVideoHolder != null)) {
            Bitmap bitmap = null;
            // The video holder's touchView bitmap is checked first, then the image holder's
            // photoView bitmap.
            if (momentsAdapter.currentVideoHolder != null) {
                bitmap = momentsAdapter.currentVideoHolder.touchView.bitmap;
            } else if (momentsAdapter.currentImageHolder != null) {
                bitmap = momentsAdapter.currentImageHolder.photoView.bitmap;
            }

            if (bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() != 0 && bitmap.getHeight() != 0) {

                // The default target is a zero-size rect at the centre of the view, so the image
                // shrinks to a point when no thumbnail rect was recorded.
                Rect rectDest = new Rect();
                rectDest.left = viewWidth / 2;
                rectDest.top = viewHeight / 2;
                rectDest.right = viewWidth / 2;
                rectDest.bottom = viewHeight / 2;
                if (viewPositions != null && viewPositions.size() > currentIndex && viewPositions.get(currentIndex) != null) {
                    Rect rectSrc = viewPositions.get(currentIndex);
                    rectDest.left = rectSrc.left;
                    rectDest.top = rectSrc.top;
                    rectDest.right = rectSrc.right;
                    rectDest.bottom = rectSrc.bottom;
                }

                // The start rect is the same aspect-fit calculation as on entry, but based on
                // recyclerView's saved size rather than rootLayout's.
                float ratio = bitmap.getHeight() * 1.0f / bitmap.getWidth();
                int dWidth;
                int dHeight;
                float rootRatio = viewHeight * 1.0f / viewWidth;
                Rect rectSrc = new Rect();
                if (rootRatio > ratio) {
                    dWidth = viewWidth;
                    dHeight = (int) (dWidth * ratio);
                } else {
                    dHeight = viewHeight;
                    dWidth = (int) (dHeight / ratio);
                }
                rectSrc.left = (viewWidth - dWidth) / 2;
                rectSrc.top = (viewHeight - dHeight) / 2;
                rectSrc.right = rectSrc.left + dWidth;
                rectSrc.bottom = rectSrc.top + dHeight;

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) zoomImage.getLayoutParams();
                params.leftMargin = rectSrc.left;
                params.topMargin = rectSrc.top;
                params.width = rectSrc.width();
                params.height = rectSrc.height();
                zoomImage.setLayoutParams(params);
                // The pager and controls are hidden and the overlay shows the current bitmap, so
                // only the overlay appears to move.
                recyclerView.setVisibility(View.GONE);
                pageText.setVisibility(View.GONE);
                downloadButton.setVisibility(View.GONE);
                zoomImage.setImageBitmap(bitmap);
                zoomImage.setVisibility(View.VISIBLE);

                ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(contentLayout, "alpha", contentLayout.getAlpha(), 0);
                // Uses the same distance-as-frames scheme as the enter animation, while the
                // content fades to transparent.
                int maxDistance = Math.max(Math.abs(rectDest.left - rectSrc.left), Math.abs(rectDest.top - rectSrc.top));
                ValueAnimator interpolatorAnim = ValueAnimator.ofInt(new int[]{0, maxDistance});
                interpolatorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int value = (Integer) animation.getAnimatedValue();
                        float percent = value * 1.0f / maxDistance;
                        RelativeLayout.LayoutParams zoomParams = (RelativeLayout.LayoutParams) zoomImage.getLayoutParams();
                        zoomParams.leftMargin = (int) (rectSrc.left + (rectDest.left - rectSrc.left) * percent);
                        zoomParams.topMargin = (int) (rectSrc.top + (rectDest.top - rectSrc.top) * percent);
                        zoomParams.width = (int) (rectSrc.width() + (rectDest.width() - rectSrc.width()) * percent);
                        zoomParams.height = (int) (rectSrc.height() + (rectDest.height() - rectSrc.height()) * percent);
                        zoomImage.setLayoutParams(zoomParams);
                    }
                });

                AnimatorSet group = new AnimatorSet();
                group.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Zero transitions on both API paths stop a system animation from playing
                        // after the custom shrink. Cancel also finishes, so back never leaves the
                        // screen half-animated.
                        finish();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0);
                        } else {
                            overridePendingTransition(0, 0);
                        }
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        finish();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0);
                        } else {
                            overridePendingTransition(0, 0);
                        }
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                group.playTogether(fadeAnim, interpolatorAnim);
                group.setDuration(250L);
                group.start();
                return;
            }
        }
        // Fallback close. Below API 34 it fades here; on 34 and later the close transition set in
        // onCreate applies.
        finish();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    // ========================================================================
    // Misc
    // ========================================================================

    @Override
    public boolean isSlideBackEnabled() {
        return false;
    }
}
