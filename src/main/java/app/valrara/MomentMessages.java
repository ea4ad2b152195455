package app.valrara;

import com.alvotor.json.JsonBuilder;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.protocol.ChatMsg;

import org.json.JSONException;

import app.chat.ChatMsgFormatter;
import app.util.ScreenUtils;
import app.util.TextUtil;

/**
 * Likes and replies to a moment travel to its author as IM chat messages of type 55 ("moments"):
 * content = the text ("[心]" for a like), plus the moment's info_key, its text, its first picture and
 * its category. APP.sendLikeMessage and APP.replyMoment hand on to {@link #send}.
 */
public class MomentMessages {

    public static ChatMsg build(int toCustId, String toCustName, String text, String infoKey,
                                String momentContent, String picUrl, int categoryId) {
        ChatMsg msg = new ChatMsg();
        msg.type = 55;
        msg.msgIdText = ChatMsgFormatter.generateUniqueKey();
        msg.fromCustId = TextUtil.toLongOrZero(APP.getInstance().getCustId());
        msg.fromCustName = APP.getCurrentActivity.getUserName();
        msg.toCustId = toCustId;
        msg.chatName = toCustName;
        msg.chatId = 0L;
        msg.msgTime = ScreenUtils.getCurrentTimeSeconds();
        msg.msgNo = ScreenUtils.getCurrentTimeMillis();
        JsonBuilder json = new JsonBuilder();
        try {
            json.putInt("type", 55);
            json.putString("content", text == null ? "" : text);
            json.putString("info_key", infoKey == null ? "" : infoKey);
            json.putString("moment_content", momentContent == null ? "" : momentContent);
            json.putString("pic", picUrl == null ? "" : picUrl);
            json.putInt("category_id", categoryId);
            json.putString("from_cust_name", msg.fromCustName == null ? "" : msg.fromCustName);
            json.putString("msg_id", msg.msgIdText);
        } catch (JSONException e) {
            return null;
        }
        msg.content = json.toString();
        msg.contentJson = json;
        return msg;
    }

    /** Builds the message and queues it on the IM connection; false when it could not be built. */
    public static boolean send(int toCustId, String toCustName, String text, String infoKey,
                               String momentContent, String picUrl, int categoryId) {
        ChatMsg msg = build(toCustId, toCustName, text, infoKey, momentContent, picUrl, categoryId);
        if (msg == null) return false;
        APP.getInstance().sendChatMsg(msg);
        return true;
    }
}
