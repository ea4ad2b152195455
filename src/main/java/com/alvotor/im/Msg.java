/*
 * Base class for every packet. It holds the shared header fields (head, length, version, msg_no,
 * msg_type), the checksum and tail, the status and type constants, and the packet sizes.
 * Subclasses call Get here to fill version and type before reading their own fields. Their
 * GetBytes methods call computeChecksum over the bytes after the 16-byte header.
 */
package com.alvotor.im;

import java.io.Serializable;
import java.nio.ByteOrder;

public class Msg implements Serializable {

    public static final long serialVersionUID = 1L;

    /**
     * 请求操作响应消息状态码
     */
    public static final int STATUS_SENT_SUCCESS = 200;         // 成功
    public static final int STATUS_LOGIN_FAILED = 203;         // 登录失败
    public static final int STATUS_SENT_FAILED = 400;           // 消息发送失败
    public static final int STATUS_LOGIN_VERIFY_FAILED = 401;   // 登录验证失败
    public static final int STATUS_NOT_FRIEND = 403;            // 不是好友
    public static final int STATUS_NOT_IN_GROUP = 404;         // 不在该组内
    public static final int STATUS_SYSTEM_BLACK = 406;         // 黑名单
    public static final int STATUS_DATA_LONG = 413;            // 内容过长
    public static final int STATUS_PERSONAL_BLACK = 423;
    public static final int STATUS_CONNECT_BROKE = 100;         // 连接中断


    // 类型定义
    public static final short TYPE_LOGIN = 1;           // 登录消息
    public static final short TYPE_LOGIN_STATUS = 2;    // 登录状态
    public static final short TYPE_SENT = 3;            // 发送消息
    public static final short TYPE_SENT_STATUS = 4;     // 发送状态
    public static final short TYPE_RECV = 5;            // 接收消息
    public static final short TYPE_HEART_BAET = 6;      // 心跳消息
    public static final short TYPE_KICKED = 7;          // 踢下线
    public static final short TYPE_RECV_STATUS = 8;     // 接收状态

    // 固定定义
    public static final byte HEAD_VALUE = 0x02;
    public static final byte TAIL_VALUE = 0x03;
    public static final byte DEFAULT_VERSION = 0x01;
    public static final byte DEFAULT_LOGIN_TYPE = 0x01;

    // 各种消息固定部分长度
    public static final int RECEIVED_STATUS_SIZE = 1 + 4 + 1 + 8 + 2 + 8 + 8 + 4 + 1;
    /**
     * 62 bytes: 16-byte header, 1 login type, 8 customer id, 32 auth, 4 checksum and 1 tail. The
     * heartbeat uses the same size.
     */
    public static final int LOGIN_PACKET_SIZE = 1 + 4 + 1 + 8 + 2 + 1 + 8 + 32 + 4 + 1;
    public static final int HEARTBEAT_PACKET_SIZE = 1 + 4 + 1 + 8 + 2 + 1 + 8 + 32 + 4 + 1;
    /**
     * 95 counts every fixed field SentMsg.GetBytes writes, including a 32-byte auth, so only the
     * content length is added to it.
     */
    public static final int SENT_BASE_SIZE = 95;    // 4 exp, 8 time, 8 chat_id, 8 from, 8 to, 4 content_len
    public static final int NO_EXPIRE = -1;

    public byte head = HEAD_VALUE;
    public int length;
    public byte version = DEFAULT_VERSION;
    /**
     * Defaults to the construction time in milliseconds. The subclass Get methods overwrite it
     * with the received value.
     */
    public long msg_no = System.currentTimeMillis();
    public short msg_type;
    public long msg_id;
    public int checksum;
    public byte tail = TAIL_VALUE;

    /**
     * Reads the type short at offsets 14 and 15. On a little-endian host the flag is true, so the
     * bytes are taken high byte first.
     */
    public static short GetType(byte[] b){
        // 小机字节序↔ JAVA(大机字节序）
        return ByteCodec.readShort(b, 14, ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Reads only the version (offset 5) and the type here. The length field at 1 to 4 is not
     * parsed.
     */
    public void Get(byte[] bytes){
        version = bytes[5];
        msg_type = GetType(bytes);
    }

    /**
     * XORs the range from start up to end, in 4-byte blocks, into a 4-byte accumulator; a short
     * final block XORs into the leading bytes only. For the bytes 01 02 03 04 05 the accumulator
     * becomes 04 02 03 04. An empty range gives 0.
     */
    public int computeChecksum(byte[] chars, int start, int end) {
        byte buffer[] = new byte[4];
        buffer[0] = 0;
        buffer[1] = 0;
        buffer[2] = 0;
        buffer[3] = 0;
        int len = end - start;
        int n = 0;
        while (n < len) {
            int b_len;
            if (n + 4 > len)
                b_len = len - n;
            else
                b_len = 4;
            for (int i = 0; i < b_len; i++) {
                buffer[i] = (byte) (buffer[i] ^ chars[n + i + start]);
            }
            n += 4;
        }
        // 大机字节序↔ 小机机字节序
        return ByteCodec.readInt(buffer, 0, ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN);
    }

}
