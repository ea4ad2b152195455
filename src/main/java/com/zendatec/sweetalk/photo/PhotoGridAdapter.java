/*
 * Shows the items of one PhotoAlbum as fixed-height thumbnails in a four-column grid. GIFs get a
 * GIF icon, videos get a video icon and an mm:ss duration, and a select icon can be shown or
 * hidden. Each holder forwards image taps and select-icon taps to one PhotoSelectListener. For
 * selection it passes the position, the item and the holder, so the listener can flip the drawn
 * check state. setFolder replaces the whole album and redraws, while the thumbnail height is fixed
 * once in the constructor.
 */
package com.zendatec.sweetalk.photo;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenUtils;

import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import java.util.ArrayList;
import java.util.Locale;


/**
 * 媒体网格适配器
 * 功能：
 * 1. 展示图片/视频缩略图，格子高度固定。
 * 2. 视频显示视频图标与时长。
 * 3. Gif 显示 GIF 图标。
 * 4. 通过接口回调：图片点击与勾选点击事件。
 * 实现要点：
 * 1. 缩略图大小基于屏幕宽度按 4 列计算。
 * 2. 勾选状态通过 Checkable 统一切换图标与选中态。
 */
public class PhotoGridAdapter extends RecyclerView.Adapter {
    /**
     * Thumbnail height, computed once from the screen width at construction; every cell created
     * later uses this stored value.
     */
    public int thumbSize;

    public Context context;

    public PhotoAlbum album;

    public PhotoSelectListener clickListener;

    /**
     * When false, every bound cell hides its select icon; the flag is read again on each bind.
     */
    public boolean showCheckbox;

    public PhotoGridAdapter(Context context, PhotoAlbum album, boolean showCheckbox) {
        super();
        this.context = context;
        this.album = album;
        this.showCheckbox = showCheckbox;
        this.inflater = LayoutInflater.from(context);

        // Four columns with three gaps of 2 between them. For a screen 1080 wide, (1080 - 3*2) / 4
        // = 268.5, rounded up to 269.
        int numColumns = 4;
        this.thumbSize = (int) Math.ceil((APP.getInstance().getScreenWidth() - (numColumns - 1) * 2) / (float) numColumns);
    }

    @Override
    public int getItemCount() {
        return this.album.items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public ArrayList<PhotoItem> getItems() {
        return this.album.items;
    }

    public PhotoItem getItem(int position) {
        return this.album.items.get(position);
    }

    /**
     * Minutes are not wrapped at 60: 125000 ms gives 02:05 and 3725000 ms gives 62:05. Locale.US
     * keeps the digits ASCII.
     */
    public String formatDuration(int durationMs) {
        int minutes = durationMs / 60000;
        int seconds = (durationMs / 1000) % 60;
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    public void setFolder(PhotoAlbum album) {
        this.album = album;
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((PhotoViewHolder) holder).bind(this.album.items.get(position), position);
    }

    public LayoutInflater inflater;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = this.inflater.inflate(R.layout.item_local_photoalbum, parent, false);
        return new PhotoViewHolder(itemView);
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder implements Checkable {

        public MaskImageView image;
        public ASWImageView typeIcon;
        public ASWImageView selectIcon;
        public ASWTextView durationText;

        public PhotoItem item;
        public int position;
        public boolean checked;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            itemView.setTag(this);
            this.image = itemView.findViewById(R.id.photo_img_view);
            // The image's layout params are cast to RelativeLayout's, so the cell layout must keep
            // the image inside a RelativeLayout. Only the height is forced; the width comes from
            // the layout.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.image.getLayoutParams();
            layoutParams.height = thumbSize;
            this.image.setLayoutParams(layoutParams);
            this.image.recycleOld = true;
            this.selectIcon = itemView.findViewById(R.id.photo_select);
            this.typeIcon = itemView.findViewById(R.id.gifIV);
            this.durationText = itemView.findViewById(R.id.secondTV);
            this.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onImageClicked(PhotoViewHolder.this.image, PhotoViewHolder.this.item);
                    }
                }
            });
            this.selectIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        // position and item are the holder's fields from its latest bind, so a
                        // recycled holder reports the entry it shows now.
                        clickListener.onCheckClicked(position, item, PhotoViewHolder.this);
                    }
                }
            });
        }

        public void bind(PhotoItem item, int position) {
            this.item = item;
            this.position = position;
            if (this.item != null) {
                if (this.image != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        image.lastFrameTime = item.getPhotoId();
                        // Type 2 is treated as video here, the same test that picks the video icon
                        // below.
                        image.paused = item.getType() == 2;
                    }
                    this.image.loadUrlSized(this.item.getPath(), thumbSize, thumbSize);
                }

                if (showCheckbox) {
                    selectIcon.setVisibility(View.VISIBLE);
                } else {
                    selectIcon.setVisibility(View.GONE);
                }

                if (this.typeIcon != null) {
                    // The GIF check by path comes first, so a path recognised as GIF gets the GIF
                    // icon even if its type is 2. Other type-2 items get the video icon and
                    // duration, and anything else hides both.
                    if (ScreenUtils.isGifFile(this.item.getPath())) {
                        this.typeIcon.setImageResource(R.drawable.ic_gif);
                        this.typeIcon.setVisibility(View.VISIBLE);
                        this.durationText.setVisibility(View.GONE);
                    } else if (this.item.getType() == 2) {
                        this.typeIcon.setImageResource(R.drawable.ic_video);
                        this.typeIcon.setVisibility(View.VISIBLE);
                        this.durationText.setText(formatDuration((int) this.item.getDuration()));
                        this.durationText.setVisibility(View.VISIBLE);
                    }
                    else {
                        this.typeIcon.setVisibility(View.GONE);
                        this.durationText.setVisibility(View.GONE);
                    }
                }
                // The drawn state is restored from the item's own selected flag. Toggling the
                // holder alone does not change the item, so a rebind redraws from isSelected.
                setChecked(item.isSelected());
            }
        }

        @Override
        public boolean isChecked() {
            return this.checked;
        }

        @Override
        public void setChecked(boolean checked) {
            // The flag only picks the select icon's drawable, ic_select when checked and
            // ic_select_mask otherwise; it does not touch the item.
            this.checked = checked;
            if (this.checked) {
                selectIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_select));
            } else {
                selectIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_select_mask));
            }
        }

        @Override
        public void toggle() {
            this.setChecked(!this.checked);
        }
    }

    public interface PhotoSelectListener {
        /**
         * The receiver gets the holder so it can toggle the check icon directly without a rebind.
         */
        void onCheckClicked(int position, PhotoItem item, PhotoViewHolder holder);

        void onImageClicked(MaskImageView image, PhotoItem item);
    }

    public void setClickListener(PhotoSelectListener clickListener) {
        this.clickListener = clickListener;
    }
}
