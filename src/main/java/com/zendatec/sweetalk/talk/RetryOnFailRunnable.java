/*
 * Reissues a meeting-creation request after the server returns a rejected code, 3 seconds later,
 * reusing every setting in the callback and passing retryCount minus one.
 */
package com.zendatec.sweetalk.talk;

public class RetryOnFailRunnable implements Runnable {
    public final MeetingCreateCallback callback;
    public final MeetingActivity activity ;
    public RetryOnFailRunnable(MeetingCreateCallback callback, MeetingActivity activity) {
        this.callback = callback;
        this.activity = activity ;
    }
    @Override
    public void run() {
        activity.callRequestGroupJoin(callback.groupId, callback.name, callback.fromCustName, callback.timeZone, callback.timeZoneId, callback.startTime, callback.duration, callback.retryCount - 1);
    }
}
