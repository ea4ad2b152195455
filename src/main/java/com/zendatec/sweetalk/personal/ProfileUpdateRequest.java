/*
 * Adapts the older profile model to SetCustomerInfoRequest. toUser copies the name, sex, country,
 * birthday and spoken languages of a CustInfo into a UserEntity. toFields copies the matching
 * changed flags of UserFlags into ProfileFields, and the superclass receives both together with
 * from. The studied languages are then added to params by hand.
 */
package com.zendatec.sweetalk.personal;

import com.zendatec.sweetalk.entities.CustInfo;
import com.zendatec.sweetalk.entities.UserEntity;
import com.zendatec.sweetalk.entities.UserFlags;

import app.country2.ProfileFields;
import app.moments2.SetCustomerInfoRequest;

/**
 * The profile set up by the older registration screens (customer.setCustInfo): the fields flagged
 * as changed, plus the languages studied, which the newer profile fields do not carry.
 */
public class ProfileUpdateRequest extends SetCustomerInfoRequest {

    public ProfileUpdateRequest(CustInfo info, UserFlags flags, String from) {
        super(toUser(info), toFields(flags), from);
        // study_language is added only when its flag is set and the value is non-null. It goes in
        // after the superclass has set up its params.
        if (flags.studyLanguageChanged && info.studyLanguages != null) {
            params.put("study_language", info.studyLanguages);
        }
    }

    /**
     * Copies five fields; CustInfo.sayLanguages lands in the singular UserEntity.sayLanguage.
     */
    private static UserEntity toUser(CustInfo info) {
        UserEntity user = new UserEntity();
        user.custName = info.custName;
        user.sexId = info.sexId;
        user.countryId = info.countryId;
        user.birthday = info.birthday;
        user.sayLanguage = info.sayLanguages;
        return user;
    }

    /**
     * Each ProfileFields flag takes the UserFlags flag for the same field, in the same order as
     * toUser.
     */
    private static ProfileFields toFields(UserFlags flags) {
        ProfileFields fields = new ProfileFields();
        fields.custName = flags.nameChanged;
        fields.sexId = flags.sexChanged;
        fields.countryId = flags.countryChanged;
        fields.birthday = flags.birthdayChanged;
        fields.sayLanguage = flags.sayLanguageChanged;
        return fields;
    }
}
