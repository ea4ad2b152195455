/*
 * Shows photo albums as rows, each with a cover image and the album name followed by its item
 * count in parentheses. A tapped row's album goes to a FolderSelectListener. setFolders swaps the
 * whole list and redraws every row. The listener is read at click time, so it can be set or
 * replaced after rows already exist.
 */
package com.zendatec.sweetalk.photo;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;

import java.util.List;


/**
 * 相册文件夹适配器（本地相册页）
 * 功能：展示相册列表，显示封面与名称（含数量），点击后回调所选文件夹。
 * 实现要点：
 * 1. 封面使用 MaskImageView 简单加载；文本包含名称与统计。
 * 2. 点击回调由外部提供。
 * 3. 运行时若 Android Q 及以上，设置封面的附加属性。
 */
public class PhotoFolderAdapter extends RecyclerView.Adapter {

    /**
     * The list is kept as the caller's own reference, so later changes to it show up only after
     * setFolders or a notify call.
     */
    public List<PhotoAlbum> folders;
    public LayoutInflater inflater;
    public FolderSelectListener gridAdapter;

    public PhotoFolderAdapter(List<PhotoAlbum> folders, Context context) {
        this.folders = folders;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return this.folders.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public PhotoAlbum getFolder(int index) {
        return this.folders.get(index);
    }

    public void setFolders(List<PhotoAlbum> folders) {
        this.folders = folders;
        this.notifyDataSetChanged();
    }

    public void setGridAdapter(FolderSelectListener gridAdapter) {
        this.gridAdapter = gridAdapter;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((FolderViewHolder) holder).bind(this.folders.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = this.inflater.inflate(R.layout.item_dialog_dir, parent, false);
        return new FolderViewHolder(itemView);
    }

    public class FolderViewHolder extends RecyclerView.ViewHolder {

        public MaskImageView cover;
        public ASWTextView nameText;

        public PhotoAlbum folder;

        public FolderViewHolder(View itemView) {
            super(itemView);
            this.cover = itemView.findViewById(R.id.id_dir_item_image);
            this.nameText = itemView.findViewById(R.id.id_dir_item_name);
            // The holder is stored as the row view's tag so code that has only the view can reach
            // it.
            itemView.setTag(this);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The album comes from the latest bind, so a recycled row reports the album it
                    // shows now. With no listener set, the tap does nothing.
                    if (gridAdapter != null) {
                        gridAdapter.onFolderSelected(FolderViewHolder.this.folder);
                    }
                }
            });
        }

        public void bind(PhotoAlbum folder) {

            this.folder = folder;

            // On Android Q and later, the album's coverId and isVideo values are copied onto the
            // cover view's lastFrameTime and paused fields before loading.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                cover.lastFrameTime = folder.coverId;
                cover.paused = folder.isVideo;
            }

            this.cover.loadUrlSimple(folder.coverPath);
            // Label example: an album named Camera with count 12 shows as "Camera (12)".
            this.nameText.setText(folder.name + " (" + folder.count + ")");
        }
    }


    public interface FolderSelectListener {
        void onFolderSelected(PhotoAlbum folder);
    }
}
