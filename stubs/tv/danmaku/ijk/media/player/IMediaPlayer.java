// Stand-in for ijkplayer's IMediaPlayer (tv.danmaku.ijk.media.player), which is not served here. Only the members the
// app calls: the error listener com.alvotor.media.IjkVideoView reports a failed stream to.
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {

    interface OnErrorListener {
        /** The stream failed; true when the listener handled it. */
        boolean onError(IMediaPlayer mp, int what, int extra);
    }
}
