/*
 * Fetches the ads of one type with a response cache time, then turns each object of the response's
 * data array into an AdItem. Unlike the click and view requests, the method name travels in the
 * params and the tag is the bare web-token URL.
 */
package app.api;

import app.config.ApiUrls;
import app.country2.AdItem;
import app.download.ApiResponse;
import com.alvotor.json.JsonArray;
import com.alvotor.json.JsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;

public class AdListRequest extends ApiResponse {

    public ArrayList<AdItem> ads;

    public AdListRequest(int typeId, int cacheTime) {
        setCacheTime(cacheTime);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("method", "ad.getAd");
        params.put("type_id", String.valueOf(typeId));
        setParams(params);
        setTag(ApiUrls.getWebTokenUrl());
    }

    public static AdItem parseAd(JsonBuilder json) {
        AdItem item = new AdItem();
        item.adId = json.getString("ad_id");
        item.linkUrl = json.getString("url");
        item.imageUrl = json.getString("img");
        // A missing display_second or timeout reads as 0.
        item.duration = json.getInt("display_second", 0);
        item.timeout = json.getInt("timeout", 0);
        return item;
    }

    @Override
    public void parse() {
        super.parse();

        if (json == null) return;

        JsonArray arr = json.getArray("data");
        // ads stays null when the response has no data array, so callers must tell that apart from
        // an empty list; null entries inside the array are skipped.
        if (arr != null) {
            ads = new ArrayList<AdItem>();
            for (int i = 0; i < arr.size(); i++) {
                JsonBuilder item = arr.getObject(i);
                if (item != null) {
                    AdItem ad = parseAd(item);
                    ads.add(ad);
                }
            }
        }
    }
}
