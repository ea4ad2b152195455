/*
 * Adapts an ArrayList<MomentsEntity> to a RecyclerView with one extra last position for the shared
 * LoadingMoreFooter. getItemViewType picks the holder class from displayType, second and the
 * number of files, plus for three or four pictures whether the first is wider than tall, and every
 * moment holder fills its row through the static bindRow, which MomentListAdapter also uses. Voice
 * playback goes through the MediaPlayerManager singleton, with playingHolder naming the row to
 * reset on stop. Each interest row keeps its paging state in an InterestItem matched by its order
 * among interest rows and asks for people through OnLoadInterestListener.
 */
package com.zendatec.sweetalk.fragment;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ApiUrls;
import app.util.ScreenUtils;
import app.valrara.MomentTag;

import com.alvotor.media.MediaPlayerManager;
import com.alvotor.recyclerview.LoadingMoreFooter;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.entities.SearchUserEntity;
import com.zendatec.sweetalk.moments.MomentActionListener;
import com.zendatec.sweetalk.moments.MomentDetailActivity;
import com.zendatec.sweetalk.moments.MomentsEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * MomentContentFragment's list: one row per moment (author, text, its pictures laid out by how many there
 * are, or its voice with a play button), a row of people one may know where the feed puts one (displayType
 * 5), and a footer (loading more, no more, nothing yet). Every row's view carries its holder as tag, which the
 * fragment reads while scrolling.
 */
