/*
 * Keeps a static, insertion-ordered table that maps bracketed emoji keys to raw resource ids, and
 * answers lookups by key or by position in that table. Every public static accessor calls
 * loadEmojis first, so the table fills on first use and callers need no set-up call.
 * setTextWithEmojis scans a string for bracketed tokens. It turns each key found in the table into
 * a 22dp image span and leaves every other character, including unmatched brackets, as plain text
 * in the view. Instances are plain pairs of a resource id and its key.
 */
package app.emoji;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import app.util.ScreenUtils;

import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.activity.APP;

import androidx.core.content.ContextCompat;

import java.util.LinkedHashMap;

public class Emoji {
    /**
     * For instances built from the table, this is the id found by name at load time, or 0 when no
     * raw resource of that name existed.
     */
    public int resourceId;
    /**
     * The key exactly as stored in the table, with its square brackets.
     */
    public String text;

    /**
     * Shared by all lookups and filled by loadEmojis. LinkedHashMap keeps insertion order, which
     * gives getTextAt, getEmojiAt and the picker grid a stable position for each key. The map is
     * public and mutable, so any entry put here directly also appears in positional lookups.
     */
    public static LinkedHashMap<String, Integer> emojis = new LinkedHashMap<>();

    public Emoji() {

    }


    public Emoji(int resourceId, String text) {
        this.resourceId = resourceId;
        this.text = text;
    }

