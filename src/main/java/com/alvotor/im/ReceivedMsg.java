/*
 * Parses an incoming chat message. It reads fixed fields at 16 to 60 (chat type, time, chat id,
 * sender, recipient, message id, content length), then content_len bytes of UTF-8 content starting
 * at 61.
 */
package com.alvotor.im;

import java.nio.ByteOrder;
import java.util.Arrays;

public class ReceivedMsg extends Msg {
    public byte chat_type;
    public long msg_time;
    public long chat_id;
    public long from_cust_id;
    public long to_cust_id;
    public int content_len;
    public String content;

    @Override
    public void Get( byte[] bytes ) {
        super.Get(bytes);

        chat_type = bytes[16];
        // 小机字节序↔ JAVA(大机字节序）
        msg_no = ByteCodec.readLong(bytes, 6, ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN);
        msg_time = ByteCodec.readLong(bytes, 17, ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN);
        chat_id = ByteCodec.readLong(bytes, 25, ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN);
        from_cust_id = ByteCodec.readLong(bytes, 33, ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN);
        to_cust_id = ByteCodec.readLong(bytes, 41, ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN);
        msg_id = ByteCodec.readLong(bytes, 49, ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN);
        content_len = ByteCodec.readInt(bytes, 57, ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN);
        // Content stays null when the declared length is zero or negative or runs past the array.
        // For example, a 70-byte array allows at most 9 content bytes.
        if (content_len <=0 || content_len > bytes.length - 61)
            return;
        content = ByteCodec.fromUtf8(Arrays.copyOfRange(bytes, 61, 61 + content_len));
    }
}
