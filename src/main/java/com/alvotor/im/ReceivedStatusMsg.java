/*
 * Builds the 37-byte receipt acknowledgement: header, sender id at 16, message id at 24, a
 * checksum over those 16 bytes at 32, and the tail at 36.
 */
package com.alvotor.im;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ReceivedStatusMsg extends Msg {
    public byte login_type = DEFAULT_LOGIN_TYPE;
    public long from_cust_id;

    public ReceivedStatusMsg() {
        // Length 21 counts every byte after the 16-byte header.
        length = RECEIVED_STATUS_SIZE - 16;
        msg_type = TYPE_RECV_STATUS;
    }

    public byte[] GetBytes(){

        byte bytes[] = new byte[RECEIVED_STATUS_SIZE];

        ByteBuffer b = ByteBuffer.allocate(RECEIVED_STATUS_SIZE).order(ByteOrder.BIG_ENDIAN);
        b.put(head);
        b.putInt(length);
        b.put(version);
        b.putLong(msg_no);
        b.putShort(msg_type);
        b.putLong(from_cust_id);
        b.putLong(msg_id);

        checksum = computeChecksum(b.array(), 16, b.position());
        b.putInt(checksum);

        b.put(tail);
        b.position(0);
        b.get(bytes);

        return bytes;
    }
}
