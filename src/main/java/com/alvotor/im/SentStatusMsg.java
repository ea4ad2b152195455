/*
 * Parses the server's reply to a sent message. After the base header it reads the chat type at 16
 * and the login type at 17. Then come the chat, sender and recipient ids at 18, 26 and 34, the
 * status code at 42, and the message time at 46 to 53.
 */
package com.alvotor.im;

import java.nio.ByteOrder;

public class SentStatusMsg extends Msg{
    public byte chat_type;
    public byte login_type;
    public long chat_id;
    public long from_cust_id;
    public long to_cust_id;
    public long msg_time;
    public int status_code;

    @Override
    public void Get(byte[] bytes) {
        super.Get(bytes);

        chat_type = bytes[16];
        login_type = bytes[17];
        // 小机字节序↔ JAVA(大机字节序）
        msg_no = ByteCodec.readLong(bytes, 6, ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN);
        chat_id = ByteCodec.readLong(bytes, 18, ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN);
        from_cust_id = ByteCodec.readLong(bytes, 26, ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN);
        to_cust_id = ByteCodec.readLong(bytes, 34, ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN);
        status_code = ByteCodec.readInt(bytes, 42, ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN);
        msg_time = ByteCodec.readLong(bytes, 46, ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN);
    }
}
