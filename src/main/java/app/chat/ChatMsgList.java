/*
 * Holds a list of chat messages and a pendingCount counter; the setter replaces the list reference
 * rather than filling the existing list.
 */
package app.chat;

import com.zendatec.sweetalk.protocol.ChatMsg;

import java.util.ArrayList;

/**
 * 消息列表
 */
public class ChatMsgList {
    public ArrayList<ChatMsg> messages = new ArrayList<>();         // 消息列表
    public int pendingCount = 0;

    public ArrayList<ChatMsg> getMessages() {
        return messages;
    }

    public void setMessages(ArrayList<ChatMsg> messages) {
        this.messages = messages;
    }
}
