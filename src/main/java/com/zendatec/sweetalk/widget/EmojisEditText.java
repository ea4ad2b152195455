/*
 * EditText that replaces emoji text codes with images whenever text is set through setText.
 * Non-empty text goes to buildEmojiSpannable, which matches every emoji code from Emoji with one
 * alternation pattern. For each match that Emoji's map knows, it decodes the drawable, scales it
 * to 24dp square and lays it over the match as an ImageSpan. Any exception leaves the text as
 * given, and each constructor makes the view focusable in touch mode.
 */
package com.zendatec.sweetalk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import app.emoji.Emoji;

import app.util.ScreenUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojisEditText extends AppCompatEditText {
    public EmojisEditText(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public EmojisEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public EmojisEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }
    /**
     * The pattern is rebuilt on every call. Each code is quoted so regex characters in it match
     * literally, for example codes a and b give (\Qa\E|\Qb\E).
     */
    public final Pattern getEmojiPattern() {
        int n = Emoji.count();
        StringBuilder sep = new StringBuilder(3 * n);
        sep.append('(');

        // Alternatives are tried in Emoji's order, so when one code is a prefix of another at the
        // same position, the earlier index wins.
        for (int i = 0; i < n; ++i) {
            String emoji = Emoji.getTextAt(i);
            if (emoji != null) {
                sep.append(Pattern.quote(emoji)).append('|');
            }
        }

        // The trailing '|' becomes ')'. With no non-null codes the lone '(' becomes ')', compiling
        // fails, and buildEmojiSpannable returns the source unchanged.
        sep.replace(sep.length() - 1, sep.length(), ")");
        return Pattern.compile(sep.toString());
    }

    public final CharSequence buildEmojiSpannable(CharSequence source) {
        if (source == null) {
            return "";
        }
        try {
            SpannableStringBuilder spannable = new SpannableStringBuilder(source);
            Pattern pattern = getEmojiPattern();
            Matcher matcher = pattern.matcher(source);
            while (matcher.find()) {
                // Matches without a drawable in the map are left as plain text.
                if (!Emoji.getEmojiMap().containsKey(matcher.group(0))) {
                    continue;
                }
                int drawableId = Emoji.getEmojiMap().get(matcher.group(0));
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawableId);
                if (bitmap != null) {
                    int imageWidth = bitmap.getWidth();
                    int imageHeight = bitmap.getHeight();
                    final float newWidth = 24.0f;
                    final float newHeight = 24.0f;
                    final int newWidthPx = ScreenUtils.dpToPx(newWidth);
                    final int newHeightPx = ScreenUtils.dpToPx(newHeight);
                    Matrix matrix = new Matrix();
                    // Separate x and y factors force a square result. For example, if dpToPx(24)
                    // gives 48, a 96x96 bitmap scales by 0.5 on both axes.
                    float scaleWidth = ((float) newWidthPx / imageWidth);
                    float scaleHeight = ((float) newHeightPx / imageHeight);
                    matrix.postScale(scaleWidth, scaleHeight);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, imageWidth, imageHeight, matrix, true);
                    // The span covers exactly the matched code, and exclusive bounds keep text
                    // typed next to it outside the image.
                    spannable.setSpan(new ImageSpan(getContext(), bitmap), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            return spannable;
        } catch (Exception ex) {
            return source;
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Null or empty text skips emoji processing.
        if (!TextUtils.isEmpty(text)) {
            super.setText(buildEmojiSpannable(text), type);
        } else {
            super.setText(text, type);
        }
    }
}
