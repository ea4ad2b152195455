/*
 * Mutable wrapper holding one ChatMsg in a public field, set at construction.
 */
package userprofile;

import com.zendatec.sweetalk.protocol.ChatMsg;

public class ChatMessageBox {
    public ChatMsg message;

    public ChatMessageBox(ChatMsg message) {
        this.message = message;
    }
}
