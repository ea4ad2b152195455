/*
 * Asks the secondary token URL for the customer.getInviteAuth method and, after the base parse,
 * copies the three integer flags video, check_status_id and need_vip from the data object. Each
 * stays 0 when json, data or its key is absent.
 */
package app.moments2;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonBuilder;

public class InviteAuthRequest extends ApiResponse {

    public int video = 0;
    public int checkStatusId = 0;
    public int needVip = 0;


    public InviteAuthRequest() {
        super();
        setTag(ApiUrls.getSecondaryTokenUrl() + "method=customer.getInviteAuth");
    }

    @Override
    public void parse() {
        super.parse();
        if (json == null) {
            return;
        }
        JsonBuilder data = json.optObject("data");
        if (data == null) {
            return;
        }
        video = data.optInt("video", 0);
        checkStatusId = data.optInt("check_status_id", 0);
        needVip = data.optInt("need_vip", 0);
    }


}
