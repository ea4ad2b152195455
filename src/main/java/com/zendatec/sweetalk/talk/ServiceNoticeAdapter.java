/*
 * Shows service-notice messages in a RecyclerView, framed by a pull-to-load row at position 0 and
 * a footer row at the end. Messages live in one list that also holds synthetic time-separator
 * entries (type -1), so adapter position is always list index plus one. addMessage,
 * prependMessages and updateMessage change that list and send matching notify calls. Touches on
 * notice rows go through a shared GestureDetector, and a long press on a type-1 message offers a
 * delete action. Deleting drops any time separator left with nothing under it, removes the message
 * from ChatDao and rewrites the chat-list summary from the new last message.
 */
package com.zendatec.sweetalk.talk;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.ChatMsgFormatter;
import app.date.DateFormatUtil;
import app.db.ChatDao;
import app.popup.AnchoredPopupMenu;
import app.util.ScreenUtils;
import app.util.TextUtil;

import com.alvotor.json.JsonArray;
import com.alvotor.json.JsonBuilder;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.WebViewActivity;
import com.zendatec.sweetalk.protocol.Chat;
import com.zendatec.sweetalk.protocol.ChatMsg;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;

public class ServiceNoticeAdapter extends RecyclerView.Adapter {
    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder;
     * TYPE_LOADING is fixed at position 0 and TYPE_FOOTER at position messages.size() + 1.
     */
    public final int TYPE_SYSTEM = 0;
    public final int TYPE_NOTICE = 1;
    public final int TYPE_TIME = 2;
    public final int TYPE_LOADING = 3;
    public final int TYPE_FOOTER = 4;

    public ServiceNoticeActivity activity;
    public LayoutInflater inflater;
    /**
     * Incremented for each separator addMessage inserts and decremented when removeMessage drops
     * an orphaned one.
     */
    public int timeSeparatorCount = 0;

    public ChatDao messageStore = new ChatDao();

    /**
     * Holds real messages and type -1 time separators side by side; the row for index i is at
     * adapter position i + 1 because the loading row comes first.
     */
    public ArrayList<ChatMsg> messages;
    /**
     * Set in onCreateViewHolder so setLoadingShown can reach the single loading row; null until
     * that row has been created.
     */
    public LoadingViewHolder loadingHolder;

    public GestureDetector gestureDetector;
    /**
     * Written by touchListener on every touch so the long-press callback knows which row's tag to
     * read.
     */
    public View touchedView;

    public ServiceNoticeAdapter.ServiceNoticeListener listener;

    public void setListener(ServiceNoticeListener listener) {
        this.listener = listener;
    }

    public interface ServiceNoticeListener {
        void onLoadingEnd();

        void onLoadingStart();

        void onLoadMore();
    }

    public class NoticeViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout contentLayout;

        public NoticeViewHolder(View view) {
            super(view);
            contentLayout = view.findViewById(R.id.contentLL);
            // Long-clickable plus the shared touch listener lets the GestureDetector report long
            // presses on this row.
            contentLayout.setLongClickable(true);

            contentLayout.setOnTouchListener(touchListener);
        }

