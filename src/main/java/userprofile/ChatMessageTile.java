/*
 * Wraps one ChatMsg in a public field that callers may overwrite.
 */
package userprofile;

import com.zendatec.sweetalk.protocol.ChatMsg;

public class ChatMessageTile {
	public ChatMsg message;
	
	public ChatMessageTile(ChatMsg message) {
		this.message = message;
	}
}
