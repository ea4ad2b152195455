/*
 * Finite values go through dispatchDouble: whole numbers from 1 to below 2^52 are printed exactly,
 * and others go to roundShortest, which picks the shortest decimal inside the rounding interval.
 * formatDecimal pads that integer to 17 digits, splits it into a leading digit and two eight-digit
 * blocks, and chooses plain, leading-zero or scientific layout. Digits go into the shared buffer,
 * and toText reads it back or returns fixed text for zero, infinity and NaN.
 */
package app.format;

/**
 * Writes the shortest decimal text of a double into a byte buffer.
 */
public final class DoubleToString {

    public static final int MANTISSA_BITS = 53;
    public static final int EXPONENT_WIDTH = 11;
    public static final int MIN_SUBNORMAL_EXPONENT = -1074;
    public static final int MAX_EXPONENT_DIGITS_BOUND = 971;
    public static final int MIN_DECIMAL_EXPONENT = -323;
    public static final int MAX_DECIMAL_EXPONENT = 309;
    public static final long THREE = 3L;
    public static final int MIN_EXPONENT_BOUND = -324;
    public static final int MAX_EXPONENT_BOUND = 292;
    public static final int EXPONENT_BIAS_WIDTH = 17;
    public static final long HIDDEN_BIT = 1L << MANTISSA_BITS - 1;
    public static final int EXPONENT_MASK = (1 << EXPONENT_WIDTH) - 1;
    public static final long FRACTION_MASK = HIDDEN_BIT - 1L;
    public static final long LONG_MAX = Long.MAX_VALUE;
    public static final int LOW_28_BITS = (1 << 28) - 1;
    public static final int KIND_FINITE = 0;
    public static final int KIND_ZERO = 1;
    public static final int KIND_NEG_ZERO = 2;
    public static final int KIND_POS_INFINITY = 3;
    public static final int KIND_NEG_INFINITY = 4;
    public static final int KIND_NAN = 5;
    public final int capacity = 24;
    public final byte[] buffer = new byte[capacity];
    /**
     * Index of the last byte written, -1 when empty; appends pre-increment it, and toStringResult
     * reads position + 1 bytes.
     */
    public int position;

    // Upper 64 bits of the product of the two-word power of ten and value,
    // with the lowest bit set when any dropped bit was non-zero.
    public static long multiplyRounded(long pow10High, long pow10Low, long value) {
        long low = LongMath.multiplyHigh(pow10Low, value);
        long high = LongMath.multiplyHigh(pow10High, value);
        long middle = (pow10High * value >>> 1) + low;
        // The right term is 1 when middle's low 63 bits are non-zero, because adding LONG_MAX then
        // carries into bit 63; the left term adds middle's top bit as a carry.
        return high + (middle >>> 63) | (middle & LONG_MAX) + LONG_MAX >>> 63;
    }

    public static String formatDouble(double d) {
        return new DoubleToString().toText(d);
    }

    public final void appendByte(int b) {
        buffer[++position] = (byte) b;
    }

    /**
     * Prints all eight digits, leading zeros included: each step multiplies the 28-bit fraction by
     * 10 and takes the bits above 28, so 5 prints 00000005.
     */
    public final void appendDigits(int i) {
        int v = estimateExponent(i);
        for (int j = 0; j < 8; j++) {
            v *= 10;
            appendDigit(v >>> 28);
            v &= LOW_28_BITS;
        }
    }

    public final void appendDigit(int d) {
        buffer[++position] = (byte) (d + 48);
    }

    public final String toStringResult() {
        return new String(buffer, 0, 0, position + 1);
    }

    public final void appendExponent(int e) {
        appendByte('E');
        if (e < 0) {
            appendByte('-');
            e = -e;
        }
        if (e < 10) {
            appendDigit(e);
            return;
        }
        if (e >= 100) {
            // For the exponents printed here, e * 1311 >>> 17 is e / 100: 123 gives 161253 >>> 17
            // = 1, leaving 23, and 23 * 103 >>> 10 = 2 gives the tens, so the output is E123.
            int hundreds = (e * 1311) >>> 17;
            appendDigit(hundreds);
            e -= hundreds * 100;
        }
        int tens = (e * 103) >>> 10;
        appendDigit(tens);
        appendDigit(e - tens * 10);
    }