        /**
         * Rebuilds the card from msg.contentJson["data"]: an optional title and top content, then
         * one row per entry in its nested "data" array.
         */
        public void bind(final ChatMsg msg) {
            // The tag is what onLongPress reads back to find the message under the finger.
            contentLayout.setTag(msg);
            // Recycled holders still carry the views of a previous message, so they are cleared
            // before anything is added.
            contentLayout.removeAllViews();

            // With no "data" object the card stays empty but keeps the tag, so a long press still
            // works.
            if (!msg.contentJson.has("data")) {
                return;
            }

            int space_8 = ScreenUtils.dpToPx(8);
            int space_16 = ScreenUtils.dpToPx(16);

            int systemColor = ContextCompat.getColor(activity, R.color.SystemMsgColor);
            int textColor = ContextCompat.getColor(activity, R.color.TextColor);
            int normalColor = ContextCompat.getColor(activity, R.color.NormalColor);// 超链接
            int itemSpaceColor = ContextCompat.getColor(activity, R.color.ItemSpaceBgColor);// 分割线

            JsonBuilder json = msg.contentJson.getObject("data");
            String title = json.getString("title");// 标题

            LinearLayout layoutMain = new LinearLayout(activity);
            layoutMain.setOrientation(LinearLayout.VERTICAL);
            layoutMain.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            contentLayout.addView(layoutMain);

            if (!TextUtils.isEmpty(title)) {
                ASWTextView tvTitle = new ASWTextView(activity);
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                tvTitle.setTextColor(textColor);
                tvTitle.setText(title);
                tvTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                layoutMain.addView(tvTitle);
            }

            String topContent = json.getString("content");// 标题下方内容
            if (!TextUtils.isEmpty(topContent)) {
                ASWTextView tvTitleContent = new ASWTextView(activity);
                tvTitleContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tvTitleContent.setTextColor(systemColor);
                tvTitleContent.setText(topContent);
                LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                titleParams.topMargin = space_16;
                tvTitleContent.setLayoutParams(titleParams);
                layoutMain.addView(tvTitleContent);
            }

            // Array elements that are themselves arrays become 1px dividers; object elements
            // become key/value rows; anything else yields a null builder and is skipped.
            JsonArray arr = json.getArray("data");
            if (arr != null && arr.length() > 0) {
                int length = arr.length();
                for (int i = 0; i < length; i++) {
                    if (arr.get(i) instanceof JsonArray) {
                        View divider = new View(activity);
                        divider.setBackgroundColor(itemSpaceColor);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                        lp.topMargin = space_16;
                        divider.setLayoutParams(lp);
                        // Dividers and rows go into contentLayout, not layoutMain, so they stack
                        // below the title block.
                        contentLayout.addView(divider);
                    } else {
                        JsonBuilder item = arr.getBuilder(i);
                        if (item == null) {
                            continue;
                        }

                        LinearLayout itemLayout = new LinearLayout(activity);
                        itemLayout.setOrientation(LinearLayout.HORIZONTAL);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp.topMargin = space_16;
                        itemLayout.setLayoutParams(lp);
                        contentLayout.addView(itemLayout);

                        String keyTitle = item.getString("title");

                        if (!TextUtils.isEmpty(keyTitle)) {
                            // A "url" key makes the key text a link: link color, a right-arrow
                            // icon, and a tap that opens the web view.
                            boolean isLink = item.has("url");

                            keyTitle = item.getString("title");
                            ASWTextView tvKey = new ASWTextView(activity);
                            tvKey.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            tvKey.setText(keyTitle);
                            itemLayout.addView(tvKey);
                            // Key takes weight 1 and value weight 2, so when both are present the
                            // row splits roughly one third to two thirds of the width.
                            LinearLayout.LayoutParams lpWeight1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                            lpWeight1.weight = 1;

                            if (isLink) {
                                lpWeight1.rightMargin = space_8;
                                tvKey.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(activity, WebViewActivity.class);
                                        // The url is read from the item at tap time, not when the
                                        // row is built.
                                        intent.putExtra("url", item.getString("url"));
                                        activity.startActivity(intent);
                                    }
                                });

                                tvKey.setTextColor(normalColor);

                                ASWImageView imageView = new ASWImageView(activity);
                                imageView.setImageResource(R.drawable.ic_arrow_right);
                                itemLayout.addView(imageView);
                                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                imageParams.topMargin = ScreenUtils.dpToPx(2);
                                imageView.setLayoutParams(imageParams);
                            } else {
                                tvKey.setTextColor(systemColor);
                            }
                            tvKey.setLayoutParams(lpWeight1);
                        }

                        // The value is added after the key and any arrow icon, so it sits at the
                        // right end of the row.
                        String valueTitle = item.getString("content");
                        if (!TextUtils.isEmpty(valueTitle)) {
                            ASWTextView tvValue = new ASWTextView(activity);
                            tvValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            tvValue.setText(valueTitle);
                            tvValue.setTextColor(textColor);

                            LinearLayout.LayoutParams lpWeight2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                            lpWeight2.weight = 2;
                            lpWeight2.leftMargin = space_8;
                            tvValue.setLayoutParams(lpWeight2);
                            itemLayout.addView(tvValue);
                        }
                    }
                }
            }
        }
    }

    public class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View view) {
            super(view);
        }
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ASWImageView loadingImage;

        public LoadingViewHolder(View view) {
            super(view);

            loadingImage = view.findViewById(R.id.loadingIV);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) loadingImage.getLayoutParams();
            // A -30dp top margin pulls the spinner up out of sight until animateVisibility(true)
            // brings it down.
            lp.topMargin = -ScreenUtils.dpToPx(30);
            loadingImage.setLayoutParams(lp);
        }

        /**
         * Puts the frame-animation background in place if it is missing, then starts it.
         */
        private void startAnimation() {
            if (!(loadingImage.getBackground() instanceof AnimationDrawable)) {
                loadingImage.setBackgroundResource(R.drawable.data_loading);
            }
            AnimationDrawable loadingAnimationDrawable = (AnimationDrawable) loadingImage.getBackground();
            loadingAnimationDrawable.start();
        }

        private void stopAnimation() {
            if (loadingImage.getBackground() instanceof AnimationDrawable) {
                AnimationDrawable loadingAnimationDrawable = (AnimationDrawable) loadingImage.getBackground();
                loadingAnimationDrawable.stop();
                // Going back to frame 0 makes the next start begin from the first frame.
                loadingAnimationDrawable.selectDrawable(0);
            }
        }

        /**
         * Closing snaps the margin back to -30dp and stops the frames at once; opening slides the
         * margin to +10dp over 300 ms.
         */
        public void animateVisibility(final boolean isOpen) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) loadingImage.getLayoutParams();

            if (!isOpen) {
                lp.topMargin = -ScreenUtils.dpToPx(30);
                loadingImage.setLayoutParams(lp);
                stopAnimation();
                return;
            }

            final int finalTopMargin = ScreenUtils.dpToPx(10);
            // Starts from the current margin, so reopening while already open animates over a zero
            // distance.
            ValueAnimator va = ValueAnimator.ofInt(lp.topMargin, finalTopMargin);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    int animatedValue = (int) animator.getAnimatedValue();
                    lp.topMargin = animatedValue;
                    loadingImage.setLayoutParams(lp);
                    // Frames start and onLoadMore fires only on the update that reaches exactly
                    // 10dp, that is at the end of the slide.
                    if (animatedValue == finalTopMargin && finalTopMargin > 0) {// 开启loading数据
                        startAnimation();
                        if (listener != null) {
                            listener.onLoadMore();
                        }
                    }
                }
            });
            va.setDuration(300);
            va.start();
        }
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

    public ServiceNoticeAdapter(ServiceNoticeActivity activity) {
        super();
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);

        // The GestureDetector is fed by touchListener; only the long-press callback does anything.
        gestureDetector = new GestureDetector(activity, new ChatGestureListener(new ChatGestureListener.GestureCallback() {
            @Override
            public void onSingleTap(MotionEvent e) {
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View view = touchedView;
                Object tag = view.getTag();
                if (tag instanceof ChatMsg) {
                    final ChatMsg msg = (ChatMsg) tag;
                    // 只有服务通知消息弹出菜单
                    if (msg.type != 1) {
                        return;
                    }

                    final ArrayList<AnchoredPopupMenu.MenuItem> menuItems = new ArrayList<>();

                    AnchoredPopupMenu.MenuItem deleteItem = new AnchoredPopupMenu.MenuItem();
                    deleteItem.title = activity.getString(R.string.delete);
                    deleteItem.iconRes = R.drawable.ic_pop_menu_delete;
                    menuItems.add(deleteItem);

                    // The menu holds a single item, so index 0 is always delete.
                    AnchoredPopupMenu.getInstance().create().setAlignment(AnchoredPopupMenu.ALIGN_CENTER).showWithListener(activity, view, menuItems, new AnchoredPopupMenu.OnMenuItemSelectedListener() {
                        @Override
                        public void onItemSelected(int index) {
                            if (index == 0) {// 删除当前消息
                                removeMessage(msg);
                            }
                        }
                    });
                }
            }
        }));

        messages = new ArrayList<>();
    }

    /**
     * Returns whatever the GestureDetector returns, so whether the view sees the event as consumed
     * depends on that detector.
     */
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            touchedView = view;
            return gestureDetector.onTouchEvent(event);
        }
    };

    /**
     * Finds the message by msgIdText, deletes it from the store and the list, drops an orphaned
     * separator above it, then refreshes the chat summary.
     */
    private void removeMessage(ChatMsg msg) {
        int removeIndex = 0;
        int itemCount = messages.size();
        for (int i = 0; i < itemCount; i++) {
            String messageKey = messages.get(i).msgIdText;
            if (messageKey != null && messageKey.equals(msg.msgIdText)) {
                messageStore.deleteMsg(msg);
                messages.remove(i);
                // i + 1 turns the list index into the adapter position.
                notifyItemRemoved(i + 1);
                removeIndex = i;
                break;
            }
        }

        // 此处判断是否需要移除时间戳消息
        if (removeIndex > 0 && messages.get(removeIndex - 1).type == -1) {
            if (removeIndex == messages.size() || (removeIndex < messages.size() && messages.get(removeIndex).type == -1)) {
                messages.remove(removeIndex - 1);
                // The separator was at list index removeIndex - 1, which is adapter position
                // removeIndex.
                notifyItemRemoved(removeIndex);
                timeSeparatorCount--;
            }
        }

        // Runs after the list is updated, so the summary is built from whatever message is now
        // last.
        recordChat(msg);

        // The app-wide removal notice is skipped only for messages whose sendStatus is 1.
        if (msg.sendStatus != 1) {
            APP.getInstance().notifyMessageRemoved(msg);
        }
    }

    /**
     * Maps a message type to a view type; as a side effect, unknown types other than 31 have their
     * "content" replaced with the unsupported-message text that the system row then shows.
     */
    private int getMessageViewType(ChatMsg msg) {
        int viewType;
        switch (msg.type) {
            case -1:// 时间戳消息
                viewType = this.TYPE_TIME;
                break;
            case 1:// 服务通知消息
                viewType = this.TYPE_NOTICE;
                break;
            default:
                viewType = this.TYPE_SYSTEM;
                // Type 31 keeps its own content; any JSONException from put is swallowed and the
                // content is left as it was.
                if (msg.type != 31) {
                    try {
                        msg.contentJson.put("content", activity.getResources().getString(R.string.no_support_msg_type));
                    } catch (JSONException e) {
                    }
                }
                break;
        }
        return viewType;
    }

    private void recordChat(ChatMsg msg) {
        // 在数据库中记录这条聊天内容，用于聊天列表的显示
        Chat chat = new Chat();
        long customerId;
        long ownerId;
        // A message is outgoing when its sender equals the current user id; the other party's id
        // then goes to ownerId.
        if (msg.fromCustId == TextUtil.toLongOrZero(APP.getInstance().getCustId())) { // 发出的消息
            customerId = msg.fromCustId;
            ownerId = msg.toCustId;
        } else { // 接收的消息
            customerId = msg.toCustId;
            ownerId = msg.fromCustId;
        }

        // Fallback summary written when the list is empty: no text and time 0.
        chat.fromCustId = msg.chatId;
        chat.ownerId = ownerId;
        chat.toCustId = customerId;
        chat.avatarUrl = "";
        chat.createTime = 0;

        // With messages left, the summary comes from the last entry, which also sets the time
        // shown in the chat list.
        if (messages.size() > 0) {
            try {
                ChatMsg lastMsg = messages.get(messages.size() - 1);
                // A separator or a message with null content as the last entry leaves the stored
                // summary untouched.
                if (lastMsg.type == -1) {
                    return;
                }
                if (lastMsg.content == null) {
                    return;
                }
                long _customerId;
                long _ownerId;
                if (lastMsg.fromCustId == TextUtil.toLongOrZero(APP.getInstance().getCustId())) { // 发出的消息
                    _customerId = lastMsg.fromCustId;
                    _ownerId = lastMsg.toCustId;
                } else { // 接收的消息
                    _customerId = lastMsg.toCustId;
                    _ownerId = lastMsg.fromCustId;
                }

                chat.fromCustId = lastMsg.chatId;
                chat.createTime = lastMsg.msgTime;
                chat.ownerId = _ownerId;
                chat.toCustId = _customerId;

                if (lastMsg.contentJson == null) {
                    // Parses the raw content when no JSON is attached, since describeMessage reads
                    // contentJson.
                    lastMsg.contentJson = new JsonBuilder(lastMsg.content);
                }
                chat.avatarUrl = ChatMsgFormatter.describeMessage(activity, lastMsg);// 用此字段存储聊天内容
            } catch (Exception e) {
                return;
            }
        }
        messageStore.updateChatContent(chat);
    }

    @Override
    public int getItemCount() {
        // One loading row before the messages and one footer row after them.
        return messages.size() + 2;// 加上footer和loading
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so a row's id changes whenever rows are inserted above it.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_LOADING;
        } else if (position == messages.size() + 1) {
            return TYPE_FOOTER;
        } else {
            return getMessageViewType(messages.get(position - 1));
        }
    }

    public void addMessage(ChatMsg msg) {
        int pos = messages.size();

        // A separator goes in before every message except type 57 when the list is empty or the
        // last entry is at least 300 seconds older. Example: last msgTime 1000, new 1300 gives a
        // gap of 300, so a separator is added.
        if (msg.type != 57 && (messages.isEmpty() || (msg.msgTime - messages.get(messages.size() - 1).msgTime) >= (5 * 60))) {
            ChatMsg timeSeparator = new ChatMsg();
            timeSeparator.type = -1;
            timeSeparator.msgTime = msg.msgTime;
            timeSeparator.sendStatus = 0;
            timeSeparator.readStatus = 0;

            messages.add(pos, timeSeparator);
            pos++;
            // pos was incremented first, so this notifies list index pos - 1 at adapter position
            // pos. Example: size 3, separator at index 3 notified at 4, message at index 4
            // notified at 5.
            notifyItemInserted(pos);
            timeSeparatorCount++;
        }
        messages.add(pos, msg);
        pos++;
        notifyItemInserted(pos);
    }

    public void clearMessages() {
        messages.clear();
        // Only the messages are cleared; the loading and footer rows stay, so the count drops to
        // 2.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LoadingViewHolder) {
            return;
        }
        if (holder instanceof FooterViewHolder) {
            return;
        }

        // Only message rows reach this point, so position - 1 is a valid list index.
        ChatMsg msg = getMessage(position);
        if (holder instanceof TimeViewHolder) {
            TimeViewHolder timeHolder = (TimeViewHolder) holder;
            if (msg != null && msg.type == -1) {
                // msgTime is in seconds, hence the conversion to milliseconds for Date.
                timeHolder.timeText.setText(DateFormatUtil.formatTime(new Date(msg.msgTime * 1000L)));
            }
        } else if (holder instanceof NoticeViewHolder) {
            NoticeViewHolder noticeHolder = (NoticeViewHolder) holder;
            noticeHolder.bind(msg);
        } else if (holder instanceof SystemViewHolder) {
            SystemViewHolder systemViewHolder = (SystemViewHolder) holder;
            // For unknown types this text was filled in by getMessageViewType during the view-type
            // lookup.
            systemViewHolder.textView.setText(msg.contentJson.getString("content"));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder = null;

        switch (viewType) {
            case TYPE_TIME:
                view = inflater.inflate(R.layout.item_talk_time, parent, false);
                viewHolder = new TimeViewHolder(view);
                break;
            case TYPE_SYSTEM:
                view = inflater.inflate(R.layout.item_talk_system, parent, false);
                viewHolder = new SystemViewHolder(view);
                break;
            case TYPE_NOTICE:
                view = inflater.inflate(R.layout.item_service_notice_text, parent, false);
                viewHolder = new NoticeViewHolder(view);
                break;
            case TYPE_LOADING:
                view = inflater.inflate(R.layout.layout_header_footer_loading, parent, false);
                // Kept so setLoadingShown can animate the spinner without going through a bind.
                loadingHolder = new LoadingViewHolder(view);
                viewHolder = loadingHolder;
                break;
            case TYPE_FOOTER:
                view = inflater.inflate(R.layout.item_talk_footer, parent, false);
                viewHolder = new FooterViewHolder(view);
                break;
            default:
                break;
        }
        return viewHolder;
    }

    public int getMessageCount() {
        return messages.size();
    }

    public ChatMsg getMessage(int position) {
        // Expects an adapter position; positions 0 and the footer are not message positions.
        return messages.get(position - 1);
    }

    public void prependMessages(ArrayList<ChatMsg> msgList) {
        if (msgList.size() > 0) {
            // Older messages go to the front at adapter positions 1 through msgList.size(); no
            // separators are added for them.
            messages.addAll(0, msgList);
            notifyItemRangeInserted(1, msgList.size());
        }
    }

    public void updateMessage(ChatMsg msg) {
        // Looked up with ChatMsg equality; a message that is not found is added as new, which may
        // also add a separator.
        int pos = messages.indexOf(msg);
        if (pos < 0) {
            addMessage(msg);
        } else {
            notifyItemChanged(pos + 1);
        }
    }

    public void setLoadingShown(boolean show) {
        // Does nothing until the loading row has been created.
        if (loadingHolder == null) {
            return;
        }

        loadingHolder.animateVisibility(show);
    }
}
