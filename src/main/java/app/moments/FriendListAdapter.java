/*
 * Feeds a RecyclerView with a friend list that can be framed by a top row and a footer, with
 * section rows mixed into the same list. The backing list holds both friends and section entries;
 * an entry whose custId is 0 is drawn as a section header, any other as a friend row. When
 * hasTopItem is set, position 0 is the top row (new-friend badge and link), positions 1..size map
 * to friends[0..size-1], and the last position is the footer with a count. Friend rows start
 * calls, chats or the profile screen, and most of these actions also report the friend through
 * OnFriendClickListener. Taps on a whole row are routed through a shared GestureDetector that
 * reads the view most recently touched.
 */
package app.moments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenUtils;
import app.util.TextUtil;

import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.alvotor.ui.RoundedImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.personal.NewFriendActivity;
import com.zendatec.sweetalk.personal.UserDetail2Activity;
import com.zendatec.sweetalk.protocol.Chat;
import com.zendatec.sweetalk.protocol.FriendInfo;
import com.zendatec.sweetalk.talk.ChatGestureListener;
import com.zendatec.sweetalk.talk.FriendCallActivity;
import com.zendatec.sweetalk.talk.MessageListActivity;

import app.config.ApiUrls;

import app.db.ChatDao;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.json.JSONException;

public class FriendListAdapter extends RecyclerView.Adapter {
    /**
     * Told which friend a row action used, after the matching screen has been started.
     */
    public interface OnFriendClickListener {
        public void onFriendClick(FriendInfo friend);
    }

    public OnFriendClickListener listener;
    /**
     * Owned by the adapter: setFriends copies the caller's items into it rather than keeping the
     * caller's list.
     */
    public ArrayList<FriendInfo> friends;
    public LayoutInflater inflater;

    /**
     * These are instance constants; getItemViewType and onCreateViewHolder must agree on them.
     */
    public final int TYPE_FRIEND = 0;
    public final int TYPE_HEADER = 1;
    public final int TYPE_FOOTER = 2;
    public final int TYPE_TOP = 3;

    /**
     * Decides whether the top row and footer exist at all; without it neither is counted or
     * created.
     */
    public boolean hasTopItem;

    /**
     * Last value given to setFooterCount, kept so a footer bound later shows it.
     */
    public int friendCount;

    public Context context;

    public GestureDetector gestureDetector;
    /**
     * Set by touchListener before each event reaches gestureDetector, so onSingleTap knows which
     * row was tapped.
     */
    public View touchedView;

    /**
     * Both holders are remembered when created and when bound so refreshNewFriendCount and
     * setFooterCount can update them in place.
     */
    public TopHolder headerHolder;
    public FooterHolder footerHolder;

    public FriendListAdapter(Context context, boolean hasTopItem, OnFriendClickListener listener) {
        super();
        this.friends = new ArrayList<>();
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        this.hasTopItem = hasTopItem;
        this.context = context;
        // The detector is shared by all rows; its single-tap callback acts on touchedView rather
        // than on the event's coordinates.
        gestureDetector = new GestureDetector(context, new ChatGestureListener(new ChatGestureListener.GestureCallback() {
            @Override
            public void onSingleTap(MotionEvent e) {
                if (touchedView == null)
                    return;

                // Only friend rows carry their FriendHolder as a tag (set in onCreateViewHolder),
                // so taps on other rows do nothing here.
                if (touchedView.getTag() instanceof FriendHolder) {
                    FriendHolder tag = (FriendHolder) touchedView.getTag();
                    Intent intent = new Intent(context, UserDetail2Activity.class);
                    intent.putExtra("cust_id", "" + tag.friend.custId);
                    intent.putExtra("cust_name", tag.friend.custName);
                    intent.putExtra("friend_status", 1);
                    context.startActivity(intent);
                    if (FriendListAdapter.this.listener != null) {
                        FriendListAdapter.this.listener.onFriendClick(tag.friend);
                    }
                }
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }
        }));
    }

    /**
     * Read once when the adapter is built and passed as both width and height when avatars are
     * loaded.
     */
    public int myUserId = ApiUrls.getIconSize();

