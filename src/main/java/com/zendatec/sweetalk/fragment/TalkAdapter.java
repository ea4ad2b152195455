/*
 * Fills TalkListFragment's rows from a list of EliteTopMsg. Each row shows the title, or the
 * nickname when there is no title, along with the content, a MM-dd HH:mm time and an unread badge.
 * setData swaps the list and redraws.
 */
package com.zendatec.sweetalk.fragment;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.protocol.EliteTopMsg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** TalkListFragment's rows: one pinned message each (sender or title, content, time, unread count). */
public class TalkAdapter extends BaseAdapter {
    private final Context context;
    /**
     * This may be null. getCount then reports 0, so getItem is never reached.
     */
    private ArrayList<EliteTopMsg> msgs;

    public TalkAdapter(Context context, ArrayList<EliteTopMsg> msgs) {
        this.context = context;
        this.msgs = msgs;
    }

    public void setData(ArrayList<EliteTopMsg> msgs) {
        this.msgs = msgs;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return msgs == null ? 0 : msgs.size();
    }

    @Override
    public EliteTopMsg getItem(int position) {
        return msgs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the message's topMsgId, not its position, so it follows the message when
        // the list is replaced.
        return getItem(position).topMsgId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, so every view below is set on each bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_talk_top_msg, parent, false);
        }
        EliteTopMsg msg = getItem(position);
        TextView name = convertView.findViewById(R.id.nameTV);
        TextView content = convertView.findViewById(R.id.contentTV);
        TextView time = convertView.findViewById(R.id.timeTV);
        TextView unread = convertView.findViewById(R.id.unreadTV);
        // An empty or null title falls back to the nickname.
        name.setText(TextUtils.isEmpty(msg.title) ? msg.nickname : msg.title);
        content.setText(msg.content);
        long seconds = msg.createTime;
        // createTime is in seconds and is multiplied by 1000 for Date. For example, 1000 s becomes
        // 1,000,000 ms. A value of 0 or less shows no time. A new formatter is built on each bind,
        // using the device's default locale.
        time.setText(seconds > 0 ? new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(seconds * 1000)) : "");
        // status holds the message's unread count, as TalkListFragment.updateUnreadCount adds it up
        unread.setText("" + msg.status);
        // The badge hides at 0 or below. Its text is still set, so a recycled row never shows an
        // old count.
        unread.setVisibility(msg.status > 0 ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
