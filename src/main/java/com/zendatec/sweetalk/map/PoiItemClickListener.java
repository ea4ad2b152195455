package com.zendatec.sweetalk.map;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import y5.PoiItemWrapper;

/**
 * A place picked from the results: it goes back to the screen that asked, with the keys the map
 * picker answers with (locationlng, locationlat, addr, name), and the search closes.
 */
public class PoiItemClickListener implements AdapterView.OnItemClickListener {

    private final SearchAddressResultActivity activity;

    public PoiItemClickListener(SearchAddressResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PoiItem poi = ((PoiItemWrapper) parent.getItemAtPosition(position)).poiItem;
        LatLonPoint point = poi.getLatLonPoint();
        Intent data = new Intent();
        if (point != null) {
            data.putExtra("locationlng", point.getLongitude());
            data.putExtra("locationlat", point.getLatitude());
        }
        data.putExtra("addr", poi.getSnippet());
        data.putExtra("name", poi.getTitle());
        activity.setResult(Activity.RESULT_OK, data);
        activity.closeWithDelay();
    }
}
