/*
 * Checks the byte layout of com.alvotor.im frames in both directions. Outgoing packets (SentMsg,
 * ReceivedStatusMsg, LoginMsg) are built with GetBytes and read back at fixed offsets through a
 * ByteBuffer, which is big-endian by default. Incoming packets (ReceivedMsg, SentStatusMsg) are
 * assembled by hand and parsed with Get. lanes recomputes the checksum on its own, so each frame's
 * checksum can be compared with the four bytes just before its closing 0x03.
 */
package com.alvotor.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The wire format of com.alvotor.im: big-endian frames 0x02 | length (total - 16) | version | msg_no | type |
 * body | XOR-4 checksum of the body | 0x03, written by the program's packets and read back by its parsers.
 */
public class ImPacketTest {

    /**
     * Exactly 32 ASCII characters, so it fills the 32-byte auth field at one byte per character.
     */
    static final String AUTH = "0123456789abcdef0123456789abcdef";

    /**
     * XORs bytes start to end-1 into four lanes by their distance from start mod 4, then reads the
     * lanes as a big-endian int. Example: bytes 01 02 03 04 05 give lanes 01^05=04, 02, 03, 04,
     * which is 0x04020304.
     */
    static int lanes(byte[] a, int start, int end) {
        byte[] l = new byte[4];
        for (int i = start; i < end; i++) l[(i - start) % 4] ^= a[i];
        return ByteBuffer.wrap(l).getInt();
    }

    @Test
    public void sentFrameLayoutAndChecksum() {
        SentMsg msg = new SentMsg();
        msg.chat_type = 1;
        msg.msg_no = 1700000000123L;
        msg.login_auth = AUTH;
        // Both ids are above the int range, so they are only read back intact if they are written
        // as 8-byte longs.
        msg.from_cust_id = 4000000002L;
        msg.to_cust_id = 5000000001L; // above 2^31
        msg.content = "{\"type\":1,\"content\":\"héllo\"}";

        byte[] f = msg.GetBytes();
        ByteBuffer b = ByteBuffer.wrap(f);
        byte[] content = msg.content.getBytes(StandardCharsets.UTF_8);

        // The size grows by the UTF-8 byte count of content, not by its character count: é takes
        // two bytes, so msg.content.length() would be one short.
        assertEquals(Msg.SENT_BASE_SIZE + content.length, f.length);
        assertEquals(0x02, f[0]);
        // The length field at offset 1 counts every byte after the first 16.
        assertEquals(f.length - 16, b.getInt(1));
        assertEquals(1, f[5]);
        assertEquals(1700000000123L, b.getLong(6));
        assertEquals(3, Msg.GetType(f));
        assertEquals(AUTH, new String(f, 18, 32, StandardCharsets.UTF_8));
        assertEquals(-1, b.getInt(50));
        assertEquals(4000000002L, b.getLong(70));
        assertEquals(5000000001L, b.getLong(78));
        assertEquals(content.length, b.getInt(86));
        assertArrayEquals(content, Arrays.copyOfRange(f, 90, 90 + content.length));
        // The checksum covers offset 16 up to the last five bytes, which hold the checksum itself
        // and the closing 0x03.
        assertEquals(lanes(f, 16, f.length - 5), b.getInt(f.length - 5));
        assertEquals(0x03, f[f.length - 1]);
    }

