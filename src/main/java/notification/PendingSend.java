package notification;

import app.util.ScreenUtils;

import com.zendatec.sweetalk.protocol.ChatMsg;

/**
 * One outgoing item of PushService's send queue. sendType is the packet type written for it
 * (3 a chat message, 8 the acknowledgement of a received one). viewType is its send state:
 * 1 queued, 2 translating, 3 translated, 4 written and waiting for the server, 5 sent,
 * 6 failed, 7 cancelled.
 */
public class PendingSend extends ChatItemBase {

	public ChatMsg chatMsg;
	public short sendType;
	public int viewType;

	public PendingSend(ChatMsg chatMsg, short sendType) {
		super();
		this.chatMsg = chatMsg;
		this.sendType = sendType;
		this.viewType = 1;
		messageType = TYPE_OUTGOING;
		timestamp = ScreenUtils.getCurrentTimeSeconds();
	}
}
