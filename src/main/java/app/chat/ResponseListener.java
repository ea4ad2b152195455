/*
 * Callback interface that hands a StickerNameCache to its implementer.
 */
package app.chat;

public interface ResponseListener {
    public void onResult(StickerNameCache cache);
}
