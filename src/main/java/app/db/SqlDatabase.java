package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

/**
 * The local store ChatDao works on: one SQLite file per signed-in customer with the tables of
 * chats, messages, friends, phone contacts, emoji packs, stickers, meetings, translation records
 * and moment drafts. Every table but face has an autoincrement _id; times are in seconds except
 * client_msg_id (msgNo, milliseconds).
 */
public class SqlDatabase extends SQLiteOpenHelper {

    public static final int VERSION = 1;

    public SqlDatabase(Context context, String name) {
        super(context, name, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE msg (_id INTEGER PRIMARY KEY AUTOINCREMENT, chat_id INTEGER, from_cust_id INTEGER,"
                + " to_cust_id INTEGER, type INTEGER, create_time INTEGER, client_msg_id INTEGER, read_status INTEGER,"
                + " down_status INTEGER, send_status INTEGER, from_cust_name TEXT, content TEXT, msg_id TEXT, upload_content TEXT)");
        db.execSQL("CREATE INDEX msg_msg_id ON msg (msg_id)");
        db.execSQL("CREATE INDEX msg_chat ON msg (chat_id, from_cust_id, to_cust_id)");
        db.execSQL("CREATE TABLE chat (_id INTEGER PRIMARY KEY AUTOINCREMENT, chat_id INTEGER, from_cust_id INTEGER,"
                + " to_cust_id INTEGER, create_time INTEGER, client_msg_id INTEGER, unread_count INTEGER, type_id INTEGER,"
                + " chat_name TEXT, content TEXT, info TEXT, draft TEXT)");
        db.execSQL("CREATE TABLE friend (_id INTEGER PRIMARY KEY AUTOINCREMENT, cust_id INTEGER, to_cust_id INTEGER, country_id INTEGER,"
                + " type_id INTEGER, create_time INTEGER, status_id INTEGER, read_status INTEGER, cust_name TEXT, info TEXT,"
                + " country TEXT, from_lang TEXT, to_lang TEXT, auth TEXT)");
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, cust_id INTEGER, status_id INTEGER,"
                + " phone_name TEXT, phone_no TEXT)");
        db.execSQL("CREATE TABLE face (id INTEGER PRIMARY KEY, content TEXT)");
        db.execSQL("CREATE TABLE gif_face (_id INTEGER PRIMARY KEY AUTOINCREMENT, cust_id INTEGER, content TEXT)");
        db.execSQL("CREATE TABLE meeting (_id INTEGER PRIMARY KEY AUTOINCREMENT, meeting_id INTEGER, from_cust_id INTEGER,"
                + " to_cust_id INTEGER, create_time INTEGER, from_cust_name TEXT, content TEXT)");
        db.execSQL("CREATE TABLE meeting_msg (_id INTEGER PRIMARY KEY AUTOINCREMENT, meeting_id INTEGER, from_cust_id INTEGER,"
                + " to_cust_id INTEGER, from_cust_name TEXT, content TEXT)");
        db.execSQL("CREATE TABLE translation (_id INTEGER PRIMARY KEY AUTOINCREMENT, type_id INTEGER, create_time INTEGER,"
                + " chat_id TEXT, from_lang TEXT, to_lang TEXT)");
        db.execSQL("CREATE TABLE translation_msg (_id INTEGER PRIMARY KEY AUTOINCREMENT, translation_id INTEGER, content TEXT)");
        db.execSQL("CREATE TABLE moments (_id INTEGER PRIMARY KEY AUTOINCREMENT, cust_id INTEGER, content TEXT)");
        // Pinned notices and received likes, read by the older talk list and likes screens.
        db.execSQL("CREATE TABLE top_msg (_id INTEGER PRIMARY KEY AUTOINCREMENT, cust_id INTEGER, top_msg_id INTEGER,"
                + " from_cust_id INTEGER, nickname TEXT, title TEXT, content TEXT, extra_data TEXT, start_time INTEGER,"
                + " end_time INTEGER, create_time INTEGER, update_time INTEGER, status INTEGER, top_type INTEGER)");
        db.execSQL("CREATE TABLE like_cust (_id INTEGER PRIMARY KEY AUTOINCREMENT, cust_id INTEGER, nickname TEXT,"
                + " liked_cust_id INTEGER, avatar TEXT, like_type INTEGER, like_time INTEGER, like_status INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * One page of table rows matching where, newest first by orderCol.
     */
    public Cursor queryPage(int limit, int offset, String table, String orderCol, String where) {
        return getReadableDatabase().query(table, null, where, null, null, null, orderCol + " DESC",
                offset + "," + limit);
    }

    /**
     * All rows matching where, oldest first by orderCol.
     */
    public Cursor queryOrdered(String table, String orderCol, String where, String[] args) {
        return getReadableDatabase().query(table, null, where, args, null, null, orderCol + " ASC");
    }

    public Cursor rawQuery(String sql, String[] args) {
        return getReadableDatabase().rawQuery(sql, args);
    }

    public Cursor query(String table, String[] columns, String selection, String[] args, String groupBy,
                        String having, String orderBy) {
        return getReadableDatabase().query(table, columns, selection, args, groupBy, having, orderBy);
    }

    /**
     * Returns the new row id, or -1 when the insert failed.
     */
    public long insert(String table, ContentValues values) {
        return getWritableDatabase().insert(table, null, values);
    }

    /**
     * Sets each of columns to the value at the same index (null stays SQL NULL) on the rows
     * matching where. Returns the number of rows changed, or -1 on failure.
     */
    public long updateFields(String table, String[] columns, String[] values, String where, String[] args) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < columns.length; i++) {
            cv.put(columns[i], values[i]);
        }
        try {
            return getWritableDatabase().update(table, cv, TextUtils.isEmpty(where) ? null : where, args);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public boolean updateValues(String table, ContentValues values, String where, String[] args) {
        try {
            getWritableDatabase().update(table, values, where, args);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * True when the statement ran, whether or not a row matched.
     */
    public boolean delete(String table, String where, String[] args) {
        try {
            getWritableDatabase().delete(table, where, args);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
