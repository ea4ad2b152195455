/*
 * Callback that receives the sticker item tapped in the sticker grid.
 */
package app.chat;

/**
 * 动图选择接口
 */
public interface GifSelectListener {
    void onSelect(GifItem item);
}
