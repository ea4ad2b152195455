/*
 * Builds and parses the 62-byte heartbeat packet. The constructor fixes length and type, GetBytes
 * writes every field big-endian with a checksum over the bytes from 16 on, and Get reads the same
 * offsets back.
 */
package com.alvotor.im;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class HeartbeatMsg extends Msg{
    public byte login_type = DEFAULT_LOGIN_TYPE;
    public long from_cust_id;
    public String login_auth;

    public HeartbeatMsg (){
        // The length field counts 46 bytes: the 62-byte packet minus the 16 header bytes.
        length = HEARTBEAT_PACKET_SIZE - 16;
        msg_type = TYPE_HEART_BAET;
    }

    @Override
    public void Get(byte[] bytes) {
        super.Get(bytes);

        login_type = bytes[16];
        msg_no = ByteCodec.readLong(bytes, 6, ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN);
        from_cust_id = ByteCodec.readLong(bytes, 17, ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN);
        // Decodes exactly the 32 bytes at 25 to 56, so any zero bytes there become NUL characters
        // in the string.
        login_auth = ByteCodec.fromUtf8(Arrays.copyOfRange(bytes, 25, 57));
    }

    public byte[] GetBytes(){

        if (login_auth == null)
            return null;

        byte bytes[] = new byte[HEARTBEAT_PACKET_SIZE];

        ByteBuffer b = ByteBuffer.allocate(HEARTBEAT_PACKET_SIZE).order(ByteOrder.BIG_ENDIAN);
        b.put(head);
        b.putInt(length);
        b.put(version);
        b.putLong(msg_no);
        b.putShort(msg_type);
        b.put(login_type);
        b.putLong(from_cust_id);
        byte[] login_auth_bytes;
        try {
            login_auth_bytes = ByteCodec.toUtf8Bytes(login_auth);
            b.put(login_auth_bytes);
        } catch (Exception e) {
            return null;
        }

        // The checksum follows the auth bytes directly, so it lands at 57 and the tail at 61 only
        // when the auth encodes to exactly 32 bytes.
        checksum = computeChecksum(b.array(), 16, b.position());
        b.putInt(checksum);

        b.put(tail);
        b.position(0);
        b.get(bytes);

        return bytes;
    }
}
