/*
 * Static string helpers: clipboard copying, number parsing that yields zero on bad input, an MD5
 * hex digest, and a two-letter substitution code with matching encode and decode tables. It also
 * URL-encodes arguments before MessageFormat substitution. The methods share no state; getPageType
 * and copy only delegate to toIntOrZero and copyToClipboard.
 */
package app.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.HashMap;

public class TextUtil {
    /**
     * Returns false without touching the clipboard for null or empty text; otherwise it replaces
     * the primary clip with a plain-text clip labelled "Copied Text".
     */
    public static boolean copyToClipboard(Context ctx, String text) {
        if (TextUtils.isEmpty(text))
            return false;

        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        clipboard.setPrimaryClip(clip);
        return true;
    }

    public static double toDoubleOrZero(String amt) {
        // Converts a possible string number to a double safely, returning 0.00 if it cannot be parsed, or the string is null or empty
        if (TextUtils.isEmpty(amt))
            return 0.0;

        try {
            // Double.valueOf trims surrounding whitespace and accepts forms such as "1e3" (1000.0)
            // and "NaN"; anything else lands in the catch.
            return Double.valueOf(amt);
        }catch (NumberFormatException ex) {
            return 0.0;
        }
    }

    public static int toIntOrZero(String amt) {
        // Converts a possible string number to an int safely, returning 0 if it cannot be parsed, or the string is null or empty
        if (TextUtils.isEmpty(amt))
            return 0;

        try {
            // Integer.parseInt does not trim, so " 5" returns 0; values outside the int range,
            // such as "3000000000", also return 0 through the catch.
            return Integer.parseInt(amt);
        }catch (NumberFormatException ex) {
            return 0;
        }
    }

