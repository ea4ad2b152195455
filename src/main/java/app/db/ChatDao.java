/*
 * Reads and writes the local SQL tables for chats, messages, group meetings, friends, phone
 * contacts, emoji packs, stickers, moments, translations, pinned notices and likes, turning cursor
 * rows into protocol objects and back. Each method fetches the database from
 * APP.getInstance().getDatabase() at call time and, when it is null, returns a fixed fallback such
 * as an empty list, a blank object, true or false. JSON text columns become JsonBuilder objects,
 * with an empty builder for null or malformed text. Writes cascade: saveMsg feeds saveChat, and
 * friend writes copy their status onto contacts through updateContactStatus.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import app.util.ScreenUtils;
import app.util.TextUtil;

import app.chat.ChatMsgFormatter;
import app.chat.ChatMsgList;
import app.chat.ResourceItem;

import app.valrara.MomentTag;

import com.alvotor.json.JsonArray;
import com.alvotor.json.JsonBuilder;

import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.moments.MomentsEntity;
import com.zendatec.sweetalk.protocol.Chat;
import com.zendatec.sweetalk.protocol.ChatMsg;
import com.zendatec.sweetalk.protocol.EliteTopMsg;
import com.zendatec.sweetalk.protocol.FriendInfo;
import com.zendatec.sweetalk.protocol.LikeCustInfo;
import com.zendatec.sweetalk.protocol.PhoneContactInfo;
import com.zendatec.sweetalk.talk.DownEmojiFileModel;
import com.zendatec.sweetalk.talk.DownEmojiModel;
import com.zendatec.sweetalk.talk.TranslationRecordEntity;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Local database access for chats, messages, meetings, friends, contacts,
 * emoji faces, moments and translations.
 */
public class ChatDao {

    // ---- Messages ----

    /**
     * Loads paginated message history for a chat, inserting time-divider entries
     * when consecutive messages are at least 5 minutes apart.
     */
    public synchronized ChatMsgList loadChatMessages(long chatId, long fromCustId, long toCustId, int limit, int offset) {
        // With chatId 0 the filter selects one-to-one rows (chat_id 0) sent in either direction
        // between the two customers; any other chatId selects rows of that chat addressed to
        // toCustId, and fromCustId plays no part. deleteChatMsgs and deleteChat build the same two
        // shapes with bound arguments.
        String whereClause;
        if (chatId == 0) {
            whereClause = " chat_id=0 AND ((from_cust_id=" + fromCustId + " AND to_cust_id=" + toCustId + ")"
                    + " OR (from_cust_id=" + toCustId + " AND to_cust_id=" + fromCustId + "))";
        } else {
            whereClause = " (chat_id=" + chatId + ") AND to_cust_id=" + toCustId;
        }

        // msgList is filled by prepending, so the rows end up in the reverse of cursor order, and
        // dividers are prepended into the same list. chatMsgList is returned even on the early
        // exits, carrying no messages and a pendingCount of zero.
        ArrayList<ChatMsg> msgList = new ArrayList<ChatMsg>();
        ChatMsgList chatMsgList = new ChatMsgList();

        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return chatMsgList;

        // Only one page of rows is read: limit rows after skipping offset rows of the msg table,
        // with "_id" passed as the column the page is taken by.
        Cursor cursor = db.queryPage(limit, offset, "msg", "_id", whereClause);
        if (cursor == null) return chatMsgList;

        cursor.moveToFirst();
        // prevTime is the create_time of the row that opened the current group of messages. Zero
        // means no group has been opened yet; the first row read sets it.
        long prevTime = 0;

        while (!cursor.isAfterLast()) {
            ChatMsg msg = new ChatMsg();
            int idIdx = cursor.getColumnIndex("_id");
            int clientMsgIdIdx = cursor.getColumnIndex("client_msg_id");
            int typeIdx = cursor.getColumnIndex("type");
            int msgIdIdx = cursor.getColumnIndex("msg_id");
            int createTimeIdx = cursor.getColumnIndex("create_time");
            int chatIdIdx = cursor.getColumnIndex("chat_id");
            int fromCustIdIdx = cursor.getColumnIndex("from_cust_id");
            int toCustIdIdx = cursor.getColumnIndex("to_cust_id");
            int contentIdx = cursor.getColumnIndex("content");
            int sendStatusIdx = cursor.getColumnIndex("send_status");
            int fromCustNameIdx = cursor.getColumnIndex("from_cust_name");
            int downStatusIdx = cursor.getColumnIndex("down_status");
            int readStatusIdx = cursor.getColumnIndex("read_status");
            int secondContentIdx = cursor.getColumnIndex("upload_content");

            msg.id = cursor.getInt(idIdx);
            msg.msgNo = cursor.getLong(clientMsgIdIdx);
            msg.type = cursor.getInt(typeIdx);
            msg.msgIdText = cursor.getString(msgIdIdx);
            msg.msgTime = cursor.getLong(createTimeIdx);
            msg.chatId = cursor.getLong(chatIdIdx);
            msg.fromCustId = cursor.getLong(fromCustIdIdx);
            msg.toCustId = cursor.getLong(toCustIdIdx);
            msg.content = cursor.getString(contentIdx);
            msg.sendStatus = cursor.getInt(sendStatusIdx);
            msg.fromCustName = cursor.getString(fromCustNameIdx);
            msg.downStatus = cursor.getInt(downStatusIdx);
            msg.readStatus = cursor.getInt(readStatusIdx);
            msg.secondContent = cursor.getString(secondContentIdx);

            // Seeding from the first row means that row never gets a divider of its own inside the
            // loop; its group gets a heading only from the step after the loop.
            if (prevTime == 0) prevTime = msg.msgTime;

            // Insert time divider if the gap is at least 5 minutes
            if (prevTime - msg.msgTime >= 300) {
                // The gap is measured against the group's opening row, not the previous row. Trace
                // with rows read at times 1000, 900, 800 and 700: 1000 - 900 and 1000 - 800 are
                // below 300, but 1000 - 700 = 300, so a divider timed 1000 is prepended, then the
                // row at 700, which opens the next group. The divider therefore ends up heading
                // the newer group when the list is read front to back, and pendingCount counts
                // each divider added.
                ChatMsg divider = new ChatMsg();
                divider.type = -1;
                divider.msgTime = prevTime;
                msgList.add(0, divider);
                prevTime = msg.msgTime;
                chatMsgList.pendingCount++;
            }

            // The raw content string is kept and also parsed into contentJson; a null column or
            // text that does not parse gives an empty JsonBuilder, so later code can read
            // contentJson without a null check.
            if (msg.content == null) {
                msg.contentJson = new JsonBuilder();
            } else {
                try {
                    msg.contentJson = new JsonBuilder(msg.content);
                } catch (JSONException e) {
                    msg.contentJson = new JsonBuilder();
                }
            }
            // The upload_content column is handled the same way and becomes extrasJson.
            // updateMsgUploadContent writes this column.
            if (msg.secondContent == null) {
                msg.extrasJson = new JsonBuilder();
            } else {
                try {
                    msg.extrasJson = new JsonBuilder(msg.secondContent);
                } catch (JSONException e) {
                    msg.extrasJson = new JsonBuilder();
                }
            }
            msgList.add(0, msg);
            cursor.moveToNext();
        }

        // Add a leading time divider unless the first entry is of type 31
        if (msgList.size() > 0) {
            // After the loop, the front entry is the last row read, and prevTime still holds the
            // opening time of that row's group. That group gets its heading here unless its front
            // entry has type 31. Afterwards pendingCount equals the number of divider entries in
            // the list. An empty page adds no divider.
            if (msgList.get(0).type != 31) {
                ChatMsg divider = new ChatMsg();
                divider.type = -1;
                divider.msgTime = prevTime;
                msgList.add(0, divider);
                chatMsgList.pendingCount++;
            }
        }

        chatMsgList.setMessages(msgList);
        cursor.close();
        return chatMsgList;
    }

    // ---- Friends ----

    public synchronized FriendInfo getFriend(String userId) {
        // A FriendInfo is always returned, never null. existFlag becomes 1 only when a row was
        // read, and saveFriend and updateFriend use this flag to choose between insert and update.
        // The value of userId is put into the SQL text as it is; callers in this class pass "" +
        // custId.
        FriendInfo friend = new FriendInfo();
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return friend;
        friend.existFlag = 0;
        Cursor cursor = db.rawQuery("select * from friend where cust_id=" + userId, null);
        if (cursor == null) return friend;

        cursor.moveToFirst();
        // Every matching row overwrites the same object, so with duplicate cust_id rows the last
        // one read wins. Unlike getFriends, this lookup does not fill fromLang, toLang, auth or
        // statusId.
        while (!cursor.isAfterLast()) {
            int custIdIdx = cursor.getColumnIndex("cust_id");
            int idIdx = cursor.getColumnIndex("_id");
            int countryIdIdx = cursor.getColumnIndex("country_id");
            int typeIdIdx = cursor.getColumnIndex("type_id");
            int nameIdx = cursor.getColumnIndex("cust_name");
            int countryIdx = cursor.getColumnIndex("country");
            int createTimeIdx = cursor.getColumnIndex("create_time");
            int readStatusIdx = cursor.getColumnIndex("read_status");
            friend.info = cursor.getString(cursor.getColumnIndex("info"));
            if (friend.info == null) {
                friend.infoJson = new JsonBuilder();
            } else {
                try {
                    friend.infoJson = new JsonBuilder(friend.info);
                } catch (JSONException e) {
                    friend.infoJson = new JsonBuilder();
                }
            }
            friend.countryId = cursor.getInt(countryIdIdx);
            friend.typeId = cursor.getInt(typeIdIdx);
            friend.id = cursor.getLong(idIdx);
            friend.custId = cursor.getLong(custIdIdx);
            friend.custName = cursor.getString(nameIdx);
            friend.country = cursor.getString(countryIdx);
            friend.createTime = cursor.getLong(createTimeIdx);
            friend.existFlag = 1;
            friend.readStatus = cursor.getInt(readStatusIdx);
            cursor.moveToNext();
        }
        cursor.close();
        return friend;
    }

