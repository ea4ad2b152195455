package com.zendatec.sweetalk.moments;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.alvotor.ui.RoundedImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.personal.UserDetail2Activity;

import java.util.ArrayList;

import app.config.ApiUrls;
import app.emoji.EmojiSpans;
import app.util.ScreenUtils;

/**
 * The full-screen pages of the moments video player: one page per story, each
 * the size of the player's area. A page shows the cover of its current video moment (file 0) until
 * the screen puts its video surface into videoContainer, a progress bar, the author and the text;
 * its buttons close the player or share the moment. Several moments of one story are stepped
 * through with switchMoment.
 */
public class StoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** What the pages ask of the player screen. */
    public interface StoryAdapterListener {
        void onShowLoading();

        void onHideLoading();

        void onShare(MomentsEntity moment);

        void onClose();

        /** This page should play now (the first page shown). */
        void onHolderSelected(StoryViewHolder holder);

        /** The author's story was seen. */
        void onStoryRead(String custId);

        /** The page that was playing left the list. */
        void onHolderReleased();
    }

    private final Activity activity;
    private final LayoutInflater inflater;
    private final ArrayList<StoryInfo> stories = new ArrayList<>();
    private final int pageWidth;
    private final int pageHeight;
    private StoryAdapterListener listener;
    private boolean firstShown = false;
    /** Stories (true) are several moments of one author; otherwise each page is one video moment. */
    public boolean isStory = false;

    public StoryAdapter(Activity activity, ArrayList<StoryInfo> stories, int pageWidth, int pageHeight) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        if (stories != null) {
            this.stories.addAll(stories);
        }
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
    }

    public void setListener(StoryAdapterListener listener) {
        this.listener = listener;
    }

    public void clear() {
        stories.clear();
        firstShown = false;
        notifyDataSetChanged();
    }

    public void addStories(ArrayList<StoryInfo> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        int start = stories.size();
        stories.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    public class StoryViewHolder extends RecyclerView.ViewHolder {
        /** The screen puts its video surface in here. */
        public LinearLayout videoContainer;
        public MaskImageView coverView;
        public ProgressBar loadingView;
        public ProgressBar progressBar;
        public RoundedImageView avatarView;
        public ASWTextView nameView;
        public ASWTextView contentView;
        public ASWTextView indexView;
        /** The story's moments, and the one shown now. */
        public ArrayList<MomentsEntity> moments = new ArrayList<>();
        public MomentsEntity moment;
        private int index;

        StoryViewHolder(View view) {
            super(view);
            view.setTag(this);
            videoContainer = view.findViewById(R.id.videoContainerLL);
            coverView = view.findViewById(R.id.coverIV);
            loadingView = view.findViewById(R.id.videoLoadingPB);
            progressBar = view.findViewById(R.id.videoProgressPB);
            avatarView = view.findViewById(R.id.avatarIV);
            nameView = view.findViewById(R.id.nameTV);
            contentView = view.findViewById(R.id.contentTV);
            indexView = view.findViewById(R.id.indexTV);
            view.findViewById(R.id.closeIV).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClose();
                    }
                }
            });
            view.findViewById(R.id.shareIV).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null && moment != null) {
                        listener.onShare(moment);
                    }
                }
            });
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (moment == null) {
                        return;
                    }
                    Intent intent = new Intent(activity, UserDetail2Activity.class);
                    intent.putExtra("cust_id", moment.custId);
                    intent.putExtra("cust_name", moment.custName);
                    activity.startActivity(intent);
                }
            });
        }

        void bind(StoryInfo story) {
            moments = story.moments == null ? new ArrayList<MomentsEntity>() : story.moments;
            index = 0;
            showMoment();
            if (isStory && listener != null && !TextUtils.isEmpty(story.custId)) {
                listener.onStoryRead(story.custId);
            }
        }

        private void showMoment() {
            moment = moments.isEmpty() ? null : moments.get(index);
            progressBar.setProgress(0);
            setLoadingVisibility(View.GONE);
            setCoverVisibility(View.VISIBLE);
            if (moment == null) {
                nameView.setText("");
                contentView.setText("");
                indexView.setText("");
                return;
            }
            nameView.setText(moment.custName);
            contentView.setText(EmojiSpans.buildEmojiText(activity, moment.content));
            indexView.setText(moments.size() > 1 ? (index + 1) + "/" + moments.size() : "");
            int size = ScreenUtils.dpToPx(40.0f);
            avatarView.loadUrlSized(ApiUrls.getAvatarUrl(moment.custId), size, size);
            if (moment.files != null && moment.files.size() > 0) {
                coverView.loadUrlSized(moment.files.get(0).label, pageWidth, pageHeight);
            }
        }

        /** Steps to the story's next (forward) or previous moment; past either end it wraps round. */
        public void switchMoment(boolean forward) {
            if (moments.size() <= 1) {
                return;
            }
            index = (index + (forward ? 1 : moments.size() - 1)) % moments.size();
            showMoment();
        }

        /** Position and duration of the playing video, in milliseconds. */
        public void updateProgress(int duration, int position) {
            progressBar.setMax(Math.max(duration, 1));
            progressBar.setProgress(Math.max(0, Math.min(position, duration)));
        }

        public void setCoverVisibility(int visibility) {
            coverView.setVisibility(visibility);
        }

        public void setLoadingVisibility(int visibility) {
            loadingView.setVisibility(visibility);
        }
    }

    @Override
    public int getItemCount() {
        return stories.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_story_video, parent, false);
        view.setLayoutParams(new RecyclerView.LayoutParams(pageWidth, pageHeight));
        return new StoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((StoryViewHolder) holder).bind(stories.get(position));
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // The first page on screen plays at once; later pages play once a scroll settles on them.
        if (!firstShown && listener != null) {
            firstShown = true;
            listener.onHolderSelected((StoryViewHolder) holder);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        StoryViewHolder story = (StoryViewHolder) holder;
        // A page with the video surface in it was the playing one.
        if (story.videoContainer.getChildCount() > 0 && listener != null) {
            listener.onHolderReleased();
        }
    }
}
