/*
 * Mutable holder for one ChatMsg, exposed as a public field.
 */
package userprofile;

import com.zendatec.sweetalk.protocol.ChatMsg;

public class ChatMessageSlot {
	public ChatMsg message;

	public ChatMessageSlot(ChatMsg message) {
		this.message = message;
	}
}
