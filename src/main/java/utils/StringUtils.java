package utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Small text checks.
 */
public class StringUtils {

    /** True for null, "" and text of only white space. */
    public static boolean isBlank(CharSequence text) {
        if (text == null) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence text) {
        return !isBlank(text);
    }

    /** The text, or fallback when it is null. */
    public static String orDefault(String text, String fallback) {
        return text == null ? fallback : text;
    }

    /** URL-encodes the text as UTF-8 for a query value; null gives "". */
    public static String encode(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }
}
