/*
 * Builds a paged customer search with customer.searchCust on the web-token URL and parses the data
 * array into SearchUserEntity objects. The short constructor sets the base filters and location;
 * the long one delegates to it with is_new 0 and then adds six more filters to the same params
 * map.
 */
package app.api;

import android.text.TextUtils;

import app.config.ApiUrls;
import app.download.ApiResponse;
import com.alvotor.json.JsonArray;
import com.zendatec.sweetalk.entities.SearchUserEntity;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchUserRequest extends ApiResponse {

    public ArrayList<SearchUserEntity> users;

    public SearchUserRequest(final int page, final String sexId, final String id,
                             final String sayLanguage, final String longitude, final String latitude, String isNew) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", page + "");
        params.put("sex_id", sexId);
        params.put("say_language", sayLanguage);
        // id is left out of the map when null or empty, while other null values are still put in.
        if (!TextUtils.isEmpty(id)) {
            params.put("id", id);
        }
        params.put("is_new", isNew);
        params.put("longitude", longitude);
        params.put("latitude", latitude);
        // system is always sent as 1, whatever the caller passes.
        params.put("system", "1");

        setParams(params);
        setTag(ApiUrls.getWebTokenUrl() + "method=customer.searchCust");
    }

    /** The people search with every filter of its filter page (empty: any); a city of "1" is the caller's own. */
    public SearchUserRequest(int page, String sexId, String id, String countryId, String sayLanguage, String age,
                             String city, String industry, String interest, String marry, String longitude, String latitude) {
        this(page, sexId, id, sayLanguage, longitude, latitude, "0");
        // These puts rely on getParams returning the map stored by setParams in the delegated
        // constructor.
        getParams().put("country_id", countryId);
        getParams().put("age", age);
        getParams().put("city", city);
        getParams().put("industry", industry);
        getParams().put("interest", interest);
        getParams().put("marry", marry);
    }

    @Override
    public void parse() {
        super.parse();
        if (json == null) {
            return;
        }

        JsonArray arr = json.getArray("data");
        users = SearchUserEntity.listFromJson(arr);
    }
}
