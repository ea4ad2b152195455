/*
 * Loads customer info from the secondary-token URL, with is_detail passed as given in the query
 * string, and parses the data object into a UserEntity; user stays null without data.
 */
package app.api;

import app.config.ApiUrls;
import app.download.ApiResponse;
import com.alvotor.json.JsonBuilder;
import com.zendatec.sweetalk.entities.UserEntity;

public class CustomerInfoRequest extends ApiResponse {

    public UserEntity user;

    public CustomerInfoRequest(String isDetail) {
        String url = ApiUrls.getSecondaryTokenUrl() + "method=customer.getCustInfo&is_detail=" + isDetail;
        setTag(url);
    }

    @Override
    public void parse() {
        super.parse();

        if (json == null) return;

        JsonBuilder data = json.getObject("data");
        if (data != null) {
            user = UserEntity.fromJson(data);
        }
    }
}
