/*
 * Shows the stickers of one downloaded emoji package in a RecyclerView and previews a sticker in a
 * popup bubble on long press. The constructor derives each item's thumbnail and full file names
 * from the package picture path, the file ids and the extension. Every row view shares one touch
 * listener that records the touched view in anchorView and feeds the event to a single
 * GestureDetector. A long press then calls showPopup, and a confirmed single tap reports the row's
 * item to the GifSelectListener. The popup is built once, measured, and positioned above the
 * anchor by computePopupPosition.
 */
package app.chat;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ApiUrls;
import app.util.FileUtils2;
import app.util.ScreenUtils;

import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.talk.DownEmojiFileModel;
import com.zendatec.sweetalk.talk.DownEmojiModel;

import java.io.File;
import java.util.ArrayList;

public class GifPopupAdapter extends RecyclerView.Adapter {

    public PopupWindow popupWindow;
    public MaskImageView imageView;

    public ArrayList<GifItem> items = new ArrayList<GifItem>();
    public LayoutInflater inflater;
    public Context context;
    public GifSelectListener listener;

    public ASWImageView arrowView;
    /**
     * Last computed popup screen coordinates, x first and y second.
     */
    public int[] position = new int[2];
    public GestureDetector gestureDetector;
    /**
     * popupHeight and popupWidth stay zero until showPopup first builds and measures the popup;
     * they are not measured again after that.
     */
    public int popupHeight;
    public int popupWidth;

    public View anchorView;

    /**
     * Shared by all rows. Returning true consumes every event so the detector sees the whole
     * gesture, and anchorView is set before the detector runs the callbacks that read it.
     */
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            anchorView = view;

