/*
 * Shows meetings grouped under date headers, with an optional multi-select mode. setMeetings
 * copies the list and groupByDate builds displayMsgs, inserting a ChatMsg with chatId 0 before
 * each run of meetings that share a date; positions, view types and binds all read displayMsgs, so
 * chatId 0 is what marks a header. In select mode, meeting rows toggle selectedMeetings and header
 * marks pick or clear a whole date group. Otherwise a tap opens the meeting. An empty list shows
 * one footer hint.
 */
package com.zendatec.sweetalk.talk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.protocol.ChatMsg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MeetingAdapter extends RecyclerView.Adapter {

    public LayoutInflater inflater;

    public Context context;

    public interface MeetingListener {
        void onSelectionChanged();
    }

    public MeetingListener listener;

    public MeetingAdapter(Context context, MeetingListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.listener = listener;
    }

    /**
     * onCreateViewHolder receives these values through its second argument, which is named
     * position but carries the view type.
     */
    public final int viewTypeMeeting = 0;
    public final int viewTypeFooter = 1;
    public final int viewTypeHeader = 2;

    public ArrayList<ChatMsg> meetings = new ArrayList<>();
    public ArrayList<ChatMsg> selectedMeetings = new ArrayList<>();
    /**
     * The meetings with header rows placed between them. setMeetings rebuilds it and clear empties
     * it.
     */
    public ArrayList<ChatMsg> displayMsgs = new ArrayList<>();
    /**
     * Every bind and click reads this flag. Nothing in this class changes it, so a change takes
     * effect only when rows are rebound.
     */
    public boolean selectMode = false;

    @Override
    public int getItemCount() {
        int count = displayMsgs.size();
        // An empty list still reports one row so the footer hint shows. With any data, the count
        // equals displayMsgs.size() and there is no footer row.
        return (count == 0)? 1 : count;
    }

    @Override
    public int getItemViewType(int position) {
        // This is true only for position 0 of an empty list, which is the footer row.
        if (position == displayMsgs.size()) {
            return viewTypeFooter;
        } else if (displayMsgs.get(position).chatId == 0){
            return viewTypeHeader;
        }
        return viewTypeMeeting;
    }

    /**
     * selectedMeetings is left as it is; clearSelection empties it separately.
     */
    public void clear() {
        meetings.clear();
        displayMsgs.clear();
        notifyDataSetChanged();
    }

    public ChatMsg getItem(int position) {
        if (position == displayMsgs.size()) {
            return null;
        }
        return displayMsgs.get(position);
    }

    public void setMeetings(ArrayList<ChatMsg> list) {
        meetings.clear();
        meetings.addAll(list);
        // Cleared first because groupByDate only appends.
        displayMsgs.clear();
        groupByDate();
        notifyDataSetChanged();
    }

    private void groupByDate() {
        //判断是不是今年
        Calendar c = Calendar.getInstance();
        Date date = new Date();
        c.setTime(date);
        int currentYear = c.get(Calendar.YEAR);
        String sYear = currentYear + "";

        String lastItemDate = "";
        int mSize = meetings.size();
        for (int k = 0; k < mSize; k++) {
            ChatMsg msg = meetings.get(k);
            // start_time is in seconds. It is read as an int and widened to long, so the
            // multiplication by 1000 below is done in long arithmetic.
            long startTime = msg.contentJson.getIntValue("start_time");
            String timeFormat = context.getString(R.string.year_month_day_hour_minute);
            SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
            Date msgDate = new Date(startTime * 1000);
            // Only the text before the first space is used, both as the group key and as the
            // header label.
            String[] timeArray = sdf.format(msgDate).split(" ");
            // The year is matched as a substring of that text. When it matches, the label is
            // rebuilt with a second format from resources.
            if (timeArray[0].contains(sYear)) {
                sdf = new SimpleDateFormat(context.getString(R.string.month_day_hour_minute));
                timeArray = sdf.format(msgDate).split(" ");
            }
            // A header is added whenever the date differs from the previous meeting's date, so a
            // date that comes back later gets another header. Example: dates A, B, A give headers
            // A, B, A.
            if (TextUtils.isEmpty(lastItemDate) || !lastItemDate.equalsIgnoreCase(timeArray[0])) {
                lastItemDate = timeArray[0];
                ChatMsg headerMsg = new ChatMsg();
                headerMsg.chatId = 0;
                // The label travels in fromCustName, which HeaderViewHolder.bind displays.
                headerMsg.fromCustName = timeArray[0];
                displayMsgs.add(headerMsg);
            }
            displayMsgs.add(msg);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FooterViewHolder) {
            return;
        }

        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder)holder).bind(getItem(position));
        }

        if (holder instanceof MeetingViewHolder) {
            ((MeetingViewHolder)holder).bind(getItem(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup granted, int position) {
        // The parameter holds a view type. Anything other than footer or header gets a meeting
        // row.
        if (position == viewTypeFooter) {
            View view = inflater.inflate(R.layout.item_meeting_footer, granted, false);
            return new FooterViewHolder(view);
        } else if (position == viewTypeHeader){
            View view = inflater.inflate(R.layout.item_meeting_data_header, granted, false);
            return new HeaderViewHolder(view);
        }
        View view = inflater.inflate(R.layout.item_meeting_data, granted, false);
        return new MeetingViewHolder(view);
    }


    public class MeetingViewHolder extends RecyclerView.ViewHolder {

        public ASWTextView numberView;
        public ASWTextView nameView;
        public ASWTextView contentView;
        public ASWTextView timeView;

        public ASWImageView selectView;

        public ChatMsg msg;

        public MeetingViewHolder(View view) {
            super(view);
            numberView = view.findViewById(R.id.numberTV);
            nameView = view.findViewById(R.id.nameTV);
            contentView = view.findViewById(R.id.contentTV);
            timeView = view.findViewById(R.id.timeTV);
            selectView = view.findViewById(R.id.selectIV);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both branches notify the listener and then rebind every row, so header marks
                    // stay in step with the changed selection.
                    if (selectMode) {
                        if (selectedMeetings.contains(msg)) {
                            selectedMeetings.remove(msg);
                            if (listener != null) {
                                listener.onSelectionChanged();
                            }
                            notifyDataSetChanged();
                        } else {
                            selectedMeetings.add(msg);
                            if (listener != null) {
                                listener.onSelectionChanged();
                            }
                            notifyDataSetChanged();
                        }

                    } else {
                        // Outside select mode, a tap opens the meeting and passes its chatId as
                        // meeting_id.
                        Intent intent = new Intent(context, ViewMeetingActivity.class);
                        intent.putExtra("meeting_id", msg.chatId);
                        context.startActivity(intent);
                    }
                }
            });
        }

        public void bind (ChatMsg msg) {
            this.msg = msg;

            if (selectMode) {
                if (selectedMeetings.contains(msg)) {
                    selectView.setSelected(true);
                } else {
                    selectView.setSelected(false);
                }
                selectView.setVisibility(View.VISIBLE);
            } else {
                selectView.setVisibility(View.GONE);
            }

            numberView.setText(msg.chatId + "");
            if (!TextUtils.isEmpty(msg.contentJson.getStringValue("name"))) {
                nameView.setText(msg.contentJson.getStringValue("name"));
            } else {
                nameView.setText("");
            }

            contentView.setText(context.getString(R.string.organizer) + ":" + msg.fromCustName);

            // Times show only when time_zone is non-empty. The formatter itself uses the device's
            // default zone.
            if (!TextUtils.isEmpty(msg.contentJson.getStringValue("time_zone"))) {
                int duration = msg.contentJson.getIntValue("duration");
                int start_time = msg.contentJson.getIntValue("start_time");
                Date date = new Date(start_time * 1000L);
                SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.year_month_day_hour_minute));
                String timeStr = sdf.format(date);
                String[] strs = timeStr.split(" ");

                // The end is start plus duration, both in seconds. Example: start 3600 and
                // duration 1800 give an end 1800 seconds later.
                date = new Date((start_time + duration) * 1000L);
                sdf = new SimpleDateFormat(context.getString(R.string.year_month_day_hour_minute));
                String endTime = sdf.format(date);
                String[] strs1 = endTime.split(" ");
                // When both strings have a part after the first space, only those parts are
                // joined; otherwise the full strings are joined.
                if (strs.length > 1 && strs1.length > 1) {
                    timeView.setText(strs[1] + "-" + strs1[1]);
                } else {
                    timeView.setText(timeStr + "-" + endTime);
                }
            } else {
                timeView.setText("");
            }
        }

    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        public ASWTextView nameView;

        public ASWImageView selectView;

        public ChatMsg headerMsg;

        public HeaderViewHolder (View view) {
            super(view);
            nameView = view.findViewById(R.id.nameTV);
            selectView = view.findViewById(R.id.selectIV);
            // Only the check mark is clickable; the rest of the header row has no listener.
            selectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // toggles every meeting up to the next date header
                    boolean selected = selectView.isSelected();
                    int index = getDisplayMsgs().indexOf(headerMsg);
					index++;
                    int size = getDisplayMsgs().size();
                    while (index < size) {
						if (index > 0) {
							if (getDisplayMsgs().get(index).chatId == 0) {
								break;
							} else {
								if (selected) {
									if (selectedMeetings.contains(getDisplayMsgs().get(index))) {
										selectedMeetings.remove(getDisplayMsgs().get(index));
									}
								} else {
									if (!selectedMeetings.contains(getDisplayMsgs().get(index))) {
										selectedMeetings.add(getDisplayMsgs().get(index));
									}
								}
							}
						}
                        index++;
                    }
                    selected = !selected;
                    selectView.setSelected(selected);
                    if (listener != null) {
                        listener.onSelectionChanged();
                    }
                    notifyDataSetChanged();
                }
            });
        }

        public void bind (ChatMsg msg) {
            headerMsg = msg;
            nameView.setText(msg.fromCustName);
            if (selectMode) {
                // A meeting that is not picked clears the mark and stops the scan with index left
                // on that meeting, so the check below fails. Example: in a group of two where only
                // the first is picked, the scan stops on the second and the mark stays off.
                int index = getDisplayMsgs().indexOf(msg);
				index++;
				int size = getDisplayMsgs().size();
				while (index < size) {
					if (index > 0) {
						if (getDisplayMsgs().get(index).chatId == 0) {
							break;
						} else {
							if (!selectedMeetings.contains(getDisplayMsgs().get(index))) {
								selectView.setSelected(false);
								break;
							}
						}
					}
					index++;
				}
				// reached the end of the group without finding an unselected meeting
				if (index == size || getDisplayMsgs().get(index).chatId == 0) {
					selectView.setSelected(true);
                }
                selectView.setVisibility(View.VISIBLE);
            } else {
                selectView.setVisibility(View.GONE);
            }
        }
    }

    public class FooterViewHolder extends RecyclerView.ViewHolder {

        public ASWTextView hintView;

        public FooterViewHolder(View view) {
            super(view);
            hintView = view.findViewById(R.id.nameTV);
            hintView.setText(R.string.no_historical_conference);
        }
    }

    /**
     * Only empties the list. Rows are not refreshed and the listener is not called.
     */
    public void clearSelection() {
        selectedMeetings.clear();
    }

    /**
     * Returns the live list, which the header holders walk directly.
     */
    public ArrayList<ChatMsg> getDisplayMsgs() {
        return displayMsgs;
    }

}
