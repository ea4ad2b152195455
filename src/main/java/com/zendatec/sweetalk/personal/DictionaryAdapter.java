/*
 * Backs a RecyclerView list of dictionary entries with three row kinds: header separators,
 * selectable items and disabled items, all decided from each entry in getItemViewType.
 * onCreateViewHolder picks a layout by that type, and onBindViewHolder fills item rows with the
 * name, an arrow that depends on mode, and an optional flag icon. A tap on an enabled row goes to
 * the OnItemSelectListener set through setListener. setItems swaps both the list and the mode,
 * then refreshes every row.
 */
package com.zendatec.sweetalk.personal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.config.ApiUrls;

import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;

import java.util.ArrayList;

public class DictionaryAdapter extends RecyclerView.Adapter {
    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder; any value
     * other than TYPE_ITEM and TYPE_DISABLED gets the header layout.
     */
    private final int TYPE_ITEM = 0;
    private final int TYPE_HEADER = 1;
    private final int TYPE_DISABLED = 2;

    private LayoutInflater inflater;
    private ArrayList<GetDictionaryInvokeItem.Dictionary> items = new ArrayList<>();
    /**
     * Only the value 1 is checked: in bind, mode 1 hides the arrow and every other value shows it.
     */
    private int mode;
    private OnItemSelectListener listener;
    private boolean showIcons = false;
    /**
     * Chooses which field feeds the flag url when showIcons is on, compared case-insensitively:
     * "id" uses the item id, "country_id" uses countryId, and any other key hides the icon.
     */
    private String filterKey = "country_id";

    public DictionaryAdapter(Context context, ArrayList<GetDictionaryInvokeItem.Dictionary> items, int mode,
                             boolean showIcons, String filterKey) {
        super();
        inflater = LayoutInflater.from(context);
        // The list is stored by reference, not copied, so changes the caller later makes to it
        // appear only after a notify call.
        this.items = items;
        this.mode = mode;
        this.showIcons = showIcons;
        this.filterKey = filterKey;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
    @Override
    public int getItemViewType(int position) {
        GetDictionaryInvokeItem.Dictionary dictionary = items.get(position);
        // Both id and name must be null for a header; an entry with a null id but a name set is
        // still an item, typed by its enabled flag.
        if (dictionary.id == null && dictionary.name == null) {
            // This is a separator row (header)
            return TYPE_HEADER;
        } else {
            // This is a normal item row
            if (dictionary.enabled) {
                return TYPE_ITEM;
            } else {
                return TYPE_DISABLED;
            }
        }
    }

    public void setItems(ArrayList<GetDictionaryInvokeItem.Dictionary> items, int mode) {
        this.mode = mode;
        this.items = items;
        // A full refresh, since both the list and the mode may have changed.
        notifyDataSetChanged();
    }
    public void setListener(OnItemSelectListener listener) {
        this.listener = listener;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_DISABLED) {
            View view = inflater.inflate(R.layout.item_select_disable, parent, false);
            return new DisabledItemViewHolder(view);
        }
        if (viewType == TYPE_ITEM) {
            View view = inflater.inflate(R.layout.item_select, parent, false);
            return new ItemViewHolder(view);
        }
        // Reached for TYPE_HEADER and for any unknown type.
        View view = inflater.inflate(R.layout.item_select_disable_header, parent, false);
        return new HeaderViewHolder(view);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // DisabledItemViewHolder extends ItemViewHolder, so this first branch binds disabled rows
        // too; header rows are never bound and show only their layout's own text.
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).bind(items.get(position));
        } else if (holder instanceof DisabledItemViewHolder) {
            ((DisabledItemViewHolder) holder).bind(items.get(position));
        }
    }
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public ASWTextView nameView;
        public ASWImageView arrowView;
        public MaskImageView iconView;
        GetDictionaryInvokeItem.Dictionary item;

        public ItemViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.textView);
            arrowView = itemView.findViewById(R.id.arrowImageView);
            iconView = itemView.findViewById(R.id.iconImageView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click reads the item from the latest bind, so a recycled holder reports
                    // the row it now shows; disabled entries stop here and never reach the
                    // listener.
                    if (item.enabled == false) {
                        return;
                    }
                    if (listener != null) {
                        listener.onItemSelected(item);
                    }
                }
            });
        }

        public void bind(GetDictionaryInvokeItem.Dictionary item) {
            this.item = item;
            nameView.setText(item.name);
            if (mode == 1) {
                arrowView.setVisibility(View.GONE);
            } else {
                arrowView.setVisibility(View.VISIBLE);
            }

            if (showIcons) {
                if (filterKey.equalsIgnoreCase("id")) {
                    iconView.loadUrlSimple(ApiUrls.getFlagUrl(item.id));
                    iconView.setVisibility(View.VISIBLE);
                } else if (filterKey.equalsIgnoreCase("country_id")) {
                    //国家支持
                    iconView.loadUrlSimple(ApiUrls.getFlagUrl(item.countryId));
                    iconView.setVisibility(View.VISIBLE);
                } else {
                    iconView.setVisibility(View.GONE);
                }
            } else {
                iconView.setVisibility(View.GONE);
            }
        }
    }
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        ASWTextView nameView;
        public HeaderViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.textView);
        }
    }

    /**
     * Uses the same binding and click handling as ItemViewHolder on the disabled layout, so its
     * clicks end at the enabled check.
     */
    class DisabledItemViewHolder extends ItemViewHolder {
        public DisabledItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface OnItemSelectListener {
        void onItemSelected(GetDictionaryInvokeItem.Dictionary dictionary);
    }
}