    //fill the table of emoji texts and raw resource ids once
    public static void loadEmojis() {
        // A non-empty map counts as fully loaded, so the puts below run only while the map is
        // empty. An entry added from elsewhere before the first call would stop the table from
        // being filled.
        if (emojis.size() > 0) {
            return;
        }
        Resources resources = APP.getInstance().getApplicationContext().getResources();
        String packageName = APP.getInstance().getApplicationContext().getPackageName();
        // Each put resolves a raw resource by name. getIdentifier returns 0 when no such resource
        // exists, and that 0 is stored as it is, so a key can be present yet map to 0. Keys keep
        // their brackets, which lets the bracket scanners match them whole.
        emojis.put("[\u5475\u5475]", resources.getIdentifier("mood00", "raw", packageName));
        emojis.put("[\u563b\u563b]", resources.getIdentifier("mood01", "raw", packageName));
        emojis.put("[\u5927\u7b11]", resources.getIdentifier("mood02", "raw", packageName));
        emojis.put("[\u7231\u4f60]", resources.getIdentifier("mood03", "raw", packageName));
        emojis.put("[\u6655]", resources.getIdentifier("mood04", "raw", packageName));
        emojis.put("[\u6cea]", resources.getIdentifier("mood05", "raw", packageName));
        emojis.put("[\u998b\u5634]", resources.getIdentifier("mood06", "raw", packageName));
        emojis.put("[\u6293\u72c2]", resources.getIdentifier("mood07", "raw", packageName));
        emojis.put("[\u54fc]", resources.getIdentifier("mood08", "raw", packageName));
        emojis.put("[\u53ef\u7231]", resources.getIdentifier("mood09", "raw", packageName));
        emojis.put("[\u6012]", resources.getIdentifier("mood10", "raw", packageName));
        emojis.put("[\u6c57]", resources.getIdentifier("mood11", "raw", packageName));
        emojis.put("[\u5bb3\u7f9e]", resources.getIdentifier("mood12", "raw", packageName));
        emojis.put("[\u7761\u89c9]", resources.getIdentifier("mood13", "raw", packageName));
        emojis.put("[\u94b1]", resources.getIdentifier("mood14", "raw", packageName));
        emojis.put("[\u5077\u7b11]", resources.getIdentifier("mood15", "raw", packageName));
        emojis.put("[\u9177]", resources.getIdentifier("mood16", "raw", packageName));
        emojis.put("[\u8870]", resources.getIdentifier("mood17", "raw", packageName));
        emojis.put("[\u5403\u60ca]", resources.getIdentifier("mood18", "raw", packageName));
        emojis.put("[\u95ed\u5634]", resources.getIdentifier("mood19", "raw", packageName));
        emojis.put("[\u9119\u89c6]", resources.getIdentifier("mood20", "raw", packageName));
        emojis.put("[\u6316\u9f3b\u5c4e]", resources.getIdentifier("mood21", "raw", packageName));
        emojis.put("[\u82b1\u5fc3]", resources.getIdentifier("mood22", "raw", packageName));
        emojis.put("[\u9f13\u638c]", resources.getIdentifier("mood23", "raw", packageName));
        emojis.put("[\u60b2\u4f24]", resources.getIdentifier("mood24", "raw", packageName));
        emojis.put("[\u601d\u8003]", resources.getIdentifier("mood25", "raw", packageName));
        emojis.put("[\u751f\u75c5]", resources.getIdentifier("mood26", "raw", packageName));
        emojis.put("[\u4eb2\u4eb2]", resources.getIdentifier("mood27", "raw", packageName));
        emojis.put("[\u6012\u9a82]", resources.getIdentifier("mood28", "raw", packageName));
        emojis.put("[\u592a\u5f00\u5fc3]", resources.getIdentifier("mood29", "raw", packageName));
        emojis.put("[\u5618]", resources.getIdentifier("mood30", "raw", packageName));
        emojis.put("[\u5410]", resources.getIdentifier("mood31", "raw", packageName));
        emojis.put("[\u9ed1\u7ebf]", resources.getIdentifier("mood32", "raw", packageName));
        emojis.put("[\u53ef\u601c]", resources.getIdentifier("mood33", "raw", packageName));
        emojis.put("[\u56f0]", resources.getIdentifier("mood34", "raw", packageName));
        emojis.put("[\u6253\u54c8\u6b20]", resources.getIdentifier("mood35", "raw", packageName));
        emojis.put("[\u5931\u671b]", resources.getIdentifier("mood36", "raw", packageName));
        emojis.put("[\u59d4\u5c48]", resources.getIdentifier("mood37", "raw", packageName));
        emojis.put("[\u9634\u9669]", resources.getIdentifier("mood38", "raw", packageName));
        emojis.put("[\u505a\u9b3c\u8138]", resources.getIdentifier("mood39", "raw", packageName));
        emojis.put("[\u7834\u6d95\u4e3a\u7b11]", resources.getIdentifier("mood40", "raw", packageName));
        emojis.put("[\u611f\u5192]", resources.getIdentifier("mood41", "raw", packageName));
        emojis.put("[\u7591\u95ee]", resources.getIdentifier("mood42", "raw", packageName));
        emojis.put("[\u62dc\u62dc]", resources.getIdentifier("mood43", "raw", packageName));
        emojis.put("[\u9876]", resources.getIdentifier("mood44", "raw", packageName));
        emojis.put("[\u6342\u8138]", resources.getIdentifier("mood45", "raw", packageName));
        emojis.put("[\u6c42\u9976]", resources.getIdentifier("mood48", "raw", packageName));
        emojis.put("[\u5403\u74dc]", resources.getIdentifier("mood50", "raw", packageName));
        emojis.put("[\u5e76\u4e0d\u7b80\u5355]", resources.getIdentifier("mood53", "raw", packageName));
        emojis.put("[\u563f\u563f]", resources.getIdentifier("mood54", "raw", packageName));
        // Position comes from insertion order, not from the number in the resource name: mood67
        // follows mood54 here, and mood46 comes much later. Grid positions therefore cannot be
        // derived from resource names.
        emojis.put("[\u574f\u7b11]", resources.getIdentifier("mood67", "raw", packageName));
        emojis.put("[\u61d2\u5f97\u7406\u4f60]", resources.getIdentifier("mood68", "raw", packageName));
        emojis.put("[\u50bb\u773c]", resources.getIdentifier("mood74", "raw", packageName));
        emojis.put("[\u6253\u8138]", resources.getIdentifier("mood77", "raw", packageName));
        emojis.put("[\u8214]", resources.getIdentifier("mood78", "raw", packageName));
        emojis.put("[\u6342\u773c]", resources.getIdentifier("mood82", "raw", packageName));
        emojis.put("[\u5de6\u54fc\u54fc]", resources.getIdentifier("mood83", "raw", packageName));
        emojis.put("[\u53f3\u54fc\u54fc]", resources.getIdentifier("mood84", "raw", packageName));
        emojis.put("[\u54c7]", resources.getIdentifier("mood90", "raw", packageName));
        emojis.put("[\u62b1\u62b1]", resources.getIdentifier("mood100", "raw", packageName));
        emojis.put("[\u644a\u624b]", resources.getIdentifier("mood95", "raw", packageName));
        emojis.put("[\u8dea\u4e86]", resources.getIdentifier("mood96", "raw", packageName));
        emojis.put("[\u5965\u7279\u66fc]", resources.getIdentifier("mood46", "raw", packageName));
        emojis.put("[\u795e\u9a6c]", resources.getIdentifier("mood47", "raw", packageName));
        emojis.put("[\u732a\u5934]", resources.getIdentifier("mood49", "raw", packageName));
        emojis.put("[\u718a\u732b]", resources.getIdentifier("mood51", "raw", packageName));
        emojis.put("[\u5154\u5b50]", resources.getIdentifier("mood52", "raw", packageName));
        emojis.put("[\u5a01\u6b66]", resources.getIdentifier("mood55", "raw", packageName));
        emojis.put("[\u56f4\u89c2]", resources.getIdentifier("mood56", "raw", packageName));
        emojis.put("[\u4e0d\u8981]", resources.getIdentifier("mood57", "raw", packageName));
        emojis.put("[\u6765]", resources.getIdentifier("mood60", "raw", packageName));
        emojis.put("[\u6ca1\u95ee\u9898]", resources.getIdentifier("mood61", "raw", packageName));
        emojis.put("[\u62f3\u5934]", resources.getIdentifier("mood62", "raw", packageName));
        emojis.put("[\u5f31]", resources.getIdentifier("mood63", "raw", packageName));
        emojis.put("[\u63e1\u624b]", resources.getIdentifier("mood64", "raw", packageName));
        emojis.put("[\u8036]", resources.getIdentifier("mood65", "raw", packageName));
        emojis.put("[\u8d5e]", resources.getIdentifier("mood66", "raw", packageName));
        emojis.put("[\u597d]", resources.getIdentifier("mood58", "raw", packageName));
        emojis.put("[\u54c8\u54c8]", resources.getIdentifier("mood59", "raw", packageName));
        emojis.put("[\u52a0\u6cb9]", resources.getIdentifier("mood87", "raw", packageName));
        emojis.put("[\u62b1\u62f3]", resources.getIdentifier("mood88", "raw", packageName));
        emojis.put("[\u5fc3]", resources.getIdentifier("mood69", "raw", packageName));
        emojis.put("[\u4f24\u5fc3]", resources.getIdentifier("mood70", "raw", packageName));
        emojis.put("[\u86cb\u7cd5]", resources.getIdentifier("mood71", "raw", packageName));
        emojis.put("[\u9c9c\u82b1]", resources.getIdentifier("mood72", "raw", packageName));
        emojis.put("[\u5e72\u676f]", resources.getIdentifier("mood73", "raw", packageName));
        emojis.put("[\u793c\u7269]", resources.getIdentifier("mood75", "raw", packageName));
        emojis.put("[\u897f\u74dc]", resources.getIdentifier("mood76", "raw", packageName));
        emojis.put("[\u7167\u76f8\u673a]", resources.getIdentifier("mood79", "raw", packageName));
        emojis.put("[\u949f]", resources.getIdentifier("mood80", "raw", packageName));
        emojis.put("[\u97f3\u4e50]", resources.getIdentifier("mood81", "raw", packageName));
        emojis.put("[\u70b8\u5f39]", resources.getIdentifier("mood85", "raw", packageName));
        emojis.put("[\u98de\u673a]", resources.getIdentifier("mood86", "raw", packageName));
        emojis.put("[\u592a\u9633]", resources.getIdentifier("mood89", "raw", packageName));
        emojis.put("[\u4e0b\u96e8]", resources.getIdentifier("mood91", "raw", packageName));
        emojis.put("[\u6c99\u5c18\u66b4]", resources.getIdentifier("mood92", "raw", packageName));
        emojis.put("[\u6708\u4eae]", resources.getIdentifier("mood93", "raw", packageName));
        emojis.put("[\u6253\u8d4f]", resources.getIdentifier("mood94", "raw", packageName));
        emojis.put("[\u4fbf\u4fbf]", resources.getIdentifier("mood97", "raw", packageName));
        emojis.put("[\u9ab7\u9ac5]", resources.getIdentifier("mood98", "raw", packageName));
        emojis.put("[\u65fa\u67f4]", resources.getIdentifier("mood99", "raw", packageName));
    }

