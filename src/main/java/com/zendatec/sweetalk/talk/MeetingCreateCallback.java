/*
 * Handles the reply to a meeting-creation request. On success it stores the new ids on the
 * activity, sends a meeting invite carrying the settings as JSON, and joins the call room. On a
 * rejected code or a transport failure it schedules a delayed retry. The settings are kept in
 * final fields so each retry can reissue the same request.
 */
package com.zendatec.sweetalk.talk;

import app.chat.SaveMeetingRequest;
import app.download.ApiResponse;
import app.util.ScreenUtils;

import com.alvotor.json.JsonBuilder;
import com.zendatec.sweetalk.protocol.ChatMsg;

import app.callback.RequestCallback;

import org.json.JSONException;

public class MeetingCreateCallback extends RequestCallback {
    public final MeetingActivity activity;
    public final String fromCustName;
    public final String timeZone;
    public final int timeZoneId;
    public final int duration;
    public final String name;
    public final long startTime;
    public final long groupId;
    /**
     * Each retry passes one less than this value to callRequestGroupJoin.
     */
    public final int retryCount;
    public MeetingCreateCallback(MeetingActivity activity, String fromCustName, String timeZone, int timeZoneId,
                                  int duration, String name, long startTime, long groupId, int retryCount) {
        this.activity = activity;
        this.fromCustName = fromCustName;
        this.timeZone = timeZone;
        this.timeZoneId = timeZoneId;
        this.duration = duration;
        this.name = name;
        this.startTime = startTime;
        this.groupId = groupId;
        this.retryCount = retryCount;
    }
    @Override
    public void onSuccess(Object tag, ApiResponse result, boolean fromLocal, String raw) {
        // The tag must be a MeetingActivity that has not been destroyed; otherwise the reply is
        // dropped with no retry.
        if(!(tag instanceof MeetingActivity)) {
            return;
        }
        MeetingActivity model = (MeetingActivity)tag ;
        if (model.isActivityDestroyed()) {
            return;
        }
        SaveMeetingRequest res = (SaveMeetingRequest)result ;
        if (res == null || res.code != 2000) {
            // Codes 2001 and 2007 end the flow with no retry. Any other code, or a missing
            // response, retries after 3 seconds on the activity's uiHandler.
            if (res != null && (res.code == 2007 || res.code == 2001)) {
                return;
            }
            model.uiHandler.postDelayed(new RetryOnFailRunnable(this, model), 3000);
        } else {
            model.setServiceId(res.serviceId);
            model.setGroupId(res.meetingId);

            //send invite msg
            model.setInviteMsg(new ChatMsg());
            // The invite is sent from and to the current user, with chatId set to the new meeting
            // id.
            model.getInviteMsg().chatId = res.meetingId;
            model.getInviteMsg().fromCustId = activity.getMyCustId();
            model.getInviteMsg().fromCustName = fromCustName;
            model.getInviteMsg().toCustId= activity.getMyCustId();
            model.getInviteMsg().msgTime = ScreenUtils.getCurrentTimeSeconds();

            JsonBuilder json = new JsonBuilder();
            try {
                json.putInt("service_id", res.serviceId);
                json.putString("server", res.meetingId + "");
                json.putString("time_zone", timeZone);
                json.putInt("time_zone_id", timeZoneId);
                json.putInt("duration", duration);
                json.putString("name", name);
                json.putLong("start_time", startTime);
                json.putInt("type_id", 0);
                model.getInviteMsg().contentJson = json;
                model.getInviteMsg().content = json.toString();
                // If building the JSON throws, the invite is not sent, but the call room is still
                // joined below.
                activity.getMeetingManager().sendMeetingInvite(activity.getContext(), res.meetingId, model.getInviteMsg());
            } catch (JSONException e) {
            }

            model.callJoinCallRoom(10);
        }
    }

    @Override
    public void onProgress(Object tag, long total, long current, String url) { }

    @Override
    public void onFailure(Object tag, boolean fromLocal, String msg, String url) {
        if(!(tag instanceof MeetingActivity)) {
            return;
        }
        MeetingActivity model = (MeetingActivity)tag ;
        if (model.isActivityDestroyed()) {
            return;
        }
        // Transport failures retry the same way, through RetryOnErrorRunnable.
        model.uiHandler.postDelayed(new RetryOnErrorRunnable(this, model), 3000);
    }
}
