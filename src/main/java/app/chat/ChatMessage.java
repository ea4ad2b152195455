/*
 * Holds one transcript line, which ChatAdapter reads and updates in place.
 */
package app.chat;

import java.util.ArrayList;

public class ChatMessage {

    public boolean isTranslated;
    public boolean isLowConfidence;
    public boolean isMe;
    public long timestamp;
    public String messageId;
    public String content;
    public String translation;
    public ArrayList<String> translatedKeys;

}
