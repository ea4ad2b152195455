/*
 * Wraps one ChatMsg as an entry in a chat list, with a view type that the constructor leaves at 0.
 */
package notification;

import app.util.ScreenUtils;

import com.zendatec.sweetalk.protocol.ChatMsg;

public class ChatMessageItem extends ChatItemBase {

	public static final int STATE_PENDING = 0;
	public static final int STATE_SENT = 1;
	
	public int viewType;

	public ChatMsg chatMsg;

	public ChatMessageItem(ChatMsg chatMsg) {
		super();
		this.chatMsg = chatMsg;

		// Every item built here is marked incoming, and its timestamp is the current time in
		// seconds.
		messageType = TYPE_INCOMING;
		timestamp = ScreenUtils.getCurrentTimeSeconds();
	}
}
