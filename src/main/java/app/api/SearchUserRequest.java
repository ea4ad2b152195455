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
        // id is sent only when non-empty; the other values are put even when null.
        if (!TextUtils.isEmpty(id)) {
            params.put("id", id);
        }
        params.put("is_new", isNew);
        params.put("longitude", longitude);
        params.put("latitude", latitude);
        params.put("system", "1");

        setParams(params);
        setTag(ApiUrls.getWebTokenUrl() + "method=customer.searchCust");
    }

    @Override
    public void parse() {
        super.parse();
        if (json == null) {
            return;
        }

        JsonArray arr = json.getArray("data");
        // arr is null when data is absent; listFromJson receives it as is.
        users = SearchUserEntity.listFromJson(arr);
    }
}