    @Override
    public int getItemCount() {
        // With the top row on, the count is size + 2; for example 3 friends give 5 positions: 0
        // top, 1 to 3 friends, 4 footer.
        if (hasTopItem) {
            return friends.size() + 2; // 2 为 header & footer
        }
        return friends.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 头部是特殊的
        if (position == 0 && hasTopItem) {
            return TYPE_TOP;
        }

        // Only reachable with hasTopItem, since otherwise positions stop at size - 1; in the
        // 3-friend example position 4 gives 4 - 1 = 3 = size.
        if ((position - 1) == friends.size()) {
            return TYPE_FOOTER;
        }

        // Section headers are ordinary list entries marked by a custId of 0.
        if (getItem(position).custId == 0) {
            return TYPE_HEADER;
        }

        return TYPE_FRIEND;
    }

    /**
     * Returns null for the top row and the footer, so callers must only ask for positions that map
     * to list entries.
     */
    public FriendInfo getItem(int position) {
        // 头部是特殊的
        if (position == 0 && hasTopItem) {
            return null;
        }

        // 最后一个是尾巴
        if ((position - 1) == friends.size()) {
            return null;
        }

        // With the top row the list index is shifted by one; without it the position is the index.
        return hasTopItem ? friends.get(position - 1) : friends.get(position);
    }

