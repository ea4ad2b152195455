/*
 * Runs a live call session: it fetches publish and play URLs from the server, publishes the local
 * stream over RTMP with SrsPublisher and plays the remote stream in IjkVideoView. Audio is
 * switched to communication mode on the speaker and restored on destroy. Player errors restart
 * playback, RTMP exceptions restart publishing, and a player disconnect stops both and fetches new
 * URLs. Failed or unusable responses retry after 3 seconds, while the requesting flag keeps at
 * most one request or pending retry active.
 */
package com.zendatec.sweetalk.activity;

import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.callback.RequestCallback;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import com.alvotor.media.IjkVideoView;
import com.zendatec.sweetalk.R;
import com.github.faucamp.simplertmp.RtmpHandler;

import java.io.IOException;
import java.net.SocketException;

import net.ossrs.yasea.SrsEncodeHandler;
import net.ossrs.yasea.SrsPublisher;
import net.ossrs.yasea.SrsRecordHandler;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class VoiceCallActivity extends SlideActivity implements RtmpHandler.RtmpListener, SrsEncodeHandler.SrsEncodeListener, SrsRecordHandler.SrsRecordListener {
    SrsPublisher publisher;
    IjkVideoView videoView;
    String publishUrl;
    String playUrl;

    /**
     * Speaker state and audio mode as found before onCreate switches them; onDestroy restores
     * both.
     */
    private boolean speakerphoneWasOn;
    private int originalAudioMode;
    private AudioManager audioManager;
    /**
     * True from submission of a live-info request until it succeeds or its delayed retry fires.
     * Calls in that window return at once, so a disconnect during a pending retry does not start a
     * second request.
     */
    private boolean requesting = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_call);

        publisher = new SrsPublisher(null);
        videoView = findViewById(R.id.ijkPlayView);

        audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        speakerphoneWasOn = audioManager.isSpeakerphoneOn();
        originalAudioMode = audioManager.getMode();
        // Communication mode with the speaker on for the call; the previous values were saved just
        // above.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);

        // Both streams restart with freshly fetched URLs rather than reusing publishUrl and
        // playUrl.
        videoView.setOnDisconnectListener(new IjkVideoView.OnDisconnectListener() {
            @Override
            public void onDisconnect() {
                // 断开后停止播放和推流，并重新获取直播信息
                stopPlayback();
                stopPublish();
                requestLiveInfo();
            }
        });

        // Restarts playback from the start with the same playUrl; returning true marks the error
        // as handled.
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                playVideo();
                return true;
            }
        });
        requestLiveInfo();
    }

    /**
     * Uses playUrl from the last successful live-info response.
     */
    private void playVideo() {
        videoView.setVideoPath(playUrl);
        videoView.seekTo(0);
        videoView.start();
    }

    /**
     * Skipped once the activity reports itself destroyed, so RTMP error callbacks arriving after
     * teardown cannot restart publishing. New handlers are created on each start, all reporting to
     * this activity.
     */
    private void startPublish() {
        if (isActivityDestroyed())
            return;
        publisher.setEncodeHandler(new SrsEncodeHandler(VoiceCallActivity.this));
        publisher.setRtmpHandler(new RtmpHandler(VoiceCallActivity.this));
        publisher.setRecordHandler(new SrsRecordHandler(VoiceCallActivity.this));
        publisher.startPublish(publishUrl);
    }

    @Override
    public void onNetworkWeak() {

    }

    @Override
    public void onNetworkResume() {

    }

    @Override
    public void onEncodeIllegalArgumentException(IllegalArgumentException ex) {

    }

    @Override
    public void onRtmpConnecting(String msg) {

    }

    @Override
    public void onRtmpConnected(String msg) {

    }

    @Override
    public void onRecordPause() {

    }

    @Override
    public void onRecordResume() {

    }

    @Override
    public void onRecordStarted(String msg) {

    }

    @Override
    public void onRecordFinished(String msg) {

    }

    @Override
    public void onRecordIllegalArgumentException(IllegalArgumentException ex) {

    }

    @Override
    public void onRtmpVideoStreaming() {

    }

    @Override
    public void onRtmpAudioStreaming() {

    }

    @Override
    public void onRecordIOException(IOException ex) {

    }

    @Override
    public void onRtmpStopped() {

    }

    @Override
    public void onRtmpDisconnected() {

    }

    @Override
    public void onRtmpVideoFpsChanged(double fps) {

    }

    @Override
    public void onRtmpVideoBitrateChanged(double bitrate) {

    }

    @Override
    public void onRtmpAudioBitrateChanged(double bitrate) {

    }

    /**
     * Each RTMP exception callback restarts publishing at once with the same publishUrl.
     */
    @Override
    public void onRtmpSocketException(SocketException e) {
        startPublish();
    }

    @Override
    public void onRtmpIOException(IOException e) {
        startPublish();
    }

    @Override
    public void onRtmpIllegalArgumentException(IllegalArgumentException e) {
        startPublish();
    }

    @Override
    public void onRtmpIllegalStateException(IllegalStateException e) {
        startPublish();
    }

    /**
     * Stops only when playing; onDestroy calls the player's stopPlayback unconditionally.
     */
    public void stopPlayback() {
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }
    }

    public void stopPublish() {
        if (publisher != null)
            publisher.stopPublish();
    }

    /**
     * The player is stopped and released, publishing is stopped, and then the saved audio mode and
     * speaker state are restored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.release(true);
        }
        stopPublish();
        if (audioManager != null) {
            audioManager.setMode(originalAudioMode);
            audioManager.setSpeakerphoneOn(speakerphoneWasOn);
        }
    }

    /**
     * Fetches publish and play URLs; on success starts publishing and playback, otherwise retries
     * after a delay while requesting stays set.
     */
    protected void requestLiveInfo() {
        if (requesting)
            return;
        requesting = true;
        LiveInfoRequest request = new LiveInfoRequest();
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(ApiResponse base, boolean success, String message) {
                // Callbacks that arrive after isActivityDestroyed() reports true are dropped, which also
                // ends the retry loop.
                if (isActivityDestroyed())
                    return;
                final LiveInfoRequest.LiveInfo liveInfo = ((LiveInfoRequest) base).getLiveInfo();
                // Only a present liveInfo with code 2000 counts as usable; any other response goes
                // to the delayed retry.
                if (liveInfo != null && liveInfo.code == 2000) {
                    // Cleared only on success, so a later disconnect can fetch again.
                    requesting = false;
                    publishUrl = liveInfo.publishUrl;
                    playUrl = liveInfo.playUrl;
                    startPublish();
                    playVideo();
                } else {
                    // 失败后 3 秒重试
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requesting = false;
                            requestLiveInfo();
                        }
                    }, 3000);
                }
            }

            @Override
            public void onProgress(long total, long now) {

            }

            @Override
            public void onFailure(boolean fromCache, String describe) {
                // Transport failures retry on the same 3-second delay as unusable responses.
                if (isActivityDestroyed())
                    return;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requesting = false;
                        requestLiveInfo();
                    }
                }, 3000);
            }
        });
    }
}