    /**
     * Returns null when there is no database or cursor, but a blank ChatMsg when no row matches,
     * so callers have to handle both. Only the first matching row is read, and meeting_id is
     * placed in chatId, the same field deleteMeetingChat reads back.
     */
    public synchronized ChatMsg getMeeting(long meetingId, long toCustId) {
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return null;
        Cursor cursor = db.rawQuery("select * from meeting where to_cust_id=" + toCustId + " and meeting_id=" + meetingId, null);
        if (cursor == null) return null;
        ChatMsg msg = new ChatMsg();
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            int idIdx = cursor.getColumnIndex("_id");
            int chatIdIdx = cursor.getColumnIndex("meeting_id");
            int createTimeIdx = cursor.getColumnIndex("create_time");
            int fromCustIdIdx = cursor.getColumnIndex("from_cust_id");
            int toCustIdIdx = cursor.getColumnIndex("to_cust_id");
            int contentIdx = cursor.getColumnIndex("content");
            int fromCustNameIdx = cursor.getColumnIndex("from_cust_name");
            msg.id = cursor.getInt(idIdx);
            msg.chatId = cursor.getLong(chatIdIdx);
            msg.msgTime = cursor.getLong(createTimeIdx);
            msg.fromCustId = cursor.getLong(fromCustIdIdx);
            msg.toCustId = cursor.getLong(toCustIdIdx);
            msg.content = cursor.getString(contentIdx);
            msg.fromCustName = cursor.getString(fromCustNameIdx);
            if (msg.content == null) {
                msg.contentJson = new JsonBuilder();
            } else {
                try {
                    msg.contentJson = new JsonBuilder(msg.content);
                } catch (JSONException e) {
                    msg.contentJson = new JsonBuilder();
                }
            }
        }
        cursor.close();
        return msg;
    }

    /**
     * Lists every message of one meeting for the recipient, oldest row id first. Only sender id,
     * sender name and content are filled; id stays at its default, so these objects cannot be
     * handed to updateMeetingMsgContent, which matches on id.
     */
    public synchronized ArrayList<ChatMsg> getMeetingMsgs(long meetingId, long toCustId) {
        ArrayList<ChatMsg> list = new ArrayList<ChatMsg>();
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return list;
        Cursor cursor = db.rawQuery("select * from meeting_msg where meeting_id=" + meetingId + " and to_cust_id=" + toCustId
                + " order by _id asc", null);
        if (cursor == null) return list;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ChatMsg eachMsg = new ChatMsg();
            int fromCustIdIdx = cursor.getColumnIndex("from_cust_id");
            int contentIdx = cursor.getColumnIndex("content");
            int fromCustNameIdx = cursor.getColumnIndex("from_cust_name");
            eachMsg.fromCustId = cursor.getLong(fromCustIdIdx);
            eachMsg.content = cursor.getString(contentIdx);
            eachMsg.fromCustName = cursor.getString(fromCustNameIdx);
            if (eachMsg.content == null) {
                eachMsg.contentJson = new JsonBuilder();
            } else {
                try {
                    eachMsg.contentJson = new JsonBuilder(eachMsg.content);
                } catch (JSONException e) {
                    eachMsg.contentJson = new JsonBuilder();
                }
            }
            list.add(eachMsg);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Same mapping as getMeetingMsgs but paged in SQL. For example, limit 20 with offset 40
     * returns rows 41 to 60 in _id order, which is the third page of 20.
     */
    public synchronized ArrayList<ChatMsg> getMeetingMsgPage(long meetingId, long toCustId, int limit, int offset) {
        ArrayList<ChatMsg> list = new ArrayList<ChatMsg>();
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return list;
        Cursor cursor = db.rawQuery("select * from meeting_msg where meeting_id=" + meetingId + " and to_cust_id=" + toCustId
                + " order by _id asc limit " + limit + " offset " + offset, null);
        if (cursor == null) return list;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ChatMsg eachMsg = new ChatMsg();
            int fromCustIdIdx = cursor.getColumnIndex("from_cust_id");
            int contentIdx = cursor.getColumnIndex("content");
            int fromCustNameIdx = cursor.getColumnIndex("from_cust_name");
            eachMsg.fromCustId = cursor.getLong(fromCustIdIdx);
            eachMsg.content = cursor.getString(contentIdx);
            eachMsg.fromCustName = cursor.getString(fromCustNameIdx);
            if (eachMsg.content == null) {
                eachMsg.contentJson = new JsonBuilder();
            } else {
                try {
                    eachMsg.contentJson = new JsonBuilder(eachMsg.content);
                } catch (JSONException e) {
                    eachMsg.contentJson = new JsonBuilder();
                }
            }
            list.add(eachMsg);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Parses each face row's content JSON through DownEmojiModel.fromJson. A pack with no files
     * has its row removed by deleteFace while the scan is still running. A row that fails to parse
     * is skipped silently and leaves emoji as it was, which is null if no earlier row set it. The
     * last parsed row decides what is returned.
     */
    public synchronized DownEmojiModel getFace(int id) {
        SqlDatabase db = APP.getInstance().getDatabase();
        DownEmojiModel emoji = null;
        if (db == null) return null;
        Cursor cursor = db.rawQuery("select * from face where id=" + id, null);
        if (cursor == null) return null;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int idIdx = cursor.getColumnIndex("id");
            int contentIdx = cursor.getColumnIndex("content");
            try {
                emoji = DownEmojiModel.fromJson(new JsonBuilder(cursor.getString(contentIdx)));
                if (emoji != null) {
                    ArrayList<DownEmojiFileModel> files = emoji.files;
                    if (files != null && files.size() != 0) {
                        emoji.id = cursor.getInt(idIdx);
                    } else {
                        // Remove entries without files
                        deleteFace(cursor.getInt(idIdx));
                    }
                }
            } catch (Exception e) {
            }
            cursor.moveToNext();
        }
        cursor.close();
        return emoji;
    }

    /**
     * A typeId above zero filters by type_id; zero or less lists every record. Newest row id comes
     * first, and the page is set by limit and offset. Columns are read into fields whose names
     * differ: from_lang becomes sourceText, to_lang becomes translatedText, chat_id becomes
     * audioFileName and type_id becomes state, which matches the parameter order saveTranslation
     * stores them in.
     */
    public synchronized ArrayList<TranslationRecordEntity> getTranslations(int typeId, int limit, int offset) {
        ArrayList<TranslationRecordEntity> list = new ArrayList<TranslationRecordEntity>();
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return list;
        Cursor cursor;
        if (typeId > 0) {
            cursor = db.rawQuery("select * from translation where type_id=" + typeId + " order by _id desc limit " + limit
                    + " offset " + offset, null);
        } else {
            cursor = db.rawQuery("select * from translation order by _id desc limit " + limit + " offset " + offset, null);
        }
        if (cursor == null) return list;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            TranslationRecordEntity record = new TranslationRecordEntity();
            int idIdx = cursor.getColumnIndex("_id");
            int toLangIdx = cursor.getColumnIndex("to_lang");
            int createTimeIdx = cursor.getColumnIndex("create_time");
            int fromLangIdx = cursor.getColumnIndex("from_lang");
            int chatIdIdx = cursor.getColumnIndex("chat_id");
            int typeIdIdx = cursor.getColumnIndex("type_id");
            record.id = cursor.getLong(idIdx);
            record.recordTime = cursor.getInt(createTimeIdx);
            record.sourceText = cursor.getString(fromLangIdx);
            record.translatedText = cursor.getString(toLangIdx);
            record.audioFileName = cursor.getString(chatIdIdx);
            record.state = cursor.getInt(typeIdIdx);
            list.add(record);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Returns the content strings saved by saveTranslationMsg for one translation, in the order
     * they were inserted, because rows are sorted by ascending _id.
     */
    public synchronized ArrayList<String> getTranslationMsgs(long translationId) {
        ArrayList<String> list = new ArrayList<String>();
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return list;
        Cursor cursor = db.rawQuery("select * from translation_msg where translation_id=" + translationId + " order by _id asc", null);
        if (cursor == null) return list;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(cursor.getString(cursor.getColumnIndex("content")));
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Paged form of getTranslationMsgs. For example, limit 10 with offset 0 gives the first ten
     * lines and offset 10 gives the next ten.
     */
    public synchronized ArrayList<String> getTranslationMsgPage(long translationId, int limit, int offset) {
        ArrayList<String> list = new ArrayList<String>();
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return list;
        Cursor cursor = db.rawQuery("select * from translation_msg where translation_id=" + translationId
                + " order by _id asc limit " + limit + " offset " + offset, null);
        if (cursor == null) return list;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(cursor.getString(cursor.getColumnIndex("content")));
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * The only duplicate check saveMsg makes: it returns true when any msg row already carries
     * this msg_id. The id is passed as a bound argument, not placed in the SQL text.
     */
    public synchronized boolean hasMsg(String msgId) {
        String[] selArg = {msgId};
        SqlDatabase db = APP.getInstance().getDatabase();
        boolean exists = false;
        if (db == null) return false;
        Cursor cursor = db.query("msg", null, "msg_id = ?", selArg, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                exists = true;
            }
            cursor.close();
        }
        return exists;
    }

    /**
     * Whether the translation record with this id is still stored.
     */
    public synchronized boolean hasTranslation(long id) {
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return false;
        boolean exists = false;
        Cursor cursor = db.query("translation", null, "_id=?", new String[] {"" + id}, null, null, null);
        if (cursor != null) {
            exists = cursor.getCount() > 0;
            cursor.close();
        }
        return exists;
    }

    /**
     * saveFace relies on this check to choose between rewriting the content of an existing face
     * row and inserting a new one.
     */
    public synchronized boolean hasFace(int id) {
        String[] selArg = {"" + id};
        SqlDatabase db = APP.getInstance().getDatabase();
        boolean exists = false;
        if (db == null) return false;
        Cursor cursor = db.query("face", null, "id = ?", selArg, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                exists = true;
            }
            cursor.close();
        }
        return exists;
    }

    public synchronized boolean savePhoneContact(PhoneContactInfo info) {
        ContentValues values = new ContentValues();
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return true;
        // When flag is 0, a new row is inserted. Otherwise name and status are updated on
        // rows matching phone_no, and only that path sets flag to 1. Without a database the
        // call counts as success.
        if (info.flag == 0) {
            try {
                values.put("cust_id", info.custId);
                putNullableString(values, "phone_name", info.name);
                putNullableString(values, "phone_no", info.phone);
                values.put("status_id", info.statusId);
                // info.id receives the new row id. The insert path stores name and phone as SQL
                // NULL when they are null, and it leaves info.flag unchanged.
                info.id = db.insert("contacts", values);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        String[] fields = {"phone_name", "status_id"};
        // In the update path the values are built with "" + value, so a null name is written as
        // the text "null" rather than SQL NULL, and a null phone matches only a stored "null". The
        // row is found by phone_no alone, so every contact sharing that number is updated.
        String[] fieldsValue = {"" + info.name, "" + info.statusId};
        String[] whereInfo = {"" + info.phone};
        try {
            // A result of -1 from updateFields is treated as failure; any other result counts as
            // success and marks the contact with flag 1.
            if (db.updateFields("contacts", fields, fieldsValue, "phone_no=?", whereInfo) != -1) {
                info.flag = 1;
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized boolean saveFace(DownEmojiModel model) {
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return true;
        try {
            // The model is stored as one JSON document with keys id, ext, name, price, pic and a
            // "file" array of {id, name} objects. getFace and getFaces read this document back
            // through DownEmojiModel.fromJson. A null files list throws inside the try and makes
            // the method return false.
            JsonBuilder json = new JsonBuilder();
            json.putInt("id", model.id);
            json.putValue("ext", model.ext);
            json.putValue("name", model.name);
            json.putInt("price", model.price);
            json.putValue("pic", model.pic);
            JsonArray fileList = new JsonArray();
            int size = model.files.size();
            for (int i = 0; i < size; i++) {
                DownEmojiFileModel file = model.files.get(i);
                JsonBuilder fileJson = new JsonBuilder();
                fileJson.putInt("id", file.id);
                fileJson.putValue("name", file.name);
                fileList.addValue(fileJson);
            }
            json.putValue("file", fileList);
            // hasFace is synchronized on the same instance, and because Java locks are reentrant
            // this nested call does not block. An existing row keeps its id and only its content
            // is replaced.
            if (hasFace(model.id)) {
                db.updateFields("face", new String[] {"content"}, new String[] {json.toString()}, "id=?", new String[] {"" + model.id});
            } else {
                ContentValues values = new ContentValues();
                values.put("id", model.id);
                values.put("content", json.toString());
                db.insert("face", values);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized boolean saveFriend(FriendInfo info) {
        ContentValues values = new ContentValues();
        // The existing row is looked up before the null-database check. getFriend copes with a
        // missing database on its own and returns a FriendInfo with existFlag unset.
        FriendInfo existing = getFriend("" + info.custId);
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return false;

        if (existing.existFlag == 0) {
            // A new friend with statusId 1 has auth cleared before insert. to_cust_id is set to
            // the current customer's id as returned by TextUtil.toLongOrZero.
            if (info.statusId == 1) {
                info.auth = "";
            }
            try {
                values.put("cust_id", info.custId);
                values.put("to_cust_id", TextUtil.toLongOrZero(APP.getInstance().getCustId()));
                putNullableString(values, "info", info.info);
                putNullableString(values, "cust_name", info.custName);
                putNullableString(values, "country", info.country);
                putNullableString(values, "from_lang", info.fromLang);
                putNullableString(values, "to_lang", info.toLang);
                putNullableString(values, "auth", info.auth);
                values.put("create_time", info.createTime);
                values.put("country_id", info.countryId);
                values.put("type_id", info.typeId);
                values.put("status_id", info.statusId);
                values.put("read_status", info.readStatus);
                info.id = db.insert("friend", values);
                // Friend status is copied onto the matching contacts row: statusId 1 gives contact
                // status 2, and any other statusId gives 1. The update branch below applies the
                // same rule.
                if (info.statusId == 1) {
                    updateContactStatus(info.custId, 2);
                } else {
                    updateContactStatus(info.custId, 1);
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            // An existing row gets six columns rewritten, matched by cust_id. After a successful
            // update, info.readStatus is set back to the value read before the update, so the
            // caller's object then differs from the row on that field.
            info.existFlag = 1;
            String[] fields = {"read_status", "status_id", "auth", "country", "country_id", "type_id"};
            String[] values2 = {
                    "" + info.readStatus, "" + info.statusId, info.auth,
                    info.country, "" + info.countryId, "" + info.typeId
            };
            String[] whereInfo = {"" + info.custId};
            try {
                long val = db.updateFields("friend", fields, values2, "cust_id=?", whereInfo);
                if (val != -1) {
                    info.readStatus = existing.readStatus;
                    if (info.statusId == 1) {
                        updateContactStatus(info.custId, 2);
                    } else {
                        updateContactStatus(info.custId, 1);
                    }
                    return true;
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Inserts when no friend row exists, and in that case always sets contact status 1, whatever
     * statusId is. When a row exists, it rewrites read_status, status_id, auth and create_time,
     * ignores any failure and returns true.
     */
    public synchronized boolean updateFriend(FriendInfo info) {
        ContentValues values = new ContentValues();
        FriendInfo existing = getFriend("" + info.custId);
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return false;

        if (existing.existFlag == 0) {
            info.existFlag = 0;
            if (info.statusId == 1) {
                info.auth = "";
            }
            try {
                values.put("cust_id", info.custId);
                values.put("to_cust_id", TextUtil.toLongOrZero(APP.getInstance().getCustId()));
                putNullableString(values, "info", info.info);
                putNullableString(values, "cust_name", info.custName);
                putNullableString(values, "country", info.country);
                putNullableString(values, "from_lang", info.fromLang);
                putNullableString(values, "to_lang", info.toLang);
                putNullableString(values, "auth", info.auth);
                values.put("create_time", info.createTime);
                values.put("country_id", info.countryId);
                values.put("type_id", info.typeId);
                values.put("status_id", info.statusId);
                values.put("read_status", info.readStatus);
                info.id = db.insert("friend", values);
                updateContactStatus(info.custId, 1);
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            // existFlag becomes 1 when the statusId of the object returned by getFriend equals
            // info.statusId, and 0 otherwise, before the columns are written.
            info.existFlag = existing.statusId == info.statusId ? 1 : 0;
            String[] fields = {"read_status", "status_id", "auth", "create_time"};
            String[] values2 = {"" + info.readStatus, "" + info.statusId, info.auth, "" + info.createTime};
            String[] whereInfo = {"" + info.custId};
            try {
                db.updateFields("friend", fields, values2, "cust_id=?", whereInfo);
            } catch (Exception e) {
            }
            return true;
        }
    }

    // ---- Group Meetings ----

    public synchronized boolean saveMeeting(Context context, long fromCustId, ChatMsg msg) {
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return false;

        // The fromCustId parameter is the meeting id: it is the value matched as meeting_id and
        // stored in that column. One meeting row exists per meeting and recipient; a second call
        // updates it instead of adding another row.
        String selection = "meeting_id=? and to_cust_id=?";
        String[] selArg = {"" + fromCustId, "" + msg.toCustId};
        Cursor cursor = db.query("meeting", null, selection, selArg, null, null, null);
        boolean exists = false;
        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                exists = true;
            }
            cursor.close();
        }

        if (!exists) {
            ContentValues values = new ContentValues();
            long val = -1;
            try {
                values.put("meeting_id", fromCustId);
                values.put("from_cust_id", msg.fromCustId);
                putNullableString(values, "from_cust_name", msg.fromCustName);
                values.put("to_cust_id", msg.toCustId);
                putNullableString(values, "content", msg.content);
                values.put("create_time", msg.msgTime);
                val = db.insert("meeting", values);
            } catch (Exception e) {
            }
            // The method returns true only when insert returned something other than -1. An
            // exception leaves val at -1, so it also returns false.
            return val != -1;
        } else {
            ContentValues values = new ContentValues();
            try {
                values.put("from_cust_id", msg.fromCustId);
                putNullableString(values, "from_cust_name", msg.fromCustName);
                putNullableString(values, "content", msg.content);
                values.put("create_time", msg.msgTime);
                // The update path rewrites sender, sender name, content and time but keeps
                // meeting_id and to_cust_id. It returns updateValues' boolean directly.
                return db.updateValues("meeting", values, "meeting_id=? and to_cust_id=?", selArg);
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * No null-database check is made here. A null database makes the insert call throw a
     * NullPointerException, which the catch turns into false. msg.id receives the new row id, and
     * updateMeetingMsgContent matches on that id later. Meeting messages store no create_time.
     */
    public synchronized boolean saveMeetingMsg(Context context, long fromCustId, ChatMsg msg) {
        ContentValues values = new ContentValues();
        long val = -1;
        try {
            values.put("meeting_id", fromCustId);
            values.put("from_cust_id", msg.fromCustId);
            values.put("to_cust_id", msg.toCustId);
            putNullableString(values, "from_cust_name", msg.fromCustName);
            putNullableString(values, "content", msg.content);
            val = APP.getInstance().getDatabase().insert("meeting_msg", values);
            msg.id = val;
        } catch (Exception e) {
            return false;
        }
        return val != -1;
    }

    // ---- Moments ----

    public synchronized boolean saveMoment(MomentsEntity moment) {
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return true;
        ContentValues values = new ContentValues();
        try {
            JsonBuilder json = new JsonBuilder();
            json.putValue("content", moment.content);
            // cust_id and cust_name go into the JSON only when custId is non-empty. getMoments
            // falls back to the current customer when they are absent.
            if (!TextUtils.isEmpty(moment.custId)) {
                json.putValue("cust_id", moment.custId);
                json.putValue("cust_name", moment.custName);
            }
            json.putValue("info_key", moment.infoKey);
            json.putInt("type_id", moment.typeId);
            json.putInt("category_id", moment.categoryId);
            json.putInt("status_id", moment.statusId);
            json.putValue("url", moment.urlLink);
            json.putValue("url_title", moment.urlTitle);
            json.putValue("url_pic", moment.urlPic);
            JsonArray fileList = new JsonArray();
            // Null tags are skipped and only each tag's value is stored. getMoments rebuilds every
            // tag with that string as both label and value.
            for (int i = 0; i < moment.files.size(); i++) {
                MomentTag tag = moment.files.get(i);
                if (tag != null) {
                    fileList.addValue(tag.value);
                }
            }
            json.putValue("file", fileList);
            json.putValue("upload_key", moment.extras);
            json.putValue("video_path", moment.videoPath);
            // The row's cust_id column is always the current customer, whatever moment.custId
            // holds; getMoments filters on this column. Unlike updateMoment, no upload_progress
            // key is written here.
            values.put("cust_id", APP.getInstance().getCustId());
            putNullableString(values, "content", json.toString());
            // moment.momentId receives the row id, which updateMoment and deleteMoment use as _id.
            moment.momentId = db.insert("moments", values);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ---- ChatMsg CRUD ----

    /**
     * Saves a message unless one with the same msg_id already exists,
     * then stores or refreshes the matching chat entry.
     */
    public synchronized boolean saveMsg(Context context, ChatMsg msg) {
        ContentValues values = new ContentValues();
        // A message whose msg_id is already stored is marked with duplicateFlag 1 and reported as
        // success. No row is inserted and the chat entry is not refreshed.
        if (hasMsg(msg.msgIdText)) {
            msg.duplicateFlag = 1;
            return true;
        }
        try {
            values.put("chat_id", msg.chatId);
            values.put("from_cust_id", msg.fromCustId);
            values.put("to_cust_id", msg.toCustId);
            putNullableString(values, "from_cust_name", msg.fromCustName);
            putNullableString(values, "content", msg.content);
            putNullableString(values, "msg_id", msg.msgIdText);
            values.put("type", msg.type);
            values.put("create_time", msg.msgTime);
            values.put("client_msg_id", msg.msgNo);
            values.put("read_status", msg.readStatus);
            values.put("down_status", msg.downStatus);
            values.put("send_status", msg.sendStatus);
            // No null-database check is made here. A null database throws, and the catch returns
            // false. msg.id receives the row id, and -1 stops the chat refresh.
            long val = APP.getInstance().getDatabase().insert("msg", values);
            msg.id = val;
            if (val != -1) {
                // Update chat display info
                String displayName = "";
                long fromCustId = msg.fromCustId;
                long toCustId = msg.toCustId;
                // The swap always puts the party other than the sender's peer into the chat row's
                // key in the same way. If the current customer 7 sends to 9, fromCustId stays 7
                // and toCustId stays 9. If 9 sends to 7, they swap to 7 and 9, and displayName
                // becomes the sender's name. In both cases the chat row gets ownerId 9 and
                // toCustId 7, which is the shape getChatList reads.
                if (fromCustId == TextUtil.toLongOrZero(APP.getInstance().getCustId())) {
                    fromCustId = msg.fromCustId;
                    toCustId = msg.toCustId;
                } else {
                    fromCustId = msg.toCustId;
                    toCustId = msg.fromCustId;
                    displayName = msg.fromCustName;
                }
                String chatDisplayName = msg.chatName;
                if (displayName == null) displayName = "";
                // In a one-to-one chat the sender's name becomes the chat name, and it is empty
                // for messages the current customer sent. saveChat overwrites chat_name only with
                // a non-empty name, so sending does not clear the stored name. In group chats
                // msg.chatName is used, or "" when it is null.
                if (msg.chatId == 0) {
                    chatDisplayName = displayName;
                } else if (chatDisplayName == null) {
                    chatDisplayName = "";
                }
                // Chat fields are reused for differently named columns: fromCustId holds chat_id,
                // ownerId holds from_cust_id, avatarUrl holds content, lastContent holds info,
                // updateTime holds client_msg_id, type holds unread_count (0 for a new row) and
                // status holds type_id.
                Chat chat = new Chat();
                chat.fromCustId = msg.chatId;
                chat.ownerId = toCustId;
                chat.toCustId = fromCustId;
                chat.name = chatDisplayName;
                chat.createTime = msg.msgTime;
                chat.updateTime = msg.msgNo;
                chat.lastMsgTime = "";
                chat.type = 0;
                JsonBuilder infoJson = new JsonBuilder();
                JsonBuilder contentJson = msg.contentJson;
                // If contentJson was never parsed, it is parsed here and cached on msg. Malformed
                // content throws into the outer catch, so the msg row stays inserted while the
                // method returns false and the chat is not saved.
                if (contentJson == null) {
                    contentJson = new JsonBuilder(msg.content);
                    msg.contentJson = contentJson;
                }
                chat.status = contentJson.optIntOrDefault("type_id", 0);
                // For a received message the languages are swapped, so info describes the
                // direction seen from the receiving side. For example, incoming from_lang "en" and
                // to_lang "fr" are stored as to_lang "en" and from_lang "fr". Any missing language
                // becomes "zh-CN". Sent messages keep the direction as it is.
                if (msg.fromCustId != TextUtil.toLongOrZero(APP.getInstance().getCustId())) {
                    if (contentJson.optStringValue("from_lang") == null) infoJson.putValue("to_lang", "zh-CN");
                    else infoJson.putValue("to_lang", contentJson.optStringValue("from_lang"));
                    if (contentJson.optStringValue("to_lang") == null) infoJson.putValue("from_lang", "zh-CN");
                    else infoJson.putValue("from_lang", contentJson.optStringValue("to_lang"));
                } else {
                    if (contentJson.optStringValue("from_lang") == null) infoJson.putValue("from_lang", "zh-CN");
                    else infoJson.putValue("from_lang", contentJson.optStringValue("from_lang"));
                    if (contentJson.optStringValue("to_lang") == null) infoJson.putValue("to_lang", "zh-CN");
                    else infoJson.putValue("to_lang", contentJson.optStringValue("to_lang"));
                }
                // For type 31 only, a color in the content is carried into the chat info. saveChat
                // merges it into the stored info of an existing chat.
                if (msg.type == 31 && contentJson.hasKey("color")) {
                    String color = contentJson.optStringValue("color");
                    if (color != null) infoJson.putValue("color", color);
                }
                chat.lastContent = infoJson.toString();
                chat.extraJson = infoJson;
                // The text returned by ChatMsgFormatter.describeMessage is placed in avatarUrl,
                // which saveChat writes into the chat's content column.
                chat.avatarUrl = ChatMsgFormatter.describeMessage(context, msg);
                saveChat(chat);
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    // ---- Translation ----

    public synchronized long saveTranslation(String chatId, String fromLang, String toLang, int typeId, int createTime) {
        // Returns the new row id, which getTranslations reports as record.id and
        // saveTranslationMsg takes as translationId. It returns 0 when there is no database or the
        // insert throws.
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return 0;
        ContentValues values = new ContentValues();
        long val = 0;
        try {
            values.put("type_id", typeId);
            values.put("create_time", createTime);
            putNullableString(values, "chat_id", chatId);
            putNullableString(values, "from_lang", fromLang);
            putNullableString(values, "to_lang", toLang);
            val = db.insert("translation", values);
        } catch (Exception e) {
        }
        return val;
    }

    /**
     * Each line is a separate row keyed by translationId. No null-database check is made, so a
     * null database throws and is reported as false.
     */
    public synchronized boolean saveTranslationMsg(long translationId, String content) {
        ContentValues values = new ContentValues();
        long val = -1;
        try {
            values.put("translation_id", translationId);
            putNullableString(values, "content", content);
            val = APP.getInstance().getDatabase().insert("translation_msg", values);
        } catch (Exception e) {
            return false;
        }
        return val != -1;
    }

    /**
     * Puts the value, or SQL NULL when the value is null.
     */
    public synchronized void putNullableString(ContentValues values, String key, String value) {
        if (value == null) {
            values.putNull(key);
        } else {
            values.put(key, value);
        }
    }

    /**
     * Every msg row whose send_status is 0 or 3 gets send_status 2 in a single update. Failures
     * are swallowed and nothing is returned.
     */
    public synchronized void resetPendingMsgs() {
        String[] fields = {"send_status"};
        String[] SENDING_FLAG = {"2"};
        String[] selectionArgs = {"0", "3"};
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return;
        try {
            db.updateFields("msg", fields, SENDING_FLAG, "send_status=? or send_status=?", selectionArgs);
        } catch (Exception e) {
        }
    }

    /**
     * Unlike updateChatContentAndTime, this matches all three key columns, chat_id, from_cust_id
     * and to_cust_id, so it reaches exactly one chat row in either kind of chat.
     */
    public synchronized boolean updateChatContent(Chat chat) {
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return true;
        String[] fields = {"content", "create_time"};
        String[] fieldsValue = {chat.avatarUrl, "" + chat.createTime};
        String[] whereInfo = {"" + chat.fromCustId, "" + chat.ownerId, "" + chat.toCustId};
        long val = db.updateFields("chat", fields, fieldsValue, "chat_id=? and from_cust_id=? and to_cust_id=?", whereInfo);
        return val != -1;
    }

    public synchronized boolean updateChatInfo(Chat chat) {
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return true;
        // chat.fromCustId holds chat_id. A positive value means a group chat, found by chat_id and
        // recipient. Zero means a one-to-one chat, found by chat_id 0 with from_cust_id equal to
        // ownerId. The other single-column chat updates and deletes below use the same two
        // branches. Here lastContent is written into the info column.
        if (chat.fromCustId > 0) {
            String[] fields = {"info"};
            String[] fieldsValue = {chat.lastContent};
            String[] whereInfo = {"" + chat.fromCustId, "" + chat.toCustId};
            long val = db.updateFields("chat", fields, fieldsValue, "chat_id=? and to_cust_id=?", whereInfo);
            return val != -1;
        } else {
            String[] fields = {"info"};
            String[] fieldsValue = {chat.lastContent};
            String[] whereInfo = {"" + chat.ownerId, "" + chat.toCustId};
            long val = db.updateFields("chat", fields, fieldsValue, "chat_id=0 and from_cust_id=? and to_cust_id=?", whereInfo);
            return val != -1;
        }
    }

    public synchronized boolean updateChatContentAndTime(Chat chat) {
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return true;
        if (chat.fromCustId > 0) {
            String[] fields = {"content", "create_time"};
            String[] fieldsValue = {chat.avatarUrl, "" + chat.createTime};
            String[] whereInfo = {"" + chat.fromCustId, "" + chat.toCustId};
            long val = db.updateFields("chat", fields, fieldsValue, "chat_id=? and to_cust_id=?", whereInfo);
            return val != -1;
        } else {
            String[] fields = {"content", "create_time"};
            String[] fieldsValue = {chat.avatarUrl, "" + chat.createTime};
            String[] whereInfo = {"" + chat.ownerId, "" + chat.toCustId};
            long val = db.updateFields("chat", fields, fieldsValue, "chat_id = 0 and from_cust_id=? and to_cust_id=?", whereInfo);
            return val != -1;
        }
    }

    /**
     * The result of deleting the chat rows is not checked; the return value reflects only the
     * removal of all msg rows.
     */
    public synchronized boolean clearChatsAndMsgs() {
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return true;
        db.delete("chat", null, null);
        return db.delete("msg", null, null);
    }

    /**
     * The draft column is written from chat.lastMsgTime, the same field getChat and getChatList
     * fill from draft.
     */
    public synchronized boolean updateChatDraft(Chat chat) {
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return true;
        if (chat.fromCustId > 0) {
            String[] fields = {"draft"};
            String[] fieldsValue = {chat.lastMsgTime};
            String[] whereInfo = {"" + chat.fromCustId, "" + chat.toCustId};
            long val = db.updateFields("chat", fields, fieldsValue, "chat_id=? and to_cust_id=?", whereInfo);
            return val != -1;
        } else {
            String[] fields = {"draft"};
            String[] fieldsValue = {chat.lastMsgTime};
            String[] whereInfo = {"" + chat.ownerId, "" + chat.toCustId};
            long val = db.updateFields("chat", fields, fieldsValue, "chat_id = 0 and from_cust_id=? and to_cust_id=?", whereInfo);
            return val != -1;
        }
    }

    public synchronized boolean deleteChatMsgs(Chat chat) {
        if (chat.fromCustId > 0) {
            String[] whereInfo = {"" + chat.fromCustId, "" + chat.toCustId};
            SqlDatabase db = APP.getInstance().getDatabase();
            if (db == null) return true;
            return db.delete("msg", "chat_id=? and to_cust_id=?", whereInfo);
        } else {
            // For one-to-one chats, messages in both directions between ownerId and toCustId are
            // removed, mirroring the filter loadChatMessages uses with chatId 0.
            String WHERE = "chat_id=0 AND ((from_cust_id=? and to_cust_id=?) or (from_cust_id=? and to_cust_id=?))";
            String[] whereInfo = {"" + chat.ownerId, "" + chat.toCustId, "" + chat.toCustId, "" + chat.ownerId};
            SqlDatabase db = APP.getInstance().getDatabase();
            if (db == null) return true;
            return db.delete("msg", WHERE, whereInfo);
        }
    }

    public synchronized boolean incrementUnread(long fromCustId, long customer1, long customer2) {
        // getChat returns a blank Chat rather than null when no row matches. Because chat.type
        // holds unread_count, the increment turns a stored count of 3 into 4 before
        // updateUnreadCount writes it back.
        Chat chat = getChat(fromCustId, customer1, customer2);
        if (chat == null) return true;
        ++chat.type;
        return updateUnreadCount(chat);
    }

    public synchronized boolean deletePendingFriends() {
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return true;
        // Removes the same friend rows that getUnconfirmedFriends lists: those with status_id 0.
        return db.delete("friend", "status_id=?", new String[] {"0"});
    }

    /**
     * This method is not synchronized itself. When incrementUnread calls it, the read and the
     * write both run under incrementUnread's lock. The value written is chat.type.
     */
    public boolean updateUnreadCount(Chat chat) {
        if (chat.fromCustId > 0) {
            String[] fields = {"unread_count"};
            String[] fieldsValue = {chat.type + ""};
            String[] whereInfo = {"" + chat.fromCustId, "" + chat.toCustId};
            SqlDatabase db = APP.getInstance().getDatabase();
            if (db == null) return true;
            long val = db.updateFields("chat", fields, fieldsValue, "chat_id=? and to_cust_id=?", whereInfo);
            return val != -1;
        } else {
            String[] fields = {"unread_count"};
            String[] fieldsValue = {chat.type + ""};
            String[] whereInfo = {"" + chat.ownerId, "" + chat.toCustId};
            SqlDatabase db = APP.getInstance().getDatabase();
            if (db == null) return true;
            long val = db.updateFields("chat", fields, fieldsValue, "chat_id=0 and from_cust_id=? and to_cust_id=?", whereInfo);
            return val != -1;
        }
    }

    public synchronized boolean saveChat(Chat chat) {
        String selection = "chat_id=? and from_cust_id=? and to_cust_id=?";
        // The existing chat is found by all three key columns, and its info text is kept so that a
        // new color can be merged into it.
        String[] selArg = {"" + chat.fromCustId, "" + chat.ownerId, "" + chat.toCustId};

        boolean chatExists = false;
        String existingInfo = null;
        String updatedInfo = null;

        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return false;

        Cursor cursor = db.query("chat", null, selection, selArg, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                chatExists = true;
                existingInfo = cursor.getString(cursor.getColumnIndex("info"));
            }
            cursor.close();
        }

        // Merge a new color into the stored info
        if (chat.extraJson.hasKey("color")) {
            String color = chat.extraJson.optStringValue("color");
            if (color != null) {
                if (existingInfo != null) {
                    try {
                        JsonBuilder json = new JsonBuilder(existingInfo);
                        json.putValue("color", color);
                        updatedInfo = json.toString();
                    } catch (JSONException e) {
                        updatedInfo = existingInfo;
                    }
                } else {
                    updatedInfo = existingInfo;
                }
            }
        }

        // An existing chat gets content and create_time every time. chat_name is rewritten only
        // when chat.name is non-empty, and info only when a color merge produced text, which gives
        // four combinations. Each returns true unless updateFields gives -1.
        if (chatExists) {
            String[] whereInfo = {"" + chat.fromCustId, "" + chat.ownerId, "" + chat.toCustId};
            if (!TextUtils.isEmpty(chat.name)) {
                if (updatedInfo != null) {
                    String[] fields = {"chat_name", "content", "create_time", "info"};
                    String[] fieldsValue = {chat.name, chat.avatarUrl, "" + chat.createTime, updatedInfo};
                    return db.updateFields("chat", fields, fieldsValue, selection, whereInfo) != -1;
                } else {
                    String[] fields = {"chat_name", "content", "create_time"};
                    String[] fieldsValue = {chat.name, chat.avatarUrl, "" + chat.createTime};
                    return db.updateFields("chat", fields, fieldsValue, selection, whereInfo) != -1;
                }
            } else {
                if (updatedInfo != null) {
                    String[] fields = {"content", "create_time", "info"};
                    String[] fieldsValue = {chat.avatarUrl, "" + chat.createTime, updatedInfo};
                    return db.updateFields("chat", fields, fieldsValue, selection, whereInfo) != -1;
                } else {
                    String[] fields = {"content", "create_time"};
                    String[] fieldsValue = {chat.avatarUrl, "" + chat.createTime};
                    return db.updateFields("chat", fields, fieldsValue, selection, whereInfo) != -1;
                }
            }
        } else {
            // A new one-to-one chat is filled from the friend row of the party who is not the
            // current customer. friend.custId > 0 is the test for that row having been found.
            // type_id falls back to the friend's typeId, the name falls back to the friend's
            // custName, and country_id and any memo from the friend's info JSON are added to
            // extraJson, which is then serialized into lastContent.
            if (chat.fromCustId == 0) {
                FriendInfo friend;
                if (chat.ownerId == TextUtil.toLongOrZero(APP.getInstance().getCustId())) {
                    friend = getFriend("" + chat.toCustId);
                } else {
                    friend = getFriend("" + chat.ownerId);
                }
                if (friend != null && friend.custId > 0) {
                    if (chat.status == 0) {
                        chat.status = friend.typeId;
                    }
                    if (TextUtils.isEmpty(chat.name)) {
                        chat.name = friend.custName;
                    }
                    if (TextUtils.isEmpty(chat.name)) {
                        chat.name = "";
                    }
                    if (chat.extraJson != null) {
                        try {
                            chat.extraJson.putInt("country_id", friend.countryId);
                        } catch (JSONException e2) {
                        }
                        if (friend.infoJson != null) {
                            String memo = friend.infoJson.optStringValue("memo");
                            if (!TextUtils.isEmpty(memo)) {
                                try {
                                    chat.extraJson.putValue("memo", memo);
                                } catch (JSONException e) {
                                }
                            }
                        }
                        chat.lastContent = chat.extraJson.toString();
                    }
                }
            }

            ContentValues values = new ContentValues();
            long val = -1;
            try {
                // Column mapping for the insert. chat.chatId receives the new row id only when the
                // insert succeeded. An exception leaves val at -1 and the method returns false.
                values.put("chat_id", chat.fromCustId);
                putNullableString(values, "info", chat.lastContent);
                values.put("from_cust_id", chat.ownerId);
                putNullableString(values, "chat_name", chat.name);
                values.put("to_cust_id", chat.toCustId);
                putNullableString(values, "content", chat.avatarUrl);
                values.put("create_time", chat.createTime);
                values.put("client_msg_id", chat.updateTime);
                values.put("unread_count", chat.type);
                values.put("type_id", chat.status);
                val = db.insert("chat", values);
            } catch (Exception e) {
            }
            if (val != -1) {
                chat.chatId = val;
                return true;
            } else {
                return false;
            }
        }
    }

    public synchronized boolean updateChatName(Chat chat) {
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return true;
        // Uses the same group versus one-to-one branching as updateChatInfo, writing chat.name
        // into chat_name.
        if (chat.fromCustId > 0) {
            String[] fields = {"chat_name"};
            String[] fieldsValue = {chat.name};
            String[] whereInfo = {"" + chat.fromCustId, "" + chat.toCustId};
            long val = db.updateFields("chat", fields, fieldsValue, "chat_id=? and to_cust_id=?", whereInfo);
            return val != -1;
        } else {
            String[] fields = {"chat_name"};
            String[] fieldsValue = {chat.name};
            String[] whereInfo = {"" + chat.ownerId, "" + chat.toCustId};
            long val = db.updateFields("chat", fields, fieldsValue, "chat_id=0 and from_cust_id=? and to_cust_id=?", whereInfo);
            return val != -1;
        }
    }

    public synchronized boolean deleteMeeting(long custId) {
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return true;
        String[] sArgs = {"" + custId};
        // Meeting messages are removed only when removing the meeting rows returned true. The
        // result reflects whichever delete ran last.
        boolean success = db.delete("meeting", "to_cust_id=?", sArgs);
        if (success) {
            return db.delete("meeting_msg", "to_cust_id=?", sArgs);
        }
        return success;
    }

    /**
     * Every contacts row with this cust_id gets the new status. The method returns true unless
     * updateFields throws, whether or not any row matched.
     */
    public synchronized boolean updateContactStatus(long id, int status) {
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return true;
        String[] fields = {"status_id"};
        String[] fieldsValue = {"" + status};
        String[] where = {"" + id};
        try {
            db.updateFields("contacts", fields, fieldsValue, "cust_id=?", where);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized boolean deleteChat(Chat chat) {
        if (chat.fromCustId > 0) {
            String[] whereInfo = {"" + chat.fromCustId, "" + chat.toCustId};
            SqlDatabase db = APP.getInstance().getDatabase();
            if (db == null) return true;
            // Removes the chat row, then its messages, but the messages only when the first delete
            // returned true. For one-to-one chats the chat row is matched with ownerId as
            // from_cust_id only, while messages are matched in both directions.
            boolean flag = db.delete("chat", "chat_id=? and to_cust_id=?", whereInfo);
            if (flag) {
                String[] whereInfoMsg = {"" + chat.fromCustId, "" + chat.toCustId};
                return db.delete("msg", "chat_id=? and to_cust_id=?", whereInfoMsg);
            }
            return flag;
        } else {
            String que = "chat_id=0 and from_cust_id=? and to_cust_id=?";
            String[] whereInfo = {"" + chat.ownerId, "" + chat.toCustId};
            SqlDatabase db = APP.getInstance().getDatabase();
            if (db == null) return true;
            boolean flag = db.delete("chat", que, whereInfo);
            if (flag) {
                String WHERE = "chat_id=0 AND ((from_cust_id=? and to_cust_id=?) or (from_cust_id=? and to_cust_id=?))";
                String[] whereInfoMsg = {
                        "" + chat.ownerId, "" + chat.toCustId,
                        "" + chat.toCustId, "" + chat.ownerId
                };
                return db.delete("msg", WHERE, whereInfoMsg);
            }
            return flag;
        }
    }

    /**
     * Targets one contacts row by its own _id and also writes cust_id, binding that phone contact
     * to a customer account.
     */
    public synchronized boolean updateContactStatusById(long id, long custId, int status) {
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return true;
        String[] fields = {"status_id", "cust_id"};
        String[] fieldsValue = {"" + status, "" + custId};
        String[] where = {"" + id};
        try {
            db.updateFields("contacts", fields, fieldsValue, "_id=?", where);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized boolean hasContactPhone(PhoneContactInfo info) {
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return true;
        // Removes every contacts row whose phone_no equals info.phone and returns delete's result.
        // A null phone becomes the text "null" in the argument.
        return db.delete("contacts", "phone_no=?", new String[] {"" + info.phone});
    }

    public synchronized boolean updateFriendInfo(FriendInfo info) {
        String[] fields = {"info"};
        String[] fieldsValue = {info.info};
        String[] whereInfo = {"" + info.custId};
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return true;
        // Writes the raw info text. getFriend parses it into infoJson, and saveChat reads a memo
        // from that JSON when it creates a one-to-one chat.
        long val = db.updateFields("friend", fields, fieldsValue, "cust_id=?", whereInfo);
        return val != -1;
    }

    public synchronized boolean deleteFace(long custId) {
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return true;
        // The parameter is matched against the face id column. getFace and getFaces call this to
        // drop packs that have no files.
        return db.delete("face", "id=?", new String[] {"" + custId});
    }

    /**
     * Not synchronized. Any failure is swallowed and true is always returned, so callers cannot
     * detect a failed language update.
     */
    public boolean updateFriendLang(FriendInfo info) {
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return true;
        String[] fields = {"from_lang", "to_lang"};
        String[] fieldsValue = {info.fromLang, info.toLang};
        String[] whereInfo = {"" + info.custId};
        try {
            db.updateFields("friend", fields, fieldsValue, "cust_id=?", whereInfo);
        } catch (Exception e) {
        }
        return true;
    }

    public synchronized boolean deleteMeetingChat(ChatMsg msg) {
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return true;
        // msg.chatId carries the meeting id, as getMeeting and getMeetings fill it. The meeting's
        // messages for that recipient go only after the meeting row delete returned true.
        String[] sArgs = {"" + msg.chatId, "" + msg.toCustId};
        boolean success = db.delete("meeting", "meeting_id=? and to_cust_id=?", sArgs);
        if (success) {
            return db.delete("meeting_msg", "meeting_id=? and to_cust_id=?", sArgs);
        }
        return success;
    }

    public synchronized boolean updateFriendStatus(int statusId, long custId1, long custId2) {
        String[] fields = {"status_id"};
        String[] fieldsValue = {"" + statusId};
        String[] whereInfo = {"" + custId1, "" + custId2};
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return false;
        try {
            long val = db.updateFields("friend", fields, fieldsValue, "cust_id=? and to_cust_id=?", whereInfo);
            if (val != -1) {
                // After the friend row is updated, contacts are kept in step: status 0 gives
                // contact status 1, status 1 gives 2, and any other value leaves contacts
                // untouched.
                if (statusId == 0) {
                    updateContactStatus(custId1, 1);
                } else if (statusId == 1) {
                    updateContactStatus(custId1, 2);
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized boolean deleteMoment(MomentsEntity moment) {
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return true;
        // moment.momentId is the row id given by saveMoment or read by getMoments.
        return db.delete("moments", "_id=?", new String[] {"" + moment.momentId});
    }

    public synchronized boolean updateFriendStatusById(FriendInfo info) {
        String[] fields = {"status_id"};
        String[] fieldsValue = {"" + info.statusId};
        String[] whereInfo = {"" + info.id};
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return false;
        try {
            // Same status mirroring as updateFriendStatus, but the friend row is found by its _id,
            // and the contact is found through info.custId.
            long val = db.updateFields("friend", fields, fieldsValue, "_id=?", whereInfo);
            if (val != -1) {
                if (info.statusId == 0) {
                    updateContactStatus(info.custId, 1);
                } else if (info.statusId == 1) {
                    updateContactStatus(info.custId, 2);
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized boolean deleteMsg(ChatMsg msg) {
        // The key used is chosen in order: local row id, then client_msg_id, then server msg_id.
        // For example, id 0 with msgNo 5 deletes where client_msg_id is 5. When none of them is
        // set, false is returned without touching the database.
        if (msg.id > 0) {
            String[] whereInfo = {"" + msg.id};
            SqlDatabase db = APP.getInstance().getDatabase();
            if (db == null) return true;
            return db.delete("msg", "_id=?", whereInfo);
        } else if (msg.msgNo > 0) {
            String[] whereInfo = {"" + msg.msgNo};
            SqlDatabase db = APP.getInstance().getDatabase();
            if (db == null) return true;
            return db.delete("msg", "client_msg_id=?", whereInfo);
        } else if (!TextUtils.isEmpty(msg.msgIdText)) {
            String[] whereInfo = {msg.msgIdText};
            SqlDatabase db = APP.getInstance().getDatabase();
            if (db == null) return true;
            return db.delete("msg", "msg_id=?", whereInfo);
        }
        return false;
    }

    public synchronized boolean updateFriendAuth(String custId, String auth) {
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return true;
        String[] fields = {"auth"};
        String[] fieldsValue = {auth};
        // Only a friend row with status_id 1 gets the new auth. Any other status is left alone,
        // and true is still returned.
        String[] whereInfo = {custId, "1"};
        try {
            db.updateFields("friend", fields, fieldsValue, "cust_id=? and status_id=?", whereInfo);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized boolean deleteTranslation(long id) {
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return true;
        String[] sArgs = {"" + id};
        // Removes the record, then its lines from translation_msg, the lines only when the first
        // delete returned true.
        boolean success = db.delete("translation", "_id=?", sArgs);
        if (success) {
            return db.delete("translation_msg", "translation_id=?", sArgs);
        }
        return success;
    }

    public synchronized boolean updateMeetingMsgContent(ChatMsg msg) {
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return true;
        try {
            // Matches on msg.id, which saveMeetingMsg sets. Meeting message lists built by
            // getMeetingMsgs leave id at its default.
            long val = db.updateFields("meeting_msg", new String[] {"content"}, new String[] {msg.content}, "_id=?", new String[] {"" + msg.id});
            return val != -1;
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized boolean deleteFriend(long id) {
        String[] sArgs = {"" + id};
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return true;
        // Matches the friend's own row _id, not cust_id. deleteFriendByCustId removes by customer
        // id and also resets the contact status.
        return db.delete("friend", "_id=?", sArgs);
    }

    public boolean updateMoment(MomentsEntity moment) {
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return true;
        // Rebuilds the whole JSON document from the entity, so any key not set here is lost.
        // Unlike saveMoment it stores reserved1 as upload_progress, which getMoments reads back
        // into reserved1. Not synchronized. A failure while building returns false, but the write
        // itself is outside the try.
        JsonBuilder json = new JsonBuilder();
        try {
            if (!TextUtils.isEmpty(moment.custId)) {
                json.putValue("cust_name", moment.custName);
                json.putValue("cust_id", moment.custId);
            }
            json.putValue("content", moment.content);
            json.putValue("info_key", moment.infoKey);
            json.putInt("type_id", moment.typeId);
            json.putInt("category_id", moment.categoryId);
            json.putInt("status_id", moment.statusId);
            json.putInt("upload_progress", moment.reserved1);
            json.putValue("url", moment.urlLink);
            json.putValue("url_title", moment.urlTitle);
            json.putValue("url_pic", moment.urlPic);
            JsonArray fileList = new JsonArray();
            for (int i = 0; i < moment.files.size(); i++) {
                MomentTag tag = moment.files.get(i);
                if (tag != null) {
                    fileList.addValue(tag.value);
                }
            }
            json.putValue("file", fileList);
            json.putValue("upload_key", moment.extras);
            json.putValue("video_path", moment.videoPath);
        } catch (Exception e) {
            return false;
        }
        String[] whereInfo = {"" + moment.momentId};
        long val = db.updateFields("moments", new String[] {"content"}, new String[] {json.toString()}, "_id=?", whereInfo);
        return val != -1;
    }

    public synchronized boolean deleteFriendByCustId(String custId) {
        String[] sArgs = {custId};
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return true;
        boolean success = db.delete("friend", "cust_id=?", sArgs);
        if (success) {
            // After removal the contact goes back to status 1, the value saveFriend uses for
            // anything other than statusId 1. custId is converted with TextUtil.toLongOrZero.
            updateContactStatus(TextUtil.toLongOrZero(custId), 1);
        }
        return success;
    }

    public synchronized boolean updateMsgSendStatus(ChatMsg msg) {
        String[] fields = {"send_status", "content"};
        // Found by server msg_id. Both send_status and content are written, so a content change
        // made after sending is stored together with the status.
        String[] fieldsValue = {"" + msg.sendStatus, msg.content};
        String[] whereInfo = {"" + msg.msgIdText};
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return true;
        long val = db.updateFields("msg", fields, fieldsValue, "msg_id=?", whereInfo);
        return val != -1;
    }

    public synchronized boolean deleteTranslationMsgs(long id) {
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return true;
        return db.delete("translation_msg", "translation_id=?", new String[] {"" + id});
    }

    public synchronized boolean updateMsgDownStatus(ChatMsg msg) {
        String[] fields = {"down_status"};
        String[] fieldsValue = {"" + msg.downStatus};
        // Updates only down_status, matched by server msg_id. loadChatMessages reads this column
        // back into downStatus.
        String[] whereInfo = {msg.msgIdText};
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return true;
        long val = db.updateFields("msg", fields, fieldsValue, "msg_id=?", whereInfo);
        return val != -1;
    }

    public synchronized ArrayList<Chat> getChatList(long customerId) {
        ArrayList<Chat> chatList = new ArrayList<Chat>();
        Chat chat;
        String selection = "select * from chat";
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return chatList;
        selection += " where to_cust_id=" + customerId;
        selection += " order by create_time desc";
        Cursor cursor = db.rawQuery(selection, null);
        if (cursor == null) return chatList;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            chat = new Chat();
            // Same column-to-field mapping as getChat: chat_id goes to fromCustId, _id to chatId,
            // from_cust_id to ownerId, draft to lastMsgTime, unread_count to type and type_id to
            // status.
            int fromCustIdIdx = cursor.getColumnIndex("chat_id");
            int idIdx = cursor.getColumnIndex("_id");
            int ownerIdx = cursor.getColumnIndex("from_cust_id");
            int nameIdx = cursor.getColumnIndex("chat_name");
            int imageIdx = cursor.getColumnIndex("content");
            int customerIdx = cursor.getColumnIndex("to_cust_id");
            int createTimeIdx = cursor.getColumnIndex("create_time");
            int updateTimeIdx = cursor.getColumnIndex("draft");
            int typeIdx = cursor.getColumnIndex("unread_count");
            int statusIdx = cursor.getColumnIndex("type_id");
            int infoIdx = cursor.getColumnIndex("info");
            chat.fromCustId = cursor.getLong(fromCustIdIdx);
            chat.chatId = cursor.getLong(idIdx);
            chat.ownerId = cursor.getLong(ownerIdx);
            // Skip chats started by the customer and by account 100003
            if (chat.ownerId == customerId || chat.ownerId == 100003L) {
                // The cursor must be advanced before continue; skipping this step would loop
                // forever on the same row.
                cursor.moveToNext();
                continue;
            }
            chat.name = cursor.getString(nameIdx);
            chat.avatarUrl = cursor.getString(imageIdx);
            chat.toCustId = cursor.getLong(customerIdx);
            chat.createTime = cursor.getLong(createTimeIdx);
            chat.lastMsgTime = cursor.getString(updateTimeIdx);
            chat.type = cursor.getInt(typeIdx);
            chat.status = cursor.getInt(statusIdx);
            chat.lastContent = cursor.getString(infoIdx);
            // info is parsed into extraJson, and an empty builder is used for a null or malformed
            // value, so saveChat can call extraJson.hasKey on any chat read here.
            if (chat.lastContent == null) {
                chat.extraJson = new JsonBuilder();
            } else {
                try {
                    chat.extraJson = new JsonBuilder(chat.lastContent);
                } catch (JSONException e) {
                    chat.extraJson = new JsonBuilder();
                }
            }
            chatList.add(chat);
            cursor.moveToNext();
        }
        cursor.close();
        return chatList;
    }

    /**
     * Not synchronized. It matches by client_msg_id, so it can update a message whose server
     * msg_id is not stored.
     */
    public boolean updateMsgSendStatusByClientId(ChatMsg msg) {
        String[] fields = {"send_status"};
        String[] fieldsValue = {"" + msg.sendStatus};
        String[] whereInfo = {"" + msg.msgNo};
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return true;
        long val = db.updateFields("msg", fields, fieldsValue, "client_msg_id=?", whereInfo);
        return val != -1;
    }

    public synchronized ArrayList<PhoneContactInfo> getContacts() {
        String selection = "select * from contacts";
        SqlDatabase db = APP.getInstance().getDatabase();
        ArrayList<PhoneContactInfo> list = new ArrayList<PhoneContactInfo>();
        if (db == null) return list;
        // Highest status_id first; for example contacts with status 2 come before 1, and 1 before
        // 0.
        selection += " order by status_id desc";
        PhoneContactInfo eachApply;
        Cursor cursor = db.rawQuery(selection, null);
        if (cursor == null) return list;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            eachApply = new PhoneContactInfo();
            int custIdIdx = cursor.getColumnIndex("cust_id");
            int statusIdx = cursor.getColumnIndex("status_id");
            int idIdx = cursor.getColumnIndex("_id");
            int phoneNameIdx = cursor.getColumnIndex("phone_name");
            int phoneNoIdx = cursor.getColumnIndex("phone_no");
            eachApply.statusId = cursor.getInt(statusIdx);
            eachApply.id = cursor.getLong(idIdx);
            eachApply.custId = cursor.getLong(custIdIdx);
            eachApply.phone = cursor.getString(phoneNoIdx);
            eachApply.name = cursor.getString(phoneNameIdx);
            list.add(eachApply);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    public synchronized boolean updateMsgUploadContent(ChatMsg msg) {
        String[] fields = {"send_status", "upload_content"};
        // Writes upload_content, which loadChatMessages and getMediaMsgs parse into extrasJson,
        // together with the send status, matched by server msg_id.
        String[] fieldsValue = {"" + msg.sendStatus, msg.secondContent};
        String[] whereInfo = {msg.msgIdText};
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return true;
        long val = db.updateFields("msg", fields, fieldsValue, "msg_id=?", whereInfo);
        return val != -1;
    }

    public synchronized ArrayList<DownEmojiModel> getFaces() {
        ArrayList<DownEmojiModel> list = new ArrayList<DownEmojiModel>();
        String selectSQL = "select * from face";
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return list;
        Cursor cursor = db.rawQuery(selectSQL, null);
        if (cursor == null) return list;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int idIdx = cursor.getColumnIndex("id");
            int contentIdx = cursor.getColumnIndex("content");
            try {
                DownEmojiModel emoji = DownEmojiModel.fromJson(new JsonBuilder(cursor.getString(contentIdx)));
                if (emoji != null) {
                    ArrayList<DownEmojiFileModel> files = emoji.files;
                    // Only packs with at least one file are returned, each with its id from the
                    // row. Empty packs are deleted during the scan, and rows that fail to parse
                    // are skipped.
                    if (files != null && files.size() != 0) {
                        emoji.id = cursor.getInt(idIdx);
                        list.add(emoji);
                    } else {
                        // Clean up invalid entry
                        deleteFace(cursor.getInt(idIdx));
                    }
                }
            } catch (Exception e) {
            }
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    public synchronized ArrayList<FriendInfo> getFriends() {
        ArrayList<FriendInfo> list = new ArrayList<FriendInfo>();
        // Lists only friends with status_id 1, newest create_time first, and unlike getFriend it
        // also reads languages and auth.
        String selectSQL = "select * from friend where status_id=1 order by create_time desc";
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return list;
        Cursor cursor = db.rawQuery(selectSQL, null);
        if (cursor == null) return list;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            FriendInfo eachFriend = new FriendInfo();
            int custIdIdx = cursor.getColumnIndex("cust_id");
            int idIdx = cursor.getColumnIndex("_id");
            int countryIdIdx = cursor.getColumnIndex("country_id");
            int typeIdIdx = cursor.getColumnIndex("type_id");
            int nameIdx = cursor.getColumnIndex("cust_name");
            int countryIdx = cursor.getColumnIndex("country");
            int fromLangIdx = cursor.getColumnIndex("from_lang");
            int toLangIdx = cursor.getColumnIndex("to_lang");
            int createTimeIdx = cursor.getColumnIndex("create_time");
            int authIdx = cursor.getColumnIndex("auth");
            int readStatusIdx = cursor.getColumnIndex("read_status");
            eachFriend.info = cursor.getString(cursor.getColumnIndex("info"));
            if (eachFriend.info == null) {
                eachFriend.infoJson = new JsonBuilder();
            } else {
                try {
                    eachFriend.infoJson = new JsonBuilder(eachFriend.info);
                } catch (JSONException e) {
                    eachFriend.infoJson = new JsonBuilder();
                }
            }
            eachFriend.readStatus = cursor.getInt(readStatusIdx);
            eachFriend.countryId = cursor.getInt(countryIdIdx);
            eachFriend.typeId = cursor.getInt(typeIdIdx);
            eachFriend.id = cursor.getLong(idIdx);
            eachFriend.custId = cursor.getLong(custIdIdx);
            eachFriend.custName = cursor.getString(nameIdx);
            eachFriend.country = cursor.getString(countryIdx);
            eachFriend.fromLang = cursor.getString(fromLangIdx);
            eachFriend.toLang = cursor.getString(toLangIdx);
            eachFriend.createTime = cursor.getLong(createTimeIdx);
            eachFriend.auth = cursor.getString(authIdx);
            list.add(eachFriend);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    public synchronized ArrayList<FriendInfo> getUnconfirmedFriends() {
        ArrayList<FriendInfo> list = new ArrayList<FriendInfo>();
        // Lists friends with status_id 0, newest first. readStatus and the language fields are not
        // read into the results.
        String selectSQL = "select * from friend where status_id=0 order by create_time desc";
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return list;
        Cursor cursor = db.rawQuery(selectSQL, null);
        if (cursor == null) return list;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            FriendInfo eachFriend = new FriendInfo();
            int custIdIdx = cursor.getColumnIndex("cust_id");
            int idIdx = cursor.getColumnIndex("_id");
            int countryIdIdx = cursor.getColumnIndex("country_id");
            int typeIdIdx = cursor.getColumnIndex("type_id");
            int nameIdx = cursor.getColumnIndex("cust_name");
            int countryIdx = cursor.getColumnIndex("country");
            int createTimeIdx = cursor.getColumnIndex("create_time");
            int authIdx = cursor.getColumnIndex("auth");
            eachFriend.info = cursor.getString(cursor.getColumnIndex("info"));
            if (eachFriend.info == null) {
                eachFriend.infoJson = new JsonBuilder();
            } else {
                try {
                    eachFriend.infoJson = new JsonBuilder(eachFriend.info);
                } catch (JSONException e) {
                    eachFriend.infoJson = new JsonBuilder();
                }
            }
            eachFriend.countryId = cursor.getInt(countryIdIdx);
            eachFriend.typeId = cursor.getInt(typeIdIdx);
            eachFriend.id = cursor.getLong(idIdx);
            eachFriend.custId = cursor.getLong(custIdIdx);
            eachFriend.custName = cursor.getString(nameIdx);
            eachFriend.country = cursor.getString(countryIdx);
            eachFriend.createTime = cursor.getLong(createTimeIdx);
            eachFriend.auth = cursor.getString(authIdx);
            list.add(eachFriend);
            cursor.moveToNext();
        }
        cursor.close();
        // Reading has a side effect: with no where clause, every friend row, not only those
        // listed, gets read_status 1 after the list is built. Errors are swallowed.
        String[] fields = {"read_status"};
        String[] fieldsValue = {"1"};
        try {
            db.updateFields("friend", fields, fieldsValue, null, null);
        } catch (Exception e) {
        }
        return list;
    }

    public synchronized ArrayList<ResourceItem> getGifFaces() {
        ArrayList<ResourceItem> list = new ArrayList<ResourceItem>();
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return list;
        // Each row is one sticker file name in content, kept per current customer and listed in
        // insertion order.
        String selectSQL = "select * from gif_face where cust_id=" + APP.getInstance().getCustId() + " order by _id";
        Cursor cursor = db.rawQuery(selectSQL, null);
        if (cursor == null) return list;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ResourceItem face = new ResourceItem();
            int idIdx = cursor.getColumnIndex("_id");
            int contentIdx = cursor.getColumnIndex("content");
            face.id = cursor.getLong(idIdx);
            face.name = cursor.getString(contentIdx);
            list.add(face);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Whether the current customer already keeps a sticker file of this name.
     */
    public synchronized boolean hasGifFace(String name) {
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return false;
        boolean exists = false;
        Cursor cursor = db.query("gif_face", null, "cust_id=? and content=?",
                new String[] {APP.getInstance().getCustId(), name}, null, null, null);
        if (cursor != null) {
            exists = cursor.getCount() > 0;
            cursor.close();
        }
        return exists;
    }

    /**
     * Adds a sticker (its file name) for the current customer; item.id receives the row id.
     */
    public synchronized boolean saveGifFace(ResourceItem item) {
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return false;
        ContentValues values = new ContentValues();
        values.put("cust_id", APP.getInstance().getCustId());
        putNullableString(values, "content", item.name);
        item.id = db.insert("gif_face", values);
        return item.id != -1;
    }

    /**
     * Removes one sticker by row id as given by getGifFaces or saveGifFace.
     */
    public synchronized boolean deleteGifFace(long id) {
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return true;
        return db.delete("gif_face", "_id=?", new String[] {"" + id});
    }

    /**
     * Every meeting for one recipient, newest row first. meeting_id is placed in chatId, the field
     * deleteMeetingChat reads.
     */
    public synchronized ArrayList<ChatMsg> getMeetings(long customerId) {
        ArrayList<ChatMsg> list = new ArrayList<ChatMsg>();
        String selectSQL = "select * from meeting";
        ChatMsg eachMsg;
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return list;
        selectSQL += " where to_cust_id=" + customerId;
        selectSQL += " order by _id desc";
        Cursor cursor = db.rawQuery(selectSQL, null);
        if (cursor == null) return list;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            eachMsg = new ChatMsg();
            int idIdx = cursor.getColumnIndex("_id");
            int chatIdIdx = cursor.getColumnIndex("meeting_id");
            int createTimeIdx = cursor.getColumnIndex("create_time");
            int fromCustIdIdx = cursor.getColumnIndex("from_cust_id");
            int toCustIdIdx = cursor.getColumnIndex("to_cust_id");
            int contentIdx = cursor.getColumnIndex("content");
            int fromCustNameIdx = cursor.getColumnIndex("from_cust_name");
            eachMsg.id = cursor.getInt(idIdx);
            eachMsg.chatId = cursor.getLong(chatIdIdx);
            eachMsg.msgTime = cursor.getLong(createTimeIdx);
            eachMsg.fromCustId = cursor.getLong(fromCustIdIdx);
            eachMsg.toCustId = cursor.getLong(toCustIdIdx);
            eachMsg.content = cursor.getString(contentIdx);
            eachMsg.fromCustName = cursor.getString(fromCustNameIdx);
            if (eachMsg.content == null) {
                eachMsg.contentJson = new JsonBuilder();
            } else {
                try {
                    eachMsg.contentJson = new JsonBuilder(eachMsg.content);
                } catch (JSONException e) {
                    eachMsg.contentJson = new JsonBuilder();
                }
            }
            list.add(eachMsg);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    public synchronized ArrayList<MomentsEntity> getMoments() {
        String selectSQL = "select * from moments";
        SqlDatabase db = APP.getInstance().getDatabase();
        // Unlike the other list readers, this returns null rather than an empty list when the
        // database or cursor is missing, so callers have to check for null.
        if (db == null) return null;
        selectSQL += " where cust_id=" + APP.getInstance().getCustId();
        selectSQL += " order by _id desc";
        Cursor cursor = db.rawQuery(selectSQL, null);
        if (cursor == null) return null;
        ArrayList<MomentsEntity> list = new ArrayList<MomentsEntity>();
        MomentsEntity moment;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            moment = new MomentsEntity();
            int idIdx = cursor.getColumnIndex("_id");
            int contentIdx = cursor.getColumnIndex("content");

            moment.momentId = cursor.getLong(idIdx);
            String content = cursor.getString(contentIdx);
            JsonBuilder json = null;
            try {
                json = new JsonBuilder(content);
            } catch (JSONException e) {
            }
            // A row whose content does not parse is left out of the result instead of appearing as
            // a blank entry.
            if (json != null) {
                moment.custId = json.optStringValue("cust_id");
                moment.custName = json.optStringValue("cust_name");
                // Moments saved without cust_id are shown as the current customer, using the name
                // from APP.getCurrentActivity.
                if (TextUtils.isEmpty(moment.custId)) {
                    moment.custId = APP.getInstance().getCustId();
                    moment.custName = APP.getCurrentActivity.getUserName();
                }
                moment.content = json.optStringValue("content");
                moment.urlLink = json.optStringValue("url");
                moment.urlTitle = json.optStringValue("url_title");
                moment.urlPic = json.optStringValue("url_pic");
                moment.infoKey = json.optStringValue("info_key");
                moment.typeId = json.optIntValue("type_id");
                moment.categoryId = json.optIntValue("category_id");
                moment.statusId = json.optIntValue("status_id");
                moment.reserved1 = json.optIntValue("upload_progress");
                JsonArray fileList = json.optArray("file");
                ArrayList<MomentTag> tags = new ArrayList<MomentTag>();
                if (fileList != null) {
                    for (int i = 0; i < fileList.count(); i++) {
                        MomentTag tag = new MomentTag();
                        // Each stored file string fills both label and value.
                        tag.label = fileList.optStringAt(i);
                        tag.value = fileList.optStringAt(i);
                        tags.add(tag);
                    }
                }
                moment.files = tags;
                moment.extras = json.optArray("upload_key");
                moment.videoPath = json.optStringValue("video_path");
                // extraText and creationDate are not stored. creationDate is the time of loading.
                moment.extraText = "";
                moment.creationDate = ScreenUtils.getCurrentTimeSeconds();
                list.add(moment);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    public synchronized ArrayList<PhoneContactInfo> getUnregisteredContacts() {
        String selection = "select * from contacts";
        SqlDatabase db = APP.getInstance().getDatabase();
        ArrayList<PhoneContactInfo> list = new ArrayList<PhoneContactInfo>();
        if (db == null) return list;
        selection += " where status_id=0";
        selection += " order by status_id";
        PhoneContactInfo eachApply;
        Cursor cursor = db.rawQuery(selection, null);
        if (cursor == null) return list;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            eachApply = new PhoneContactInfo();
            int custIdIdx = cursor.getColumnIndex("cust_id");
            int statusIdx = cursor.getColumnIndex("status_id");
            int idIdx = cursor.getColumnIndex("_id");
            int phoneNameIdx = cursor.getColumnIndex("phone_name");
            int phoneNoIdx = cursor.getColumnIndex("phone_no");
            eachApply.statusId = cursor.getInt(statusIdx);
            eachApply.id = cursor.getLong(idIdx);
            eachApply.custId = cursor.getLong(custIdIdx);
            eachApply.phone = cursor.getString(phoneNoIdx);
            eachApply.name = cursor.getString(phoneNameIdx);
            list.add(eachApply);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    public synchronized ArrayList<ChatMsg> getMediaMsgs(long id, long fromCustId, long toCustId) {
        ArrayList<ChatMsg> msgList = new ArrayList<ChatMsg>();
        String WHERE;
        ChatMsg msg;
        // Only messages of type 2 or 5 are read, ordered through queryOrdered by _id. Unlike
        // loadChatMessages there is no paging, no reversing and no divider entries. Id 0 filters
        // one-to-one rows by the two customer ids; otherwise group rows are filtered by chat id
        // and recipient.
        if (id == 0) {
            WHERE = " chat_id=0 AND type IN(2,5) AND ((from_cust_id=" + fromCustId
                    + " AND to_cust_id=" + toCustId + ") || (from_cust_id=" + toCustId
                    + " AND to_cust_id=" + fromCustId + "))";
        } else {
            WHERE = " chat_id=" + id + " AND to_cust_id=" + toCustId + " AND type IN(2,5) ";
        }
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return msgList;
        Cursor cursor = db.queryOrdered("msg", "_id", WHERE, null);
        if (cursor == null) return msgList;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            msg = new ChatMsg();
            int idIdxNew = cursor.getColumnIndex("_id");
            int clientMsgIdIdxNew = cursor.getColumnIndex("client_msg_id");
            int typeIdxNew = cursor.getColumnIndex("type");
            int msgIdIdxNew = cursor.getColumnIndex("msg_id");
            int createTimeIdxNew = cursor.getColumnIndex("create_time");
            int chatIdIdxNew = cursor.getColumnIndex("chat_id");
            int fromCustIdIdxNew = cursor.getColumnIndex("from_cust_id");
            int toCustIdIdxNew = cursor.getColumnIndex("to_cust_id");
            int contentIdxNew = cursor.getColumnIndex("content");
            int sendStatusIdxNew = cursor.getColumnIndex("send_status");
            int fromCustNameIdxNew = cursor.getColumnIndex("from_cust_name");
            int downStatusIdxNew = cursor.getColumnIndex("down_status");
            int readStatusIdxNew = cursor.getColumnIndex("read_status");
            int secondContentIdxNew = cursor.getColumnIndex("upload_content");
            msg.id = cursor.getInt(idIdxNew);
            msg.msgNo = cursor.getLong(clientMsgIdIdxNew);
            msg.type = cursor.getInt(typeIdxNew);
            msg.msgIdText = cursor.getString(msgIdIdxNew);
            msg.msgTime = cursor.getLong(createTimeIdxNew);
            msg.chatId = cursor.getLong(chatIdIdxNew);
            msg.fromCustId = cursor.getLong(fromCustIdIdxNew);
            msg.toCustId = cursor.getLong(toCustIdIdxNew);
            msg.content = cursor.getString(contentIdxNew);
            msg.sendStatus = cursor.getInt(sendStatusIdxNew);
            msg.fromCustName = cursor.getString(fromCustNameIdxNew);
            msg.downStatus = cursor.getInt(downStatusIdxNew);
            msg.readStatus = cursor.getInt(readStatusIdxNew);
            msg.secondContent = cursor.getString(secondContentIdxNew);
            if (msg.content == null) {
                msg.contentJson = new JsonBuilder();
            } else {
                try {
                    msg.contentJson = new JsonBuilder(msg.content);
                } catch (JSONException e) {
                    msg.contentJson = new JsonBuilder();
                }
            }
            if (msg.secondContent == null) {
                msg.extrasJson = new JsonBuilder();
            } else {
                try {
                    msg.extrasJson = new JsonBuilder(msg.secondContent);
                } catch (JSONException e) {
                    msg.extrasJson = new JsonBuilder();
                }
            }
            msgList.add(msg);
            cursor.moveToNext();
        }
        cursor.close();
        return msgList;
    }

    public synchronized Chat getChat(long fromCustId, long customer1, long customer2) {
        // A Chat is always returned, never null, blank when nothing matched or no database exists.
        // With fromCustId above zero the group row is found by chat_id and customer2, and
        // customer1 is not consulted. Otherwise the one-to-one row is found with customer1 as
        // from_cust_id. If several rows match, the last one read wins.
        Chat chat = new Chat();
        String selection = "select * from chat";
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return chat;
        Cursor cursor;
        if (fromCustId > 0) {
            selection += " where chat_id=" + fromCustId + " and to_cust_id=" + customer2;
            cursor = db.rawQuery(selection, null);
        } else {
            selection += " where chat_id=0 and from_cust_id=" + customer1 + " and to_cust_id=" + customer2;
            cursor = db.rawQuery(selection, null);
        }
        if (cursor == null) {
            return chat;
        } else {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int fromCustIdIdx = cursor.getColumnIndex("chat_id");
                int idIdx = cursor.getColumnIndex("_id");
                int ownerIdx = cursor.getColumnIndex("from_cust_id");
                int nameIdx = cursor.getColumnIndex("chat_name");
                int imageIdx = cursor.getColumnIndex("content");
                int customerIdx = cursor.getColumnIndex("to_cust_id");
                int createTimeIdx = cursor.getColumnIndex("create_time");
                int updateTimeIdx = cursor.getColumnIndex("draft");
                int typeIdx = cursor.getColumnIndex("unread_count");
                int statusIdx = cursor.getColumnIndex("type_id");
                int infoIdx = cursor.getColumnIndex("info");

                chat.fromCustId = cursor.getLong(fromCustIdIdx);
                chat.chatId = cursor.getLong(idIdx);
                chat.ownerId = cursor.getLong(ownerIdx);
                chat.name = cursor.getString(nameIdx);
                chat.avatarUrl = cursor.getString(imageIdx);
                chat.toCustId = cursor.getLong(customerIdx);
                chat.createTime = cursor.getLong(createTimeIdx);
                chat.lastMsgTime = cursor.getString(updateTimeIdx);
                chat.type = cursor.getInt(typeIdx);
                chat.status = cursor.getInt(statusIdx);
                chat.lastContent = cursor.getString(infoIdx);
                if (chat.lastContent == null) {
                    chat.extraJson = new JsonBuilder();
                } else {
                    try {
                        chat.extraJson = new JsonBuilder(chat.lastContent);
                    } catch (JSONException e) {
                        chat.extraJson = new JsonBuilder();
                    }
                }
                cursor.moveToNext();
            }
            cursor.close();
            return chat;
        }
    }

    // ---- Older screens: converted video path, pinned notices, likes ----

    /** Records where the converted video of a not yet sent moment (by local row id) lies. */
    public synchronized boolean updateVideoPath(long localId, String videoPath) {
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return false;
        Cursor cursor = db.rawQuery("select content from moments where _id=?", new String[] {"" + localId});
        if (cursor == null) return false;
        String content = null;
        // The stored JSON is patched instead of rebuilt, so every other key written by saveMoment
        // or updateMoment survives. A missing row, null content or text that does not parse gives
        // false.
        if (cursor.moveToFirst()) {
            content = cursor.getString(0);
        }
        cursor.close();
        if (content == null) return false;
        try {
            JsonBuilder json = new JsonBuilder(content);
            json.putValue("video_path", videoPath);
            return db.updateFields("moments", new String[] {"content"}, new String[] {json.toString()},
                    "_id=?", new String[] {"" + localId}) != -1;
        } catch (JSONException e) {
            return false;
        }
    }

    /** The pinned notices kept for this customer, newest first. */
    public synchronized ArrayList<EliteTopMsg> getTopMsgs(long custId) {
        ArrayList<EliteTopMsg> list = new ArrayList<EliteTopMsg>();
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return list;
        Cursor cursor = db.rawQuery("select * from top_msg where cust_id=? order by update_time desc",
                new String[] {"" + custId});
        if (cursor == null) return list;
        // Starting from before the first row, moveToNext visits every row, and the loop stops once
        // it returns false. getColumnIndexOrThrow throws IllegalArgumentException for a missing
        // column, and that exception is not caught here.
        while (cursor.moveToNext()) {
            EliteTopMsg msg = new EliteTopMsg();
            msg.topMsgId = cursor.getLong(cursor.getColumnIndexOrThrow("top_msg_id"));
            msg.fromCustId = cursor.getLong(cursor.getColumnIndexOrThrow("from_cust_id"));
            msg.nickname = cursor.getString(cursor.getColumnIndexOrThrow("nickname"));
            msg.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            msg.content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
            msg.extraData = cursor.getString(cursor.getColumnIndexOrThrow("extra_data"));
            msg.startTime = cursor.getLong(cursor.getColumnIndexOrThrow("start_time"));
            msg.endTime = cursor.getLong(cursor.getColumnIndexOrThrow("end_time"));
            msg.createTime = cursor.getLong(cursor.getColumnIndexOrThrow("create_time"));
            msg.updateTime = cursor.getLong(cursor.getColumnIndexOrThrow("update_time"));
            msg.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            msg.topType = cursor.getInt(cursor.getColumnIndexOrThrow("top_type"));
            list.add(msg);
        }
        cursor.close();
        return list;
    }

    /** Removes one pinned notice of the signed-in customer (by its notice id). */
    public synchronized boolean deleteTopMsg(EliteTopMsg msg) {
        SqlDatabase db = APP.getInstance().getDatabase();
        // A null notice returns false without a query. The current customer's id is part of the
        // match, so notices stored for other customers stay.
        if (db == null || msg == null) return false;
        return db.delete("top_msg", "cust_id=? and top_msg_id=?",
                new String[] {APP.getInstance().getCustId(), "" + msg.topMsgId});
    }

    /** The customers who liked the signed-in one, latest like first. */
    public synchronized ArrayList<LikeCustInfo> getLikeCustList() {
        ArrayList<LikeCustInfo> list = new ArrayList<LikeCustInfo>();
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return list;
        // Likes received by the current customer, matched on liked_cust_id with a bound argument,
        // newest like_time first.
        Cursor cursor = db.rawQuery("select * from like_cust where liked_cust_id=? order by like_time desc",
                new String[] {APP.getInstance().getCustId()});
        if (cursor == null) return list;
        while (cursor.moveToNext()) {
            LikeCustInfo info = new LikeCustInfo();
            info.custId = cursor.getLong(cursor.getColumnIndexOrThrow("cust_id"));
            info.nickname = cursor.getString(cursor.getColumnIndexOrThrow("nickname"));
            info.likedCustId = cursor.getLong(cursor.getColumnIndexOrThrow("liked_cust_id"));
            info.avatar = cursor.getString(cursor.getColumnIndexOrThrow("avatar"));
            info.likeType = cursor.getInt(cursor.getColumnIndexOrThrow("like_type"));
            info.likeTime = cursor.getLong(cursor.getColumnIndexOrThrow("like_time"));
            info.likeStatus = cursor.getInt(cursor.getColumnIndexOrThrow("like_status"));
            list.add(info);
        }
        cursor.close();
        return list;
    }

    /** Removes one received like (by who liked and when). */
    public synchronized boolean deleteLikeCust(LikeCustInfo info) {
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null || info == null) return false;
        // like_time is part of the key, so when one customer has several likes stored only the one
        // at that exact time is removed.
        return db.delete("like_cust", "liked_cust_id=? and cust_id=? and like_time=?",
                new String[] {APP.getInstance().getCustId(), "" + info.custId, "" + info.likeTime});
    }

    /** Removes every like the signed-in customer has received. */
    public synchronized boolean clearLikeCust() {
        SqlDatabase db = APP.getInstance().getDatabase();
        if (db == null) return false;
        // Returns false when there is no database, unlike clearChatsAndMsgs, which reports true in
        // that case.
        return db.delete("like_cust", "liked_cust_id=?", new String[] {APP.getInstance().getCustId()});
    }
}
