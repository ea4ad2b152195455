/*
 * Shows a horizontal, page-snapping preview of photo items, lets the user mark items as selected,
 * and on submit hands the selection to PhotoProcessor before finishing with RESULT_OK. Launch
 * options such as the save path, selection limits and button label come from the starting Intent
 * in onCreate, but the items come from a sticky PhotoSelection event, whose handler builds the
 * layout manager, adapter, scroll listener and snap helper after the first layout pass. Until that
 * event arrives, layoutManager and adapter stay null, so every handler that touches them checks
 * for null first. selectItem and updateSubmitText share selectedItems, maxSelectCount and
 * selectedCount to enforce the selection limit and the rule that GIF or type 2 items must be
 * selected alone.
 */
package com.zendatec.sweetalk.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import app.util.ScreenUtils;


import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWLinearLayoutManager;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.activity.APP;

import java.util.ArrayList;

import userprofile.PacketType;
import userprofile.PhotoSelection;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.Subscribe;

public class PhotoPreviewActivity extends BaseActivity {

    public RecyclerView recyclerView;
    public ASWLinearLayoutManager layoutManager;
    public PagerSnapHelper snapHelper;
    public ASWTextView countTextView;
    public ASWTextView selectTextView;
    public ASWButton submitButton;
    public PreviewAdapter adapter;
    public String savePath;

    public LinearLayout bottomLayout;
    public LinearLayout headerLayout;

    /**
     * Filled from the PhotoSelection event; once it is non-empty, later deliveries of that event
     * are ignored.
     */
    public ArrayList<PhotoItem> allItems = new ArrayList<>();
    public ArrayList<PhotoItem> selectedItems = new ArrayList<>();

    /**
     * Adapter position to open on, taken from the event's mode value; the counter shows it
     * one-based.
     */
    public int currentIndex = 0;

    public int totalCount = 0;
    /**
     * Upper bound on selections made before and during this screen; defaults to 1 when the Intent
     * omits it.
     */
    public int maxSelectCount = 0;

    public String doneText;

    /**
     * Number already selected before this screen opened; it is subtracted from maxSelectCount to
     * get the room left here.
     */
    public int selectedCount;

    /**
     * Walks only the children the layout manager currently has attached and releases the photoView
     * of each image or video holder stored in the view's tag; views that are not attached are not
     * reached.
     */
    private void releaseImages() {
        if (layoutManager == null) return;

        int visibleChildCount = layoutManager.getChildCount();
        for (int i = 0; i < visibleChildCount; i++) {
            View child = layoutManager.getChildAt(i);
            if (child == null) continue;

            if (child.getTag() instanceof PreviewAdapter.ImageViewHolder) {
                PreviewAdapter.ImageViewHolder holder = (PreviewAdapter.ImageViewHolder) child.getTag();
                if (holder != null && holder.photoView != null) {
                    holder.photoView.release();
                }
            } else if (child.getTag() instanceof PreviewAdapter.VideoViewHolder) {
                PreviewAdapter.VideoViewHolder holder = (PreviewAdapter.VideoViewHolder) child.getTag();
                if (holder != null && holder.photoView != null) {
                    holder.photoView.release();
                }
            }
        }
    }

    /**
     * Stops video playback, posts a PacketType event on the default bus, then closes; before
     * Android 14 the fade is applied here because the per-activity transition is only registered
     * in onCreate on newer versions.
     */
    @Override
    public void onBackAction() {
        if(adapter != null){
            adapter.resetVideo();
        }
        org.greenrobot.eventbus.EventBus.getDefault().post(new PacketType(185,1));
        finish();
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            overridePendingTransition(com.zendatec.sweetalk.R.anim.fade_out,com.zendatec.sweetalk.R.anim.fade_in);
    }

