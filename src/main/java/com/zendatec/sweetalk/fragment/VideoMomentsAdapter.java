/*
 * Binds a list of MomentsEntity to cells half the screen wide, each sized to its cover's aspect
 * ratio. A tap passes the listener a copy of the moments from the tapped one to the end. The
 * adapter keeps the list it is given rather than a copy, so addMoments also appends to the
 * caller's list.
 */
package com.zendatec.sweetalk.fragment;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenUtils;

import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.moments.MomentsEntity;

import java.util.ArrayList;

/**
 * The older video feed's two-column grid: each cell is a video moment's cover (files[0]) with its author. A tap
 * hands the moments from the tapped one on to the listener (the player pages through them).
 */
public class VideoMomentsAdapter extends RecyclerView.Adapter<VideoMomentsAdapter.CellHolder> {

    public interface OnMomentsClickListener {
        void onMomentsClick(ArrayList<MomentsEntity> moments);
    }

    private final Activity activity;
    private ArrayList<MomentsEntity> moments;
    private OnMomentsClickListener listener;
    /**
     * Half the screen width in pixels, fixed at construction.
     */
    private final int cellWidth;

    public VideoMomentsAdapter(ArrayList<MomentsEntity> moments, Activity activity) {
        // A null list becomes an empty one, so getItemCount and addMoments never see null.
        this.moments = moments == null ? new ArrayList<MomentsEntity>() : moments;
        this.activity = activity;
        this.cellWidth = activity.getResources().getDisplayMetrics().widthPixels / 2;
    }

    public void setOnMomentsClickListener(OnMomentsClickListener listener) {
        this.listener = listener;
    }

    public void setMoments(ArrayList<MomentsEntity> list) {
        moments = list == null ? new ArrayList<MomentsEntity>() : list;
        notifyDataSetChanged();
    }

    public void addMoments(ArrayList<MomentsEntity> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        int start = moments.size();
        moments.addAll(list);
        // Only the new range is announced, so existing cells aren't rebound.
        notifyItemRangeInserted(start, list.size());
    }

    @Override
    public int getItemCount() {
        return moments.size();
    }

    @Override
    public CellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CellHolder(LayoutInflater.from(activity).inflate(R.layout.item_video_moment, parent, false));
    }

    @Override
    public void onBindViewHolder(CellHolder holder, int position) {
        MomentsEntity moment = moments.get(position);
        holder.nameText.setText(moment.custName);
        if (moment.files != null && !moment.files.isEmpty()) {
            String cover = moment.files.get(0).label;
            int[] size = ScreenUtils.getImageSize(cover);
            // size[0] is taken as width and size[1] as height: a 1080x1920 cover in a 540 px cell
            // gets 540*1920/1080 = 960 px. With no usable size it falls back to 4:3, 540*4/3 =
            // 720.
            int height = size != null && size.length > 1 && size[0] > 0 ? cellWidth * size[1] / size[0] : cellWidth * 4 / 3;
            // The view is sized first, and the image is then requested at that same width and
            // height.
            holder.coverImage.getLayoutParams().height = height;
            holder.coverImage.loadUrlSized(cover, cellWidth, height);
        }
    }

    public class CellHolder extends RecyclerView.ViewHolder {
        final MaskImageView coverImage;
        final TextView nameText;

        CellHolder(View itemView) {
            super(itemView);
            coverImage = itemView.findViewById(R.id.coverIV);
            nameText = itemView.findViewById(R.id.nameTV);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // NO_POSITION comes back while the holder is being removed or the data changed
                    // before layout; such taps, and taps without a listener, are ignored.
                    if (listener == null || position == RecyclerView.NO_POSITION || position >= moments.size()) {
                        return;
                    }
                    // Copying the subList gives the listener its own list: with 5 moments, a tap
                    // on index 2 passes moments 2, 3 and 4.
                    listener.onMomentsClick(new ArrayList<>(moments.subList(position, moments.size())));
                }
            });
        }
    }
}
