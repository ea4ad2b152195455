/*
 * Static helpers for joining and slicing byte arrays and for converting between bit and byte
 * counts. The checked variants throw setHandwritingBoundsOffsets when a bit count does not fit in
 * an int.
 */
package app.security.util;

import com.cardinalcommerce.a.setHandwritingBoundsOffsets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ByteUtils {
    public static int bytesForBits(int length) {
        // Truncates toward zero, so 12 bits gives 1 byte, not 2.
        return length / 8;
    }

    public static byte[] concat(byte[]... toConcatenate) {
        // Null arguments are skipped, arrays are joined in argument order, and no arguments yields
        // an empty array. The catch exists because OutputStream.write(byte[]) declares
        // IOException.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            for (byte[] arr : toConcatenate) {
                if (arr != null) {
                    bos.write(arr);
                }
            }
            return bos.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int bitsFromByteCount(int byteCount)
            throws setHandwritingBoundsOffsets {
        // The shift is done as a long, and the cast back is compared to catch overflow. For
        // example, 268435456 bytes gives 2^31 bits, which casts to a negative int and throws.
        long bitSize = (long) byteCount << 3;
        int intBitSize = (int) bitSize;
        if (intBitSize != bitSize) {
            throw new setHandwritingBoundsOffsets();
        }
        return intBitSize;
    }

    public static byte[] copyRange(byte[] source, int start, int length) {
        byte[] orbit = new byte[length];
        // arraycopy throws IndexOutOfBoundsException when start + length runs past the end of
        // source.
        System.arraycopy(source, start, orbit, 0, length);
        return orbit;
    }

    public static int checkedBitLength(byte[] source)
            throws setHandwritingBoundsOffsets {
        // A null array counts as zero bits instead of throwing.
        if (source == null) {
            return 0;
        }
        long bitSize = (long) source.length << 3;
        int intBitSize = (int) bitSize;
        if (intBitSize != bitSize) {
            throw new setHandwritingBoundsOffsets();
        }
        return intBitSize;
    }

    public static int bitLength(byte[] source) {
        // Unlike checkedBitLength there is no overflow check, so the result is exact only for
        // arrays under 2^28 bytes.
        return source == null ? 0 : source.length << 3;
    }
}
