/*
 * Shows a list of countries split by header rows in a RecyclerView and reports taps on country
 * rows. setItems swaps in a new list and redraws. getItemViewType picks a header or country row
 * from each CountryItem's isHeader flag, onCreateViewHolder inflates the matching layout, and each
 * holder's bind fills the row from its item. The hideDividers flag, passed in with the list,
 * decides whether rows marked isLast show their divider.
 */
package app.country;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.config.ApiUrls;
import app.country2.LanguageNames;

import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;

import java.util.ArrayList;

public class CountryAdapter extends RecyclerView.Adapter {

    public final int TYPE_ITEM = 0;
    public final int TYPE_HEADER = 1;

    public interface OnCountrySelectedListener {
        public void onSelected(Country country);
    }

    public LayoutInflater inflater;
    /**
     * setItems stores the caller's list itself, not a copy, so later changes to that list only
     * show after another notify call.
     */
    public ArrayList<CountryItem> items = new ArrayList<>();
    public Context context;
    public OnCountrySelectedListener listener;
    public boolean hideDividers = true;

    public CountryAdapter(Context context, OnCountrySelectedListener listener) {
        this.context = context;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position needs an item: items with isHeader get TYPE_HEADER and all others get
        // TYPE_ITEM.
        return getItem(position).isHeader ? TYPE_HEADER : TYPE_ITEM;
    }

    public CountryItem getItem(int position) {
        return items.get(position);
    }

    /**
     * hideLine is stored with the list and read by every CountryViewHolder bind, and
     * notifyDataSetChanged rebinds the visible rows so the new flag takes effect.
     */
    public void setItems(ArrayList<CountryItem> items, boolean hideLine) {
        this.items = items;
        this.hideDividers = hideLine;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bind(getItem(position));
        } else if (holder instanceof CountryViewHolder) {
            ((CountryViewHolder) holder).bind(getItem(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;
        // Any view type other than TYPE_ITEM, not only TYPE_HEADER, gets the header layout.
        if (viewType == TYPE_ITEM) {
            View convertView = inflater.inflate(R.layout.item_country, viewGroup, false);
            holder = new CountryViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            View convertView = inflater.inflate(R.layout.item_country_header, viewGroup, false);
            holder = new HeaderViewHolder(convertView);
            convertView.setTag(holder);
        }
        return holder;
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public ASWTextView nameView;
        public CountryItem item;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            nameView = (ASWTextView) itemView.findViewById(R.id.nameTV);
        }

        public void bind(CountryItem item) {
            this.item = item;
            // Header rows still read item.country, so a header item needs a Country whose name
            // holds the header text.
            nameView.setText(item.country.name);
        }
    }

    public class CountryViewHolder extends RecyclerView.ViewHolder {
        public MaskImageView flagView;
        public ASWTextView nameView, codeView;
        public View dividerView;
        public CountryItem item;

        public CountryViewHolder(View itemView) {
            super(itemView);
            dividerView = itemView.findViewById(R.id.lineView);
            flagView = (MaskImageView) itemView.findViewById(R.id.countryIV);
            nameView = (ASWTextView) itemView.findViewById(R.id.nameTV);
            codeView = (ASWTextView) itemView.findViewById(R.id.codeTV);
            // The click handler reads the item field at click time. After recycling it therefore
            // reports the country last bound to this holder, not the one the holder was created
            // for.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CountryAdapter.this.listener != null) {
                        CountryAdapter.this.listener.onSelected(item.country);
                    }
                }
            });
        }

        public void bind(CountryItem item) {
            this.item = item;
            nameView.setText(item.country.name);
            codeView.setText(item.country.code);
            // The flag is looked up by country id. With no entry, the image is cleared with resource
            // 0 so a reused row does not keep the previous flag.
            if (LanguageNames.getDisplayNames().containsKey(item.country.id)) {
                flagView.loadUrlSimple(ApiUrls.getFlagUrl(LanguageNames.getDisplayNames().get(item.country.id)));
            } else {
                flagView.setImageResource(0);
            }
            // The divider is hidden only when the row is marked isLast and the adapter was given
            // hideLine true, so an isLast row with hideLine false keeps its divider. Setting
            // VISIBLE explicitly undoes a GONE left over from a recycled row.
            if (item.isLast && hideDividers) {
                dividerView.setVisibility(View.GONE);
            } else {
                dividerView.setVisibility(View.VISIBLE);
            }
        }
    }
}
