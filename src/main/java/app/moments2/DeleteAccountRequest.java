/*
 * Builds a customer.deleteAccount call that sends no parameters of its own.
 */
package app.moments2;

import app.config.ApiUrls;
import app.download.ApiResponse;

public class DeleteAccountRequest extends ApiResponse {

    public DeleteAccountRequest() {

        setTag(ApiUrls.getDefaultTokenUrl() + "method=customer.deleteAccount");

    }
}
