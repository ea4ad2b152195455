/*
 * Fetches a customer's full friend list and turns each JSON object under "data" into a FriendInfo.
 * The constructor builds the request URL from the customer id and stores it as the tag. After the
 * base class has filled json, parse builds a new list and assigns it to friends.
 */
package app.moments2;

import android.text.TextUtils;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonBuilder;
import com.alvotor.json.JsonArray;
import com.zendatec.sweetalk.protocol.FriendInfo;

import java.util.ArrayList;

import org.json.JSONException;

public class FriendListRequest extends ApiResponse {
    public ArrayList<FriendInfo> friends;

    public FriendListRequest(String cid) {
        String url = "method=customer.getAllFriend&id=" + cid;
        setTag(ApiUrls.getLinkTokenUrl() + url);
    }

    @Override
    public void parse() {
        super.parse();
        if (json == null) return;

        // A local list is filled and assigned only at the end. friends keeps its old value when
        // json is null, and becomes an empty list, not null, when "data" is missing.
        ArrayList<FriendInfo> friends = new ArrayList<>();
        JsonArray arr = json.optArray("data");
        if (arr != null) {
            int l = arr.length();
            for (int i = 0; i < l; ++i) {
                FriendInfo fi = new FriendInfo();
                JsonBuilder o = arr.optObject(i);
                // Null array entries are skipped, so friends can be shorter than the array.
                if (o != null) {
                    fi.displayText = "";
                    fi.createTime = o.optLong("create_time");
                    // Every entry from this call is a confirmed friend (status 1).
                    fi.statusId = 1;

                    fi.id = o.optLong("id");
                    // ChatDao.saveFriend overwrites id with the local row id; the sync cursor keeps its own field.
                    fi.syncId = fi.id;
                    fi.custId = o.optLong("cust_id");
                    fi.custName = o.optString("cust_name");
                    fi.country = o.optString("country");
                    fi.fromLang = o.optString("from_lang");
                    fi.toLang = o.optString("to_lang");
                    fi.countryId = o.optInt("country_id");
                    fi.typeId = o.optInt("type_id");

                    // The memo is stored in infoJson and info only when it is non-empty. A
                    // JSONException leaves both unchanged.
                    String memo = o.optString("memo");
                    if (!TextUtils.isEmpty(memo)) {
                        try {
                            fi.infoJson.put("memo", memo);
                            fi.info = fi.infoJson.toString();
                        } catch (JSONException e) {
                        }
                    }

                    friends.add(fi);
                }
            }
        }

        this.friends = friends;
    }
}
