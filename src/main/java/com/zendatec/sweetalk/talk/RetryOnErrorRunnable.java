/*
 * Reissues a meeting-creation request after a transport failure, 3 seconds later on the activity's
 * handler, reusing every setting in the callback and passing retryCount minus one.
 */
package com.zendatec.sweetalk.talk;

public class RetryOnErrorRunnable implements Runnable {
    public final MeetingCreateCallback callback;
    public final MeetingActivity activity ;
    public RetryOnErrorRunnable(MeetingCreateCallback callback, MeetingActivity activity) {
        this.callback = callback;
        this.activity = activity ;
    }
    @Override
    public void run() {
        activity.callRequestGroupJoin(callback.groupId, callback.name, callback.fromCustName, callback.timeZone, callback.timeZoneId, callback.startTime, callback.duration, callback.retryCount - 1);
    }
}
