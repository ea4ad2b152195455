package app.chat;

/**
 * One recognised line of an image: ImageTextTranslator fills it from the Read result (page size,
 * angle, corners x1..y4 clockwise from the top-left, sizes along and across the line, mean word
 * height, style confidence, text and its translation); OcrResultCallback draws it under its own
 * names (image size, named corners, block size, text size), which copyToDrawFields fills.
 */
public class TextBlock {
    public int pageWidth;
    public int pageHeight;
    public double angle;
    /** Size across the line. */
    public int lineHeight;
    /** Length along the line. */
    public int lineWidth;
    /** Mean height of the line's words. */
    public int wordSize;
    public double confidence;
    public String text;
    public String translatedText;
    public int x1, y1, x2, y2, x3, y3, x4, y4;

    public int imageWidth;
    public int imageHeight;
    public int leftTopX, leftTopY;
    public int rightTopX, rightTopY;
    public int rightBottomX, rightBottomY;
    public int leftBottomX, leftBottomY;
    public int blockWidth;
    public int blockHeight;
    public int textSize;

    /** Sets the drawing names from the Read values: corner 1 is the top-left, then clockwise. */
    public void copyToDrawFields() {
        imageWidth = pageWidth;
        imageHeight = pageHeight;
        leftTopX = x1;
        leftTopY = y1;
        rightTopX = x2;
        rightTopY = y2;
        rightBottomX = x3;
        rightBottomY = y3;
        leftBottomX = x4;
        leftBottomY = y4;
        blockWidth = lineWidth;
        blockHeight = lineHeight;
        textSize = wordSize;
    }
}