    public final void appendFraction(int lower) {
        if (lower != 0) {
            appendDigits(lower);
        }
        trimTrailingZeros();
    }

    public final void trimTrailingZeros() {
        // Backs over '0' bytes (48); landing on '.' (46) steps forward again to keep one zero, so
        // 5 prints as 5.0.
        while (buffer[position] == 48) {
            position--;
        }
        if (buffer[position] == 46) {
            position++;
        }
    }

    public final int formatDecimal(long y, int k) {
        // L is y's digit count, estimated from its bit length and raised by one when y reaches
        // 10^L; afterwards the value reads 0.d1d2...d17 × 10^k, as 5 gives y 5 × 10^16 and k 1.
        int L = LongMath.floorLog10Pow2(64 - Long.numberOfLeadingZeros(y));
        if (y >= LongMath.powerOfTen(L)) {
            L++;
        }
        y *= LongMath.powerOfTen(17 - L);
        k += L;
        // Splits the 17 digits into one leading digit and two blocks of eight.
        long q = LongMath.multiplyHigh(y, 193428131138340668L) >>> 20;
        // q serves as y / 10^8, so lower is the last eight digits, upper the leading digit and
        // middle the eight between.
        int lower = (int) (y - 100000000L * q);
        int upper = (int) (1441151881L * q >>> 57);
        int middle = (int) (q - 100000000 * upper);
        // 0 < k <= 7 puts the point among the digits; -3 < k <= 0 prints 0. and -k zeros first, so
        // 0.001 has k -2; 1e7 has k 8 and prints 1.0E7.
        return k > 0 && k <= 7 ? writeDecimalInRange(upper, middle, lower, k)
                : -3 < k && k <= 0 ? writeLeadingZeros(upper, middle, lower, k)
                : writeScientific(upper, middle, lower, k);
    }

    /**
     * The argument named lower is the middle block and the one named middle is the last; k - 1 of
     * the middle block's digits go before the point, the rest after it.
     */
    public final int writeDecimalInRange(int upper, int lower, int middle, int k) {
        appendDigit(upper);
        int v = estimateExponent(lower);
        int i;
        for (i = 1; i < k; i++) {
            v *= 10;
            appendDigit(v >>> 28);
            v &= LOW_28_BITS;
        }
        appendByte('.');
        for (; i <= 8; i++) {
            v *= 10;
            appendDigit(v >>> 28);
            v &= LOW_28_BITS;
        }
        appendFraction(middle);
        return 0;
    }

    public final int writeLeadingZeros(int upper, int lower, int middle, int k) {
        appendDigit(0);
        appendByte('.');
        while (k < 0) {
            appendDigit(0);
            k++;
        }
        appendDigit(upper);
        appendDigits(lower);
        appendFraction(middle);
        return 0;
    }

    public final int writeScientific(int upper, int lower, int middle, int k) {
        appendDigit(upper);
        appendByte('.');
        appendDigits(lower);
        appendFraction(middle);
        appendExponent(k - 1);
        return 0;
    }

