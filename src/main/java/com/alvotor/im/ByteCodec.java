/*
 * Converts between raw bytes and Java short, int, long and UTF-8 strings. The pack methods build a
 * value from bytes given most significant first. Each read method takes bytes from an array at an
 * offset and passes them to a pack method in array order (BE) or reversed order (LE). The read
 * methods with a bigEndian flag choose between the two.
 */
package com.alvotor.im;

import java.nio.charset.Charset;

/**
 * 字节与 int/short/long/字符串之间的转换工具；
 * bigEndian 为 true 时按高位在前的顺序读取，否则按低位在前读取。
 */

public class ByteCodec {
    /**
     * Only v3 is left unmasked, because its sign-extended upper bits are shifted out past bit 31.
     * The other bytes need & 0xff so a negative byte cannot set high bits: bytes 0x00, 0x00, 0x00,
     * (byte) 0x80 give 128, not -128.
     */
    public static int packIntBE(byte v3, byte v2, byte v1, byte v0) {
        return (v3 << 24) | ((v2 & 0xff) << 16) | ((v1 & 0xff) << 8) | (v0 & 0xff);
    }

    public static short packShort(byte hi, byte lo) {
        return (short) ((hi << 8) | (lo & 0xff));
    }

    /**
     * Unlike the int case, b7 is cast to long before shifting. Shifting an int by 56 would really
     * shift by 56 mod 32 = 24.
     */
    public static long packLong(byte b7, byte b6, byte b5, byte b4, byte b3, byte b2, byte b1, byte b0) {
        return ((long) b7 << 56)
                | ((b6 & 0xffL) << 48)
                | ((b5 & 0xffL) << 40)
                | ((b4 & 0xffL) << 32)
                | ((b3 & 0xffL) << 24)
                | ((b2 & 0xffL) << 16)
                | ((b1 & 0xffL) << 8)
                | (b0 & 0xffL);
    }

    public static int readIntBE(byte[] bytes, int o) {
        return packIntBE(bytes[o], bytes[o + 1], bytes[o + 2], bytes[o + 3]);
    }

    public static int readIntLE(byte[] bytes, int o) {
        // Reverses the four bytes, so 0x01, 0x00, 0x00, 0x00 at o reads as 1.
        return packIntBE(bytes[o + 3], bytes[o + 2], bytes[o + 1], bytes[o + 0]);
    }

    public static int readInt(byte[] bytes, int o, boolean bigEndian) {
        return bigEndian ? readIntBE(bytes, o) : readIntLE(bytes, o);
    }

    public static short readShortBE(byte[] bytes, int o) {
        return packShort(bytes[o], bytes[o + 1]);
    }

    public static short readShortLE(byte[] bytes, int o) {
        return packShort(bytes[o + 1], bytes[o + 0]);
    }

    public static short readShort(byte[] bytes, int o, boolean bigEndian) {
        return bigEndian ? readShortBE(bytes, o) : readShortLE(bytes, o);
    }

    public static long readLongBE(byte[] bytes, int o) {
        return packLong(bytes[o], bytes[o + 1], bytes[o + 2], bytes[o + 3],
                bytes[o + 4], bytes[o + 5], bytes[o + 6], bytes[o + 7]);
    }

    public static long readLongLE(byte[] bytes, int o) {
        return packLong(bytes[o + 7], bytes[o + 6], bytes[o + 5], bytes[o + 4],
                bytes[o + 3], bytes[o + 2], bytes[o + 1], bytes[o + 0]);
    }

    public static long readLong(byte[] bytes, int o, boolean bigEndian) {
        return bigEndian ? readLongBE(bytes, o) : readLongLE(bytes, o);
    }

    public static String fromUtf8(byte[] bytes) {
        return new String(bytes, Charset.forName("UTF-8"));
    }

    public static byte[] toUtf8Bytes(String s) {
        return s.getBytes(Charset.forName("UTF-8"));
    }
}