    @Test
    public void receivedFrameIsParsed() {
        byte[] content = "{\"type\":1,\"msg_id\":\"9_17\",\"content\":\"hi\",\"from_cust_name\":\"Ann\"}"
                .getBytes(StandardCharsets.UTF_8);
        // The header takes 61 bytes (1 + 4 + 1 + 8 + 2 + 1 + 5 × 8 + 4); the content follows it,
        // then 5 trailer bytes.
        ByteBuffer b = ByteBuffer.allocate(61 + content.length + 5);
        // After the type short and one byte come five longs, which the asserts below read as
        // msg_time, an unchecked long, from_cust_id, to_cust_id and msg_id, and then the content
        // length.
        b.put((byte) 2).putInt(61 + content.length + 5 - 16).put((byte) 1).putLong(77L).putShort((short) 5)
                .put((byte) 1).putLong(1700000000L).putLong(0L).putLong(4000000009L).putLong(7L).putLong(123456L)
                .putInt(content.length).put(content);
        // The checksum runs from offset 16 to the end of the content, which is where the buffer's
        // position stands at this point.
        b.putInt(lanes(b.array(), 16, b.position())).put((byte) 3);

        ReceivedMsg pkt = new ReceivedMsg();
        pkt.Get(b.array());
        assertEquals(5, Msg.GetType(b.array()));
        assertEquals(1, pkt.version);
        assertEquals(77L, pkt.msg_no);
        assertEquals(1700000000L, pkt.msg_time);
        assertEquals(123456L, pkt.msg_id);
        assertEquals(4000000009L, pkt.from_cust_id);
        assertEquals(7L, pkt.to_cust_id);
        assertEquals(new String(content, StandardCharsets.UTF_8), pkt.content);

        // the acknowledgement names the receiver and the server's msg_id
        ReceivedStatusMsg ack = new ReceivedStatusMsg();
        ack.msg_no = pkt.msg_no;
        ack.msg_id = pkt.msg_id;
        ack.from_cust_id = 7L;
        byte[] a = ack.GetBytes();
        ByteBuffer ab = ByteBuffer.wrap(a);
        // The acknowledgement has a fixed size: the receiver id at 16, msg_id at 24, and the
        // checksum over bytes 16 to 31 at 32.
        assertEquals(Msg.RECEIVED_STATUS_SIZE, a.length);
        assertEquals(a.length - 16, ab.getInt(1));
        assertEquals(8, Msg.GetType(a));
        assertEquals(7L, ab.getLong(16));
        assertEquals(123456L, ab.getLong(24));
        assertEquals(lanes(a, 16, 32), ab.getInt(32));

    }

    @Test
    public void contentLengthBeyondTheFrameLeavesContentUnread() {
        // The content length says 500, but the frame ends right after that field; Get keeps
        // content_len yet leaves content null instead of reading past the array.
        ByteBuffer b = ByteBuffer.allocate(61 + 5);
        b.put((byte) 2).putInt(50).put((byte) 1).putLong(1L).putShort((short) 5).put((byte) 1).putLong(0L)
                .putLong(0L).putLong(1L).putLong(2L).putLong(3L).putInt(500);
        ReceivedMsg pkt = new ReceivedMsg();
        pkt.Get(b.array());
        assertEquals(500, pkt.content_len);
        assertNull(pkt.content);
    }

    @Test
    public void sendStatusCarriesStatusBeforeTime() {
        // In this frame a further byte follows the byte after the type, and status_code (an int)
        // comes before msg_time.
        ByteBuffer b = ByteBuffer.allocate(59);
        b.put((byte) 2).putInt(43).put((byte) 1).putLong(99L).putShort((short) 4).put((byte) 1).put((byte) 1)
                .putLong(0L).putLong(1L).putLong(2L).putInt(403).putLong(1700000000L);
        SentStatusMsg pkt = new SentStatusMsg();
        pkt.Get(b.array());
        assertEquals(99L, pkt.msg_no);
        assertEquals(403, pkt.status_code);
        assertEquals(1700000000L, pkt.msg_time);
        assertEquals(2L, pkt.to_cust_id);
    }

    @Test
    public void loginNeedsTheAuth() {
        // With no login_auth set, GetBytes returns null for a login or a heartbeat instead of
        // building a frame.
        assertNull(new LoginMsg().GetBytes());
        assertNull(new HeartbeatMsg().GetBytes());
        LoginMsg msg = new LoginMsg();
        msg.from_cust_id = 7L;
        msg.login_auth = AUTH;
        byte[] login = msg.GetBytes();
        assertEquals(Msg.LOGIN_PACKET_SIZE, login.length);
        // In a login frame the auth starts at 25, and the checksum over bytes 16 to 56 sits at 57.
        assertEquals(AUTH, new String(login, 25, 32, StandardCharsets.UTF_8));
        assertEquals(lanes(login, 16, 57), ByteBuffer.wrap(login).getInt(57));
    }
}
