/*
 * Adapts a one-to-one chat to a RecyclerView, turning the messages list (real messages plus type
 * -1 time dividers) into rows of time, system text or left/right bubbles. getItemViewType chooses
 * the row kind from the message type and sender, and onBindViewHolder fills the row;
 * BubbleViewHolder resolves text, image, sticker, voice and gift content. Mutators such as
 * addMessage, replaceMessage and removeMessage locate entries through indexOf and notify at list
 * index + 1 to skip the header. Voice playback state (player, playingMsg) is shared with bind so
 * the playing bubble shows a marker. The header's slide-in animation is what triggers
 * listener.onLoadMore for paging.
 */
package com.zendatec.sweetalk.talk;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.ChatMsgFormatter;
import app.chat.GiftItem;
import app.config.ApiUrls;
import app.db.ChatDao;
import app.emoji.Emoji;
import app.util.ScreenUtils;

import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.protocol.ChatMsg;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Bubbles of the one-to-one chat. Adapter positions as in ServiceNoticeAdapter: 0 is the loading
 * header, 1..messages.size() map to messages.get(position - 1), then the footer.
 */
public class MessageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Row kinds; TYPE_SYSTEM is also the fallback for any message type not listed in
     * getItemViewType.
     */
    public static final int TYPE_SYSTEM = 0;
    public static final int TYPE_ME = 1;
    public static final int TYPE_YOU = 2;
    public static final int TYPE_TIME = 3;
    public static final int TYPE_LOADING = 4;
    public static final int TYPE_FOOTER = 5;

    public MessageListActivity activity;
    public LayoutInflater inflater;
    /**
     * Holds real messages and type -1 dividers side by side, so the adapter position of
     * messages.get(i) is i + 1.
     */
    public ArrayList<ChatMsg> messages = new ArrayList<>();
    /** Time dividers in messages; paging offsets leave them out. */
    public int timeSeparatorCount = 0;
    /**
     * Used only by removeMessage, to delete the message and to persist the chat when nothing is
     * left.
     */
    public ChatDao messageStore = new ChatDao();
    /**
     * Stays null until the RecyclerView creates the header row; setLoadingShown checks for that.
     */
    public LoadingViewHolder loadingHolder;
    public MessageListListener listener;
    /**
     * At most one voice message plays at a time; playingMsg is the message bound to this player
     * and drives the play marker in bind.
     */
    public MediaPlayer player;
    public ChatMsg playingMsg;

    public interface MessageListListener {
        void onLoadMore();

        void onMessageClick(ChatMsg msg, View view);

        void onMessageLongClick(ChatMsg msg, View view);

        void onResend(ChatMsg msg);
    }

    public MessageListAdapter(MessageListActivity activity) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    public void setListener(MessageListListener listener) {
        this.listener = listener;
    }

    /**
     * Decides the bubble side, the tint and whether the send-status views appear.
     */
    public boolean isMine(ChatMsg msg) {
        return msg.fromCustId == activity.myUserId;
    }

    @Override
    public int getItemCount() {
        // Two extra rows for the loading header and the footer, so an empty chat still has a count
        // of 2.
        return messages.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_LOADING;
        }
        // Checked before messages.get, so the footer position never indexes past the list.
        if (position == messages.size() + 1) {
            return TYPE_FOOTER;
        }
        ChatMsg msg = messages.get(position - 1);
        // Type -1 is a time divider; the listed types get a bubble; anything else becomes a system
        // row, e.g. type 31 is bound with ChatMsgFormatter.describeMessage.
        switch (msg.type) {
            case -1:
                return TYPE_TIME;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 42:
            case 44:
            case 53:
                return isMine(msg) ? TYPE_ME : TYPE_YOU;
            default:
                return TYPE_SYSTEM;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_TIME:
                return new TimeViewHolder(inflater.inflate(R.layout.item_talk_time, parent, false));
            case TYPE_LOADING:
                // Kept so setLoadingShown can animate the header; a later re-creation replaces the
                // reference.
                loadingHolder = new LoadingViewHolder(inflater.inflate(R.layout.layout_header_footer_loading, parent, false));
                return loadingHolder;
            case TYPE_FOOTER:
                // Anonymous subclass because RecyclerView.ViewHolder is abstract; the footer is
                // never bound.
                return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_talk_footer, parent, false)) {
                };
            case TYPE_ME:
                return new BubbleViewHolder(inflater.inflate(R.layout.item_msg_me, parent, false));
            case TYPE_YOU:
                return new BubbleViewHolder(inflater.inflate(R.layout.item_msg_you, parent, false));
            default:
                return new SystemViewHolder(inflater.inflate(R.layout.item_talk_system, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header and footer carry no message data.
        if (position == 0 || position == messages.size() + 1) {
            return;
        }
        ChatMsg msg = messages.get(position - 1);
        if (holder instanceof TimeViewHolder) {
            ((TimeViewHolder) holder).timeText.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(msg.msgTime * 1000L)));
        } else if (holder instanceof SystemViewHolder) {
            // Only type 31 is described; every other system-row type shows the unsupported-type
            // string.
            String text = msg.type == 31 ? ChatMsgFormatter.describeMessage(activity, msg) : activity.getString(R.string.no_support_msg_type);
            ((SystemViewHolder) holder).textView.setText(text);
        } else if (holder instanceof BubbleViewHolder) {
            ((BubbleViewHolder) holder).bind(msg);
        }
    }

    /**
     * Shared by both sides; statusView and progressBar are null-checked because a layout may not
     * contain them.
     */
    public class BubbleViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout contentLayout;
        public ASWTextView textView;
        public MaskImageView imageView;
        public ASWTextView translationView;
        public ASWImageView statusView;
        public ProgressBar progressBar;
        public ChatMsg msg;

        public BubbleViewHolder(View view) {
            super(view);
            contentLayout = view.findViewById(R.id.contentLL);
            textView = view.findViewById(R.id.textTV);
            imageView = view.findViewById(R.id.imageIV);
            translationView = view.findViewById(R.id.translationTV);
            statusView = view.findViewById(R.id.statusIV);
            progressBar = view.findViewById(R.id.progressPB);
            // Listeners read the msg field that bind sets, so they are created once per holder and
            // do nothing before the first bind; a click reports the image view when it is shown,
            // else the bubble.
            contentLayout.setOnClickListener(v -> {
                if (listener != null && msg != null) {
                    listener.onMessageClick(msg, imageView.getVisibility() == View.VISIBLE ? imageView : contentLayout);
                }
            });
            contentLayout.setOnLongClickListener(v -> {
                if (listener != null && msg != null) {
                    listener.onMessageLongClick(msg, contentLayout);
                }
                // Returning true consumes the long press so a click is not also delivered.
                return true;
            });
            if (statusView != null) {
                statusView.setOnClickListener(v -> {
                    // Resend is offered only for a failed send (sendStatus 2).
                    if (listener != null && msg != null && msg.sendStatus == 2) {
                        listener.onResend(msg);
                    }
                });
            }
        }

        public void bind(ChatMsg msg) {
            this.msg = msg;
            // content may be null, so each case below substitutes an empty string where it builds
            // paths or text.
            String content = msg.contentJson.getString("content");
            // Both views are hidden first because a recycled holder may still show the previous
            // message's views.
            textView.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            switch (msg.type) {
                case 1:
                    textView.setVisibility(View.VISIBLE);
                    Emoji.setTextWithEmojis(content == null ? "" : content, activity, textView);
                    break;
                case 2:
                case 5:
                    imageView.setVisibility(View.VISIBLE);
                    imageView.loadUrlSimple(mediaUrl(msg, "url", content));
                    // Type 5 shows its image plus a video label; type 2 shows the image alone.
                    if (msg.type == 5) {
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(R.string.video);
                    }
                    break;
                case 3:
                    imageView.setVisibility(View.VISIBLE);
                    // A face is looked up by name in the local pictures directory; when no such
                    // file exists the face URL built from the same name is loaded.
                    String local = new File(APP.getInstance().getPicturesDir(), content == null ? "" : content).getAbsolutePath();
                    imageView.loadUrlSimple(new File(local).exists() ? local : ApiUrls.getFaceUrl(content));
                    break;
                case 42:
                    imageView.setVisibility(View.VISIBLE);
                    // Stickers come from the second GIF directory, falling back to the resolved
                    // media URL.
                    File sticker = new File(APP.getInstance().getGifDirs()[1], content == null ? "" : content);
                    imageView.loadUrlSimple(sticker.exists() ? sticker.getAbsolutePath() : mediaUrl(msg, "url", content));
                    break;
                case 4:
                    textView.setVisibility(View.VISIBLE);
                    // Voice shows its length with a quote mark, e.g. second 7 gives 7", and 7" ▶
                    // while it is the playing message; a missing second gives 0".
                    textView.setText(msg.contentJson.optInt("second", 0) + "\"" + (msg == playingMsg ? " ▶" : ""));
                    break;
                case 44:
                    textView.setVisibility(View.VISIBLE);
                    // The gift name comes from the gift_id lookup; when no gift matches, the raw
                    // content is shown instead.
                    GiftItem gift = GiftItem.findById(activity, msg.contentJson.optInt("gift_id", 0));
                    textView.setText("[" + activity.getString(R.string.gift) + "] " + (gift != null ? gift.name : content));
                    break;
                default:
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(ChatMsgFormatter.describeMessage(activity, msg));
                    break;
            }
            // The chat colour tints my own bubbles.
            if (isMine(msg) && !TextUtils.isEmpty(activity.chatColor)) {
                // Color.parseColor throws IllegalArgumentException for an unparseable colour,
                // which falls back to the default own-bubble background.
                try {
                    GradientDrawable bg = new GradientDrawable();
                    bg.setCornerRadius(ScreenUtils.dpToPx(8));
                    bg.setColor(Color.parseColor(activity.chatColor));
                    contentLayout.setBackground(bg);
                } catch (IllegalArgumentException e) {
                    contentLayout.setBackgroundResource(R.drawable.bg_msg_me);
                }
            } else {
                contentLayout.setBackgroundResource(isMine(msg) ? R.drawable.bg_msg_me : R.drawable.bg_msg_you);
            }
            // Translation is read from extras and hidden when absent or empty.
            String translation = msg.extrasJson == null ? null : msg.extrasJson.getString("translation");
            if (TextUtils.isEmpty(translation)) {
                translationView.setVisibility(View.GONE);
            } else {
                translationView.setVisibility(View.VISIBLE);
                translationView.setText(translation);
            }
            // sendStatus: 0 sending, 1 sent, 2 failed
            if (statusView != null) {
                // The failed icon shows only on my failed messages and the spinner only on my
                // messages still sending; other side never shows either.
                statusView.setVisibility(isMine(msg) && msg.sendStatus == 2 ? View.VISIBLE : View.GONE);
            }
            if (progressBar != null) {
                progressBar.setVisibility(isMine(msg) && msg.sendStatus == 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    /** Local file while it exists (my own sends), else the uploaded url. */
    public static String mediaUrl(ChatMsg msg, String key, String content) {
        // Resolution order: an existing local non-http path, then http content, then the extras
        // value under key, then content itself or an empty string; e.g. a local path whose file is
        // gone, with an extras url, returns the extras url.
        if (content != null && !content.startsWith("http") && new File(content).exists()) {
            return content;
        }
        if (content != null && content.startsWith("http")) {
            return content;
        }
        String url = msg.extrasJson == null ? null : msg.extrasJson.getString(key);
        return TextUtils.isEmpty(url) ? (content == null ? "" : content) : url;
    }

    public class TimeViewHolder extends RecyclerView.ViewHolder {
        public ASWTextView timeText;

        public TimeViewHolder(View view) {
            super(view);
            timeText = view.findViewById(R.id.time);
        }
    }

    public class SystemViewHolder extends RecyclerView.ViewHolder {
        public ASWTextView textView;

        public SystemViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.system_text);
        }
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ASWImageView loadingImage;

        public LoadingViewHolder(View view) {
            super(view);
            loadingImage = view.findViewById(R.id.loadingIV);
            // The spinner starts tucked 30dp above its slot, i.e. hidden.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) loadingImage.getLayoutParams();
            lp.topMargin = -ScreenUtils.dpToPx(30);
            loadingImage.setLayoutParams(lp);
        }

        /** Slides the spinner in; paging starts once it is in place. */
        public void animateVisibility(boolean isOpen) {
            final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) loadingImage.getLayoutParams();
            // Closing snaps straight back to -30dp with no animation and stops any frame animation
            // on the background.
            if (!isOpen) {
                lp.topMargin = -ScreenUtils.dpToPx(30);
                loadingImage.setLayoutParams(lp);
                if (loadingImage.getBackground() instanceof AnimationDrawable) {
                    ((AnimationDrawable) loadingImage.getBackground()).stop();
                }
                return;
            }
            final int finalTopMargin = ScreenUtils.dpToPx(10);
            // Animates the margin from its current value to 10dp over 300 ms; onLoadMore fires on
            // the frame where the value equals the target, i.e. once the spinner is in place.
            ValueAnimator va = ValueAnimator.ofInt(lp.topMargin, finalTopMargin);
            va.addUpdateListener(animator -> {
                int value = (int) animator.getAnimatedValue();
                lp.topMargin = value;
                loadingImage.setLayoutParams(lp);
                if (value == finalTopMargin && listener != null) {
                    listener.onLoadMore();
                }
            });
            va.setDuration(300);
            va.start();
        }
    }

    /**
     * Without a header there is nothing to animate, so showing calls onLoadMore directly and
     * hiding does nothing.
     */
    public void setLoadingShown(boolean show) {
        if (loadingHolder == null) {
            if (show && listener != null) {
                listener.onLoadMore();
            }
            return;
        }
        loadingHolder.animateVisibility(show);
    }

    public int getMessageCount() {
        return messages.size();
    }

    /**
     * Inserts older messages above the current ones, at adapter position 1 just below the header;
     * an empty list changes nothing.
     */
    public void prependMessages(ArrayList<ChatMsg> list) {
        if (list.size() > 0) {
            messages.addAll(0, list);
            notifyItemRangeInserted(1, list.size());
        }
    }

    /** Appends, with a time divider when the list is empty or 5 minutes have passed. */
    public void addMessage(ChatMsg msg) {
        int pos = messages.size();
        // 5 * 60 is 300 seconds: with the last entry at 1000, a message at 1300 gets a divider and
        // one at 1299 does not; the divider takes the new message's time.
        if (messages.isEmpty() || msg.msgTime - messages.get(messages.size() - 1).msgTime >= 5 * 60) {
            ChatMsg divider = new ChatMsg();
            divider.type = -1;
            divider.msgTime = msg.msgTime;
            messages.add(divider);
            timeSeparatorCount++;
            notifyItemInserted(pos + 1);
            pos++;
        }
        messages.add(msg);
        notifyItemInserted(pos + 1);
    }

    /**
     * Searches newest first and returns a list index, not an adapter position; matches the same
     * object, or any non-divider entry with an equal msgIdText, and gives -1 when none matches.
     */
    public int indexOf(ChatMsg msg) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            ChatMsg m = messages.get(i);
            if (m == msg) {
                return i;
            }
            if (m.type != -1 && m.msgIdText != null && m.msgIdText.equals(msg.msgIdText)) {
                return i;
            }
        }
        return -1;
    }

    public ChatMsg findMessage(ChatMsg msg) {
        int i = indexOf(msg);
        return i < 0 ? null : messages.get(i);
    }

    /** Takes the service's copy (send state, upload urls) in place of the shown one. */
    public void replaceMessage(ChatMsg msg) {
        int i = indexOf(msg);
        if (i < 0) {
            return;
        }
        ChatMsg shown = messages.get(i);
        // When the service copy is a different object, missing JSON is taken from the shown one so
        // bind still has content, then the copy takes its place.
        if (shown != msg) {
            if (msg.contentJson == null) {
                msg.contentJson = shown.contentJson;
            }
            if (msg.extrasJson == null) {
                msg.extrasJson = shown.extrasJson;
            }
            messages.set(i, msg);
        }
        notifyItemChanged(i + 1);
    }

    /**
     * An unknown message is appended through addMessage, possibly with a divider; a known one is
     * only redrawn, using whichever object is already in the list.
     */
    public void updateMessage(ChatMsg msg) {
        int i = indexOf(msg);
        if (i < 0) {
            addMessage(msg);
        } else {
            notifyItemChanged(i + 1);
        }
    }

    /** Deletes from the list and the store; an orphaned time divider goes too. */
    public void removeMessage(ChatMsg msg) {
        int i = indexOf(msg);
        if (i < 0) {
            return;
        }
        // The store entry is deleted before the list entry is removed.
        messageStore.deleteMsg(messages.get(i));
        messages.remove(i);
        notifyItemRemoved(i + 1);
        // After removal index i points at the entry that followed; a divider at i - 1 is orphaned
        // if nothing follows or another divider does, e.g. [div, A, div, B] minus A leaves [div,
        // div, B] and the first divider, at adapter position i, goes too.
        if (i > 0 && messages.get(i - 1).type == -1 && (i == messages.size() || messages.get(i).type == -1)) {
            messages.remove(i - 1);
            notifyItemRemoved(i);
            timeSeparatorCount--;
        }
        // The app is told of the removal for any message whose sendStatus is not 1.
        if (msg.sendStatus != 1) {
            APP.getInstance().notifyMessageRemoved(msg);
        }
        // The newest remaining real message is recorded as the chat's latest; if only dividers or
        // nothing remain, the chat's avatarUrl is cleared and saved.
        for (int k = messages.size() - 1; k >= 0; k--) {
            if (messages.get(k).type != -1) {
                activity.recordChat(messages.get(k));
                return;
            }
        }
        activity.chat.avatarUrl = "";
        messageStore.updateChatContent(activity.chat);
    }

    public void clearMessages() {
        messages.clear();
        // Dividers are gone with the rest, so their count resets.
        timeSeparatorCount = 0;
        notifyDataSetChanged();
    }

    /** Plays a voice message (local file, or the downloaded url); a second tap stops it. */
    public void playVoice(ChatMsg msg) {
        // Captured before stopVoice clears playingMsg, so tapping the playing message stops it
        // instead of restarting.
        boolean same = msg == playingMsg;
        stopVoice();
        if (same) {
            return;
        }
        String path = mediaUrl(msg, "url", msg.contentJson.getString("content"));
        if (TextUtils.isEmpty(path)) {
            return;
        }
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            // Completion goes through stopVoice, which releases the player and redraws the bubble
            // without its marker.
            player.setOnCompletionListener(mp -> stopVoice());
            // prepare is synchronous, so a remote path is prepared on the calling thread; any
            // failure below releases the player through stopVoice.
            player.prepare();
            player.start();
            playingMsg = msg;
            // Redraws the bubble so bind shows the play marker.
            updateMessage(msg);
        } catch (Exception e) {
            stopVoice();
        }
    }

    public void stopVoice() {
        if (player != null) {
            try {
                // Release errors are ignored so the state below is still reset.
                player.release();
            } catch (Exception e) {
            }
            player = null;
        }
        ChatMsg old = playingMsg;
        playingMsg = null;
        // The old bubble is redrawn only while it is still listed, because updateMessage would
        // otherwise append it as a new message.
        if (old != null && indexOf(old) >= 0) {
            updateMessage(old);
        }
    }
}