    public static int count() {
        loadEmojis();
        return emojis.size();
    }

    /**
     * Expects the full bracketed key; text without its brackets never matches.
     */
    public static int getResourceId(String text) {
        loadEmojis();
        if (!emojis.containsKey(text)) {
            // 0 marks an unknown key, but it is also the value a known key holds when its resource
            // was not found. Callers should test for a positive id rather than rely on presence.
            return 0;
        }
        return emojis.get(text);
    }

    public static Emoji getEmoji(String text) {
        loadEmojis();
        if (!emojis.containsKey(text)) {
            return null;
        }
        // Each call allocates a new instance; null above means the key is unknown.
        return new Emoji(emojis.get(text), text);
    }

    //Split expression and plain text
    public static void setTextWithEmojis(String text, Context context, ASWTextView textView) {
        // Clears the view first because everything below is added with append; otherwise a second
        // call would add its text after the old.
        textView.setText("");


        // Every image is a 22dp square, converted to pixels once per call.
        int emojiSize = ScreenUtils.dpToPx(22.0F);

        // Holds the candidate token, from its opening '[' to the current character, while
        // isReadingEmoji is true.
        StringBuilder emojiCode = new StringBuilder();
        // Plain text not yet written to the view; it is flushed just before each image and once
        // more at the end.
        StringBuilder simpleText = new StringBuilder();

        boolean isReadingEmoji = false;
        for (char textChar : text.toCharArray()) {
            // A '[' always starts a new candidate. If one was already open, the characters read
            // after the earlier '[' go back to plain text. In '[[x]' the first bracket stays
            // visible and only '[x]' is tried as a key.
            if (textChar == '[') {
                if (isReadingEmoji) {
                    simpleText.append(emojiCode, 1, emojiCode.length());
                }
                // The '[' goes into the plain text straight away and is removed only if the token
                // turns out to be a known key.
                simpleText.append(textChar);

                emojiCode.delete(0, emojiCode.length());
                emojiCode.append(textChar);

                isReadingEmoji = true;
            } else if (isReadingEmoji && textChar != ']') {
                emojiCode.append(textChar);
            } else if (textChar == ']' && isReadingEmoji) {
                // Example 'a[x]b' with '[x]' in the table: at this point simpleText is 'a[' and
                // emojiCode becomes '[x]'. The lookup succeeds, the trailing '[' is dropped, 'a'
                // and then the image are appended, and 'b' is flushed after the loop. If '[x]'
                // were unknown, 'x]' would be appended to 'a[', so the text reads unchanged.
                emojiCode.append(textChar);

                String emojiText = emojiCode.toString();
                Emoji emoji = !TextUtils.isEmpty(emojiText) ? getEmoji(emojiText) : null;
                if (emoji != null) {
                    Drawable drawable = ContextCompat.getDrawable(context, emoji.resourceId);
                    // ImageSpan sizes and draws the drawable by its bounds, so they must be set
                    // before wrapping.
                    drawable.setBounds(0, 0, emojiSize, emojiSize);

                    ImageSpan imageSpan = new ImageSpan(drawable);
                    // The span covers the key's own characters, so the view's text still holds the
                    // key under the image.
                    SpannableString spannable = new SpannableString(emojiText);
                    spannable.setSpan(imageSpan, 0, emojiText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


                    // Removes the '[' added when the token opened. It is always the last
                    // character, because the characters of an open token go to emojiCode, not
                    // here.
                    simpleText.deleteCharAt(simpleText.length() - 1);
                    textView.append(simpleText);
                    textView.append(spannable);
                    simpleText.delete(0, simpleText.length());
                } else {
                    // Unknown token: the characters after its '[' are appended to the '[' already
                    // here, which restores the original text.
                    simpleText.append(emojiText, 1, emojiText.length());
                }


                emojiCode.delete(0, emojiCode.length());

                isReadingEmoji = false;
            } else {
                // Characters outside a token, and a ']' with no open '[', are plain text.
                simpleText.append(textChar);
            }
        }

        // Unclosed token at the end, e.g. 'hi [ab': 'ab' is returned after the '[' already in the
        // plain text, so the view shows 'hi [ab'.
        if (isReadingEmoji) {
            simpleText.append(emojiCode, 1, emojiCode.length());
        }

        // Writes whatever follows the last image, or the whole string when no key matched.
        textView.append(simpleText);
    }

    /**
     * Walks keys in insertion order and returns the one at that index. It returns null when
     * position is negative or at least count(). Each call is linear in the table size.
     */
    public static String getTextAt(int position) {
        loadEmojis();
        int i = 0;
        for (String key : emojis.keySet()) {
            if (i == position) {
                return key;
            }

            i++;
        }

        return null;
    }

    /**
     * Same walk as getTextAt, but wraps the key and its id in a new Emoji; null when out of range.
     */
    public static Emoji getEmojiAt(int position) {
        loadEmojis();
        int i = 0;
        for (String key : emojis.keySet()) {
            if (i == position) {
                return new Emoji(emojis.get(key), key);
            }

            i++;
        }

        return null;
    }

    /**
     * Returns the shared static map itself, so a caller's changes affect every lookup in this
     * class.
     */
    public static LinkedHashMap<String, Integer> getEmojiMap() {
        loadEmojis();
        return emojis;
    }

}
