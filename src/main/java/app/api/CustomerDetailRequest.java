/*
 * Loads the detail of the customer whose id is given and parses the response's data object into a
 * UserEntity. The id is appended to the tag's query string, not put in params; user stays null
 * when data is missing.
 */
package app.api;

import app.config.ApiUrls;
import app.download.ApiResponse;
import com.alvotor.json.JsonBuilder;
import com.zendatec.sweetalk.entities.UserEntity;

public class CustomerDetailRequest extends ApiResponse {

    public UserEntity user;
    public CustomerDetailRequest(String showCustId) {
        String url = ApiUrls.getWebTokenUrl() + "method=customer.getCustDetailInfo&show_cust_id=" + showCustId;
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
