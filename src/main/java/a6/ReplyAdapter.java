package a6;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.alvotor.recyclerview.LoadingMoreFooter;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.alvotor.ui.RoundedImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.moments.MomentsEntity;
import com.zendatec.sweetalk.moments.MomentsReplyEntity;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

import app.callback.RequestCallback;
import app.config.ApiUrls;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.emoji.EmojiSpans;
import app.moments2.BlockCustomerRequest;
import app.util.ScreenUtils;
import t5.ReplyEvent;

/**
 * The replies to one moment (or the replies under one root reply, which then stays at position 0),
 * one row each, with a loading footer after the last row. A row's avatar, name, date, text and
 * picture; tapping a row or its reply count asks the screen to reply or open the thread, its more
 * button asks for the report / block / delete menu. Blocking and deleting go to the server from the
 * row's holder; a deleted reply leaves every open list through a ReplyEvent 2000.
 */
public class ReplyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_REPLY = 0;
    private static final int TYPE_FOOTER = 1;

    /** What the rows ask of the screen that shows them. */
    public interface ReplyListener {
        /** The more button of a row: the screen shows its menu under holder.moreView. */
        void onMoreClick(ReplyHolder holder);

        void onShowLoading();

        void onShowToast(String msg);

        /** The root reply the screen shows was deleted. */
        void close();

        void onDismissLoading();

        void onReplyClick(MomentsReplyEntity reply);
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final ArrayList<MomentsReplyEntity> replies;
    private final MomentsEntity moment;
    private final ReplyListener listener;
    private final LoadingMoreFooter footer;
    /** Key of the root reply a thread screen shows at position 0; "" for a moment's reply list. */
    private final String rootKey;
    private final int avatarSize;
    private int selectedPosition = -1;

    public ReplyAdapter(Context context, ArrayList<MomentsReplyEntity> replies, MomentsEntity moment, ReplyListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.replies = replies == null ? new ArrayList<MomentsReplyEntity>() : replies;
        this.moment = moment;
        this.listener = listener;
        this.footer = new LoadingMoreFooter(context);
        this.footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.rootKey = this.replies.isEmpty() || this.replies.get(0).replyKey == null ? "" : this.replies.get(0).replyKey;
        this.avatarSize = ScreenUtils.dpToPx(40.0f);
    }

    public class ReplyHolder extends RecyclerView.ViewHolder {
        public RoundedImageView avatarView;
        public ASWTextView nameView;
        public ASWTextView dateView;
        public ASWTextView contentView;
        public ASWTextView replyCountView;
        public MaskImageView picView;
        /** The more button; the screen anchors its menu here. */
        public View moreView;
        public MomentsReplyEntity reply;

        public ReplyHolder(View view) {
            super(view);
            avatarView = view.findViewById(R.id.avatarIV);
            nameView = view.findViewById(R.id.nameTV);
            dateView = view.findViewById(R.id.dateTV);
            contentView = view.findViewById(R.id.contentTV);
            replyCountView = view.findViewById(R.id.replyCountTV);
            picView = view.findViewById(R.id.picIV);
            moreView = view.findViewById(R.id.moreIV);
            view.setTag(this);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (reply != null && listener != null) {
                        listener.onReplyClick(reply);
                    }
                }
            });
            replyCountView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (reply != null && listener != null) {
                        listener.onReplyClick(reply);
                    }
                }
            });
            moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (reply == null || listener == null) {
                        return;
                    }
                    setSelected(getAdapterPosition());
                    listener.onMoreClick(ReplyHolder.this);
                }
            });
        }

        void bind(MomentsReplyEntity r, boolean selected) {
            reply = r;
            itemView.setSelected(selected);
            nameView.setText(r.custName);
            dateView.setText(r.showDate);
            avatarView.loadUrlSized(ApiUrls.getAvatarUrl(r.custId), avatarSize, avatarSize);
            if (TextUtils.isEmpty(r.replyContent)) {
                contentView.setVisibility(View.GONE);
            } else {
                contentView.setVisibility(View.VISIBLE);
                contentView.setText(EmojiSpans.buildEmojiText(context, r.replyContent));
            }
            if (r.replyCount > 0 && !r.replyKey.equalsIgnoreCase(rootKey)) {
                replyCountView.setVisibility(View.VISIBLE);
                replyCountView.setText(context.getString(R.string.reply_count, r.replyCount));
            } else {
                replyCountView.setVisibility(View.GONE);
            }
            loadPicture();
        }

        private void loadPicture() {
            if (reply == null || TextUtils.isEmpty(reply.replyImg)) {
                picView.setVisibility(View.GONE);
                return;
            }
            int size = ScreenUtils.dpToPx(120.0f);
            picView.setVisibility(View.VISIBLE);
            picView.loadUrlSized(reply.replyImg, size, size);
        }

        /** The row left the window: its picture's memory is given back. */
        public void releaseMedia() {
            picView.release();
        }

        /** The row came back into the window: its picture is loaded again. */
        public void onAttachStateChanged() {
            loadPicture();
        }

        /** Blocks the reply's author; their replies leave the list. */
        public void blockUser() {
            final MomentsReplyEntity target = reply;
            if (target == null) {
                return;
            }
            submit(new BlockCustomerRequest(target.custId), new Runnable() {
                @Override
                public void run() {
                    for (int i = replies.size() - 1; i >= 0; i--) {
                        MomentsReplyEntity r = replies.get(i);
                        if (r.custId != null && r.custId.equals(target.custId)) {
                            removeReply(r);
                        }
                    }
                    if (!rootKey.isEmpty() && findByKey(rootKey) < 0) {
                        listener.close();
                    }
                }
            });
        }

        /** Deletes the reply on the server once confirmed; then it leaves every open list. */
        public void deleteReply(boolean confirmed) {
            final MomentsReplyEntity target = reply;
            if (!confirmed || target == null) {
                return;
            }
            submit(new ReplyDeleteRequest(target.replyKey), new Runnable() {
                @Override
                public void run() {
                    removeReply(target);
                    EventBus.getDefault().post(new ReplyEvent(2000, target));
                    if (!rootKey.isEmpty() && rootKey.equalsIgnoreCase(target.replyKey)) {
                        listener.close();
                    }
                }
            });
        }

        /** Sends a row's request behind the loading view; done runs once the server agrees, else its message shows. */
        private void submit(ApiResponse request, final Runnable done) {
            listener.onShowLoading();
            RequestManager.getInstance().submitTarget(context, new TextRequestBuilder(context, request).setMaxLength(0), new RequestCallback() {
                @Override
                public void onSuccess(Object tag, ApiResponse response, boolean fromCache, String raw) {
                    listener.onDismissLoading();
                    if (response.code != ApiResponse.CODE_SUCCESS) {
                        listener.onShowToast(response.msg);
                        return;
                    }
                    done.run();
                }

                @Override
                public void onFailure(Object tag, boolean fromCache, String msg, String url) {
                    listener.onDismissLoading();
                    listener.onShowToast(msg);
                }
            });
        }
    }

    static class FooterHolder extends RecyclerView.ViewHolder {
        FooterHolder(View view) {
            super(view);
        }
    }

    @Override
    public int getItemCount() {
        return replies.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position < replies.size() ? TYPE_REPLY : TYPE_FOOTER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            if (footer.getParent() instanceof ViewGroup) {
                ((ViewGroup) footer.getParent()).removeView(footer);
            }
            return new FooterHolder(footer);
        }
        return new ReplyHolder(inflater.inflate(R.layout.item_moment_reply, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ReplyHolder) {
            ((ReplyHolder) holder).bind(replies.get(position), position == selectedPosition);
        }
    }

    /** The reply at this position, or null for the footer. */
    public MomentsReplyEntity getReply(int position) {
        return position >= 0 && position < replies.size() ? replies.get(position) : null;
    }

    private int findByKey(String replyKey) {
        for (int i = 0; i < replies.size(); i++) {
            String key = replies.get(i).replyKey;
            if (key != null && key.equalsIgnoreCase(replyKey)) {
                return i;
            }
        }
        return -1;
    }

    public void addReplies(ArrayList<MomentsReplyEntity> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        int start = replies.size();
        int added = 0;
        for (MomentsReplyEntity r : list) {
            // A page can repeat a reply that arrived through an event meanwhile.
            if (r.replyKey == null || findByKey(r.replyKey) < 0) {
                replies.add(r);
                added++;
            }
        }
        notifyItemRangeInserted(start, added);
    }

    /** Appends one reply. */
    public void addReply(MomentsReplyEntity reply) {
        addReply(reply, replies.size());
    }

    /** Inserts one reply at this position (a reply already listed is not added twice). */
    public void addReply(MomentsReplyEntity reply, int position) {
        if (reply == null || (reply.replyKey != null && findByKey(reply.replyKey) >= 0)) {
            return;
        }
        int at = Math.max(0, Math.min(position, replies.size()));
        replies.add(at, reply);
        notifyItemInserted(at);
    }

    /** Puts this copy of a listed reply (same reply_key) in place of the old one. */
    public void updateReply(MomentsReplyEntity reply) {
        if (reply == null || reply.replyKey == null) {
            return;
        }
        int i = findByKey(reply.replyKey);
        if (i >= 0) {
            replies.set(i, reply);
            notifyItemChanged(i);
        }
    }

    public void removeReply(MomentsReplyEntity reply) {
        if (reply == null) {
            return;
        }
        int i = replies.indexOf(reply);
        if (i < 0 && reply.replyKey != null) {
            i = findByKey(reply.replyKey);
        }
        if (i >= 0) {
            replies.remove(i);
            if (selectedPosition == i) {
                selectedPosition = -1;
            }
            notifyItemRemoved(i);
        }
    }

    private void setSelected(int position) {
        int old = selectedPosition;
        selectedPosition = position;
        if (old >= 0) {
            notifyItemChanged(old);
        }
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    /** No row stays marked as the one whose menu was opened. */
    public void clearSelection() {
        setSelected(-1);
    }

    /** The text the footer shows once every reply is listed. */
    public void setShowAllText(String text) {
        footer.setNoMoreHint(text);
    }

    public boolean isLoadingMore() {
        return footer.isLoading();
    }

    /** A page is on its way: the footer spins. */
    public void startLoadMore() {
        footer.setState(LoadingMoreFooter.STATE_LOADING);
    }

    /** The page arrived (or failed): the footer rests until the next scroll to the end. */
    public void finishLoadMore() {
        footer.setState(LoadingMoreFooter.STATE_IDLE);
    }

    /** No more pages: the footer shows the show-all text. */
    public void endLoadMore() {
        footer.setState(LoadingMoreFooter.STATE_NO_MORE);
    }
}
