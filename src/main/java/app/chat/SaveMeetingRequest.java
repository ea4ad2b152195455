/*
 * Posts call.saveMeeting with the meeting's name, time zone, start time, duration and type, then
 * reads the meeting and service ids back from the reply's data object.
 */
package app.chat;

import android.text.TextUtils;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonBuilder;

import java.util.HashMap;

public class SaveMeetingRequest extends ApiResponse {

    public long meetingId;
    public int serviceId;

    public SaveMeetingRequest(long id, String name, String hostName, String timeZone, int timeZoneId, long startTime, int duration, int typeId) {
        HashMap<String, String> params = new HashMap<>();
        // cust_name is sent only for a non-empty host name, and meeting_id only for an id above 0,
        // so an id of 0 leaves that key out.
        if (!TextUtils.isEmpty(hostName)) {
            params.put("cust_name", hostName);
        }
        if (id > 0) {
            params.put("meeting_id", "" + id);
        }
        // Numbers are sent as decimal strings; for example, timeZoneId 8 becomes "8".
        params.put("time_zone", timeZone);
        params.put("time_zone_id", "" + timeZoneId);
        params.put("start_time", "" + startTime);
        params.put("duration", "" + duration);
        params.put("name", name);
        params.put("type_id", "" + typeId);
        setParams(params);
        setMethod("POST");
        String method = "method=call.saveMeeting";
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
            meetingId = data.getLong("meeting_id");
            serviceId = data.getInt("service_id");
        }
    }
}
