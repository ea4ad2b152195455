/*
 * Adapts a list of StoryInfo to item_story views in a RecyclerView. Position 0 is always drawn as
 * the user's own story. It shows the "+" view while it has no moments and falls back to the
 * logged-in custId when it has none. An unread story with moments gets a ring. A tap passes the
 * adapter's current list and the row's position to the listener.
 */
package com.zendatec.sweetalk.fragment;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.ApiUrls;

import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.moments.StoryInfo;

import java.util.ArrayList;

/**
 * The row of stories above the older moments pager: one round avatar per author (the first is my own story, a "+" shot button
 * while it is empty), ringed while unseen; a tap hands the list and the tapped index to the listener.
 */
public class StoryAdapter extends RecyclerView.Adapter<StoryAdapter.StoryHolder> {

    public interface OnStoryClickListener {
        void onStoryClick(ArrayList<StoryInfo> stories, int index);
    }

    private final Activity activity;
    /**
     * This is never null: both the constructor and setData replace a null list with an empty one.
     */
    private ArrayList<StoryInfo> stories;
    /**
     * This may stay null. Taps are then ignored.
     */
    private OnStoryClickListener listener;

    public StoryAdapter(Activity activity, ArrayList<StoryInfo> stories) {
        this.activity = activity;
        this.stories = stories == null ? new ArrayList<StoryInfo>() : stories;
    }

    public void setOnStoryClickListener(OnStoryClickListener listener) {
        this.listener = listener;
    }

    public void setData(ArrayList<StoryInfo> list) {
        stories = list == null ? new ArrayList<StoryInfo>() : list;
        // The whole list is redrawn, because the new list may differ at any position.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return stories.size();
    }

    @Override
    public StoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StoryHolder(LayoutInflater.from(activity).inflate(R.layout.item_story, parent, false));
    }

    @Override
    public void onBindViewHolder(StoryHolder holder, int position) {
        StoryInfo story = stories.get(position);
        // Whatever StoryInfo sits first in the list is shown as "my story", so callers must put
        // the user's own story at index 0.
        boolean mine = position == 0;
        boolean empty = story.moments == null || story.moments.isEmpty();
        // Only the first row falls back to the current user's custId when its own custId is null
        // or empty. Other rows use story.custId as it is.
        String custId = mine && (story.custId == null || story.custId.isEmpty())
                ? com.zendatec.sweetalk.activity.APP.getCurrentActivity.getCustId() : story.custId;
        int size = ApiUrls.getIconSize();
        holder.avatarImage.loadUrlSizedFlag(ApiUrls.getAvatarUrl(custId), size, size, true);
        holder.nameText.setText(mine ? activity.getString(R.string.my_story) : story.author);
        // The "+" view shows only on the first row and only while it has no moments.
        holder.addView.setVisibility(mine && empty ? View.VISIBLE : View.GONE);
        // The ring shows for an unread story (readState 0) that has moments. INVISIBLE, not GONE,
        // keeps the ring's space, so the layout does not shift.
        holder.ringView.setVisibility(!empty && story.readState == 0 ? View.VISIBLE : View.INVISIBLE);
    }

    public class StoryHolder extends RecyclerView.ViewHolder {
        final MaskImageView avatarImage;
        final TextView nameText;
        final View addView;
        final View ringView;

        StoryHolder(View itemView) {
            super(itemView);
            avatarImage = itemView.findViewById(R.id.avatarIV);
            nameText = itemView.findViewById(R.id.nameTV);
            addView = itemView.findViewById(R.id.addIV);
            ringView = itemView.findViewById(R.id.ringView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, not bind time, so it stays right after
                    // items move. NO_POSITION, which occurs while the row is being removed or
                    // rebound, is ignored.
                    int position = getAdapterPosition();
                    if (listener != null && position != RecyclerView.NO_POSITION) {
                        // The listener receives the adapter's own list object, not a copy.
                        listener.onStoryClick(stories, position);
                    }
                }
            });
        }
    }
}
