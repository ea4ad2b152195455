/*
 * Receives per-request OCR outcomes: text blocks, possibly null, or a read failure.
 */
package app.chat;

import java.util.ArrayList;

public interface OcrResultListener {
    public void onReadResult(long requestId, String imagePath, ArrayList<TextBlock> textBlocks);
    public void onReadFailed(long requestId, String imagePath);
}
