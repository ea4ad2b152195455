package io.agora.rtc2;

import android.os.Handler;
import android.os.Looper;

import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Agora RTC's engine (io.agora.rtc2.RtcEngine), which is not served. Channels live in this
 * process: joinChannel reports success to the joining engine's handler, and every other engine in the
 * same channel sees the newcomer join (onUserJoined) and leave (onUserOffline), as two accounts in one
 * process see each other, followed by the newcomer's remote audio (and, with video on, video) state
 * "decoding"; turning local audio or video off or on is reported to the others as the remote state
 * stopped (reason 5, muted) or decoding (reason 6, unmuted). No media is carried; {@link #speak(String, int, byte[])}
 * hands 16-bit PCM "recorded by the microphone" of one user to that engine's record observer and to the
 * others' playback observers.
 */
public class RtcEngine {
    private static final Map<String, List<RtcEngine>> CHANNELS = new HashMap<>();
    private static final List<RtcEngine> ENGINES = new ArrayList<>();

    private final RtcEngineConfig config;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IAudioFrameObserver observer;
    private String channel;
    private int uid;
    private boolean localAudio = true;
    private boolean localVideo = true;
    private boolean videoEnabled;
    private boolean speakerphone;
    private int recordRate = 16000, recordChannels = 1, recordSamples = 1600;

    private RtcEngine(RtcEngineConfig config) {
        this.config = config;
    }

    public static synchronized RtcEngine create(RtcEngineConfig config) throws Exception {
        if (config == null || config.mContext == null) {
            throw new IllegalArgumentException("context missing");
        }
        RtcEngine engine = new RtcEngine(config);
        ENGINES.add(engine);
        return engine;
    }

    /** Releases the engines that are no longer in a channel. */
    public static synchronized void destroy() {
        for (int i = ENGINES.size() - 1; i >= 0; i--) {
            if (ENGINES.get(i).channel == null) {
                ENGINES.remove(i);
            }
        }
    }

    private void post(Runnable r) {
        handler.post(r);
    }

    public int joinChannel(String token, final String channelId, final int uid, ChannelMediaOptions options) {
        if (channelId == null || channelId.isEmpty()) {
            return -2;
        }
        final List<RtcEngine> others;
        synchronized (RtcEngine.class) {
            if (channel != null) {
                return -17;
            }
            this.channel = channelId;
            this.uid = uid;
            List<RtcEngine> members = CHANNELS.get(channelId);
            if (members == null) {
                members = new ArrayList<>();
                CHANNELS.put(channelId, members);
            }
            others = new ArrayList<>(members);
            members.add(this);
        }
        final IRtcEngineEventHandler h = config.mEventHandler;
        post(() -> {
            if (h != null) {
                h.onJoinChannelSuccess(channelId, uid, 0);
                for (RtcEngine other : others) {
                    h.onUserJoined(other.uid, 0);
                    other.announceTo(h);
                }
            }
        });
        for (final RtcEngine other : others) {
            final IRtcEngineEventHandler oh = other.config.mEventHandler;
            if (oh != null) {
                other.post(() -> {
                    oh.onUserJoined(uid, 0);
                    announceTo(oh);
                });
            }
        }
        return 0;
    }

    /** This engine's published audio / video as another member's handler sees it on joining. */
    private void announceTo(IRtcEngineEventHandler h) {
        if (localAudio) {
            h.onRemoteAudioStateChanged(uid, 2, 0, 0);
        }
        if (videoEnabled && localVideo) {
            h.onRemoteVideoStateChanged(uid, 2, 0, 0);
        }
    }

    /** Tells the others in the channel that this engine's audio (or video) went off or on. */
    private void reportMute(final boolean audio, final boolean on) {
        final int me = uid;
        List<RtcEngine> others = new ArrayList<>();
        synchronized (RtcEngine.class) {
            if (channel == null) {
                return;
            }
            for (RtcEngine e : CHANNELS.get(channel)) {
                if (e != this) {
                    others.add(e);
                }
            }
        }
        for (RtcEngine other : others) {
            final IRtcEngineEventHandler oh = other.config.mEventHandler;
            if (oh == null) {
                continue;
            }
            other.post(() -> {
                if (audio) {
                    oh.onRemoteAudioStateChanged(me, on ? 2 : 0, on ? 6 : 5, 0);
                } else {
                    oh.onRemoteVideoStateChanged(me, on ? 2 : 0, on ? 6 : 5, 0);
                }
            });
        }
    }

    public int leaveChannel() {
        final List<RtcEngine> others;
        final int me = uid;
        synchronized (RtcEngine.class) {
            if (channel == null) {
                return 0;
            }
            List<RtcEngine> members = CHANNELS.get(channel);
            members.remove(this);
            if (members.isEmpty()) {
                CHANNELS.remove(channel);
            }
            others = new ArrayList<>(members);
            channel = null;
        }
        for (final RtcEngine other : others) {
            final IRtcEngineEventHandler oh = other.config.mEventHandler;
            if (oh != null) {
                other.post(() -> oh.onUserOffline(me, 0));
            }
        }
        return 0;
    }

    /**
     * Test hook: what user {@code uid}'s microphone in channel {@code channelId} records (16-bit PCM at the
     * recording rate set with setRecordingAudioFrameParameters). Reaches that engine's record observer while
     * its local audio is on, and the playback observers of the others in the channel, in frames of the set
     * size. Returns false when no engine of that uid is in that channel.
     */
    public static boolean speak(String channelId, int uid, byte[] pcm) {
        RtcEngine speaker = null;
        List<RtcEngine> others = new ArrayList<>();
        synchronized (RtcEngine.class) {
            List<RtcEngine> members = CHANNELS.get(channelId);
            if (members != null) {
                for (RtcEngine e : members) {
                    if (e.uid == uid) {
                        speaker = e;
                    }
                }
            }
            if (speaker == null) {
                return false;
            }
            for (RtcEngine e : CHANNELS.get(speaker.channel)) {
                if (e != speaker) {
                    others.add(e);
                }
            }
        }
        if (!speaker.localAudio) {
            return true;
        }
        int frame = Math.max(2, speaker.recordSamples * 2 * speaker.recordChannels);
        for (int off = 0; off < pcm.length; off += frame) {
            int len = Math.min(frame, pcm.length - off);
            IAudioFrameObserver obs = speaker.observer;
            if (obs != null) {
                ByteBuffer buf = ByteBuffer.allocateDirect(len);
                buf.put(pcm, off, len);
                buf.flip();
                obs.onRecordAudioFrame(speaker.channel, 0, len / 2 / speaker.recordChannels, 2, speaker.recordChannels,
                        speaker.recordRate, buf, System.currentTimeMillis(), 0);
            }
            for (RtcEngine other : others) {
                IAudioFrameObserver o = other.observer;
                if (o != null) {
                    ByteBuffer buf = ByteBuffer.allocateDirect(len);
                    buf.put(pcm, off, len);
                    buf.flip();
                    o.onPlaybackAudioFrameBeforeMixing(other.channel, uid, 0, len / 2 / speaker.recordChannels, 2,
                            speaker.recordChannels, speaker.recordRate, buf, System.currentTimeMillis(), 0, 0, 0L);
                }
            }
        }
        return true;
    }

    public int registerAudioFrameObserver(IAudioFrameObserver observer) {
        this.observer = observer;
        return 0;
    }

    public int setRecordingAudioFrameParameters(int sampleRate, int channel, int mode, int samplesPerCall) {
        recordRate = sampleRate;
        recordChannels = Math.max(1, channel);
        recordSamples = samplesPerCall;
        return 0;
    }

    public int setPlaybackAudioFrameParameters(int sampleRate, int channel, int mode, int samplesPerCall) {
        return 0;
    }

    public int enableLocalAudio(boolean enabled) {
        if (localAudio != enabled) {
            localAudio = enabled;
            reportMute(true, enabled);
        }
        return 0;
    }

    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) { return 0; }
    public int setClientRole(int role) { return 0; }
    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) { return 0; }
    public int setupLocalVideo(VideoCanvas canvas) { return 0; }
    public int setupRemoteVideo(VideoCanvas canvas) { return 0; }
    public int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    public int disableVideo() {
        videoEnabled = false;
        return 0;
    }
    public int disableAudio() { return 0; }
    public int startPreview() { return 0; }
    public int stopPreview() { return 0; }
    public int enableLocalVideo(boolean enabled) {
        if (localVideo != enabled) {
            localVideo = enabled;
            if (videoEnabled) {
                reportMute(false, enabled);
            }
        }
        return 0;
    }
    public int renewToken(String token) { return 0; }
    public int switchCamera() { return 0; }

    public boolean isSpeakerphoneEnabled() {
        return speakerphone;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        speakerphone = enabled;
        return 0;
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        speakerphone = defaultToSpeaker;
        return 0;
    }
}
