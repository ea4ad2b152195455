/*
 * Builds the call.cancelMeeting query for one meeting id and stores it, appended to the link-token
 * base URL, as the request tag.
 */
package app.chat;

import app.config.ApiUrls;
import app.download.ApiResponse;

/**
 * 取消会议
 */
public class CancelMeetingRequest extends ApiResponse {

    public CancelMeetingRequest(String meetingId) {

        StringBuilder param = new StringBuilder();
        param.append("method=call.cancelMeeting&");
        param.append("meeting_id=").append(meetingId);

        this.setTag(ApiUrls.getLinkTokenUrl() + param.toString());
    }


}
