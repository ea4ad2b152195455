/*
 * Feeds a RecyclerView a meetings list: a header row of five action buttons at position 0, meeting
 * rows grouped under date rows, and a footer row that fits into the count only when there are no
 * meetings. allMessages holds the source messages. displayItems is derived from it by
 * buildDisplayItems, which inserts a synthetic date row marked by chatId 0 before each new date.
 * Every mutator clears displayItems, rebuilds it unless clearing everything, and calls
 * notifyDataSetChanged. Clicks on header buttons and meeting rows go to the MeetingListener when
 * one is set.
 */
package app.moments;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView.Adapter;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.protocol.ChatMsg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MeetingAdapter extends Adapter {
    /**
     * View type codes; getItemViewType and onCreateViewHolder use the same numbers as literals
     * rather than these fields.
     */
    public final int dataType = 0;
    public final int headerType = 1;
    public final int footerType = 2;
    public final int dateType = 3;
    public ArrayList<ChatMsg> allMessages = new ArrayList();
    /**
     * Rows for positions 1 and up: date rows interleaved with the messages of allMessages, filled
     * only by buildDisplayItems.
     */
    public ArrayList<ChatMsg> displayItems = new ArrayList();
    public LayoutInflater inflater;
    public Context context;
    public MeetingAdapter.MeetingListener listener;

    @Override
    public int getItemCount() {
        int size = this.displayItems.size();
        // One extra row is for the header at position 0. With 3 display items the count is 4, so
        // positions 1 to 3 are items and no footer position exists; with none the count is 2 and
        // position 1 is the footer.
        return size == 0 ? 2 : size + 1;
    }

    public MeetingAdapter(Context context, MeetingAdapter.MeetingListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the header and position size + 1 the footer, matching the offsets
        // in getItem.
        if (position == 0) {
            return 1;
        } else if (position == this.displayItems.size() + 1) {
            return 2;
        } else {
            ChatMsg item = this.displayItems.get(position - 1);
            // Date header rows carry a chat id of 0
            return item.chatId == 0L ? 3 : 0;
        }
    }

    public void clearMessages() {
        this.allMessages.clear();
        this.displayItems.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Removes by equals from the source list, then rebuilds the display rows from scratch, since
     * buildDisplayItems only appends.
     */
    public void removeMessage(ChatMsg msg) {
        this.allMessages.remove(msg);
        this.displayItems.clear();
        this.buildDisplayItems();
        this.notifyDataSetChanged();
    }

    // Groups the messages by start date, inserting a header row before each new date
    public final void buildDisplayItems() {
        // The current year is read once per rebuild, and rows from this year drop the year from
        // their date text.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        int currentYear = calendar.get(Calendar.YEAR);
        String lastDate = "";
        int count = this.allMessages.size();

        for (int i = 0; i < count; ++i) {
            ChatMsg msg = this.allMessages.get(i);
            // start_time is in seconds and Date needs milliseconds, hence the factor of 1000.
            long startTime = msg.contentJson.getInt("start_time");
            SimpleDateFormat format = new SimpleDateFormat(this.context.getString(R.string.year_month_day_hour_minute));
            Date date = new Date(startTime * 1000L);
            String formatted = format.format(date);
            // The pattern resources must put a space between date and time, since parts[0] is
            // taken as the date text.
            String[] parts = formatted.split(" ");
            String yearText = "" + currentYear;
            // A substring test: if the date part contains the current year's digits, the date is
            // reformatted with the month-day pattern.
            if (parts[0].contains(yearText)) {
                format = new SimpleDateFormat(this.context.getString(R.string.month_day_hour_minute));
                formatted = format.format(date);
                parts = formatted.split(" ");
            }

            // A header is added whenever the date text differs from the previous message's,
            // ignoring case, so grouping follows list order: dates A, A, B, A give headers A, B,
            // A.
            if (TextUtils.isEmpty(lastDate) || !lastDate.equalsIgnoreCase(parts[0])) {
                lastDate = parts[0];
                ChatMsg header = new ChatMsg();
                // getItemViewType treats any item with chatId 0 as a date row, and the date row
                // carries its text in fromCustName.
                header.chatId = 0L;
                header.fromCustName = parts[0];
                this.displayItems.add(header);
            }

            this.displayItems.add(msg);
        }

    }

    public ChatMsg getItem(int position) {
        // Returns null for the header and footer positions; otherwise it shifts by one to skip the
        // header.
        return position != 0 && position != this.displayItems.size() + 1 ? this.displayItems.get(position - 1) : null;
    }

    public void setMessages(ArrayList<ChatMsg> messages) {
        this.allMessages.clear();
        // The caller's list is copied into allMessages, so later changes to that list are not
        // seen.
        this.allMessages.addAll(messages);
        this.displayItems.clear();
        this.buildDisplayItems();
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Header and footer rows have nothing bound; date and data rows get their item from
        // getItem.
        if (!(holder instanceof MeetingAdapter.MeetingHeaderHolder) && !(holder instanceof MeetingAdapter.MeetingFooterHolder)) {
            if (holder instanceof MeetingAdapter.MeetingDateHolder) {
                ((MeetingAdapter.MeetingDateHolder) holder).bind(this.getItem(position));
            }

            if (holder instanceof MeetingAdapter.MeetingDataHolder) {
                ((MeetingAdapter.MeetingDataHolder) holder).bind(this.getItem(position));
            }

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than 0, 2 or 3 falls through to the header layout.
        if (viewType == 0) {
            View dataView = this.inflater.inflate(R.layout.item_meeting_data, parent, false);
            return new MeetingAdapter.MeetingDataHolder(dataView);
        } else if (viewType == 2) {
            View footerView = this.inflater.inflate(R.layout.item_meeting_footer, parent, false);
            return new MeetingAdapter.MeetingFooterHolder(footerView);
        } else if (viewType == 3) {
            View dateView = this.inflater.inflate(R.layout.item_meeting_data_header, parent, false);
            return new MeetingAdapter.MeetingDateHolder(dateView);
        } else {
            View headerView = this.inflater.inflate(R.layout.item_meeting_header, parent, false);
            return new MeetingAdapter.MeetingHeaderHolder(headerView);
        }
    }

    public interface MeetingListener {
        void onItemClick(ChatMsg msg);

        void onJoinClick();

        void onScheduleClick();

        void onHistoryClick();

        void onCastClick();

        void onStartClick();
    }

    /**
     * Shows a date row, whose text buildDisplayItems stored in fromCustName.
     */
    public class MeetingDateHolder extends ViewHolder {
        public ASWTextView nameView;
        public ChatMsg message;

        public MeetingDateHolder(View view) {
            super(view);
            this.nameView = (ASWTextView) view.findViewById(R.id.nameTV);
        }

        public void bind(ChatMsg msg) {
            this.message = msg;
            this.nameView.setText(msg.fromCustName);
        }
    }

    public class MeetingDataHolder extends ViewHolder {
        public ASWTextView numberView;
        public ASWTextView nameView;
        public ASWTextView contentView;
        public ASWTextView timeView;
        public ChatMsg message;

        public MeetingDataHolder(View view) {
            super(view);
            this.numberView = (ASWTextView) view.findViewById(R.id.numberTV);
            this.nameView = (ASWTextView) view.findViewById(R.id.nameTV);
            this.contentView = (ASWTextView) view.findViewById(R.id.contentTV);
            this.timeView = (ASWTextView) view.findViewById(R.id.timeTV);
            // Set once per holder; it reads message at click time, so a recycled holder reports
            // whichever message it was last bound to.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    if (MeetingAdapter.this.listener != null) {
                        MeetingAdapter.this.listener.onItemClick(MeetingDataHolder.this.message);
                    }

                }
            });
        }

        /**
         * The name view is cleared when the name is empty. The time range is shown only when "time_zone" is
         * non-empty.
         */
        public void bind(ChatMsg msg) {
            this.message = msg;
            // The number shown is the message's chat id.
            this.numberView.setText("" + msg.chatId);
            if (!TextUtils.isEmpty(msg.contentJson.getString("name"))) {
                this.nameView.setText(msg.contentJson.getString("name"));
            } else {
                this.nameView.setText("");
            }

            // The organizer shown is fromCustName, after the organizer label.
            this.contentView.setText(MeetingAdapter.this.context.getString(R.string.organizer) + ":" + msg.fromCustName);
            if (!TextUtils.isEmpty(msg.contentJson.getString("time_zone"))) {
                // End time is start_time plus duration, both in seconds: start 3600 with duration
                // 1800 ends at 5400.
                int duration = msg.contentJson.getInt("duration");
                int startTime = msg.contentJson.getInt("start_time");
                Date startDate = new Date(startTime * 1000L);
                SimpleDateFormat format = new SimpleDateFormat(MeetingAdapter.this.context.getString(R.string.year_month_day_hour_minute));
                String startText = format.format(startDate);
                String[] startParts = startText.split(" ");
                // The sum is cast to long before scaling to milliseconds, and both dates use the
                // same full pattern.
                Date endDate = new Date((long) (startTime + duration) * 1000L);
                format = new SimpleDateFormat(MeetingAdapter.this.context.getString(R.string.year_month_day_hour_minute));
                String endText = format.format(endDate);
                String[] endParts = endText.split(" ");
                // When both formatted strings contain a space, only the time parts are joined as
                // start-end; otherwise both full strings are joined.
                if (startParts.length > 1 && endParts.length > 1) {
                    this.timeView.setText(startParts[1] + "-" + endParts[1]);
                } else {
                    this.timeView.setText(startText + "-" + endText);
                }

            } else {
                this.timeView.setText("");
            }
        }
    }

    public class MeetingFooterHolder extends ViewHolder {
        public MeetingFooterHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Wires the five header buttons to their listener methods; each click is ignored while no
     * listener is set.
     */
    public class MeetingHeaderHolder extends ViewHolder {
        public View joinView;
        public View scheduleView;
        public View startView;
        public View historyView;
        public View castView;

        public MeetingHeaderHolder(View view) {
            super(view);
            this.joinView = view.findViewById(R.id.joinView);
            this.scheduleView = view.findViewById(R.id.scheduleView);
            this.startView = view.findViewById(R.id.startView);
            this.historyView = view.findViewById(R.id.historyView);
            this.castView = view.findViewById(R.id.castView);
            this.historyView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    if (MeetingAdapter.this.listener != null) {
                        MeetingAdapter.this.listener.onHistoryClick();
                    }

                }
            });
            this.joinView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    if (MeetingAdapter.this.listener != null) {
                        MeetingAdapter.this.listener.onJoinClick();
                    }

                }
            });
            this.scheduleView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    if (MeetingAdapter.this.listener != null) {
                        MeetingAdapter.this.listener.onScheduleClick();
                    }

                }
            });
            this.startView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    if (MeetingAdapter.this.listener != null) {
                        MeetingAdapter.this.listener.onStartClick();
                    }

                }
            });
            this.castView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    if (MeetingAdapter.this.listener != null) {
                        MeetingAdapter.this.listener.onCastClick();
                    }

                }
            });
        }
    }
}