    @Override
    public boolean isSlideBackEnabled() {
        return false;
    }

    
    public boolean isSlideAnimEnabled() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Android 14 and later, the open (0) and close (1) transitions are registered once here
        // instead of calling overridePendingTransition after each finish.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(0, com.zendatec.sweetalk.R.anim.fade_out, 0);
            overrideActivityTransition(1, 0, com.zendatec.sweetalk.R.anim.fade_in);
        }
        setContentView(com.zendatec.sweetalk.R.layout.activity_photo_preview);

        // An empty or missing save path falls back to the app's save directory, so PhotoProcessor
        // always receives a non-empty path.
        savePath = getIntent().getStringExtra("save_path");

        if(TextUtils.isEmpty(savePath)){
            savePath = APP.getInstance().getSaveDir().getAbsolutePath();
        }

        maxSelectCount = getIntent().getIntExtra("max_select_count",1);

        selectedCount = getIntent().getIntExtra("selected_count", 0);

        doneText = getIntent().getStringExtra("done_text");

        if (TextUtils.isEmpty(doneText)) {
            doneText = getString(com.zendatec.sweetalk.R.string.complete);
        }

        // initViews must run before setListeners because the listeners are attached to views that
        // initViews looks up.
        initViews();
        setListeners();

        // 注册事件总线
        if(!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes every sticky event on the default bus, not only PhotoSelection, so a later
        // instance waits for a fresh post.
        org.greenrobot.eventbus.EventBus.getDefault().removeAllStickyEvents();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);

        releaseImages();
    }

    /**
     * Pausing and resuming go through the adapter's current holder; both are skipped before the
     * PhotoSelection event has created the adapter.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(adapter != null){
            adapter.pauseCurrent();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(adapter != null){
            adapter.startCurrent();
        }
    }

    /**
     * Delivered on the main thread, and sticky, so a PhotoSelection posted before this activity
     * registered is still received right after register in onCreate.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void photoEventBus(PhotoSelection ev) {
        if(ev == null) return;
        if(allItems.size()>0)return;

        // The event's removed list becomes the current selection and its added list becomes every
        // previewed item; both lists are used directly, not copied.
        selectedItems = ev.removed;
        allItems = ev.added;
        totalCount = allItems.size();
        currentIndex = ev.mode;
        countTextView.setText((currentIndex+1) + "/" + totalCount);

        updateSubmitText();

        // Setup is deferred to the first global layout so the RecyclerView has been measured; the
        // listener removes itself at once, so this block runs only once per event.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                layoutManager = new ASWLinearLayoutManager(PhotoPreviewActivity.this, RecyclerView.HORIZONTAL, false);
                recyclerView.setLayoutManager(layoutManager);

                // The adapter reports a newly current holder through this callback, which only
                // refreshes the select icon from that holder's item.
                adapter = new PreviewAdapter(PhotoPreviewActivity.this, allItems, new PreviewAdapter.HolderChangeListener() {
                    @Override
                    public void onHolderChanged(RecyclerView.ViewHolder holder) {
                        if (holder instanceof PreviewAdapter.VideoViewHolder) {
                            PreviewAdapter.VideoViewHolder videoHolder = (PreviewAdapter.VideoViewHolder) holder;
                            updateSelectIcon(videoHolder.item.isSelected());

                        } else if (holder instanceof PreviewAdapter.ImageViewHolder) {
                            PreviewAdapter.ImageViewHolder imageHolder = (PreviewAdapter.ImageViewHolder) holder;
                            updateSelectIcon(imageHolder.item.isSelected());
                        }
                    }
                });

                // Runs on every scroll step: the view the snap helper would settle on becomes the
                // adapter's current holder, and the counter is rebuilt from the adapter's index,
                // e.g. index 4 of 10 shows 5/10.
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        View snapView = snapHelper.findSnapView(layoutManager);
                        if (snapView == null) return;

                        if (snapView.getTag() instanceof PreviewAdapter.ImageViewHolder) {
                            PreviewAdapter.ImageViewHolder imageHolder = (PreviewAdapter.ImageViewHolder) snapView.getTag();
                            adapter.switchHolder(imageHolder);
                            updateSelectIcon(imageHolder.item.isSelected());

                            int index = adapter.indexOf(imageHolder.item);
                            countTextView.setText((index + 1) + "/" + totalCount);
                        } else if (snapView.getTag() instanceof PreviewAdapter.VideoViewHolder) {
                            PreviewAdapter.VideoViewHolder videoHolder = (PreviewAdapter.VideoViewHolder) snapView.getTag();
                            adapter.switchHolder(videoHolder);
                            updateSelectIcon(videoHolder.item.isSelected());

                            int index = adapter.indexOf(videoHolder.item);
                            countTextView.setText((index + 1) + "/" + totalCount);
                        }
                    }
                });

                snapHelper = new PagerSnapHelper();
                // PagerSnapHelper.attachToRecyclerView throws IllegalStateException if a fling
                // listener is already set, so any existing one is cleared first.
                recyclerView.setOnFlingListener(null);
                snapHelper.attachToRecyclerView(recyclerView);
                recyclerView.setAdapter(adapter);
                // Jumps straight to the starting item without animation; the counter already shows
                // this position.
                recyclerView.scrollToPosition(currentIndex);
            }
        });
    }

    private void updateSelectIcon(boolean isSelected) {
        if (isSelected) {
            Drawable drawable = ContextCompat.getDrawable(this, com.zendatec.sweetalk.R.drawable.ic_select);
            selectTextView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        } else {
            Drawable drawable = ContextCompat.getDrawable(this, com.zendatec.sweetalk.R.drawable.ic_select_mask);
            selectTextView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
    }

    /**
     * Registers the back, submit and select handlers; it expects initViews to have assigned
     * submitButton and selectTextView.
     */
    public void setListeners(){
        findViewById(com.zendatec.sweetalk.R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackAction();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled from here on; the screen ends when processing reports
                // back.
                submitButton.setEnabled(false);

                // With nothing selected, submitting selects the shown item first, subject to the
                // same limits as selectItem, so an unselected preview can still be sent.
                if (selectedItems.size() == 0 && layoutManager != null) {
                    int startIndex = layoutManager.findFirstVisibleItemPosition();
                    int endIndex = layoutManager.findLastCompletelyVisibleItemPosition();
                    // The child index is the gap between the first visible and last fully visible
                    // positions, e.g. 3 and 4 give child 1; once a page has snapped both are
                    // equal, giving child 0.
                    int childCount = endIndex - startIndex;

                    View context = recyclerView.getChildAt(childCount);
                    if (context != null) {
                        if (context.getTag() instanceof PreviewAdapter.ImageViewHolder) {
                            PreviewAdapter.ImageViewHolder holder = (PreviewAdapter.ImageViewHolder) context.getTag();
                            selectItem(holder.item);
                        } else if (context.getTag() instanceof PreviewAdapter.VideoViewHolder) {
                            PreviewAdapter.VideoViewHolder videoHolder = (PreviewAdapter.VideoViewHolder) context.getTag();
                            selectItem(videoHolder.item);
                        }
                    }
                }

                showLoading(getString(com.zendatec.sweetalk.R.string.loading));
                PhotoProcessor.getInstance().processPhotos(PhotoPreviewActivity.this, selectedItems, savePath, new PhotoProcessor.PhotoProcessCallback() {
                    @Override
                    public void onFinished() {
                        // Processing can finish after the activity has been destroyed, and the
                        // result and finish calls are then skipped.
                        if(isActivityDestroyed()) return;
                        hideLoading();
                        if(adapter != null){
                            adapter.resetVideo();
                        }
                        Intent data = new Intent();
                        setResult(Activity.RESULT_OK,data);
                        finish();
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                            overridePendingTransition(com.zendatec.sweetalk.R.anim.fade_out,com.zendatec.sweetalk.R.anim.fade_in);
                    }
                });
            }
        });

        // Toggles the selection of the item picked with the same child-index arithmetic as submit;
        // deselecting removes it and resets the icon here, while selecting goes through
        // selectItem's checks.
        selectTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(layoutManager == null) return;
                int startIndex = layoutManager.findFirstVisibleItemPosition();
                int endIndex = layoutManager.findLastCompletelyVisibleItemPosition();
                int childCount = endIndex - startIndex;
                View context = recyclerView.getChildAt(childCount);
                if(context == null) return;

                if(context.getTag() instanceof PreviewAdapter.ImageViewHolder){

                    PreviewAdapter.ImageViewHolder holder = (PreviewAdapter.ImageViewHolder)context.getTag();
                    if(holder.item.isSelected()){
                        holder.item.setSelected(false);
                        selectedItems.remove(holder.item);
                        updateSubmitText();
                        updateSelectIcon(false);

                    }else{
                        selectItem(holder.item);
                    }
                }else if(context.getTag() instanceof PreviewAdapter.VideoViewHolder){
                    PreviewAdapter.VideoViewHolder videoHolder = (PreviewAdapter.VideoViewHolder)context.getTag();
                    if(videoHolder.item.isSelected()){
                        videoHolder.item.setSelected(false);
                        selectedItems.remove(videoHolder.item);
                        updateSubmitText();
                        updateSelectIcon(false);

                    }else{
                        selectItem(videoHolder.item);
                    }
                }

            }
        });
    }

    /**
     * The header's height grows by the status bar height at once, while the bottom bar waits for
     * its first layout so its measured height exists before the navigation bar height is added.
     */
    public void initViews(){
        bottomLayout = findViewById(com.zendatec.sweetalk.R.id.bottomLL);
        headerLayout = findViewById(com.zendatec.sweetalk.R.id.headerLL);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)headerLayout.getLayoutParams();
        params.height += ScreenUtils.getStatusBarHeightCompat(this);
        headerLayout.setLayoutParams(params);
        bottomLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                bottomLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)bottomLayout.getLayoutParams();
                params.height = bottomLayout.getHeight() + ScreenUtils.getNavigationBarHeightCompat(PhotoPreviewActivity.this);
                bottomLayout.setLayoutParams(params);
            }
        });

        recyclerView = findViewById(com.zendatec.sweetalk.R.id.recyclerView);
        countTextView = findViewById(com.zendatec.sweetalk.R.id.countTV);
        selectTextView = findViewById(com.zendatec.sweetalk.R.id.selectTV);

        submitButton = findViewById(com.zendatec.sweetalk.R.id.submitBtn);

    }

    /**
     * Adds an item only if every rule passes; a rejection leaves both the item and the list
     * unchanged, and some rejections also show a toast.
     */
    public final void selectItem(PhotoItem item) {

        // Room left is maxSelectCount minus selectedCount, e.g. 9 and 3 allow 6 more here; once
        // full, further items are ignored without a message.
        if(selectedItems.size() >= (maxSelectCount - selectedCount)) {
            return;
        }

        if(selectedItems.contains(item)) return;

        // A type 2 item is refused if anything is already selected, here or before this screen
        // opened.
        if(item.getType() == 2){
            if(selectedCount>0 || selectedItems.size()>0){
                Toast.makeText(this,com.zendatec.sweetalk.R.string.select_video_not_select_others,Toast.LENGTH_SHORT).show();
                return;
            }
        }else{
            // A GIF is refused when this screen already holds a selection; selections made before
            // opening are not checked here.
            if(ScreenUtils.isGifFile(item.getPath()) && selectedItems.size()>0){
                Toast.makeText(this,com.zendatec.sweetalk.R.string.select_gif_not_select_others,Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Refuses any new item while the current selection holds a GIF or a type 2 item, so such
        // an item always stays the only one.
        for(int i=0; i<selectedItems.size(); i++){
            if(ScreenUtils.isGifFile(selectedItems.get(i).getPath())){
                Toast.makeText(this,com.zendatec.sweetalk.R.string.select_gif_not_select_others,Toast.LENGTH_SHORT).show();
                return;
            }
            if(selectedItems.get(i).getType() == 2){
                Toast.makeText(this,com.zendatec.sweetalk.R.string.select_video_not_select_others,Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The flag on the item and its membership in selectedItems are changed together, and the
        // toggle handler keeps them in step the same way.
        item.setSelected(true);
        selectedItems.add(item);
        updateSubmitText();
        updateSelectIcon(true);

    }

    /**
     * The label is the bare done text when nothing is selected; otherwise the count is followed by
     * the limit that applies.
     */
    public final void updateSubmitText() {
        if(selectedItems.size() == 0){
            submitButton.setText(doneText);
        }else{
            // Any GIF or type 2 entry caps the shown limit at 1, e.g. "Done(1/1)".
            for(PhotoItem item : selectedItems){
                if(item.getType() == 2 || ScreenUtils.isGifFile(item.getPath())){
                    submitButton.setText(doneText + "(" + selectedItems.size() + "/1)");
                    return;
                }
            }
            // Otherwise the limit is the room left, e.g. 2 picked with max 9 and 3 earlier gives
            // "(2/6)".
            submitButton.setText(doneText + "(" + selectedItems.size() + "/" + (maxSelectCount - selectedCount) + ")");
        }

    }


}
