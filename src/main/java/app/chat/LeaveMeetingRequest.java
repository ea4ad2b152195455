/*
 * Builds the call.leaveMeeting request for one meeting id given in the query, with no reply
 * parsing.
 */
package app.chat;

import app.config.ApiUrls;
import app.download.ApiResponse;

public class LeaveMeetingRequest extends ApiResponse {

    public LeaveMeetingRequest(String meetingId) {
        String method = "method=call.leaveMeeting&meeting_id=" + meetingId;
        String url = ApiUrls.getLinkTokenUrl() + method;
        setTag(url);
    }

}
