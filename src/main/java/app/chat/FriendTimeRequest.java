/*
 * Queries customer.getFriendTime for the customer given as show_cust_id and stores the reply's
 * time text and create_time number.
 */
package app.chat;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonBuilder;

public class FriendTimeRequest extends ApiResponse {

    public String time;
    public int createTime;

    public FriendTimeRequest(String showCustId) {
        String method = "method=customer.getFriendTime&show_cust_id=" + showCustId;
        String url = ApiUrls.getLinkTokenUrl() + method;
        setTag(url);
    }

    @Override
    public void parse() {
        super.parse();
        if (json == null) {
            return;
        }
        JsonBuilder data = json.getObject("data");
        if (data != null) {
            // Both keys are read with getString and getInt, which take no fallback value, unlike
            // the opt readers used elsewhere.
            this.time = data.getString("time");
            this.createTime = data.getInt("create_time");
        }
    }
}
