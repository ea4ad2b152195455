/*
 * Loads one meeting by id through call.getMeeting and copies the data object into matching fields:
 * ids, names, time zone, start, duration and the service, type and status codes. Without a data
 * object the fields keep Java defaults, 0 or null.
 */
package app.chat;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonBuilder;

public class GetMeetingRequest extends ApiResponse {

    public long meetingId;
    public String name;
    public String custName;
    public long custId;
    public String timeZone;
    public int timeZoneId;
    public int startTime;
    public int duration;
    public int serviceId;
    public int typeId;
    public int statusId;

    public GetMeetingRequest(String meetingId) {
        String method = "method=call.getMeeting&meeting_id=" + meetingId;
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
            // meeting_id and cust_id are read as long. Every other number, start_time included, is
            // read as int.
            this.meetingId = data.getLong("meeting_id");
            this.name = data.getString("name");
            this.custName = data.getString("cust_name");
            this.custId = data.getLong("cust_id");
            this.timeZone = data.getString("time_zone");
            this.timeZoneId = data.getInt("time_zone_id");
            this.startTime = data.getInt("start_time");
            this.duration = data.getInt("duration");
            this.serviceId = data.getInt("service_id");
            this.typeId = data.getInt("type_id");
            this.statusId = data.getInt("status_id");
        }
    }
}
