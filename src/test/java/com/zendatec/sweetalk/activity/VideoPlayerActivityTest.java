package com.zendatec.sweetalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.widget.FrameLayout;

import app.video.DualVideoPlayer;

import com.google.android.exoplayer2.Player;
import com.zendatec.sweetalk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The full-screen player plays a local video on the app-wide DualVideoPlayer (MediaPlayer for
 * local files), moves the seek bar with the playback, and the play/pause control pauses it.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Test
    public void playsLocalVideoAndPauses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File clip = new File(app.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        // The device's decoder: a 6 s clip that is ready at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(clip.getAbsolutePath())),
                new ShadowMediaPlayer.MediaInfo(6000, 0));

        Intent intent = new Intent(app, VideoPlayerActivity.class).putExtra("url", clip.getAbsolutePath());
        VideoPlayerActivity screen = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DualVideoPlayer player = APP.getInstance().getVideoPlayer();
        assertEquals(1, screen.playerContentLayout.getChildCount());
        // The display hands the player's view its surface.
        TextureView view = (TextureView) screen.playerContentLayout.getChildAt(0);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 240);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(6000, screen.seekBar.getMax());
        assertTrue(screen.seekBar.getProgress() > 0);
        assertEquals("00:06", screen.totalTimeView.getText().toString());

        screen.findViewById(R.id.startTimeTV).performClick();
        assertFalse(player.isPlaying());
        assertEquals(1, (int) (Integer) screen.startTimeView.getTag());
        long stoppedAt = player.position;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(stoppedAt, player.mediaPlayer.getCurrentPosition());
    }

    /** A network video that was loading when paused stays paused once it is ready. */
    @Test
    public void pauseWhileANetworkVideoLoadsHoldsIt() {
        DualVideoPlayer player = new DualVideoPlayer(RuntimeEnvironment.getApplication());
        player.playUrl("http://127.0.0.1:9/clip.mp4", new FrameLayout(RuntimeEnvironment.getApplication()), 3, false);
        player.pause();
        assertFalse(player.player.getPlayWhenReady());
        player.release();
    }

    /** The progress ticks, which stop while a network video buffers, run again once it is ready. */
    @Test
    public void progressGoesOnAfterANetworkVideoBuffers() {
        DualVideoPlayer player = new DualVideoPlayer(RuntimeEnvironment.getApplication());
        player.playUrl("http://127.0.0.1:9/clip.mp4", new FrameLayout(RuntimeEnvironment.getApplication()), 3, false);
        player.exoListener.onPlaybackStateChanged(Player.STATE_READY);
        assertTrue(player.handler.hasCallbacks(player.progressRunnable));
        player.release();
    }

    /** Network and local videos taking turns in one container: only the playing one's view is in it. */
    @Test
    public void networkAndLocalVideosTakeTurnsInOneContainer() {
        Application app = RuntimeEnvironment.getApplication();
        DualVideoPlayer player = new DualVideoPlayer(app);
        FrameLayout box = new FrameLayout(app);
        String local = new File(app.getCacheDir(), "clip.mp4").getPath();
        player.playUrl(local, box, 3, false);
        player.playUrl("http://127.0.0.1:9/clip.mp4", box, 3, false);
        assertEquals(1, box.getChildCount());
        player.playUrl(local, box, 3, false);
        assertEquals(1, box.getChildCount());
        assertEquals(player.exoTextureView, box.getChildAt(0));
        player.release();
    }
}
