/*
 * Produces message keys and one-line previews for chat messages. generateUniqueKey pairs the
 * current customer id with a per-process timestamp counter. describeMessage turns a message's
 * numeric type into a bracketed localized label or, for text-like types, the content string of its
 * JSON.
 */
package app.chat;

import android.content.Context;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.protocol.ChatMsg;

import app.util.TextUtil;

import java.text.MessageFormat;

public class ChatMsgFormatter {

    /**
     * 生成消息的唯一标识符
     */
    private static long lastKeyTime;

    /**
     * Synchronized so two callers never read the same lastKeyTime. Taking the max with lastKeyTime
     * + 1 keeps keys strictly increasing even within one millisecond or if the clock steps back:
     * two calls at time 1000 give 1000, then 1001, producing custId_1000 and custId_1001.
     */
    public static synchronized String generateUniqueKey() {
        lastKeyTime = Math.max(lastKeyTime + 1, System.currentTimeMillis());
        return APP.getInstance().getCustId() + "_" + lastKeyTime;
    }


    /**
     * Types without a case, and type 31 without a color key, fall back to the JSON content string,
     * with null shown as empty text. Types 3 and 16 share one label.
     */
    public static String describeMessage(Context context, ChatMsg msg) {
        switch (msg.type) {

            // 显示最近聊天预览内容
            case 2:
                // [缓存图片]
                return "[" + context.getResources().getString(R.string.cache_pic) + "]";
            case 4:
                // [语音]
                return "[" + context.getResources().getString(R.string.last_record_message) + "]";

            case 5:
                return "[" + context.getResources().getString(R.string.video) + "]";

            case 17:
                return "[" + context.getResources().getString(R.string.action_location) + "]";

            case 3:
                // [表情]
                return "[" + context.getResources().getString(R.string.last_gif_exp_message) + "]";

            case 44:
                return "[" + context.getResources().getString(R.string.gift) + "]";

            case 16:
                return "[" + context.getResources().getString(R.string.last_gif_exp_message) + "]";

            case 42:
                return "[GIF]";

            case 55: // 朋友圈消息
                // Moment previews append the content text after the label, or nothing when it is
                // absent.
                String moment = msg.contentJson.getString("content");
                return "[" + context.getResources().getString(R.string.moments2) + "]" + ((moment == null) ? "" : moment);
            case 53: // 个人名片
                return "[" + context.getResources().getString(R.string.personal_business_card) + "]";
            case 31: // 群组聊天颜色通知
                if (msg.contentJson.has("color")) {
                    //自己修改
                    if (msg.fromCustId == TextUtil.toLongOrZero(APP.getInstance().getCustId())) {
                        // The sender id is compared with the current customer id converted by
                        // TextUtil.toLongOrZero; a match shows the "you" wording instead of the
                        // sender's name.
                        return MessageFormat.format(context.getString(R.string.who_modified_chat_color), context.getString(R.string.you));
                    } else {
                        return MessageFormat.format(context.getString(R.string.who_modified_chat_color), msg.fromCustName);
                    }
                } else {
                    String text = msg.contentJson.getString("content");
                    return (text == null) ? "" : text;
                }
            case 46: // 视频呼叫
                // is_audio defaults to false, so a call record without the flag is previewed as a
                // video call.
                if (msg.contentJson.optBoolean("is_audio", false)) {
                    return "[" + context.getResources().getString(R.string.msg_call) + "]";
                } else {
                    return "[" + context.getResources().getString(R.string.video_call) + "]";
                }

            case 58: // 视频会议

                return "[" + context.getResources().getString(R.string.video_conference) + "]";

            default:
                String text = msg.contentJson.getString("content");
                return (text == null) ? "" : text;
        }
    }
}
