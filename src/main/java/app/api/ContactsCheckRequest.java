/*
 * Calls contacts.check on the default-token URL with no params.
 */
package app.api;

import app.config.ApiUrls;
import app.download.ApiResponse;

public class ContactsCheckRequest extends ApiResponse {
    public ContactsCheckRequest() {
        setTag(ApiUrls.getDefaultTokenUrl() + "method=contacts.check");
    }
}
