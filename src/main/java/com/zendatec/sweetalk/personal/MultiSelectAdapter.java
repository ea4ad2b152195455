/*
 * Fills ListView rows for a multi-choice list, using a holder kept in each row's tag to reuse
 * inflated views. Each row shows a name, a mark whose selected state follows the item's selected
 * flag, and an optional flag icon chosen by filterKey.
 */
package com.zendatec.sweetalk.personal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.config.ApiUrls;
import app.country2.SelectItem;

import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;

import java.util.ArrayList;

public class MultiSelectAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<SelectItem> items;
    /**
     * Reassigned on every getView call, so it only points at the holder of the row being built at
     * that moment.
     */
    private ViewHolder holder = null;
    private boolean showIcons = false;
    private String filterKey;

    public MultiSelectAdapter(ArrayList<SelectItem> items, Context context, boolean showIcons, String filterKey) {
        super();
        this.items = items;
        inflater = LayoutInflater.from(context);
        this.filterKey = filterKey;
        this.showIcons = showIcons;
    }

    public void setItems(ArrayList<SelectItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they change whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated only when no recycled view is offered; its holder goes into the
        // view's tag so reused rows skip the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_multi_select, null);
            holder = new ViewHolder();
            holder.nameView = (ASWTextView) convertView.findViewById(R.id.select_name);
            holder.markView = convertView.findViewById(R.id.select_mark);
            holder.iconView = (MaskImageView) convertView.findViewById(R.id.iconImageView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SelectItem item = items.get(position);
        // A null entry leaves a recycled row showing whatever it held before.
        if (item != null) {
            holder.nameView.setText(item.name);
            // The mark's selected state follows item.selected, letting its drawable switch looks.
            holder.markView.setSelected(item.selected);

            if (showIcons) {
                // Case-insensitive: "id" takes the flag from item.id, "country_id" from
                // item.countryId, and other keys hide the icon.
                if (filterKey.equalsIgnoreCase("id")) {
                    holder.iconView.loadUrlSimple(ApiUrls.getFlagUrl(item.id));
                    holder.iconView.setVisibility(View.VISIBLE);
                } else if (filterKey.equalsIgnoreCase("country_id")) {
                    //国家支持
                    holder.iconView.loadUrlSimple(ApiUrls.getFlagUrl(item.countryId));
                    holder.iconView.setVisibility(View.VISIBLE);
                } else {
                    holder.iconView.setVisibility(View.GONE);
                }
            } else {
                holder.iconView.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    class ViewHolder {
        ASWTextView nameView;
        View markView;
        MaskImageView iconView;
    }

}