    /**
     * Clears before adding, so passing this adapter's own list would empty it; the whole view is
     * redrawn afterwards.
     */
    public void setFriends(ArrayList<FriendInfo> friends) {
        this.friends.clear();
        this.friends.addAll(friends);
        notifyDataSetChanged();
    }

    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning the detector's result lets it consume the event; storing v first is what
            // links the later tap callback to this row.
            touchedView = v;
            return gestureDetector.onTouchEvent(event);
        }
    };

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's class, chosen by view type, decides how it is bound; the top row rereads
        // the shared badge count each time it is bound.
        if (holder instanceof FriendListAdapter.TopHolder) {
            headerHolder = (TopHolder) holder;
            headerHolder.refreshBadge();
        } else if (holder instanceof FriendListAdapter.HeaderHolder) {
            FriendListAdapter.HeaderHolder header = (FriendListAdapter.HeaderHolder) holder;
            header.bind(getItem(position));
        } else if (holder instanceof FriendListAdapter.FriendHolder) {
            FriendListAdapter.FriendHolder rHolder = (FriendListAdapter.FriendHolder) holder;
            rHolder.bind(getItem(position));
        } else if (holder instanceof FriendListAdapter.FooterHolder) {
            footerHolder = (FooterHolder) holder;
            footerHolder.bindCount(friendCount);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FRIEND) {
            View itemView = inflater.inflate(R.layout.item_addressbook_cust, parent, false);
            FriendHolder h = new FriendHolder(itemView);
            // The tag lets the gesture callback get from the touched view back to its holder and
            // bound friend.
            itemView.setTag(h);
            return h;
        } else if (viewType == TYPE_FOOTER) {
            View itemView = inflater.inflate(R.layout.item_addressbook_footer, parent, false);
            // Holders replace the stored references whenever they are created, so updates go to
            // the newest footer and top row.
            footerHolder = new FooterHolder(itemView);
            return footerHolder;
        } else if (viewType == TYPE_TOP) {
            View itemView = inflater.inflate(R.layout.item_addressbook_top, parent, false);
            headerHolder = new TopHolder(itemView);
            return headerHolder;
        } else {
            // Any other view type, in practice TYPE_HEADER, falls through to a section header row.
            View itemView = inflater.inflate(R.layout.item_addressbook_header, parent, false);
            return new HeaderHolder(itemView);
        }
    }

    /**
     * The count is stored first so a footer bound later still gets it, then pushed to the current
     * footer if one exists.
     */
    public void setFooterCount(int count) {
        this.friendCount = count;
        if (footerHolder != null) {
            footerHolder.bindCount(count);
        }
    }

    /**
     * Stops at the first friend with a matching custId; with no match nothing changes and no
     * redraw happens.
     */
    public void updateMemo(long custId, String memo) {
        int size = friends.size();
        for (int i = 0; i < size; i++) {
            FriendInfo friend = friends.get(i);
            if (custId == friend.custId) {
                try {
                    // If the JSON write fails, friend.info keeps its old value, but the list is
                    // still refreshed.
                    friend.infoJson.putString("memo", memo);
                    friend.info = friend.infoJson.toString();
                } catch (JSONException e) {

                }
                notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Does nothing until a top row has been created, so calls made before the first layout are
     * dropped.
     */
    public void refreshNewFriendCount() {
        if (headerHolder == null)
            return;
        headerHolder.refreshBadge();
    }

    public final class TopHolder extends RecyclerView.ViewHolder {
        public ASWTextView newFriendCountText;
        public View newFriendView;

        public TopHolder(View view) {
            super(view);
            newFriendCountText = (ASWTextView) view.findViewById(R.id.newFriendCountTV);

            newFriendView = view.findViewById(R.id.newFriendListLL);
            newFriendView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context == null)
                        return;

                    // A visible badge means there were unseen requests; the count is reset to 0
                    // and the badge hidden before the new-friend list opens.
                    if (newFriendCountText.getVisibility() == View.VISIBLE) {
                        APP.getCurrentActivity.setNewFriendCount(0);
                        newFriendCountText.setVisibility(View.GONE);
                    }

                    Intent intent = new Intent(context, NewFriendActivity.class);
                    context.startActivity(intent);
                }
            });
        }

        public void refreshBadge() {
            // Example: 150 shows "99+", 7 shows "7", and 0 or below hides the badge.
            int count = APP.getCurrentActivity.getNewFriendCount();
            if (newFriendCountText != null) {
                if (count > 0) {
                    if (count > 99) {
                        newFriendCountText.setText("99+");
                    } else {
                        newFriendCountText.setText("" + count);
                    }
                    newFriendCountText.setVisibility(View.VISIBLE);
                } else {
                    newFriendCountText.setVisibility(View.GONE);
                }
            }
        }
    }

    public final class HeaderHolder extends RecyclerView.ViewHolder {
        public ASWTextView nameText;
        public MaskImageView countryImage;

        public HeaderHolder(View view) {
            super(view);
            nameText = (ASWTextView) view.findViewById(R.id.nameTV);
            countryImage = (MaskImageView) view.findViewById(R.id.countryIV);
        }

        public void bind(FriendInfo friend) {
            nameText.setText(friend.groupName);
            // The id is an int turned into text, so the flag is hidden only when countryId is 0.
            String countryId = "" + friend.countryId;
            if (!TextUtils.isEmpty(countryId) && !countryId.equalsIgnoreCase("0")) {
                countryImage.loadUrlSimple(ApiUrls.getFlagUrl(countryId));
                countryImage.setVisibility(View.VISIBLE);
            } else {
                countryImage.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Each listener reads the friend field at click time, so after rebinding a recycled holder,
     * clicks act on the newly bound friend.
     */
    public final class FriendHolder extends RecyclerView.ViewHolder {
        public ASWTextView nameText;
        public RoundedImageView avatarImage;
        public View videoButton;
        public View talkButton;
        public View phoneButton;
        public FriendInfo friend;
        public View divider;

        public FriendHolder(View view) {
            super(view);
            videoButton = view.findViewById(R.id.videoIV);
            talkButton = view.findViewById(R.id.talkIV);
            phoneButton = view.findViewById(R.id.phoneIV);

            view.setClickable(true);
            // The row itself is made clickable and fed to the shared detector, which opens the
            // profile on a single tap.
            view.setOnTouchListener(touchListener);

            videoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // As on the other call buttons, an active call only shows a tip and stops
                    // here.
                    if (APP.getInstance().isInCall()) {
                        APP.getInstance().showInCallTip();
                        return;
                    }
                    APP.inCallScreen = true;

                    APP.translationMode = 2;
                    // The friend's custId is stored in callStartTime, and translationMode is 2 for
                    // video, against 1 for the voice button.
                    APP.callStartTime = friend.custId;

                    Intent intent = new Intent(context, FriendCallActivity.class);
                    intent.putExtra("cust_name", friend.custName);
                    intent.putExtra("cust_id", friend.custId);
                    intent.putExtra("is_only_audio", false);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(intent);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                        ((Activity) context).overridePendingTransition(R.anim.fade_out, R.anim.fade_in);

                    if (listener != null) {
                        listener.onFriendClick(friend);
                    }
                }
            });
            talkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatDao chatDao = new ChatDao();
                    // Looks up a chat for this friend and the current user, the current user's id
                    // becoming 0 when it cannot be parsed.
                    Chat chat = chatDao.getChat(0, friend.custId, TextUtil.toLongOrZero(APP.setCurrentActivity.getCustId()));
                    // A chatId of 0 is taken as no stored chat, so the object is filled in locally
                    // with the friend's name, the current time and language and country data.
                    if (chat.chatId == 0) {
                        chat.fromCustId = 0;
                        chat.name = friend.custName;
                        chat.avatarUrl = "";
                        chat.createTime = ScreenUtils.getCurrentTimeSeconds();
                        chat.lastMsgTime = "";
                        chat.ownerId = friend.custId;
                        chat.toCustId = TextUtil.toLongOrZero(APP.setCurrentActivity.getCustId());
                        chat.type = 0;
                        try {
                            chat.extraJson.putInt("country_id", friend.countryId);
                            chat.extraJson.putString("from_lang", friend.fromLang);
                            chat.extraJson.putString("to_lang", friend.toLang);
                            if (!TextUtils.isEmpty(friend.getMemo())) {
                                chat.extraJson.putString("memo", friend.getMemo());
                            }
                            // The extra fields are serialized into lastContent; if a put fails,
                            // lastContent keeps whatever it had.
                            chat.lastContent = chat.extraJson.toString();
                        } catch (JSONException e) {

                        }
                    }
                    Intent intent = new Intent(context, MessageListActivity.class);
                    // REORDER_TO_FRONT brings an existing MessageListActivity forward instead of
                    // creating another one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("data", chat);
                    intent.putExtra("data", bundle);
                    context.startActivity(intent);

                    if (listener != null) {
                        listener.onFriendClick(friend);
                    }
                }
            });
            phoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (APP.getInstance().isInCall()) {
                        APP.getInstance().showInCallTip();
                        return;
                    }
                    APP.inCallScreen = true;
                    // Same setup as the video button except translationMode 1 and is_only_audio
                    // true.
                    APP.callStartTime = friend.custId;

                    APP.translationMode = 1;
                    Intent intent = new Intent(context, FriendCallActivity.class);
                    intent.putExtra("cust_name", friend.custName);
                    intent.putExtra("cust_id", friend.custId);
                    intent.putExtra("is_only_audio", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(intent);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                        ((Activity) context).overridePendingTransition(R.anim.fade_out, R.anim.fade_in);

                    if (listener != null) {
                        listener.onFriendClick(friend);
                    }
                }
            });

            nameText = (ASWTextView) view.findViewById(R.id.nameTV);
            avatarImage = (RoundedImageView) view.findViewById(R.id.avatarIV);
            divider = view.findViewById(R.id.lineView);

            // Opens the same profile screen as a single tap on the row, with identical extras.
            avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, UserDetail2Activity.class);
                    intent.putExtra("cust_id", "" + friend.custId);
                    intent.putExtra("cust_name", friend.custName);
                    intent.putExtra("friend_status", 1);
                    context.startActivity(intent);

                    if (listener != null) {
                        listener.onFriendClick(friend);
                    }
                }
            });
        }

        public void bind(FriendInfo friend) {
            this.friend = friend;
            // The avatar address is built from the friend's custId and sized with myUserId for
            // both dimensions.
            avatarImage.loadUrlSizedFlag(ApiUrls.getAvatarUrl("" + friend.custId), myUserId, myUserId, true);
            nameText.setText(friend.getDisplayName());

            // The divider is hidden under the last friend of a group so sections are not closed by
            // an extra line.
            if (friend.lastInGroup) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }
        }
    }

    public final class FooterHolder extends RecyclerView.ViewHolder {
        public ASWTextView countText;

        public FooterHolder(View view) {
            super(view);
            countText = (ASWTextView) view.findViewById(R.id.countTV);
        }

        public void bindCount(int count) {
            // The count is inserted into the string resource's placeholder by MessageFormat, which
            // applies locale number formatting to it.
            countText.setText(MessageFormat.format(context.getString(R.string.friend_count_tip), count));
        }
    }
}
