/*
 * Exercises TranslationPlayer under Robolectric on its two playback paths: raw PCM files written
 * to an AudioTrack, and other files handed to a MediaPlayer. The PCM test holds the player's feed
 * of the first file inside a ShadowAudioTrack data listener until the second file has been
 * requested. This checks the queueing order through latches rather than timing. The media test
 * registers ShadowMediaPlayer media info for both paths so that preparing and starting them can
 * succeed.
 */
package com.alvotor.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TranslationPlayerTest {

    /** A PCM file asked for while the previous one is still being fed is played after it. */
    @Test
    public void fileRequestedWhileAnotherIsFedIsPlayedNext() throws Exception {
        File a = File.createTempFile("first", ".pcm");
        File b = File.createTempFile("second", ".pcm");
        // The second file is filled with 2s and the first is left as zeros, so the listener can
        // tell which file a write came from by its first byte.
        byte[] two = new byte[3200];
        Arrays.fill(two, (byte) 2);
        Files.write(a.toPath(), new byte[3200]);
        Files.write(b.toPath(), two);
        CountDownLatch feedingA = new CountDownLatch(1);
        CountDownLatch askedForB = new CountDownLatch(1);
        CountDownLatch playedB = new CountDownLatch(1);
        Semaphore completions = new Semaphore(0);
        // Runs on the thread that feeds the track. A write starting with 2 belongs to the second
        // file. Any other write is taken as the first file: it signals that feeding has begun,
        // then blocks up to 5 seconds until the test has asked for the second file, so that
        // request arrives while the first file is still in progress.
        ShadowAudioTrack.OnAudioDataWrittenListener written = (track, data, format) -> {
            if (data.length > 0 && data[0] == 2) {
                playedB.countDown();
            } else {
                feedingA.countDown();
                try {
                    askedForB.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
        };
        ShadowAudioTrack.addAudioDataListener(written);
        // Each completion callback releases one permit, so two permits mean both files reported
        // completion.
        TranslationPlayer player = new TranslationPlayer(completions::release);
        player.Start(0);
        try {
            player.PlayFile(a.getPath());
            assertTrue(feedingA.await(5, TimeUnit.SECONDS));
            player.PlayFile(b.getPath());
            askedForB.countDown();
            assertTrue("the second file was never played", playedB.await(2, TimeUnit.SECONDS));
            // Waits for two permits, one per file, so the first file must also have completed
            // rather than been dropped.
            assertTrue(completions.tryAcquire(2, 2, TimeUnit.SECONDS));
        } finally {
            // The listener is registered on the ShadowAudioTrack class, not on this player, so it
            // is removed in finally to keep it from seeing later tests' writes.
            player.Stop(true);
            ShadowAudioTrack.removeAudioDataListener(written);
        }
    }

    /** A file asked for while another plays through MediaPlayer replaces it and plays. */
    @Test
    public void mediaFileRequestedWhileAnotherPlaysIsPlayed() {
        // With EMULATE, calls made to a shadowed MediaPlayer in a wrong state are handled as a
        // real MediaPlayer would handle them.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // MediaInfo(5000, 0) gives each path a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/first.mp3"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/second.mp3"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        int[] completions = new int[1];
        TranslationPlayer player = new TranslationPlayer(() -> completions[0]++);
        player.PlayFile("/sdcard/first.mp3");
        player.PlayFile("/sdcard/second.mp3");
        // Replacing the first file must not fire the completion callback for it.
        assertEquals(0, completions[0]);
        assertTrue(player.mediaPlayer != null && player.mediaPlayer.isPlaying());
        // The live player's data source is the second path, so the first file was replaced, not
        // queued behind.
        assertEquals(DataSource.toDataSource("/sdcard/second.mp3"), shadowOf(player.mediaPlayer).getDataSource());
    }
}
