package com.zendatec.sweetalk.request;

import com.zendatec.sweetalk.entities.UserEntity;

import app.country2.ProfileFields;
import app.moments2.SetCustomerInfoRequest;
import userprofile.ProfileItem;

/**
 * Saves one profile field (customer.setCustInfo), the field named by its picker code
 * (ProfileItem.CODE_*: 1000 film, 2000 play, 3000 music, 4000 language, 5000 country, 6000 places
 * to go, 7000 job, 8000 industry), on the live SetCustomerInfoRequest with no other field.
 */
public class TypedRequest extends SetCustomerInfoRequest {

    public TypedRequest(int type, String value) {
        super(new UserEntity(), new ProfileFields(), "");
        params.put(fieldOf(type), value == null ? "" : value);
    }

    static String fieldOf(int type) {
        switch (type) {
            case ProfileItem.CODE_1000:
                return "interest_film";
            case ProfileItem.CODE_2000:
                return "interest_play";
            case ProfileItem.CODE_3000:
                return "interest_music";
            case ProfileItem.CODE_4000:
                return "say_language";
            case ProfileItem.CODE_5000:
                return "country_id";
            case ProfileItem.CODE_6000:
                return "want_go_id";
            case ProfileItem.CODE_7000:
                return "job";
            case ProfileItem.CODE_8000:
                return "industry_id";
            default:
                return "introduce";
        }
    }
}
