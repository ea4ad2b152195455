package model;

import com.alvotor.json.JsonArray;
import com.alvotor.json.JsonBuilder;

import java.util.ArrayList;

/**
 * A customer as the older screens read it: a row of the fans and follow lists (id, name, country,
 * whether each follows the other) and the identity-certification fields of the signed-in user.
 */
public class CustomerInfo {
    public long custId;
    public String custName = "";
    public String country = "";
    public int countryId;
    /** 1 when the signed-in user follows this customer. */
    public int isFollow;
    /** 1 when this customer follows the signed-in user. */
    public int isFans;

    public int avatarDone;
    public String realName = "";
    public String city = "";
    public String cardType = "";
    public String cardNumber = "";
    public String frontPhoto = "";
    public String backPhoto = "";
    public String handheldPhoto = "";
    public String videoUrl = "";
    public String avatarUrl = "";
    public String signature = "";
    public String idNumber = "";
    public String address = "";
    public String education = "";
    public String occupation = "";
    public String industry = "";

    public static CustomerInfo fromJson(JsonBuilder o) {
        CustomerInfo c = new CustomerInfo();
        c.custId = o.optLong("cust_id");
        c.custName = o.optString("cust_name");
        c.country = o.optString("country");
        c.countryId = o.optInt("country_id");
        c.isFollow = o.optInt("is_follow");
        c.isFans = o.optInt("is_fans");
        c.avatarDone = o.optInt("avatar_done");
        c.realName = o.optString("real_name");
        c.city = o.optString("city");
        c.cardType = o.optString("card_type");
        c.cardNumber = o.optString("card_number");
        c.frontPhoto = o.optString("front_photo");
        c.backPhoto = o.optString("back_photo");
        c.handheldPhoto = o.optString("handheld_photo");
        c.videoUrl = o.optString("video_url");
        c.avatarUrl = o.optString("avatar_url");
        c.signature = o.optString("signature");
        c.idNumber = o.optString("id_number");
        c.address = o.optString("address");
        c.education = o.optString("education");
        c.occupation = o.optString("occupation");
        c.industry = o.optString("industry");
        return c;
    }

    /** Entries that are not objects are skipped; a missing array gives an empty list. */
    public static ArrayList<CustomerInfo> listFromJson(JsonArray array) {
        ArrayList<CustomerInfo> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            JsonBuilder o = array.optObject(i);
            if (o != null) {
                list.add(fromJson(o));
            }
        }
        return list;
    }
}
