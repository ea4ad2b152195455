/*
 * Serializes the 62-byte login request in the same layout as the heartbeat: header, login type,
 * customer id and 32 auth bytes, then a checksum over the bytes from 16 to the end of the auth,
 * then the tail byte.
 */
package com.alvotor.im;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LoginMsg extends Msg {
    public byte login_type = DEFAULT_LOGIN_TYPE;
    public long from_cust_id;
    public String login_auth;

    public LoginMsg(){
        length = LOGIN_PACKET_SIZE - 16;
        msg_type = TYPE_LOGIN;
    }

    public byte[] GetBytes(){

        byte bytes[] = new byte[LOGIN_PACKET_SIZE];

        ByteBuffer b = ByteBuffer.allocate(LOGIN_PACKET_SIZE).order(ByteOrder.BIG_ENDIAN);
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
            // A null auth makes the encoding throw, so the method returns null here instead of a
            // packet.
            return null;
        }

        checksum = computeChecksum(b.array(), 16, b.position());
        b.putInt(checksum);

        b.put(tail);
        b.position(0);
        b.get(bytes);

        return bytes;
    }
}
