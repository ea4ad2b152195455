/*
 * Handles OCR results for one camera capture and draws the translations onto a new bitmap.
 * onReadResult drops stale results and resumes the preview when nothing was recognised. Otherwise
 * it paints each block's translation along the block's angle, scaled up when the image is narrower
 * than the screen, and hands the bitmap to ShowTranslatedResultRunnable on the UI thread.
 * onReadFailed shows the network warning through ShowOverlayRunnable instead. Past the
 * destroyed-activity check, each path closes the ImageProxy. On a successful draw, the image files
 * are deleted by the UI runnable after display rather than here.
 */
package com.zendatec.sweetalk.talk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Size;

import app.chat.OcrResultListener;
import app.chat.TextBlock;
import app.util.ScreenUtils;
import app.util.FileUtils2;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import androidx.camera.core.ImageProxy;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class OcrResultCallback implements OcrResultListener {
    public final CameraTranslationActivity activity;
    /**
     * Sequence number of this capture; a result is discarded when it is below
     * activity.translateIndex.
     */
    public final int captureIndex;
    /**
     * True for a taken photo, whose image is drawn behind the text and replaces the preview; false
     * for a preview frame, which gets only the text and its line backgrounds on a transparent
     * bitmap.
     */
    public final boolean isTakePhoto;
    /**
     * May be null; it is closed once handling finishes.
     */
    public final ImageProxy imageProxy;

    public OcrResultCallback(CameraTranslationActivity activity, int index, boolean takePhoto, ImageProxy proxy) {
        this.activity = activity;
        captureIndex = index;
        isTakePhoto = takePhoto;
        imageProxy = proxy;
    }

    /**
     * 处理文本结果（包含文字内容和位置信息）
     *
     * @param imagePath  图片路径
     * @param textBlocks 识别的文本块列表
     */
    @Override
    public void onReadResult(long imageTimestamp, String imagePath, ArrayList<TextBlock> textBlocks) {
        if (activity.isActivityDestroyed()) {
            return;
        }

        // Stale means an older capture than the current one, or a preview frame that arrives while
        // a photo result is showing; its files are removed and nothing is drawn.
        if (captureIndex < activity.translateIndex || (!isTakePhoto && activity.isResultShown)) {
            FileUtils2.deleteFile(imagePath);
            FileUtils2.deleteFile(imagePath.replace("_small", ""));

            if (imageProxy != null) {
                imageProxy.close();
            }

            return;
        }

        // Nothing recognised: the files go, and the UI returns to its placeholder and, for a
        // photo, to preview.
        if (textBlocks == null || textBlocks.isEmpty()) {
            FileUtils2.deleteFile(imagePath);
            FileUtils2.deleteFile(imagePath.replace("_small", ""));

            activity.runOnUiThread(new ResumeTranslationRunnable(OcrResultCallback.this));

            if (imageProxy != null) {
                imageProxy.close();
            }

            return;
        }

        TextBlock tempBlock = textBlocks.get(0);
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        // If the file cannot be decoded, the first block's recorded image size is used so the
        // block coordinates still map onto the output.
        Size imageSize = (bitmap == null || bitmap.isRecycled()) ? new Size(tempBlock.imageWidth, tempBlock.imageHeight) : new Size(bitmap.getWidth(), bitmap.getHeight());
        float expand = 1;
        // Example: a 540-wide image on a 1080-wide screen gives expand 2.0, so the output is 1080
        // wide and each block coordinate is doubled; images at least as wide as the screen keep 1.
        if (imageSize.getWidth() < APP.getInstance().getScreenWidth()) {
            expand = APP.getInstance().getScreenWidth() * 1f / imageSize.getWidth(); // 原图片太小，放大以显示到屏幕
        }
        Bitmap outBitmap = Bitmap.createBitmap((int) (imageSize.getWidth() * expand), (int) (imageSize.getHeight() * expand), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outBitmap);
        // Only a photo gets its original image stretched over the whole output; src covers the
        // whole source and newRect the whole output.
        if (isTakePhoto && bitmap != null && !bitmap.isRecycled()) {
            Rect src = new Rect();
            src.top = 0;
            src.left = 0;
            src.bottom = bitmap.getHeight();
            src.right = bitmap.getWidth();
            Rect newRect = new Rect();
            newRect.top = 0;
            newRect.left = 0;
            newRect.bottom = outBitmap.getHeight();
            newRect.right = outBitmap.getWidth();
            canvas.drawBitmap(bitmap, src, newRect, null);
        }

        Paint rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rectPaint.setStyle(Paint.Style.FILL);
        rectPaint.setAntiAlias(true);
        TextPaint textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);

        // A 16dp margin kept between the translated text and the image edge, taken off every
        // computed wrap width.
        int width = ScreenUtils.dpToPx(16f);

        // left/top hold the bottom-left corner of the last drawn block, and
        // tempSourceTextBlockRes/tempTotalHeight hold that block and its text height; the next
        // block reads them to move below it when they overlap.
        float left = 0;
        float top = 0;
        int tempTotalHeight = 0;
        TextBlock tempSourceTextBlockRes = null;
        for (TextBlock sourceTextBlockRes : textBlocks) {
            if (TextUtils.isEmpty(sourceTextBlockRes.text)) {
                continue;
            }

            int rectColor;
            int textColor;
            if (bitmap != null) {
                // The fill colour is sampled from the original bitmap at the block's unscaled
                // top-left corner; text is black on a light fill and white on a dark one, with
                // white fill and black text when no bitmap decoded.
                rectColor = activity.getPixelColor(bitmap, sourceTextBlockRes.leftTopX, sourceTextBlockRes.leftTopY);
                textColor = activity.isLightColor(rectColor) ?
                        ContextCompat.getColor(activity, R.color.BlackColor) : ContextCompat.getColor(activity, R.color.WhiteColor);
            } else {
                rectColor = ContextCompat.getColor(activity, R.color.WhiteColor);
                textColor = ContextCompat.getColor(activity, R.color.BlackColor);
            }
            rectPaint.setColor(rectColor);
            textPaint.setColor(textColor);

            int leftTopX = (int) (sourceTextBlockRes.leftTopX * expand);
            int leftTopY = (int) (sourceTextBlockRes.leftTopY * expand);
            int rightTopX = (int) (sourceTextBlockRes.rightTopX * expand);
            // The top-edge vector uses unscaled coordinates, and its cos and sin later project
            // widths along the block. Example: an edge from (0,0) to (30,40) has length 50, cos
            // 0.6 and sin 0.8; a zero-length edge gives NaN for both.
            int vectorX = sourceTextBlockRes.rightTopX - sourceTextBlockRes.leftTopX;
            int vectorY = sourceTextBlockRes.rightTopY - sourceTextBlockRes.leftTopY;
            int rightTopY = (int) (sourceTextBlockRes.rightTopY * expand);
            double vectorLength = Math.sqrt(vectorX * vectorX + vectorY * vectorY);
            double cosAngle = vectorX / vectorLength;
            double sinAngle = vectorY / vectorLength;

            // For photos the source text is covered by a box in the sampled colour, drawn in the
            // block's rotated frame from 4 before the block to 8 past its width and height, all
            // scaled. The transform is undone so the next block starts from the plain origin.
            if (isTakePhoto) {// 只在拍照时画矩形
                canvas.translate(leftTopX, leftTopY);
                canvas.rotate((float) sourceTextBlockRes.angle);
                RectF rectF = new RectF();
                rectF.left = -4 * expand;
                rectF.right = (sourceTextBlockRes.blockWidth + 8) * expand;
                rectF.top = -4 * expand;
                rectF.bottom = (sourceTextBlockRes.blockHeight + 8) * expand;
                canvas.drawRect(rectF, rectPaint);
                canvas.rotate((float) -sourceTextBlockRes.angle);
                canvas.translate(-leftTopX, -leftTopY);
            }

            // If this block starts within the previous drawn block's span and above its bottom,
            // its anchor moves to that block's bottom-left corner (left, top), so enlarged text
            // does not overlap. Each angle range compares against the corners facing that way,
            // which were rewritten below in scaled coordinates.
            if (tempSourceTextBlockRes != null && tempTotalHeight > 0) {
                if (sourceTextBlockRes.angle >= 0 && sourceTextBlockRes.angle <= 90) { // 1condition
                    if ((sourceTextBlockRes.leftTopX * expand) < tempSourceTextBlockRes.rightTopX && (sourceTextBlockRes.leftTopX * expand) > tempSourceTextBlockRes.leftBottomX && top > (sourceTextBlockRes.leftTopY * expand)) {
                        leftTopX = (int) left;
                        leftTopY = (int) top;
                    }
                } else if (sourceTextBlockRes.angle > 90 && sourceTextBlockRes.angle <= 180) { // 2condition
                    if ((sourceTextBlockRes.rightTopX * expand) < tempSourceTextBlockRes.leftTopX && (sourceTextBlockRes.rightTopX * expand) > tempSourceTextBlockRes.rightBottomX && top < (sourceTextBlockRes.leftTopY * expand)) {
                        leftTopX = (int) left;
                        leftTopY = (int) top;
                    }
                } else if (sourceTextBlockRes.angle < 0 && sourceTextBlockRes.angle >= -90) { // 3condition
                    if ((sourceTextBlockRes.leftTopX * expand) < tempSourceTextBlockRes.rightBottomX && (sourceTextBlockRes.leftTopX * expand) > tempSourceTextBlockRes.leftTopX && top > (sourceTextBlockRes.leftTopY * expand)) {
                        leftTopX = (int) left;
                        leftTopY = (int) top;
                    }
                } else if (sourceTextBlockRes.angle < -90 && sourceTextBlockRes.angle >= -180) { // 4condition
                    if ((sourceTextBlockRes.leftTopX * expand) < tempSourceTextBlockRes.leftBottomX && (sourceTextBlockRes.leftTopX * expand) > tempSourceTextBlockRes.rightTopX && top < (sourceTextBlockRes.leftTopY * expand)) {
                        leftTopX = (int) left;
                        leftTopY = (int) top;
                    }
                }
            }

            // A block with a negative anchor or top-right corner is skipped, even after its photo
            // cover box has been drawn.
            if (leftTopX < 0 || leftTopY < 0 || rightTopX < 0 || rightTopY < 0) {
                continue;
            }

            int height = (int) (sourceTextBlockRes.blockHeight * expand);
            int translationWidth;
            StaticLayout textLayout;
            boolean vertical = false;
            // Wide or square blocks wrap at the distance from the anchor to the image edge the
            // text points toward, less the margin. Exact right angles and 10° bands around each
            // axis use straight distances.
            if (sourceTextBlockRes.blockHeight <= sourceTextBlockRes.blockWidth) {
                // 根据旋转角度计算到图片边缘的可用宽度
                double angle = sourceTextBlockRes.angle;
                if (angle == 90) {
                    translationWidth = (int) (imageSize.getHeight() * expand) - leftTopY - width;
                } else if (angle == -90) {
                    translationWidth = leftTopY - width;
                } else if (angle == 180 || angle == -180) {
                    translationWidth = leftTopX - width;
                } else if (angle == 0 || (angle > 0 && angle < 10) || (angle < 0 && angle > -10)) {
                    translationWidth = (int) (imageSize.getWidth() * expand) - leftTopX - width;
                } else if (angle > 80 && angle < 100) {
                    translationWidth = (int) (imageSize.getHeight() * expand) - leftTopY - width;
                } else if (angle > -100 && angle < -80) {
                    translationWidth = leftTopY - width;
                } else if ((angle > 0 && angle < 90) || (angle < 0 && angle > -90)) {
                    // Between the near-axis bands, the distance to the right edge is divided by
                    // the cosine of the tilt. Example: expand 1, image 1000 wide, leftTopX 400 and
                    // cos 0.8 give 750, minus the margin.
                    translationWidth = (int) Math.abs(((int) (imageSize.getWidth() * expand) - leftTopX) / cosAngle) - width;
                } else if ((angle > 170 && angle < 180) || (angle > -180 && angle < -170)) {
                    translationWidth = leftTopX - width;
                } else if ((angle > 90 && angle < 180) || (angle > -180 && angle < -90)) {
                    translationWidth = (int) Math.abs(leftTopX / cosAngle) - width;
                } else {
                    // Angles outside -180..180 get no width, so the block draws nothing.
                    translationWidth = 0;
                }
            } else if (!activity.toLang.contains("zh") && !activity.toLang.contains("ko") && !activity.toLang.contains("ja")) {
                height = (int) (sourceTextBlockRes.blockWidth * expand);
                translationWidth = (int) (sourceTextBlockRes.blockHeight * expand);
                vertical = true;
            } else {
                // Tall blocks in those languages keep the block width as the wrap width and the
                // block height as the limit.
                translationWidth = (int) (sourceTextBlockRes.blockWidth * expand);
            }

            // A width of zero or less, where the anchor is already within the margin of the edge,
            // draws nothing for this block.
            if (translationWidth > 0) {
                // 逐步减小字号，直到文字高度不超过可用高度
                int textSize = (int) (sourceTextBlockRes.textSize * expand);
                int textReadHeight;
                int textMaxWidth = 0;
                // The translation is drawn; a line the translator left out keeps its source text.
                String text = (TextUtils.isEmpty(sourceTextBlockRes.translatedText) ? sourceTextBlockRes.text : sourceTextBlockRes.translatedText).trim();
                // Example: with a limit of 40, two 24 px lines at size 20 total 48, so size 19 is
                // tried next; the loop stops once the total fits or the size reaches 0.
                do {
                    textPaint.setTextSize(textSize);
                    textLayout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, translationWidth).build();
                    textReadHeight = 0;
                    for (int i = 0; i < textLayout.getLineCount(); i++) {
                        Paint.FontMetrics fm = textLayout.getPaint().getFontMetrics();
                        // A line's height is descent minus ascent from the paint's font metrics,
                        // since the baseline cancels; textMaxWidth keeps the widest line seen.
                        textReadHeight += (textLayout.getLineBaseline(i) + fm.descent - (textLayout.getLineBaseline(i) + fm.ascent));
                        textMaxWidth = (int) Math.max(textMaxWidth, (textLayout.getLineRight(i) - textLayout.getLineLeft(i)));
                    }
                } while (textReadHeight > height && --textSize > 0);//设置最小的字体

                // Size 0 means nothing fit even at 1 px, so the block stays undrawn and does not
                // become the previous block.
                if (textSize > 0) {
                    // Vertical text anchors at the top-right corner and turns 90° more, so lines
                    // run down the block's long side.
                    if (vertical) {
                        canvas.translate(rightTopX, rightTopY);
                        canvas.rotate((float) sourceTextBlockRes.angle + 90);//canvas旋转
                    } else {
                        canvas.translate(leftTopX, leftTopY);
                        canvas.rotate((float) sourceTextBlockRes.angle);
                    }
                    for (int i = 0; i < textLayout.getLineCount(); i++) {
                        Paint.FontMetrics fm = textLayout.getPaint().getFontMetrics();
                        RectF rectF = new RectF();
                        // Each line gets its own strip in the sampled colour, 8 px wider on both
                        // sides and 4 px taller; for preview frames this is the only fill drawn.
                        rectF.left = textLayout.getLineLeft(i) - 8;
                        rectF.right = textLayout.getLineRight(i) + 8;
                        rectF.top = textLayout.getLineBaseline(i) + fm.ascent - 4;
                        rectF.bottom = textLayout.getLineBaseline(i) + fm.descent + 4;
                        canvas.drawRect(rectF, rectPaint);
                    }

                    sourceTextBlockRes.leftTopX = leftTopX;
                    sourceTextBlockRes.leftTopY = leftTopY;
                    float widthOffsetX = (float) (textMaxWidth * cosAngle);
                    float widthOffsetY = (float) (textMaxWidth * sinAngle);
                    left = leftTopX - (float) (textReadHeight * sinAngle);
                    top = leftTopY + (float) (textReadHeight * cosAngle);
                    sourceTextBlockRes.rightTopX = (int) (leftTopX + widthOffsetX);
                    sourceTextBlockRes.rightTopY = (int) (leftTopY + widthOffsetY);
                    sourceTextBlockRes.rightBottomX = (int) (widthOffsetX + left);
                    sourceTextBlockRes.rightBottomY = (int) (widthOffsetY + top);
                    sourceTextBlockRes.leftBottomX = (int) left;
                    sourceTextBlockRes.leftBottomY = (int) top;

                    // Drawn after the strips so the text sits on top of them.
                    textLayout.draw(canvas);

                    // The rotation is undone before the translation, the reverse of how they were
                    // applied, which restores the canvas for the next block.
                    if (vertical) {
                        canvas.rotate((float) -sourceTextBlockRes.angle - 90);//canvas还原旋转
                        canvas.translate(-rightTopX, -rightTopY);
                    } else {
                        canvas.rotate((float) -sourceTextBlockRes.angle);//canvas还原旋转
                        canvas.translate(-leftTopX, -leftTopY);
                    }

                    tempSourceTextBlockRes = sourceTextBlockRes;
                    tempTotalHeight = textReadHeight;
                }
            }
        }

        // The source bitmap was needed only for drawing and colour sampling, so it is recycled
        // before the result is posted.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

        // The output bitmap and path go to the UI thread, which shows the bitmap and then deletes
        // both files.
        activity.runOnUiThread(new ShowTranslatedResultRunnable(OcrResultCallback.this, outBitmap, imagePath));

        if (imageProxy != null) {
            imageProxy.close();
        }
    }

    /**
     * 文本识别失败回调
     *
     * @param imagePath 图片路径
     */
    @Override
    public void onReadFailed(long imageTimestamp, String imagePath) {
        // Both files are removed before the stale check, so they are gone on either path of a
        // failure.
        FileUtils2.deleteFile(imagePath);
        FileUtils2.deleteFile(imagePath.replace("_small", ""));

        // Stale failures are dropped without any UI change; only the current capture shows the
        // warning.
        if (captureIndex < activity.translateIndex || (!isTakePhoto && activity.isResultShown)) {
            if (imageProxy != null) {
                imageProxy.close();
            }

            return;
        }

        activity.runOnUiThread(new ShowOverlayRunnable(OcrResultCallback.this));

        if (imageProxy != null) {
            imageProxy.close();
        }
    }
}
