/*
 * Builds a moments.getCustMomentPic request for one page of one user's pictures, sent to the web
 * token URL with show_cust_id and page as parameters. After the base parse the data array becomes
 * moments. moments stays null when json or the array is missing, so callers check for null as well
 * as for an empty list.
 */
package app.moments2;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonArray;
import com.zendatec.sweetalk.moments.MomentsEntity;

import java.util.ArrayList;
import java.util.HashMap;

public class MomentPicRequest extends ApiResponse {
    public ArrayList<MomentsEntity> moments;
    public MomentPicRequest(int page,String custId){
        super();
        HashMap<String,String> map = new HashMap<>();
        map.put("method", "moments.getCustMomentPic");
        map.put("show_cust_id", custId);
        map.put("page", String.valueOf(page));
        setParams(map);
        setTag(ApiUrls.getWebTokenUrl());
    }

    @Override
    public void parse() {
        super.parse();
        if (json == null){
            return;
        }
        JsonArray data = json.optArray("data");
        if (data != null) {
            moments = MomentsEntity.parseList(data);
        }

    }
}
