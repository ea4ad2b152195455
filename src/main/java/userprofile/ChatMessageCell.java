/*
 * Holds one ChatMsg reference in a public, reassignable field.
 */
package userprofile;

import com.zendatec.sweetalk.protocol.ChatMsg;

public class ChatMessageCell {
    public ChatMsg message;

    public ChatMessageCell(ChatMsg message) {
        this.message = message;
    }
}
