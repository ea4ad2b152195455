/*
 * Feeds the cached gift list into an adapter view and tracks one selected gift. Each row shows an
 * icon, a name and a price, and its background marks whether it is the selected row. Clicking a
 * row records the gift and moves the highlight from the previously selected row. Callers read
 * selectedGift, while selectedView only tracks which recycled view currently carries the
 * highlight.
 */
package app.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;

import java.util.List;

/**
 * 礼物适配器
 */
public class GiftAdapter extends BaseAdapter {
    public Context context;

    public List<GiftItem> gifts;
    public GiftItem selectedGift;
    public LayoutInflater inflater;
    public View selectedView;

    public  GiftAdapter(Context context) {
        // Uses GiftItem's static cache, so every adapter works with the same gift objects.
        gifts = GiftItem.loadGifts(context);

        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return gifts.size();
    }

    @Override
    public Object getItem(int position) {
        return gifts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class GiftViewHolder {
        /**
         * Position of the gift currently bound to this recycled view, read by the click handler.
         */
        public int giftIndex;
        public ASWImageView icon;
        public ASWTextView nameView;
        public ASWTextView priceView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        GiftViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_gift, null);

            holder = new GiftViewHolder();
            holder.icon = convertView.findViewById(R.id.giftIV);
            holder.nameView = convertView.findViewById(R.id.giftNameTV);
            holder.priceView = convertView.findViewById(R.id.giftPriceTV);

            convertView.setTag(holder);
        } else {
            holder = (GiftViewHolder)convertView.getTag();
        }

        GiftItem item = gifts.get(position);

        holder.giftIndex = position;
        holder.icon.setImageResource(item.iconRes);
        holder.priceView.setText(item.coins + " " + context.getResources().getString(R.string.sweet_coin));
        holder.nameView.setText(item.name);

        // Compared by reference, which matches because all gifts come from the shared cache. When
        // a view that held the highlight is rebound to another gift, selectedView is cleared so a
        // later click does not repaint the wrong row.
        if (item == selectedGift) {
            convertView.setBackgroundResource(R.drawable.gift_line_select);
            selectedView = convertView;
        } else {
            convertView.setBackgroundResource(R.drawable.gift_line);
            if (selectedView == convertView)
                selectedView = null;
        }

        // 设置选择事件
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The holder is read from the view tag rather than a captured position, so the
                // handler follows whichever gift the recycled view shows now.
                if (v.getTag() instanceof GiftViewHolder) {
                    GiftViewHolder holder = (GiftViewHolder)v.getTag();
                    selectedGift = gifts.get(holder.giftIndex);

                    // Clicking the row that is already highlighted only re-sets selectedGift.
                    if (selectedView == v)
                        return;

                    if (selectedView != null) {
                        selectedView.setBackgroundResource(R.drawable.gift_line);
                    }

                    selectedView = v;
                    selectedView.setBackgroundResource(R.drawable.gift_line_select);
                }
            }
        });

        return convertView;
    }
}
