package response;

import app.api.CustomerInfoRequest;

/** The signed-in user's own profile (customer.getCustInfo, without the detail block). */
public class UserInfoResponse extends CustomerInfoRequest {

    public UserInfoResponse() {
        super("0");
    }
}