    public static long toLongOrZero(String amt) {
        // Converts a possible string number to a long safely, returning 0 if it cannot be parsed, or the string is null or empty
        if (TextUtils.isEmpty(amt))
            return 0;

        try {
            // Same rules as toIntOrZero but over the long range, so "3000000000" parses.
            return Long.parseLong(amt);
        }catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
     * charset; str must not be null. The empty result is reached only if MD5 is unavailable.
     */
    public static String md5(String str) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(str.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();

            for (byte bite : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0..255: byte -1 becomes "ff" and
                // byte 10 becomes "a", which the check below pads to "0a" so every byte gives two
                // digits.
                String h = Integer.toHexString(0xFF & bite);

                if (h.length() == 1)
                    hexString.append(0);

                hexString.append(h);
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return "";
    }

    /**
     * Reads the input two characters at a time and maps each known pair to one character; unknown
     * pairs are skipped.
     */
    public static String decodeCode(String code) {
        if (TextUtils.isEmpty(code))
            return "";

        HashMap<String, String> decoders = new HashMap<String, String>() {
            {
                put("LF", ".");
                put("UT", "-");
                put("AZ", ":");
                put("SM", "0");
                put("II", "1");
                put("PU", "2");
                put("VM", "A");
                put("CC", "3");
                put("WL", "B");
                put("AB", "4");
                put("SR", "C");
                put("GZ", "5");
                put("PW", "D");
                put("ZI", "6");
                put("ET", "E");
                put("VL", "7");
                put("JZ", "F");
                put("HR", "8");
                put("IM", "G");
                put("JN", "9");
                put("HU", "H");
                put("ZZ", "a");
                put("CX", "I");
                put("GW", "b");
                put("NE", "J");
                put("VD", "c");
                put("QN", "K");
                put("SX", "d");
                put("LZ", "L");
                put("UD", "e");
                put("NS", "M");
                put("IC", "f");
                put("LJ", "N");
                put("GT", "g");
                put("VQ", "O");
                put("MC", "h");
                put("RW", "P");
                put("AF", "i");
                put("UG", "Q");
                put("FN", "j");
                put("DD", "R");
                put("NB", "k");
                put("KE", "Z");
                put("NK", "l");
                put("PV", "S");
                put("LC", "m");
                put("TN", "Y");
                put("YB", "n");
                put("CK", "T");
                put("VI", "o");
                put("HD", "X");
                put("EW", "p");
                put("NC", "U");
                put("SK", "q");
                put("YO", "V");
                put("HI", "r");
                put("EI", "W");
                put("EZ", "s");
                put("KG", "z");
                put("IO", "t");
                put("OP", "y");
                put("MK", "u");
                put("CB", "x");
                put("DU", "v");
                put("MQ", "w");
            }
        };

        StringBuilder sb = new StringBuilder();
        int len = code.length();

        // The bound drops a trailing odd character: for length 5, pairs start at 0 and 2 and the
        // fifth character is ignored.
        for (int i = 0; i <= len - 2; i += 2) {
            String ltr = code.substring(i, i + 2);

            if (!decoders.containsKey(ltr))
                continue;

            sb.append(decoders.get(ltr));
        }

        return sb.toString();
    }

    public static String encodeCode(String code) {
        if (TextUtils.isEmpty(code))
            return "";

        // Mirror of the decodeCode table, so decodeCode(encodeCode(s)) returns s with unsupported
        // characters removed.
        HashMap<String, String> decoders = new HashMap<String, String>() {
            {
                put(".", "LF");
                put("-", "UT");
                put(":", "AZ");
                put("0", "SM");
                put("1", "II");
                put("2", "PU");
                put("A", "VM");
                put("3", "CC");
                put("B", "WL");
                put("4", "AB");
                put("C", "SR");
                put("5", "GZ");
                put("D", "PW");
                put("6", "ZI");
                put("E", "ET");
                put("7", "VL");
                put("F", "JZ");
                put("8", "HR");
                put("G", "IM");
                put("9", "JN");
                put("H", "HU");
                put("a", "ZZ");
                put("I", "CX");
                put("b", "GW");
                put("J", "NE");
                put("c", "VD");
                put("K", "QN");
                put("d", "SX");
                put("L", "LZ");
                put("e", "UD");
                put("M", "NS");
                put("f", "IC");
                put("N", "LJ");
                put("g", "GT");
                put("O", "VQ");
                put("h", "MC");
                put("P", "RW");
                put("i", "AF");
                put("Q", "UG");
                put("j", "FN");
                put("R", "DD");
                put("k", "NB");
                put("Z", "KE");
                put("l", "NK");
                put("S", "PV");
                put("m", "LC");
                put("Y", "TN");
                put("n", "YB");
                put("T", "CK");
                put("o", "VI");
                put("X", "HD");
                put("p", "EW");
                put("U", "NC");
                put("q", "SK");
                put("V", "YO");
                put("r", "HI");
                put("W", "EI");
                put("s", "EZ");
                put("z", "KG");
                put("t", "IO");
                put("y", "OP");
                put("u", "MK");
                put("x", "CB");
                put("v", "DU");
                put("w", "MQ");
            }
        };

        StringBuilder sb = new StringBuilder();
        int len = code.length();

        // Each character is looked up on its own; anything other than a letter, digit, '.', '-' or
        // ':' is dropped, so "a b" encodes the same as "ab".
        for (int i = 0; i < len; i++) {
            String ltr = code.substring(i, i + 1);

            if (!decoders.containsKey(ltr))
                continue;

            sb.append(decoders.get(ltr));
        }

        return sb.toString();
    }

    /**
     * Each argument is URL-encoded as UTF-8 before substitution, so a space becomes '+' and '&'
     * becomes %26. The pattern itself is not encoded and follows MessageFormat rules, with {0}
     * taking the first argument.
     */
    public static String formatEncodedArgs(String str, String... args) {
        String[] formattedArgs = new String[args.length];

        try {
            for (int i = 0; i < args.length; i++)
                formattedArgs[i] = URLEncoder.encode(args[i], "UTF-8");
        } catch (UnsupportedEncodingException ex) {
        }

        return MessageFormat.format(str, formattedArgs);
    }

    /** The page type a web page asks to open ("5" contacts, "1" profile, "4" publish, "3" VIP); 0 when not a number. */
    public static int getPageType(String infoKey) {
        // Trims surrounding whitespace before parsing, so " 5 " gives 5, while null, empty or
        // non-numeric keys give 0.
        return toIntOrZero(infoKey == null ? null : infoKey.trim());
    }

    /** Puts the text on the clipboard; false when that was not possible. */
    public static boolean copy(Context ctx, String text) {
        return copyToClipboard(ctx, text);
    }
}
