/*
 * Feeds the share sheet's grid from a list of ShareOption, inflating one cell per option and
 * setting its icon and label.
 */
package xd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendatec.sweetalk.R;

import java.util.List;

/**
 * Grid cells of the share sheet: icon over label.
 */
public class ShareOptionAdapter extends BaseAdapter {
    private final List<ShareOption> items;
    private final LayoutInflater inflater;

    public ShareOptionAdapter(List<ShareOption> items, Context context) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list gives an empty grid; getItem would still throw for it.
        return items == null ? 0 : items.size();
    }

    @Override
    public ShareOption getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled cell is reused as it is; only a new one is inflated.
        if (view == null) {
            view = inflater.inflate(R.layout.item_share_option, parent, false);
        }
        // Both views are set on every call, so a reused cell never keeps the previous option's
        // icon or label.
        ShareOption item = getItem(position);
        ((ImageView) view.findViewById(R.id.shareIconIV)).setImageResource(item.iconResId);
        ((TextView) view.findViewById(R.id.shareNameTV)).setText(item.name);
        return view;
    }
}
