package y5;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.zendatec.sweetalk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of places found by a place search: the name, the address under it and a tick on the picked
 * one. The map screens hand it the places wrapped (PoiItemWrapper) and switch its list with
 * updateData; the search screen hands it the places as the search returned them.
 */
public class PoiResultAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private ArrayList<PoiItemWrapper> items;

    public PoiResultAdapter(Context context, ArrayList<PoiItemWrapper> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items == null ? new ArrayList<PoiItemWrapper>() : items;
    }

    public PoiResultAdapter(Context context, List<PoiItem> pois) {
        this(context, wrap(pois));
    }

    private static ArrayList<PoiItemWrapper> wrap(List<PoiItem> pois) {
        ArrayList<PoiItemWrapper> list = new ArrayList<PoiItemWrapper>();
        if (pois != null) {
            for (PoiItem poi : pois) {
                list.add(new PoiItemWrapper(poi));
            }
        }
        return list;
    }

    /** Shows this list from now on (the list itself, not a copy). */
    public void updateData(ArrayList<PoiItemWrapper> items) {
        this.items = items == null ? new ArrayList<PoiItemWrapper>() : items;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_poi_result, parent, false);
        }
        PoiItemWrapper item = items.get(position);
        TextView name = convertView.findViewById(R.id.poiNameTV);
        TextView address = convertView.findViewById(R.id.poiAddressTV);
        name.setText(item.poiItem.getTitle());
        String snippet = item.poiItem.getSnippet();
        address.setText(snippet);
        address.setVisibility(TextUtils.isEmpty(snippet) ? View.GONE : View.VISIBLE);
        convertView.findViewById(R.id.poiCheckIV).setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
