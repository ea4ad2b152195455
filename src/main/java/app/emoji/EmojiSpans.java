/*
 * Turns bracketed tokens in a string into image spans, drawing each known key with a bitmap
 * decoded from its raw resource and scaled to a 20dp square. Scaled bitmaps are cached in a static
 * concurrent map keyed by token, so a key is decoded again only if its cached bitmap was recycled.
 */
package app.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import app.util.ScreenUtils;

import com.zendatec.sweetalk.activity.APP;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiSpans {

    public static ConcurrentHashMap<String, Bitmap> bitmapCache = new ConcurrentHashMap();

    public static SpannableString buildEmojiText(Context context, String text) {
        SpannableString spannable = new SpannableString(text);
        // Without both bracket characters no token can match, so the regex work is skipped.
        if (text.indexOf("[") == -1 || text.indexOf("]") == -1) {
            return spannable;
        }
        // bracketed tokens such as [xx]
        Pattern pattern = Pattern.compile("\\[[^\\]^\\[]+\\]", Pattern.CASE_INSENSITIVE);
        // The character class excludes '[', ']' and '^', so a token such as '[a^b]' never matches.
        // Exceptions are swallowed: spans set before a failure stay and the rest remains plain.
        try {
            applyEmojiSpans(context, spannable, pattern, 0);
        } catch (Exception e) {
        }

        return spannable;
    }

    public static void applyEmojiSpans(Context context, SpannableString spannable, Pattern pattern, int startOffset) {
        String group;
        Matcher matcher = pattern.matcher(spannable);

        while (matcher.find()) {
            group = matcher.group();
            // Matches that start before startOffset are skipped; buildEmojiText passes 0, so it
            // considers every match.
            if (matcher.start() < startOffset || group == null) {
                continue;
            }

            Bitmap bmp = null;
            if (bitmapCache.containsKey(group)) {
                bmp = bitmapCache.get(group);
            }

            if (bmp == null || bmp.isRecycled()) {
                int resId = Emoji.getResourceId(group);
                // An id of 0 covers both unknown keys and keys whose resource was not found; such
                // tokens get no span.
                if (resId > 0) {
                    Bitmap bmpCore;
                    InputStream in = context.getResources().openRawResource(resId);
                    try {
                        bmpCore = BitmapFactory.decodeStream(in);
                    } finally {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                    if (bmpCore != null) {
                        int width = bmpCore.getWidth();
                        int height = bmpCore.getHeight();
                        int scaleWidth = ScreenUtils.dpToPx(20.0F);
                        int scaleHeight = ScreenUtils.dpToPx(20.0F);
                        Matrix matrix = new Matrix();
                        // Separate x and y factors force a square whatever the source shape. For
                        // example, a 64x64 source with 20dp equal to 60px scales by 0.9375 on both
                        // axes.
                        matrix.postScale(((float) scaleWidth) / width, ((float) scaleHeight) / height);
                        bmp = Bitmap.createBitmap(bmpCore, 0, 0, width, height, matrix, true);
                        bitmapCache.put(group, bmp);
                        // createBitmap can return the source itself, and recycling it then would
                        // recycle the bitmap just cached.
                        if (bmp != bmpCore) {
                            bmpCore.recycle();
                        }
                    }
                }
            }

            if (bmp != null) {
                ImageSpan span = new ImageSpan(APP.getInstance().getApplicationContext(), bmp);
                int end = matcher.start() + group.length();
                spannable.setSpan(span, matcher.start(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
