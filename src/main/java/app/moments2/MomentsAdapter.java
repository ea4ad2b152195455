/*
 * Shows a user's moments as a grid of square thumbnails, or as a single empty-state cell when the
 * list is null or empty. getItemCount and getItemViewType agree on that one placeholder position.
 * onCreateViewHolder picks the layout by view type, and onBindViewHolder fills either the picture
 * or the empty state. Tapping a thumbnail posts a sticky MomentsPage holding the whole list and
 * the tapped position, then starts MomentImageActivity. appendMoments and setMoments change the
 * list and notify the RecyclerView.
 */
package app.moments2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.valrara.MomentTag;
import app.util.ScreenUtils;

import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.moments.MomentImageActivity;
import com.zendatec.sweetalk.moments.MomentsEntity;
import com.zendatec.sweetalk.moments.PublishMomentActivity;

import java.util.ArrayList;

import userprofile.MomentsPage;

public class MomentsAdapter extends RecyclerView.Adapter {
    public Context context;
    public LayoutInflater inflater;
    /**
     * Passed unchanged into every MomentsPage built by openImageViewer.
     */
    public int sourceType = 1;
    public ArrayList<MomentsEntity> moments;
    public int itemWidth;
    public int itemHeight;
    public boolean loading = false;
    public String userId;

    /**
     * View type 0 marks the placeholder cell shown when there are no moments. View type 1 marks a
     * thumbnail.
     */
    public final int footerViewType = 0;
    public final int pictureViewType = 1;

    public MomentsAdapter(Context c, ArrayList<MomentsEntity> moments, String uid) {
        context = c;
        this.moments = moments;
        inflater = LayoutInflater.from(c);
        // Each cell is a third of (screen width - 2), rounded up, and is used as both width and
        // height. For example, 1080 gives 1078 / 3 = 359.33, which becomes 360.
        int fullWidth = APP.getInstance().getScreenWidth() - 2;
        itemHeight = itemWidth = (int) Math.ceil(fullWidth / 3f);
        userId = uid;
    }

    /**
     * moments must be non-null here. When the list was empty, position 0 held the placeholder, so
     * a range insert would not match the old count and a full refresh is used instead. For
     * example, 0 items plus 5 calls notifyDataSetChanged, while 12 items plus 6 calls
     * notifyItemRangeInserted(12, 6).
     */
    public void appendMoments(ArrayList<MomentsEntity> arr) {
        int off = moments.size();
        moments.addAll(arr);
        if (off == 0) notifyDataSetChanged();
        else notifyItemRangeInserted(off, arr.size());
    }

    /**
     * Returns true for null, for a destroyed Activity and for any non-Activity context.
     * openImageViewer therefore continues only with a live Activity, which is what makes its later
     * cast to Activity valid.
     */
    public final boolean isContextGone(Context context) {
        if (context == null) return true;
        if (context instanceof Activity)
            return ((Activity) context).isDestroyed();
        else return true;
    }

    public void setMoments(ArrayList<MomentsEntity> moments) {
        this.moments = moments;
        notifyDataSetChanged();
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    @Override
    public int getItemCount() {
        // A null or empty list still yields one item, the placeholder.
        if (moments == null) return 1;

        int i = moments.size();
        if (i == 0) return 1;
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        if (moments == null || moments.size() == 0)
            return footerViewType;

        return pictureViewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        RecyclerView.ViewHolder holder;
        if (viewType == footerViewType) {
            v = inflater.inflate(R.layout.item_user_footer_blank, parent, false);
            holder = new EmptyViewHolder(v);
        } else {
            v = inflater.inflate(R.layout.item_user_pic, parent, false);
            holder = new PictureViewHolder(v);
        }
        v.setTag(holder);
        return holder;
    }

    public final void openImageViewer(int pos) {
        if (context == null) return;
        if (isContextGone(context)) return;
        MomentsPage page = new MomentsPage(1, userId, pos, sourceType, moments);
        // A sticky post stays on the bus after delivery, so a subscriber that registers after the
        // activity starts still receives the page.
        org.greenrobot.eventbus.EventBus.getDefault().postSticky(page);
        Intent intent = new Intent(context, MomentImageActivity.class);
        context.startActivity(intent);
        // The fade transition is overridden only below API 34 (UPSIDE_DOWN_CAKE).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ((Activity) context).overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof EmptyViewHolder) {
            EmptyViewHolder h = (EmptyViewHolder) holder;
            // The viewer's own profile is detected by a case-insensitive match against the current
            // customer id. Only then is the publish prompt and button shown.
            if (userId != null && userId.equalsIgnoreCase(APP.getInstance().getCustId())) {
                h.emptyImage.setVisibility(View.VISIBLE);
                h.emptyImage.setImageResource(R.drawable.no_sweets);

                h.emptyText.setText(R.string.publish_your_first_work);
                h.publishButton.setVisibility(View.VISIBLE);
            } else {
                h.emptyImage.setVisibility(View.VISIBLE);
                h.emptyImage.setImageResource(R.drawable.no_sweets);
                h.emptyText.setText(R.string.no_content_published);
            }
            return;
        }

        // Picture holders exist only when the list is non-empty, so position indexes moments
        // directly.
        MomentsEntity entity = moments.get(position);
        PictureViewHolder h = (PictureViewHolder) holder;
        if (entity.files.size() >= 1) {
            MomentTag tag = entity.files.get(0);
            if (tag != null) {
                h.picture.loadUrlSized(tag.label, itemWidth, itemHeight);
                // The position is stored on the view so the click listener in PictureViewHolder
                // can recover it.
                h.picture.setTag(position);

                // Category 4 gets the video badge and takes precedence over the GIF check on the
                // first file's label.
                if (entity.categoryId == 4) {
                    h.gifBadge.setVisibility(View.VISIBLE);
                    h.gifBadge.setImageResource(R.drawable.ic_video);
                } else if (ScreenUtils.isGifFile(tag.label)) {
                    h.gifBadge.setVisibility(View.VISIBLE);
                    h.gifBadge.setImageResource(R.drawable.ic_gif);
                } else {
                    h.gifBadge.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class PictureViewHolder extends RecyclerView.ViewHolder {
        public MaskImageView picture;
        public ASWImageView gifBadge;

        public PictureViewHolder(View v) {
            super(v);
            picture = (MaskImageView) v.findViewById(R.id.pic1);
            picture.recycleOld = true;
            gifBadge = (ASWImageView) v.findViewById(R.id.gifIV1);

            // Forces the picture height to the square cell size. The cast requires the picture's
            // parent in item_user_pic to be a RelativeLayout.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) picture.getLayoutParams();
            lp.height = itemHeight;
            picture.setLayoutParams(lp);

            picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is always set in onBindViewHolder before the picture can be tapped.
                    int pos = (Integer) v.getTag();
                    openImageViewer(pos);
                }
            });
        }
    }

    public class EmptyViewHolder extends RecyclerView.ViewHolder {
        public ASWTextView emptyText;
        public ASWImageView emptyImage;
        public ASWButton publishButton;

        public EmptyViewHolder(View v) {
            super(v);
            v.setTag(this);
            emptyImage = (ASWImageView) v.findViewById(R.id.noContentIV);
            emptyText = (ASWTextView) v.findViewById(R.id.noContentTV);
            publishButton = (ASWButton) v.findViewById(R.id.noPublishMoemntBtn);

            // Opens the publishing screen from the empty state. Only the own-profile branch of
            // onBindViewHolder makes this button visible.
            publishButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(context, PublishMomentActivity.class);
                    context.startActivity(intent);
                }
            });
        }
    }
}
