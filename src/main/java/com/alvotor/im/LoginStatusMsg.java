/*
 * Parses the login reply, whose layout matches the kicked notice: login type at 16, customer id at
 * 17 to 24, status code at 25 to 28.
 */
package com.alvotor.im;

import java.nio.ByteOrder;

public class LoginStatusMsg extends Msg {
    public byte login_type;
    public long from_cust_id;
    public int status_code;

    @Override
    public void Get(byte[] bytes) {
        super.Get(bytes);

        login_type = bytes[16];
        // 小机字节序↔ JAVA(大机字节序）
        msg_no = ByteCodec.readLong(bytes, 6, ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN);
        from_cust_id = ByteCodec.readLong(bytes, 17, ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN);
        status_code = ByteCodec.readInt(bytes, 25, ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN);
    }
}
