/*
 * Posts call.joinMeeting with the meeting id in the query string. The display name goes in the
 * body parameters only when it is non-empty.
 */
package app.chat;

import android.text.TextUtils;

import app.config.ApiUrls;
import app.download.ApiResponse;

import java.util.HashMap;

public class JoinMeetingRequest extends ApiResponse {

    public JoinMeetingRequest(String meetingId, String name) {
        String method = "method=call.joinMeeting&meeting_id=" + meetingId;
        HashMap<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(name)) {
            params.put("cust_name", name);
        }
        // The map is set even when it is empty because no name was given.
        setParams(params);
        setMethod("POST");
        String url = ApiUrls.getLinkTokenUrl() + method;
        setTag(url);
    }
}
