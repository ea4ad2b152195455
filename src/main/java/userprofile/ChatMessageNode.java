/*
 * Wraps a single ChatMsg; the field stays public and can be replaced.
 */
package userprofile;

import com.zendatec.sweetalk.protocol.ChatMsg;

public class ChatMessageNode {
    public ChatMsg message;

    public ChatMessageNode(ChatMsg message) {
        this.message = message;
    }
}