public class MomentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the custId of the moment whose "more" button was tapped; taps do nothing while no
     * listener is set.
     */
    public interface OnMoreClickListener {
        void onMoreClick(String custId);
    }

    /**
     * Called by requestMore only while the item's loading flag is false; nothing in this class
     * sets loading or page, so the implementation owns those fields.
     */
    public interface OnLoadInterestListener {
        void onLoadInterest(InterestItem item);
    }

    /**
     * View types: 0 to 6 are moment rows by picture count and layout, 7 voice, 8 people you may
     * know, 9 the footer; within this class only getItemViewType maps a moment to one.
     */
    static final int TYPE_TEXT = 0;
    static final int TYPE_ONE = 1;
    static final int TYPE_TWO = 2;
    static final int TYPE_THREE = 3;
    static final int TYPE_THREE_ALT = 4;
    static final int TYPE_FOUR = 5;
    static final int TYPE_FOUR_ALT = 6;
    static final int TYPE_VOICE = 7;
    static final int TYPE_INTEREST = 8;
    static final int TYPE_FOOTER = 9;

    private final Activity activity;
    /**
     * Not final because setData replaces it; both the constructor and setData substitute an empty
     * list for null, so it is never null.
     */
    private ArrayList<MomentsEntity> entities;
    private final MomentActionListener listener;
    private final String custId;
    private final String categoryId;
    /**
     * Shown as the footer's no-more hint by showNoMore, which reads it at that call, so it must be
     * set beforehand.
     */
    private String showAllText = "";
    /** The list's last row: loading more, no more (showAllText), or nothing yet (empty). */
    private final LoadingMoreFooter footer;
    /**
     * True only after showEmpty; setData, addToTop, showLoadingMore and showNoMore clear it, and
     * addToTop uses it to take the footer out of its "no moments" state.
     */
    private boolean empty;
    private OnMoreClickListener moreClickListener;
    private OnLoadInterestListener loadInterestListener;
    /**
     * One InterestItem per interest row, indexed by the row's order among displayType 5 moments;
     * it outlives the holders, so a row scrolled away and back keeps its people and page, and
     * setData does not clear it.
     */
    private final ArrayList<InterestItem> interestItems = new ArrayList<>();
    /**
     * The voice row last started; stopPlay resets it, and a PlayableViewHolder bound while its
     * voice plays takes this place.
     */
    private PlayableViewHolder playingHolder;

    public MomentsAdapter(Activity activity, ArrayList<MomentsEntity> entities, MomentActionListener listener,
                          String custId, String categoryId) {
        this.activity = activity;
        // A null list becomes an empty one, so getItemCount and the other methods need no null
        // check.
        this.entities = entities == null ? new ArrayList<MomentsEntity>() : entities;
        this.listener = listener;
        this.custId = custId;
        this.categoryId = categoryId;
        // One footer view for the adapter's whole life; onCreateViewHolder wraps this same
        // instance, so its state survives rebinding.
        this.footer = new LoadingMoreFooter(activity);
    }

    public void setShowAllText(String text) {
        showAllText = text;
    }

    public void setOnMoreClickListener(OnMoreClickListener l) {
        moreClickListener = l;
    }

    public void setOnLoadInterestListener(OnLoadInterestListener l) {
        loadInterestListener = l;
    }

    /**
     * Replaces the list wholesale, using the caller's list itself, and resets the footer to idle.
     */
    public void setData(ArrayList<MomentsEntity> list) {
        entities = list == null ? new ArrayList<MomentsEntity>() : list;
        empty = false;
        footer.setState(LoadingMoreFooter.STATE_IDLE);
        notifyDataSetChanged();
    }

    /**
     * Adds to the current list in place; notifyItemRangeInserted with the old size as start puts
     * the new rows just before the footer. Example: 10 moments plus 5 inserts positions 10 to 14,
     * and the footer moves to 15.
     */
    public void appendData(ArrayList<MomentsEntity> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        int start = entities.size();
        entities.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    public void addToTop(MomentsEntity entity) {
        // Inserting at 0 shifts every position; notifyDataSetChanged rebinds all rows, the footer
        // included.
        entities.add(0, entity);
        // A first moment added to an empty feed must drop the "no moments" footer.
        if (empty) {
            empty = false;
            footer.setState(LoadingMoreFooter.STATE_IDLE);
        }
        notifyDataSetChanged();
    }

    public MomentsEntity getEntity(int position) {
        // Out-of-range positions, the footer's included, return null instead of throwing.
        return position >= 0 && position < entities.size() ? entities.get(position) : null;
    }

    public void removeEntity(MomentsEntity entity) {
        // indexOf compares with equals, so the first equal entry is the one removed.
        int index = entities.indexOf(entity);
        if (index >= 0) {
            entities.remove(index);
            notifyDataSetChanged();
        }
    }

    /** A local video was converted: the moment with that local row id now plays from the new file. */
    public void updateVideoPath(long localId, String path) {
        // Stops at the first moment whose momentId equals localId; with no match nothing changes
        // and nothing is notified.
        for (MomentsEntity e : entities) {
            if (e.momentId == localId) {
                e.videoPath = path;
                notifyDataSetChanged();
                return;
            }
        }
    }

    /** The moment that was being shared has been shared: its count goes up. */
    public void onShared() {
        // sharingEntity is set by a row's share button; clearing it afterwards means a second
        // onShared without a new share changes nothing.
        if (sharingEntity != null) {
            sharingEntity.shareCount++;
            notifyDataSetChanged();
            sharingEntity = null;
        }
    }

    private MomentsEntity sharingEntity;

    public void showLoadingMore() {
        // Does not notify the adapter; only the footer view's state changes.
        empty = false;
        footer.setState(LoadingMoreFooter.STATE_LOADING);
    }

    public void finishLoading() {
        // A footer showing no-more or the empty hint is left alone; only a loading footer returns
        // to idle.
        if (footer.isLoading()) {
            footer.setState(LoadingMoreFooter.STATE_IDLE);
        }
    }

    public void showNoMore() {
        empty = false;
        // The hint is set before the state, so the footer shows showAllText as it is at this call.
        footer.setNoMoreHint(showAllText);
        footer.setState(LoadingMoreFooter.STATE_NO_MORE);
    }

    public void showEmpty() {
        // Clears the list in place, so a list handed to setData is emptied as well.
        entities.clear();
        empty = true;
        footer.setNoMoreHint(activity.getString(R.string.no_moments));
        footer.setState(LoadingMoreFooter.STATE_NO_MORE);
        notifyDataSetChanged();
    }

    /** Stops the voice that plays, if any, and resets its row. */
    public void stopPlay() {
        // Called before the holder check, so the player is told to stop even when no row is
        // tracked.
        MediaPlayerManager.getInstance().stop();
        if (playingHolder != null) {
            playingHolder.stopAnimation();
            // 1 marks the row stopped, so its next tap starts playback again.
            playingHolder.playState = 1;
            playingHolder.progressBar.setProgress(0);
            playingHolder.playButton.setImageResource(R.drawable.ic_dynamic_play);
            playingHolder = null;
        }
    }

    @Override
    public int getItemCount() {
        // One more than the moments for the footer; an empty list still has one row, the footer.
        return entities.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions at or past the list's end are the footer.
        if (position >= entities.size()) {
            return TYPE_FOOTER;
        }
        MomentsEntity e = entities.get(position);
        // displayType 5 takes precedence over everything else; after it, a positive second makes a
        // voice row whatever files the moment has.
        if (e.displayType == 5) {
            return TYPE_INTEREST;
        }
        if (e.second > 0) {
            return TYPE_VOICE;
        }
        int count = e.files == null ? 0 : e.files.size();
        if (count == 0) {
            return TYPE_TEXT;
        }
        if (count == 1) {
            return TYPE_ONE;
        }
        if (count == 2) {
            return TYPE_TWO;
        }
        // Only three or more pictures look at the first picture's size, and wide means size[0]
        // exceeds size[1]. Example: {1200, 800} with three pictures gives TYPE_THREE_ALT, {800,
        // 1200} gives TYPE_THREE, and equal sizes count as not wide; five or more pictures are
        // typed as four.
        int[] size = ScreenUtils.getImageSize(e.files.get(0).label);
        boolean wide = size[0] > size[1];
        if (count == 3) {
            return wide ? TYPE_THREE_ALT : TYPE_THREE;
        }
        return wide ? TYPE_FOUR_ALT : TYPE_FOUR;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        switch (viewType) {
            case TYPE_FOOTER:
                // An anonymous ViewHolder around the shared footer view; onBindViewHolder leaves
                // it untouched.
                return new RecyclerView.ViewHolder(footer) {
                };
            case TYPE_INTEREST:
                return new InterestViewHolder(inflater.inflate(R.layout.item_moment_interest, parent, false));
            case TYPE_VOICE:
                // Every moment type inflates item_moment_old; the holder subclass decides how many
                // picture views show and the orientation of the picture row.
                return new PlayableViewHolder(inflater.inflate(R.layout.item_moment_old, parent, false));
            case TYPE_ONE:
                return new SingleMediaViewHolder(inflater.inflate(R.layout.item_moment_old, parent, false));
            case TYPE_TWO:
                return new DoubleMediaViewHolder(inflater.inflate(R.layout.item_moment_old, parent, false));
            case TYPE_THREE:
                return new TripleMediaViewHolder(inflater.inflate(R.layout.item_moment_old, parent, false));
            case TYPE_THREE_ALT:
                return new TripleMediaAltViewHolder(inflater.inflate(R.layout.item_moment_old, parent, false));
            case TYPE_FOUR:
                return new QuadMediaViewHolder(inflater.inflate(R.layout.item_moment_old, parent, false));
            case TYPE_FOUR_ALT:
                return new QuadMediaAltViewHolder(inflater.inflate(R.layout.item_moment_old, parent, false));
            default:
                // TYPE_TEXT lands here: a plain MomentViewHolder shows no pictures because its
                // mediaCount is 0.
                return new MomentViewHolder(inflater.inflate(R.layout.item_moment_old, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer holder is neither type and is not bound; bind is overridable, so a
        // PlayableViewHolder also refreshes its voice controls.
        if (holder instanceof InterestViewHolder) {
            ((InterestViewHolder) holder).bind(entities.get(position));
        } else if (holder instanceof MomentViewHolder) {
            ((MomentViewHolder) holder).bind(entities.get(position));
        }
    }

    /** Author, text and time of a moment; the "more" button offers the author's menu. */
    public class MomentViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set on each bind; the click handlers read it at click time, so a recycled holder acts on
         * the moment it currently shows.
         */
        public MomentsEntity entity;
        final View moreView;
        final LinearLayout mediaLayout;
        /**
         * The four picture views in order; subclasses expose the first mediaCount of them under
         * their own names.
         */
        final MaskImageView[] mediaViews;

        MomentViewHolder(View itemView) {
            super(itemView);
            // The holder as the row's tag lets code holding only the view reach its moment.
            itemView.setTag(this);
            moreView = itemView.findViewById(R.id.moreIV);
            mediaLayout = itemView.findViewById(R.id.mediaLL);
            mediaViews = new MaskImageView[]{itemView.findViewById(R.id.pic1IV), itemView.findViewById(R.id.pic2IV),
                    itemView.findViewById(R.id.pic3IV), itemView.findViewById(R.id.pic4IV)};
            // Hidden here; PlayableViewHolder shows it again in its own constructor, which runs
            // after this one.
            itemView.findViewById(R.id.voiceLL).setVisibility(View.GONE);
            moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (moreClickListener != null && entity != null) {
                        moreClickListener.onMoreClick(entity.custId);
                    }
                }
            });
            itemView.findViewById(R.id.shareIV).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (entity == null || listener == null) {
                        return;
                    }
                    // Remembered so onShared can raise this moment's shareCount once the share
                    // completes.
                    sharingEntity = entity;
                    // The first file's label is the picture sent with the share; a moment without
                    // files sends an empty string.
                    String picUrl = entity.files == null || entity.files.isEmpty() ? "" : entity.files.get(0).label;
                    listener.share(entity.infoKey, entity.content, picUrl, entity.custId);
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows without an infoKey do nothing on tap, since the detail screen is opened
                    // by that key.
                    if (entity == null || TextUtils.isEmpty(entity.infoKey) || listener == null) {
                        return;
                    }
                    Intent intent = new Intent(activity, MomentDetailActivity.class);
                    intent.putExtra("info_key", entity.infoKey);
                    listener.launch(intent);
                }
            });
        }

        /** How many of the four picture views this row shows. */
        int mediaCount() {
            // 0 makes the base holder a text-only row; bind takes the smaller of this and the
            // moment's file count.
            return 0;
        }

        void bind(MomentsEntity e) {
            entity = e;
            // Example: a QuadMediaViewHolder bound to a moment with 3 files shows 3 pictures, and
            // with 6 files shows 4.
            bindRow(activity, itemView, e, Math.min(mediaCount(), e.files == null ? 0 : e.files.size()));
            // The menu button is hidden on the user's own moments; getCustId() is the receiver of
            // equals, so it must be non-null while rows bind.
            moreView.setVisibility(APP.getCurrentActivity.getCustId().equals(e.custId) ? View.GONE : View.VISIBLE);
        }
    }

    /** Fills an item_moment_old row (also MomentListAdapter's): author, avatar, text, time and the first shown pictures. */
    static void bindRow(Activity activity, View row, MomentsEntity e, int shown) {
        ((TextView) row.findViewById(R.id.nameTV)).setText(e.custName);
        int iconSize = ApiUrls.getIconSize();
        ((MaskImageView) row.findViewById(R.id.avatarIV)).loadUrlSizedFlag(ApiUrls.getAvatarUrl(e.custId), iconSize, iconSize, true);
        TextView contentText = row.findViewById(R.id.contentTV);
        contentText.setText(e.content);
        contentText.setVisibility(TextUtils.isEmpty(e.content) ? View.GONE : View.VISIBLE);
        long time = e.creationDate;
        ((TextView) row.findViewById(R.id.timeTV)).setText(time > 0
                ? new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time * 1000)) : "");
        row.findViewById(R.id.mediaLL).setVisibility(shown > 0 ? View.VISIBLE : View.GONE);
        // Each picture is square, and the screen width is split into at most two columns. Example:
        // a 1080-pixel screen gives 1080 for one picture and 540 for two or more; with none,
        // max(1, …) keeps the divisor at 1.
        int width = activity.getResources().getDisplayMetrics().widthPixels / Math.max(1, Math.min(shown, 2));
        int[] ids = {R.id.pic1IV, R.id.pic2IV, R.id.pic3IV, R.id.pic4IV};
        for (int i = 0; i < ids.length; i++) {
            MaskImageView picture = row.findViewById(ids[i]);
            // Views at or past shown are hidden, so a reused row never keeps an earlier moment's
            // extra pictures.
            if (i < shown) {
                // Both callers cap shown at the number of files, so get(i) stays in range.
                MomentTag tag = e.files.get(i);
                picture.setVisibility(View.VISIBLE);
                picture.loadUrlSized(tag.label, width, width);
            } else {
                picture.setVisibility(View.GONE);
            }
        }
    }

    public class SingleMediaViewHolder extends MomentViewHolder {
        public final MaskImageView mediaView;

        SingleMediaViewHolder(View itemView) {
            super(itemView);
            mediaView = mediaViews[0];
        }

        @Override
        int mediaCount() {
            return 1;
        }
    }

    public class DoubleMediaViewHolder extends MomentViewHolder {
        public final MaskImageView firstView;
        public final MaskImageView secondView;

        DoubleMediaViewHolder(View itemView) {
            super(itemView);
            firstView = mediaViews[0];
            secondView = mediaViews[1];
        }

        @Override
        int mediaCount() {
            return 2;
        }
    }

    /** Three pictures of a tall first picture: side by side. */
    public class TripleMediaViewHolder extends MomentViewHolder {
        public final MaskImageView firstView;
        public final MaskImageView secondView;
        public final MaskImageView thirdView;

        TripleMediaViewHolder(View itemView) {
            super(itemView);
            firstView = mediaViews[0];
            secondView = mediaViews[1];
            thirdView = mediaViews[2];
            // Set once per holder; the Alt subclass's constructor runs after this one and turns it
            // vertical.
            mediaLayout.setOrientation(LinearLayout.HORIZONTAL);
        }

        @Override
        int mediaCount() {
            return 3;
        }
    }

    /** Three pictures of a wide first picture: stacked. */
    public class TripleMediaAltViewHolder extends TripleMediaViewHolder {
        TripleMediaAltViewHolder(View itemView) {
            super(itemView);
            mediaLayout.setOrientation(LinearLayout.VERTICAL);
        }
    }

    /** Four pictures of a tall first picture: side by side. */
    public class QuadMediaViewHolder extends MomentViewHolder {
        public final MaskImageView firstView;
        public final MaskImageView secondView;
        public final MaskImageView thirdView;
        public final MaskImageView fourthView;

        QuadMediaViewHolder(View itemView) {
            super(itemView);
            firstView = mediaViews[0];
            secondView = mediaViews[1];
            thirdView = mediaViews[2];
            fourthView = mediaViews[3];
            mediaLayout.setOrientation(LinearLayout.HORIZONTAL);
        }

        @Override
        int mediaCount() {
            return 4;
        }
    }

    /** Four pictures of a wide first picture: stacked. */
    public class QuadMediaAltViewHolder extends QuadMediaViewHolder {
        QuadMediaAltViewHolder(View itemView) {
            super(itemView);
            mediaLayout.setOrientation(LinearLayout.VERTICAL);
        }
    }

    /**
     * A voice moment: the play button plays its voice (files[0], the original when there is one) and the bar
     * runs for its seconds; playState 1 = stopped, 2 = playing.
     */
    public class PlayableViewHolder extends MomentViewHolder {
        /**
         * bind sets this from whether the player reports this moment's infoKey as playing, not
         * from any earlier state of the holder.
         */
        public int playState = 1;
        public final ProgressBar progressBar;
        public final ImageView playButton;
        private final TextView secondText;
        private Animation blink;

        PlayableViewHolder(View itemView) {
            super(itemView);
            itemView.findViewById(R.id.voiceLL).setVisibility(View.VISIBLE);
            progressBar = itemView.findViewById(R.id.voicePB);
            playButton = itemView.findViewById(R.id.playIV);
            secondText = itemView.findViewById(R.id.secondTV);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (entity == null) {
                        return;
                    }
                    // A second tap on a playing row stops it and returns without restarting.
                    if (playState == 2) {
                        stopPlay();
                        return;
                    }
                    // Any other playing row is stopped and reset first, so only one row shows the
                    // pause icon.
                    stopPlay();
                    String url = voiceUrl(entity);
                    // Without a file there is nothing to play, and the row stays stopped.
                    if (TextUtils.isEmpty(url)) {
                        return;
                    }
                    // infoKey goes along with the URL; bind later asks isPlaying with the same
                    // infoKey to restore the row.
                    MediaPlayerManager.getInstance().play(activity, entity.infoKey, url);
                    playingHolder = PlayableViewHolder.this;
                    playState = 2;
                    // The bar's maximum is the voice length in seconds, at least 1; nothing in
                    // this class advances the progress.
                    progressBar.setMax(Math.max(1, entity.second));
                    playButton.setImageResource(R.drawable.ic_dynamic_pause);
                    startAnimation();
                }
            });
        }

        @Override
        void bind(MomentsEntity e) {
            super.bind(e);
            secondText.setText(e.second + "\"");
            // A recycled holder may be bound to a moment that is playing, so the state is rebuilt
            // from the player.
            boolean playing = MediaPlayerManager.getInstance().isPlaying(e.infoKey);
            playState = playing ? 2 : 1;
            playButton.setImageResource(playing ? R.drawable.ic_dynamic_pause : R.drawable.ic_dynamic_play);
            if (playing) {
                // A row scrolled back while its voice plays becomes the tracked row again, so
                // stopPlay can reset it; its blink is not restarted.
                playingHolder = this;
            } else {
                stopAnimation();
                progressBar.setProgress(0);
            }
        }

        void startAnimation() {
            // Fades between full and 30% opacity every half second, back and forth, until
            // stopAnimation clears it.
            blink = new AlphaAnimation(1f, 0.3f);
            blink.setDuration(500);
            blink.setRepeatMode(Animation.REVERSE);
            blink.setRepeatCount(Animation.INFINITE);
            playButton.startAnimation(blink);
        }

        public void stopAnimation() {
            playButton.clearAnimation();
            blink = null;
        }
    }

    static String voiceUrl(MomentsEntity e) {
        if (e.files == null || e.files.isEmpty()) {
            return "";
        }
        MomentTag tag = e.files.get(0);
        // value is used when it is set, otherwise label; an empty string means there is no voice.
        return TextUtils.isEmpty(tag.value) ? tag.label : tag.value;
    }

    /** The state of one "people you may know" row: its people, the next page to ask for, a load in progress. */
    public class InterestItem {
        /**
         * Only read outside this class; requestMore changes neither page nor loading.
         */
        public int page = 1;
        public boolean loading = false;
        public final InterestUserAdapter interestAdapter = new InterestUserAdapter();
    }

    public class InterestViewHolder extends RecyclerView.ViewHolder {
        final RecyclerView peopleList;
        InterestItem item;

        InterestViewHolder(View itemView) {
            super(itemView);
            itemView.setTag(this);
            peopleList = itemView.findViewById(R.id.interestRV);
            peopleList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            // Asks for more once the last person of the horizontal list is visible and no load is
            // marked running. Example: with 10 people, last visible position 9 reaches 9 and
            // requestMore runs.
            peopleList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView rv, int dx, int dy) {
                    LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
                    if (item != null && !item.loading && lm != null
                            && lm.findLastVisibleItemPosition() >= item.interestAdapter.getItemCount() - 1) {
                        requestMore(item);
                    }
                }
            });
        }

        void bind(MomentsEntity e) {
            // Counts the interest rows before this one, matched by identity, to find its
            // InterestItem. Example: interest moments at positions 3 and 9; the one at 9 gets
            // index 1.
            int index = 0;
            for (int i = 0; i < entities.size() && entities.get(i) != e; i++) {
                if (entities.get(i).displayType == 5) {
                    index++;
                }
            }
            // Items are created up to the index as needed, so a row bound before an earlier one
            // still finds its slot.
            while (interestItems.size() <= index) {
                interestItems.add(new InterestItem());
            }
            item = interestItems.get(index);
            // The people adapter lives in the InterestItem, so a recycled holder shows the people
            // of the row it is now bound to.
            peopleList.setAdapter(item.interestAdapter);
            // An empty row asks for its first page; if a load is already marked running,
            // requestMore does nothing.
            if (item.interestAdapter.getItemCount() == 0) {
                requestMore(item);
            }
        }
    }

    void requestMore(InterestItem item) {
        // Skipped while the item is marked loading, so repeated scroll events ask only while
        // loading is false.
        if (loadInterestListener != null && !item.loading) {
            loadInterestListener.onLoadInterest(item);
        }
    }

    /** The people of a "people you may know" row; a tap opens the person's profile. */
    public class InterestUserAdapter extends RecyclerView.Adapter<InterestUserAdapter.UserHolder> {
        private final ArrayList<SearchUserEntity> users = new ArrayList<>();

        /**
         * Appends and notifies only the new range; addAll throws on a null list.
         */
        public void addData(List<SearchUserEntity> list) {
            int start = users.size();
            users.addAll(list);
            notifyItemRangeInserted(start, list.size());
        }

        @Override
        public int getItemCount() {
            return users.size();
        }

        @Override
        public UserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new UserHolder(LayoutInflater.from(activity).inflate(R.layout.item_interest_user, parent, false));
        }

        @Override
        public void onBindViewHolder(UserHolder holder, int position) {
            SearchUserEntity user = users.get(position);
            // Stored so the click handler opens the person bound now, not the one the holder first
            // showed.
            holder.user = user;
            holder.nameText.setText(user.custName);
            int iconSize = ApiUrls.getIconSize();
            holder.avatarImage.loadUrlSizedFlag(ApiUrls.getAvatarUrl(user.custId), iconSize, iconSize, true);
        }

        class UserHolder extends RecyclerView.ViewHolder {
            final MaskImageView avatarImage;
            final TextView nameText;
            SearchUserEntity user;

            UserHolder(View itemView) {
                super(itemView);
                avatarImage = itemView.findViewById(R.id.avatarIV);
                nameText = itemView.findViewById(R.id.nameTV);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (user != null && listener != null) {
                            // Launches through the adapter's MomentActionListener, with the intent
                            // APP builds for the person's custId.
                            listener.launch(APP.getInstance().getUserInfoIntent(user.custId));
                        }
                    }
                });
            }
        }
    }
}
