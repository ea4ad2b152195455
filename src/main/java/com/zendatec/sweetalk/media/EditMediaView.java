/*
 * Full-screen overlay that previews one picture before it is used, with a cancel icon, a finish
 * label and a bottom bar. A host first calls bind to attach its activity and an OperationListener.
 * It then supplies the picture either as a bitmap through setImage or as a path through
 * setImagePath; the path route sizes the preview area to the picture's aspect ratio once loading
 * finishes. The cancel icon, triggerCancel and onBackPressed all end in onCancelClick, while the
 * finish label calls onFinish. saveImageToFile writes the shown bitmap to a PNG in the app image
 * cache and returns its path.
 */
package com.zendatec.sweetalk.media;

import cache.BitmapCache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import app.util.ScreenUtils;

import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import imageload.ImageLoadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class EditMediaView extends RelativeLayout {

    public RelativeLayout contentRoot;

    public ASWImageView cancelView;
    public ASWTextView finishView;

    public MaskImageView pictureView;

    /**
     * Holds the visible window height plus the status bar height, as measured by the layout
     * listener set up in bind. It starts at 0 and is overwritten only when the measured value
     * changes.
     */
    public int keyboardHeight = 0;

    public Activity hostActivity;

    public RelativeLayout topOperLayout; // 顶部操作栏
    public RelativeLayout contentLayout; // 预览图容器
    public View bottomOperView; // bottomOperLL

    public OperationListener listener;

    public Context context;

    public EditMediaView(Context context) {
        this(context, null);
    }

    public EditMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
        initListeners();
    }

    /**
     * hidePicture runs before the listener call, so the visibility flag handed to cancel describes
     * the picture after it has been hidden.
     */
    public void dismiss() {
        hidePicture();
        if (listener != null) {
            listener.cancel(pictureView.getVisibility() == View.VISIBLE);
        }
        setVisibility(View.GONE);
    }

    /**
     * 外部触发返回<br>
     */
    public void triggerCancel() {
        // Goes through the cancel icon's click handler, so external back requests reach the same
        // onCancelClick path as a tap.
        cancelView.performClick();
    }

    public void hidePicture() {
        pictureView.setVisibility(View.GONE);
    }

    /**
     * Returns an empty string without writing anything when hasEdited is true, when there is no
     * bitmap, or when writing fails. A null or recycled bitmap also dismisses the overlay.
     * Otherwise the absolute path of the new file is returned.
     */
    public String saveImageToFile(boolean hasEdited) {
        if (hasEdited) {
            return "";
        }

        Bitmap bitmap = pictureView.bitmap;

        if (bitmap == null || bitmap.isRecycled()) {
            dismiss();
            return "";
        }

        // The file name carries the app timestamp, so saves are told apart by that value inside
        // the image cache directory.
        File file = new File(APP.getInstance().getImageCacheDir(), "sweetalk_" + APP.getInstance().getTimestamp() + ".png");

        try {

            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            // Removes the partly written file, so a failed save leaves nothing behind under that
            // name.
            file.delete();
            return "";
        }

        return file.getAbsolutePath();
    }

    public void reset() {
        pictureView.setVisibility(View.GONE);
        pictureView.recycleBitmap();
    }

    public void initListeners() {
        cancelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancelClick();
                }
            }
        });
        finishView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is disabled only while onFinish runs and is enabled again as soon as
                // that call returns.
                finishView.setEnabled(false);
                if (listener != null) {
                    listener.onFinish(pictureView.getVisibility() == View.VISIBLE);
                }
                finishView.setEnabled(true);
            }
        });
    }

    public final void initViews() {

        // The layout is inflated without a parent and added below. The findViewById lookups later
        // in initViews search this view's children, so they must come after addView.
        contentRoot = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.layout_edit_media, null);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.setMargins(0, 0, 0, 0);
        setLayoutParams(lp);
        setPadding(0, 0, 0, 0);
        addView(contentRoot, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        topOperLayout = (RelativeLayout) findViewById(R.id.topOperView);

        int padding = ScreenUtils.dpToPx(16);
        // The top padding adds the status bar height to 16dp, so the top controls are not covered
        // by the status bar.
        topOperLayout.setPadding(
                padding,
                ScreenUtils.getStatusBarHeightCompat(context) + padding,
                padding,
                padding
        );

        contentLayout = (RelativeLayout) findViewById(R.id.contentView);

        cancelView = (ASWImageView) findViewById(R.id.cancelPreviewIV);
        finishView = (ASWTextView) findViewById(R.id.finishPreviewTV);
        pictureView = (MaskImageView) findViewById(R.id.pictureIV);
        bottomOperView = findViewById(R.id.bottomOperLL);
    }

    /**
     * 按图片与屏幕的宽高比适配预览区域大小<br>
     *
     * @param w 图片宽度
     * @param h 图片高度
     */
    public void adjustLayout(int w, int h) {
        int contentHeight;
        int contentWidth;
        // Compares height-to-width ratios. With a 1080x1920 screen (ratio about 1.78), a 1000x3000
        // picture (3.0) takes the first branch and gets 640x1920. A 2000x1000 picture (0.5) takes
        // the second branch and gets 1080x540. Both branches use integer division, so w and h
        // should be positive.
        if ((h * 1.f / w) > (APP.getInstance().getScreenHeight() * 1.f / APP.getInstance().getScreenWidth())) { // 图片比屏幕更瘦长

            // 高度适配屏幕
            contentWidth = (APP.getInstance().getScreenHeight() * w / h);
            contentHeight = APP.getInstance().getScreenHeight();
        } else { // 图片比屏幕更宽

            // 宽度适配屏幕
            contentHeight = APP.getInstance().getScreenWidth() * h / w;
            contentWidth = APP.getInstance().getScreenWidth();
        }


        RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        contentParams.height = contentHeight;
        contentParams.width = contentWidth;
        contentLayout.setLayoutParams(contentParams);
    }

    public void bind(final Activity activity, OperationListener listener) {
        hostActivity = activity;
        this.listener = listener;

        final View decorView = activity.getWindow().getDecorView();

        final int statusBarHeight = ScreenUtils.getStatusBarHeightCompat(activity);

        // Each global layout pass measures the visible window frame and adds the status bar
        // height; keyboardHeight is written only when the result differs from the stored value.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                //获取当前窗口可视区域大小
                decorView.getWindowVisibleDisplayFrame(r);

                //计算屏幕可视高度
                int usableHeightNow = r.height() + statusBarHeight;
                if(keyboardHeight == usableHeightNow){
                    return;
                }

                keyboardHeight = usableHeightNow;
            }
        });
    }

    public boolean onBackPressed() {
        triggerCancel();
        // Always reports the back press as handled, after routing it to the cancel path.
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // Each time focus is gained, the bottom bar is lifted by the navigation bar height. bind
        // must have set hostActivity first, or nothing changes.
        if (hasWindowFocus && bottomOperView != null && hostActivity != null) {
            int navigationBarHeight = ScreenUtils.getNavigationBarHeightCompat(hostActivity);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomOperView.getLayoutParams();
            params.bottomMargin = navigationBarHeight;
            bottomOperView.setLayoutParams(params);
        }
    }

    public void setImage(Bitmap bitmap) {
        // Drops the previous bitmap reference before the new one is set.
        pictureView.clearBitmapRef();
        pictureView.setBitmap(bitmap);

        // Resets the preview area to fill its parent, undoing any size that adjustLayout set for
        // an earlier path-loaded picture.
        RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        contentParams.height = LayoutParams.MATCH_PARENT;
        contentParams.width = LayoutParams.MATCH_PARENT;
        contentLayout.setLayoutParams(contentParams);

        pictureView.setVisibility(View.VISIBLE);
    }

    public void setImagePath(final String imagePath) {

        // A null path does nothing, leaving the current picture and load listener as they are.
        if (imagePath != null) {

            // 清理该路径的缓存
            BitmapCache.getInstance().remove(imagePath);

            pictureView.clearBitmapRef();
            pictureView.setLoadListener(new ImageLoadListener() {
                @Override
                public void onLoaded(View v) {
                    // Sizes the preview area from the loaded bitmap's own width and height before
                    // making the view visible.
                    if (v instanceof MaskImageView) {
                        MaskImageView maskIV = (MaskImageView) v;
                        adjustLayout(maskIV.bitmap.getWidth(), maskIV.bitmap.getHeight());

                        maskIV.setVisibility (View.VISIBLE);
                    }
                }

                // Nothing in this view reacts to load errors or progress; only a successful load
                // resizes and shows the picture.
                @Override
                public void onError(View v, String failMessage) {

                }

                @Override
                public void onProgress(View v, long total, long current) {

                }
            });

            pictureView.loadUrlSimple(imagePath);
        }
    }


    /**
     * Callbacks to the host. The boolean passed to cancel and onFinish is whether pictureView is
     * visible when the call is made.
     */
    public interface OperationListener {
        /**
         * 取消操作
         *
         * @param isEdited 预览图是否可见
         */
        void cancel(boolean isEdited);

        /**
         * 完成操作
         */
        void onFinish(boolean isEdited);

        /**
         * 点击取消图标
         */
        void onCancelClick();
    }
}
