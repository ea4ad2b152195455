/*
 * Mutable wrapper that carries a single ChatMsg through its public field.
 */
package userprofile;

import com.zendatec.sweetalk.protocol.ChatMsg;

public class ChatMessageCard {
	
	public ChatMsg message;

	public ChatMessageCard(ChatMsg message) {
		this.message = message;
	}
}
