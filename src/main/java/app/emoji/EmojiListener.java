/*
 * Callbacks through which the emoji grid reports a clicked cell.
 */
package app.emoji;

public interface EmojiListener {
    void onEmojiSelected(Emoji emoji);

    void onEmojiPicked(Emoji emoji);
}
