/*
 * Carries one ChatMsg in a public field set by the constructor.
 */
package userprofile;

import com.zendatec.sweetalk.protocol.ChatMsg;

public class ChatMessageRef {
    public ChatMsg message;

    public ChatMessageRef(ChatMsg message) {
        this.message = message;
    }
}
