package t5;

import com.zendatec.sweetalk.moments.MomentsReplyEntity;

/**
 * Posted on the EventBus when a reply to a moment changed, so every open reply list follows: 2000
 * the reply was deleted, 8000 / 9000 / 3000 and a screen's own event_code as its listeners say.
 * Screens read the code as eventCode or code; both hold the same value.
 */
public class ReplyEvent {
    public final int eventCode;
    public final int code;
    public final MomentsReplyEntity reply;

    public ReplyEvent(int code, MomentsReplyEntity reply) {
        this.eventCode = code;
        this.code = code;
        this.reply = reply;
    }
}
