/*
 * Serializes an outgoing chat message whose size depends on its content. GetBytes measures the
 * UTF-8 content and sizes the buffer from SENT_BASE_SIZE, then sets length. It writes the header,
 * chat and login types, auth, expiry, time, the three ids and the content, then appends the
 * checksum and the tail.
 */
package com.alvotor.im;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

public class SentMsg extends Msg{
    public byte chat_type;
    public byte login_type = DEFAULT_LOGIN_TYPE;
    public String login_auth;
    public long msg_time;
    public long chat_id;
    public long from_cust_id;
    public long to_cust_id;
    public int content_len;
    public String content;

    /**
     * NO_EXPIRE (-1) is written unless the caller sets another expiry.
     */
    public int msg_expire_time = NO_EXPIRE;

    public SentMsg(){
        msg_type = TYPE_SENT;
        // Stored in seconds, not milliseconds: the millisecond clock is divided by 1000 and
        // narrowed to int.
        msg_time = (int)(Calendar.getInstance().getTimeInMillis() / 1000);
    }

    public byte[] GetBytes() {
        // The buffer is sized and filled with UTF-8, so both give
        // the same byte count. A null content throws here, outside the try.
        int content_bytes_len = content.getBytes(StandardCharsets.UTF_8).length;
        // Content "hi" is 2 bytes, so b_len is 97 and length is 81. The auth must encode to 32
        // bytes for the fields to fill this buffer exactly.
        int b_len = SENT_BASE_SIZE + content_bytes_len;
        length = b_len - 16;
        byte bytes[] = new byte[b_len];

        ByteBuffer b = ByteBuffer.allocate(b_len).order(ByteOrder.BIG_ENDIAN);
        b.put(head);
        b.putInt(length);
        b.put(version);
        b.putLong(msg_no);
        b.putShort(msg_type);
        b.put(chat_type);
        b.put(login_type);
        byte[] login_auth_bytes;
        try {
            login_auth_bytes = ByteCodec.toUtf8Bytes(login_auth);
            b.put(login_auth_bytes);
        } catch (Exception e) {
            // A null auth throws inside the encoding, and the method returns null.
            return null;
        }
        b.putInt(msg_expire_time);
        b.putLong(msg_time);
        b.putLong(chat_id);
        b.putLong(from_cust_id);
        b.putLong(to_cust_id);
        byte [] content_bytes;
        try {
            content_bytes = ByteCodec.toUtf8Bytes(content);
        } catch (Exception e) {
            return null;
        }
        content_len = content_bytes.length;
        b.putInt(content_len);
        b.put(content_bytes);

        checksum = computeChecksum(b.array(), 16, b.position());
        b.putInt(checksum);

        b.put(tail);
        b.position(0);
        b.get(bytes);

        return bytes;
    }
}