            gestureDetector.onTouchEvent(motionEvent);
            return true;
        }
    };

    public GifPopupAdapter(Context context, DownEmojiModel model, GifSelectListener listener) {
        String s = model.pic;

        // The last slash-separated segment of the package picture path becomes the file-name
        // prefix. For example, pic "a/b/pack" with file id 7 and ext ".gif" gives pack_7_small.png
        // and pack_7.gif.
        String[] ss = s.split("\\/");

        String lastName = ss[ss.length - 1];

        int n = model.files.size();

        for (int i = 0; i < n; ++i) {
            DownEmojiFileModel file = model.files.get(i);

            GifItem item = new GifItem();
            item.name = file.name;
            item.smallFileName = lastName + "_" + file.id + "_small.png";

            //表情显示确定文件后缀
            item.fileName = lastName + "_" + file.id + model.ext;
            items.add(item);
        }

        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.listener = listener;

        // A single detector serves every row; its listener finds the touched row through
        // anchorView.
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * 手势监听
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Returning true from onDown lets the detector go on to report long presses and confirmed
         * taps for this gesture; onFling and onScroll simply consume their events.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

            // The row view's tag holds its GifViewHolder, set in the holder constructor.
            if (anchorView == null)
                return;

            GifViewHolder holder = (GifViewHolder) anchorView.getTag();
            if (holder == null)
                return;

            showPopup(holder.imageView, holder.item);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // Taps are ignored when no listener was supplied.
            if (listener != null) {

                if (anchorView == null)
                    return true;

                GifViewHolder holder = (GifViewHolder) anchorView.getTag();

                listener.onSelect(holder.item);
            }

            return true;
        }

    }

    /**
     * 计算气泡位置
     */
    public final int[] computePopupPosition(View anchor) {
        // 获取视图位置
        int[] location = new int[2];
        // Centers the popup over the anchor, clamps it to an 8dp margin from either screen edge,
        // and moves the arrow so it still points at the anchor center. y is the anchor top minus
        // the popup height, so the bubble sits above the anchor. Example: a popup 400 wide over an
        // anchor centered at 100 gives x = -100, which is clamped to 8dp; the arrow's left margin
        // becomes 100 - 8dp - 2dp.
        anchor.getLocationOnScreen(location);

        // 视图中心点x
        int viewX = location[0] + anchor.getWidth() / 2;

        // 屏幕宽度
        int screenWidth =  APP.getInstance().getScreenWidth();

        // 计算气泡水平位置
        int popupX = viewX - popupWidth / 2;
        if (popupX < 0) {
            popupX = ScreenUtils.dpToPx(8.0F);
            // 调整箭头位置
            if (arrowView != null) {
                LinearLayout.LayoutParams arrowLp = (LinearLayout.LayoutParams) arrowView.getLayoutParams();
                arrowLp.leftMargin = (viewX - popupX) - ScreenUtils.dpToPx(2.0F);
                arrowLp.rightMargin = 0;
                arrowLp.gravity = Gravity.LEFT;
                arrowView.setLayoutParams(arrowLp);
            }
        } else if (popupX + popupWidth + ScreenUtils.dpToPx(8.0F) > screenWidth) {
            popupX = screenWidth - popupWidth - ScreenUtils.dpToPx(8.0F);
            // 调整箭头位置
            if (arrowView != null) {
                LinearLayout.LayoutParams arrowLp = (LinearLayout.LayoutParams) arrowView.getLayoutParams();
                arrowLp.leftMargin = 0;
                arrowLp.rightMargin = (popupX + popupWidth - viewX) - ScreenUtils.dpToPx(2.0F);
                arrowLp.gravity = Gravity.RIGHT;
                arrowView.setLayoutParams(arrowLp);
            }
        } else {
            // 居中（重置箭头）
            if (arrowView != null) {
                // The arrow's layout params are reset here because the same arrow view is reused
                // for every show and may still carry an edge margin.
                LinearLayout.LayoutParams arrowLp = (LinearLayout.LayoutParams) arrowView.getLayoutParams();
                arrowLp.leftMargin = 0;
                arrowLp.rightMargin = 0;
                arrowLp.gravity = Gravity.CENTER_HORIZONTAL;
                arrowView.setLayoutParams(arrowLp);
            }
        }

        // 气泡显示在视图上方
        return new int[]{popupX, location[1] - popupHeight};
    }


    /**
     * 显示气泡
     */
    public final void showPopup(View anchor, GifItem item) {
        // The popup, its views and its measured size are built only on the first show and reused
        // afterwards; computePopupPosition depends on the sizes stored here.
        if (popupWindow == null) {
            // 创建气泡视图
            View popupView = LayoutInflater.from(context).inflate(R.layout.pop_face, null);

            // 创建PopupWindow
            popupWindow = new PopupWindow(
                    popupView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    true
            );

            // Focusable and outside-touchable, with a fully transparent background so only the
            // inflated bubble content is visible.
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            // 设置透明背景
            ColorDrawable dw = new ColorDrawable(0x00000000);
            popupWindow.setBackgroundDrawable(dw);

            // 初始化视图
            imageView = popupView.findViewById(R.id.imgView);
            arrowView = popupView.findViewById(R.id.downArrowIV);
            // 测量视图尺寸
            popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // The view is measured unconstrained before it is attached, giving the size used for
            // positioning.
            popupHeight = popupView.getMeasuredHeight();
            popupWidth = popupView.getMeasuredWidth();
        }

        // 计算气泡位置
        position = computePopupPosition(anchor);

        // 本地文件不存在时使用网络地址
        String fileName = new File(APP.getInstance().getPicturesDir(), item.fileName).getAbsolutePath();
        // The full file in the pictures directory is preferred; when that file is missing or
        // empty, the server face URL for the same file name is loaded instead.
        if (!FileUtils2.isNonEmptyFile(fileName)) {
            fileName = ApiUrls.getFaceUrl(item.fileName);
        }

        // GIF decoding is switched per item because one image view serves every preview.
        imageView.gifDecodeEnabled = ScreenUtils.isGifFile(item.fileName);
        imageView.loadUrlSimple(fileName);
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY,
                position[0],
                position[1]);
    }

    public class GifViewHolder extends RecyclerView.ViewHolder {
        public MaskImageView imageView;
        public ASWTextView nameView;
        public GifItem item;

        public GifViewHolder(View view) {
            super(view);

            imageView = view.findViewById(R.id.gif_imageview);
            nameView = view.findViewById(R.id.gifNameTextview);

            // The shared touch listener and the holder tag are what let gesture callbacks map a
            // touched view back to its item.
            view.setOnTouchListener(touchListener);
            view.setTag(this);
        }

        public void bind(GifItem v) {
            item = v;

            // Thumbnails load only from the local pictures directory, with no network fallback,
            // unlike the popup preview.
            String fileName = new File(APP.getInstance().getPicturesDir(), v.smallFileName).getAbsolutePath();
            imageView.loadUrlSimple(fileName);

            // A null or empty name hides the label; visibility is set on every bind because
            // holders are recycled.
            if (TextUtils.isEmpty(v.name)) {
                nameView.setVisibility(View.GONE);
            } else {
                nameView.setText(v.name);
                nameView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((GifViewHolder) holder).bind(items.get(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_gif, parent, false);
        return new GifViewHolder(view);
    }
}