    /**
     * Finite non-zero paths return formatDecimal's 0, which equals KIND_FINITE, leaving the text
     * in buffer.
     */
    public final int dispatchDouble(double d) {
        long bits = Double.doubleToRawLongBits(d);
        long bitsTail = bits & FRACTION_MASK;
        int exponent = (int) (bits >>> (MANTISSA_BITS - 1)) & EXPONENT_MASK;

        if (exponent != EXPONENT_MASK) {
            position = -1;
            if (bits < 0) {
                appendByte('-');
            }
            if (exponent != 0) {
                // Negated binary exponent of the full significand.
                int e = 1075 - exponent;
                long m = bitsTail | HIDDEN_BIT;

                // For e from 1 to 52, if shifting drops no set bits, f is the exact whole number:
                // 5.0 gives e 50, m 5 × 2^50 and f 5.
                if ((e < MANTISSA_BITS & e > 0)) {
                    // Whole numbers are printed without rounding.
                    long f = m >> e;
                    if ((f << e) == m) {
                        return formatDecimal(f, 0);
                    }
                }
                return roundShortest(-e, m, 0);
            }

            if (bitsTail != 0) {
                // Significands 1 and 2 are multiplied by 10, and the last argument lowers the
                // decimal exponent by one to match.
                return bitsTail < THREE
                        ? roundShortest(MIN_SUBNORMAL_EXPONENT, bitsTail * 10, -1)
                        : roundShortest(MIN_SUBNORMAL_EXPONENT, bitsTail, 0);
            }
            return bits != 0 ? KIND_NEG_ZERO : KIND_ZERO;
        }
        return bitsTail != 0 ? KIND_NAN : bits > 0 ? KIND_POS_INFINITY : KIND_NEG_INFINITY;
    }

    public final int roundShortest(int k, long twov, int negative) {
        // v is 1 for an odd significand; adding it makes the bound checks strict, so the
        // interval's end points are excluded.
        int v = (int) twov & 1;
        long lower;
        long upper;
        long mid = twov << 2;
        upper = mid + 2;
        int decimalExp;
        // The interval is symmetric unless twov is exactly 2^52 above the minimum exponent; there
        // the gap below is half the gap above, so lower sits 1 below mid instead of 2.
        if ((twov != 0x10000000000000L) | (k == MIN_SUBNORMAL_EXPONENT)) {
            lower = mid - 2;
            decimalExp = LongMath.floorLog10Pow2(k);
        } else {
            lower = mid - 1;
            decimalExp = LongMath.ceilLog10Pow2(k);
        }
        int e = k + LongMath.floorLog2Pow10(-decimalExp) + 2;
        long pow10High = LongMath.pow10High(decimalExp);
        long pow10Low = LongMath.pow10Low(decimalExp);

        mid = multiplyRounded(pow10High, pow10Low, mid << e);
        lower = multiplyRounded(pow10High, pow10Low, (lower << e));
        upper = multiplyRounded(pow10High, pow10Low, (upper << e));

        long k10low = (mid >> 2);
        long k10high, k10close;
        // With three or more digits, the multiples of ten k10high and k10close are tried first; if
        // exactly one lies inside the interval, it gives the shorter result.
        if (k10low >= 100) {
            k10high = LongMath.multiplyHigh(k10low, 1844674407370955168L) * 10;
            k10close = k10high + 10;

            boolean lowok = lower + v <= k10high << 2;
            boolean highok = (k10close << 2) + v <= upper;
            if (lowok != highok) {
                return formatDecimal(lowok ? k10high : k10close, decimalExp);
            }
        }

        long k1low = k10low + 1;
        boolean lowok = lower + v <= k10low << 2;
        boolean highok = (k1low << 2) + v <= upper;
        if (lowok != highok) {
            return formatDecimal(lowok ? k10low : k1low, decimalExp + negative);
        }

        // Both or neither candidate fit, so the nearer is taken: 4 × k10low + 2 is their midpoint
        // in mid's units, and an exact tie goes to the even one.
        long diff = mid - ((k10low + k1low) << 1);
        return formatDecimal(diff >= 0 && (diff != 0 || (k10low & 1) != 0) ? k1low : k10low, decimalExp + negative);
    }

    public final String toText(double x) {
        int kind = dispatchDouble(x);
        return switch (kind) {
            case KIND_FINITE -> toStringResult();
            case KIND_ZERO -> "0.0";
            case KIND_NEG_ZERO -> "-0.0";
            case KIND_POS_INFINITY -> "Infinity";
            case KIND_NEG_INFINITY -> "-Infinity";
            default -> "NaN";
        };
    }

    // Turns an eight-digit block into a 28-bit fixed-point fraction of 10^8.
    public final int estimateExponent(int n) {
        return (int) (LongMath.multiplyHigh((long) (n + 1) << 28, 193428131138340668L) >>> 20) - 1;
    }
}
