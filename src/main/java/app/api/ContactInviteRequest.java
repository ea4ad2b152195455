/*
 * Sends contacts.invite by POST with one mobile number to the default-token URL; its parse adds
 * nothing beyond the base parse.
 */
package app.api;

import app.config.ApiUrls;
import app.download.ApiResponse;

import java.util.HashMap;

public class ContactInviteRequest extends ApiResponse {
    public ContactInviteRequest(String mobilePhone) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mobile_phone", mobilePhone);

        setParams(params);
        setMethod("POST");
        setTag(ApiUrls.getDefaultTokenUrl() + "method=contacts.invite");
    }

    @Override
    public void parse() {
        super.parse();
    }
}
