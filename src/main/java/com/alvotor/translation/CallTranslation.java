/*
 * Runs a voice or video call on the Agora RTC engine and passes the locally recorded audio to a
 * SpeechTranslator, reporting call events and translation results to a CallTranslationListener.
 * InitCall stores the call settings, and startRtcEngine creates the engine, sets up audio and
 * optional video, registers a recording-audio observer and joins the channel. While translating is
 * on, each recorded frame is resampled to 16 kHz if needed and goes through queueAudioFrame.
 * queueAudioFrame uses volume levels to mark speech segments and pushes start markers, audio and
 * end markers onto outgoingFrames under queueLock. TranslationThread drains that queue and starts,
 * feeds and stops the translator, whose results go to the listener. Remote users are tracked in
 * remoteUsers under the object's monitor, and destroyEngine, Release and Close tear the call down.
 */
package com.alvotor.translation;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.TextureView;

import com.asha.libresample2.Resample;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IAudioFrameObserver;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtc2.audio.AudioParams;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The volume thresholds, silence timing and paused flag used by queueAudioFrame are inherited from
 * VoiceDetector; paused is true from the start marker of a speech segment until its end marker.
 */
public class CallTranslation extends VoiceDetector {

    /**
     * onAudioRouteChanged passes the engine's route int straight to the listener without
     * converting it into these constants.
     */
    public static final int AUDIO_ROUTE_DEFAULT = -1;
    public static final int AUDIO_ROUTE_HEADSET = 0;
    public static final int AUDIO_ROUTE_EARPIECE = 1;
    public static final int AUDIO_ROUTE_HEADSETNOMIC = 2;
    public static final int AUDIO_ROUTE_SPEAKERPHONE = 3;
    public static final int AUDIO_ROUTE_LOUDSPEAKER = 4;
    public static final int AUDIO_ROUTE_HEADSETBLUETOOTH = 5;

    /**
     * networkQuality forwards the engine's tx and rx ints unchanged; no mapping to these values
     * happens in this class.
     */
    public static final int QUALITY_UNKNOWN = 0;
    public static final int QUALITY_EXCELLENT = 1;
    public static final int QUALITY_GOOD = 2;
    public static final int QUALITY_POOR = 3;
    public static final int QUALITY_BAD = 4;
    public static final int QUALITY_VBAD = 5;
    public static final int QUALITY_DOWN = 6;

    public final double energyFactor = 0.1;
    /**
     * This is the format requested for recorded frames and the rate the translator is fed, but
     * handleAudioBuffer and handleAudioBytes compare against a literal 16000, not against
     * sampleRate.
     */
    public int channelCount = 1;
    public int sampleRate = 16000;
    /**
     * Samples per audio callback, set in startRtcEngine to a tenth of a second: 16000 * 1 * 0.10 =
     * 1600.
     */
    public int frameSize = 0;
    /**
     * Integer gain applied to queued PCM samples; only values above 1 take effect, so 0 and 1 both
     * leave the samples untouched.
     */
    public int gainFactor = 0;
    
    /**
     * Set by SetLanguage; cleared when startRecognition creates a translator, or when an end
     * marker is handled with the flag set.
     */
    public boolean languageChanged = false;
    public SpeechTranslator translator;
    /**
     * A fair lock guarding outgoingFrames, which queueAudioFrame fills and TranslationThread
     * drains.
     */
    public Lock queueLock = new ReentrantLock(true);
    public TranslationThread translationThread;
    /**
     * Recent loud frames held before speech is confirmed, at most 16 of them. The list is touched
     * only inside the synchronized queueAudioFrame, so queueLock is not taken for it.
     */
    public ArrayList<AudioFrame> pendingFrames = new ArrayList<>();
    /**
     * Besides audio, this queue carries markers with null data: length 1 opens a recognition
     * session and length 0 ends a speech segment.
     */
    public ArrayList<AudioFrame> outgoingFrames = new ArrayList<>();

    /**
     * resampleAudio creates this lazily. If creation throws, resamplerReady stays false and every
     * later resample returns null.
     */
    public Resample resampler;
    public boolean resamplerReady = false;
    public boolean translating;
    public ArrayList<String> targetLanguages;

    public RtcEngine rtcEngine;
    public boolean translateOnly = false;
    public String appId;
    public String areaCode;
    public String channelName;
    public int uid;
    public String token;
    public int callType;
    public boolean videoEnabled;
    public boolean videoMuted = false;
    public boolean audioMuted = false;
    public String proxyHost;
    public int proxyPort;
    public String proxyUser;
    public String proxyPassword;
    /**
     * These defaults are passed to the translator when startRecognition creates it; the setters
     * also forward them to a translator that already exists.
     */
    public double likePercent = 0.8;
    public double confidence = 0.6;
    public boolean ready = false;
    /**
     * Holds remote users seen in audio or video state events and is guarded by this object's
     * monitor. destroyEngine and onUserOffline only mark entries; Close is the only place that
     * clears the list.
     */
    public ArrayList<ViewState> remoteUsers = new ArrayList<ViewState>();
    public CallTranslationListener listener;

    /**
     * Full shutdown: frees the resampler, stops translation and destroys the engine. initialized
     * is set first because a running TranslationThread, once it sees translating false, checks it
     * and then clears the queue and calls stop(true) itself. When translation is already off, that
     * same cleanup is done here under queueLock.
     */
    public void Close() {
        initialized = true;
        if (resampler != null) {
            resampler.destroy();
        }
        if (!translating) {
            queueLock.lock();
            try {
                outgoingFrames.clear();
                if (translator != null) {
                    translator.stop(true);
                }
            } finally {
                queueLock.unlock();
            }
        }

        synchronized (this) {
            remoteUsers.clear();
        }

        translating = false;

        destroyEngine();
    }

    /**
     * Stores the values in inherited fields that startRecognition applies at each session start:
     * region goes into messageId and is used as the subscription key, and region2 goes into
     * content and is used as the region. An existing translator receives both at once; sub_key is
     * only stored in customerId.
     */
    public void Init(String sub_key, String region, String region2) {
        customerId = sub_key;
        messageId = region;
        content = region2;
        if(translator != null)
        {
            translator.setSubscriptionKey(region);
            translator.setRegion(content);
        }
    }

    /**
     * Records the call parameters and starts the engine at once; startRtcEngine applies the two
     * mute flags before joining.
     */
    public void InitCall(int calltype, String appid, String area_code,
                         String channelname, int uid, String token,
                         boolean videoEnabled,
                         boolean translateOnly,
                         boolean videomuted,
                         boolean audiomuted) {
        this.appId = appid;
        this.areaCode = area_code;
        this.channelName = channelname;
        this.uid = uid;
        this.token = token;
        this.callType = calltype;
        this.videoEnabled = videoEnabled;
        this.translateOnly = translateOnly;
        this.videoMuted = videomuted;
        this.audioMuted = audiomuted;
        startCall();
    }

    /**
     * True from successful engine creation until destroyEngine nulls rtcEngine.
     */
    public boolean IsInit() {
        return (rtcEngine != null);
    }

    public boolean IsSpeakerphoneEnabled() {
        if(rtcEngine != null) {
            return rtcEngine.isSpeakerphoneEnabled();
        }
        return false;
    }

    /**
     * A true status mutes, hence the negation passed to enableLocalAudio; without an engine the
     * call does nothing, as with the other engine wrappers.
     */
    public void MuteAudio(boolean status) {
        if(rtcEngine != null) {
            rtcEngine.enableLocalAudio(!status);
        }
    }

    public void MuteVideo(boolean status) {
        if(rtcEngine != null) {
            rtcEngine.enableLocalVideo(!status);
        }
    }

    /**
     * Lighter than Close: it only clears translating, so TranslationThread leaves its loop, and
     * destroys the engine. The resampler, translator and remote user list stay in place.
     */
    public void Release() {
        translating = false;
        destroyEngine();
    }

    /**
     * Hands a fresh token to the running engine; the token callbacks in rtcEventHandler only
     * notify the listener and never renew on their own.
     */
    public void RenewToken(String token) {
        if(rtcEngine != null) {
            rtcEngine.renewToken(token);
        }
    }
    public void SetConfidence(double confidence) {
        this.confidence = confidence;
        if(translator != null) {
            translator.setConfidenceThreshold(confidence);
        }
    }
    public boolean debugEnabled = false;
    public void SetDebug(boolean enabled) {
        debugEnabled = enabled;
    }
    public void SetDefaultAudioRoutetoSpeakerphone(boolean status) {
        if(rtcEngine != null) {
            rtcEngine.setDefaultAudioRoutetoSpeakerphone(status);
        }
    }

    public void SetEnableSpeakerphone(boolean status) {
        if(rtcEngine != null) {
            rtcEngine.setEnableSpeakerphone(status);
        }
    }

    /**
     * Read on every queued frame, so a change applies from the next frame onward.
     */
    public void SetGainVolumeFactor(int val) {
        gainFactor = val;
    }

    /**
     * The new languages reach the translator only when startRecognition next runs at a session
     * start; the current session keeps its old ones.
     */
    public void SetLanguage(String from, ArrayList<String> to) {
        sourceLanguage = from;
        targetLanguages = to;
        languageChanged = true;
    }

    public void SetLikePercent(double percent) {
        likePercent = percent;
        if(translator != null) {
            translator.setSimilarityThreshold(likePercent);
        }
    }

    /**
     * Only stored here; startRecognition passes these to the translator on each session start, so
     * a change applies from the next speech segment.
     */
    public void SetProxy(String host, int port, String user, String password) {
        proxyHost = host;
        proxyUser = user;
        proxyPassword = password;
        proxyPort = port;
    }

    /**
     * A thread is started only when none is referenced, which keeps at most one. The synchronized
     * modifier pairs with the exit block in TranslationThread.run, which holds the same monitor.
     */
    public synchronized void StartTranslation() {
        translating = true;

        if(translationThread == null) {
            translationThread = new TranslationThread();
            translationThread.start();
        }
    }

    /**
     * Only clears the flag. The audio observer and queueAudioFrame stop queuing at once, and
     * TranslationThread leaves its loop on its next check.
     */
    public void StopTranslation() {
        translating = false;
    }

    public void SwitchCamera() {
        if(rtcEngine != null) {
            rtcEngine.switchCamera();
        }
    }

    /**
     * Reads the engine's current speakerphone state and sets the opposite.
     */
    public void SwitchSpeaker() {
        if(rtcEngine != null) {
            boolean speaker = rtcEngine.isSpeakerphoneEnabled();
            if( !speaker )
            {
                rtcEngine.setEnableSpeakerphone(true);
            }
            else {
                rtcEngine.setEnableSpeakerphone(false);
            }
        }
    }
    /**
     * Consumer of outgoingFrames. It takes the head frame under queueLock but works on it outside
     * the lock, so translator calls never block queueAudioFrame. Frames whose voiced flag is false
     * are dequeued and ignored in every branch.
     */
    public class TranslationThread extends Thread {

        @Override
        public void run() {
            while (translating) {
                AudioFrame frame = null;
                int total = 0;
                queueLock.lock();
                try {
                    total = outgoingFrames.size();
                    if( total > 0) {
                        frame = outgoingFrames.get(0);
                        outgoingFrames.remove(0);
                    }
                } finally {
                    queueLock.unlock();
                }
                // Empty queue: poll again after 120 ms instead of waiting on a signal; an
                // interrupt only shortens the sleep.
                if (total == 0) {
                    try {
                        Thread.sleep(120);
                    }
                    catch (InterruptedException ex)
                    {}
                    continue;
                }
                if( frame == null) {
                    continue;
                }

                if (frame.length == 1 && frame.data == null) {
                    // new session, create translator
                    if (frame.voiced) {
                        if(debugEnabled) {
                            Log.i("CallTranslation", "initRecordMicrosoftSpeech");
                        }
                        startRecognition();
                    }
                }
                else if (frame.length == 0 && frame.data == null) {
                    // end of speech segment; a language change forces a full stop
                    if (frame.voiced) {
                        if (languageChanged) {
                            if(debugEnabled) {
                                Log.i("CallTranslation", "StopRecognition True And UpdateLanguage");
                            }
                            languageChanged = false;
                            if (translator != null) {
                                translator.stop(true);
                            }
                        } else {
                            if (translator != null) {
                                if(debugEnabled) {
                                    Log.i("CallTranslation", "StopRecognition False");
                                }
                                translator.stop(false);
                            }
                        }
                    }
                }
                else {
                    // An ordinary audio frame is written with its byte length and a fixed level of
                    // 0.0.
                    if (frame.voiced) {
                        if (translator != null) {
                            translator.writeAudioWithLevel(frame.data, frame.length, 0.0);
                        }
                    }
                }
            }
            // Exit path once translating turns false: any queued audio is dropped, and the
            // translator is stopped fully only when initialized is set, as Close does.
            queueLock.lock();
            try {
                outgoingFrames.clear();
                if (initialized) {
                    if(debugEnabled)
                    {
                        Log.i("CallTranslation", "StopRecognition Close");
                    }
                    if (translator != null) {
                        translator.stop(true);
                    }
                }
            } finally {
                queueLock.unlock();
            }

            // Clearing the reference lets StartTranslation launch a fresh thread once this one
            // ends; if translating was turned on again meanwhile, a fresh thread is started here.
            synchronized (CallTranslation.this) {
                translationThread = null;
                if (translating) {
                    StartTranslation();
                }
            }
        }
        /**
         * Builds the translator only once, with partial results and the current thresholds, and
         * wires its results to the listener. Every call, whether or not it created the translator,
         * reapplies languages, a single result, the proxy, credentials and debug logging before
         * starting, so settings changed between segments take effect here. Always returns true.
         */
        public final boolean startRecognition() {

            if (translator == null) {
                translator = new SpeechTranslator();

                translator.setPartialResults(true);
                translator.setConfidenceThreshold(confidence);
                translator.setSimilarityThreshold(likePercent);

                translator.setStatusListener(
                        new SpeechTranslator.StatusListener() {
                            @Override
                            public void onLog(String message) {

                            }
                            @Override
                            public void onMessage(String message) {

                            }
                            @Override
                            public void onFatalError(SpeechTranslator speechTranslator) {

                            }
                            @Override
                            public void onRecoverableError(SpeechTranslator speechTranslator) {

                            }
                            @Override
                            public void onStopped(SpeechTranslator speechTranslator) {

                            }
                        });

                // Final and partial results, for one or several target languages, are forwarded
                // with the recognized text, the translation or map and the percent value; status
                // callbacks and no-match are ignored.
                translator.setTranslationListener(new SpeechTranslator.TranslationListener() {
                    @Override
                    public void onTranslated(SpeechTranslator speechTranslator, String recognitionText, String translationText, String language, String targetLanguage, double percent, long elapsed, long duration) {
                        if(listener != null) {
                            listener.translation(recognitionText, translationText, percent, true);
                        }
                    }
                    @Override
                    public void onTranslatedMulti(SpeechTranslator speechTranslator, String recognitionText, Map<String, String> map, double percent) {
                        if(listener != null) {
                            listener.translation(recognitionText, map, percent, true);
                        }
                    }
                    @Override
                    public void onTranslating(SpeechTranslator speechTranslator, String recognitionText, String translationText, String language, String targetLanguage, double percent, long elapsed, long duration) {
                        // Partial updates are not forwarded when both the recognized and the
                        // translated text are empty.
                        if (TextUtils.isEmpty(recognitionText) && TextUtils.isEmpty(translationText)) {
                            return;
                        }
                        if(listener != null) {
                            listener.translating(recognitionText, translationText, percent, true);
                        }
                    }
                    @Override
                    public void onTranslatingMulti(SpeechTranslator speechTranslator, String recognitionText, Map<String, String> map, double percent) {
                        if(listener != null) {
                            listener.translating(recognitionText, map, percent, true);
                        }
                    }
                    @Override
                    public void onNoMatch(SpeechTranslator speechTranslator) {

                    }
                });

                // The new translator is about to receive the current languages just below, so a
                // pending change no longer needs the stop(true) path.
                languageChanged = false;
            }

            translator.setLanguages(sourceLanguage, targetLanguages);
            translator.setResultCount(1);
            translator.setProxy(proxyHost, proxyPort, proxyUser, proxyPassword);
            translator.setSubscriptionKey(messageId);
            translator.setRegion(content);
            translator.setDebugLog(debugEnabled);

            translator.startRecognition();

            return true;
        }
    }

    /**
     * Creates the engine only when none exists; if creation throws, the listener gets
     * didOccurError(0) and the method returns before any channel setup. The steps after creation
     * run on every call, so calling it with a live engine registers the observer and joins again.
     */
    public final void startRtcEngine() {

        if( rtcEngine == null ) {
            try {
                RtcEngineConfig config = new RtcEngineConfig();
                config.mContext = context;
                config.mAppId = appId;
                // Codes match case-insensitively; an empty or unrecognized code leaves the
                // config's default area.
                if(!TextUtils.isEmpty(areaCode))
                {
                    if(areaCode.equalsIgnoreCase("cn")) {
                        config.mAreaCode = RtcEngineConfig.AreaCode.AREA_CODE_CN;
                    }
                    else if(areaCode.equalsIgnoreCase("na")) {
                        config.mAreaCode = RtcEngineConfig.AreaCode.AREA_CODE_NA;
                    }
                    else if(areaCode.equalsIgnoreCase("eu")) {
                        config.mAreaCode = RtcEngineConfig.AreaCode.AREA_CODE_EU;
                    }
                    else if(areaCode.equalsIgnoreCase("as")) {
                        config.mAreaCode = RtcEngineConfig.AreaCode.AREA_CODE_AS;
                    }
                    else if(areaCode.equalsIgnoreCase("jp")) {
                        config.mAreaCode = RtcEngineConfig.AreaCode.AREA_CODE_JP;
                    }
                    else if(areaCode.equalsIgnoreCase("in")) {
                        config.mAreaCode = RtcEngineConfig.AreaCode.AREA_CODE_IN;
                    }
                }
                config.mEventHandler = rtcEventHandler;
                rtcEngine = RtcEngine.create(config);

            }catch (Exception e) {
                if( listener != null) {
                    listener.didOccurError(0);
                }
            }
        }

        if(rtcEngine == null)
        {
            return;
        }

        // Volume reports every 500 ms reach onAudioVolumeIndication, which forwards them per
        // speaker to the listener.
        rtcEngine.enableAudioVolumeIndication(500, 3, true);
        rtcEngine.enableLocalAudio(!audioMuted);
        rtcEngine.setClientRole(IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_BROADCASTER);

        // The size comes from the listener when one is set, else 640x360. Non-square sizes match
        // in either orientation, so {360, 640} picks VD_640x360, while an unmatched size such as
        // {1280, 720} keeps the 640x360 default.
        if( videoEnabled ) {
            int[] videoSize = new int[]{640, 360};
            if(listener != null) {
                videoSize = listener.getVideoSize(uid);
            }
            VideoEncoderConfiguration.VideoDimensions dimensions = VideoEncoderConfiguration.VD_640x360;
            if (videoSize[0] == 120 && videoSize[1] == 120) {
                dimensions = VideoEncoderConfiguration.VD_120x120;
            } else if (videoSize[0] == 160 && videoSize[1] == 120 || videoSize[1] == 160 && videoSize[0] == 120) {
                dimensions = VideoEncoderConfiguration.VD_160x120;
            } else if (videoSize[0] == 180 && videoSize[1] == 180) {
                dimensions = VideoEncoderConfiguration.VD_180x180;
            } else if (videoSize[0] == 240 && videoSize[1] == 180 || videoSize[1] == 240 && videoSize[0] == 180) {
                dimensions = VideoEncoderConfiguration.VD_240x180;
            } else if (videoSize[0] == 320 && videoSize[1] == 180 || videoSize[1] == 320 && videoSize[0] == 180) {
                dimensions = VideoEncoderConfiguration.VD_320x180;
            } else if (videoSize[0] == 240 && videoSize[1] == 240) {
                dimensions = VideoEncoderConfiguration.VD_240x240;
            } else if (videoSize[0] == 320 && videoSize[1] == 240 || videoSize[1] == 320 && videoSize[0] == 240) {
                dimensions = VideoEncoderConfiguration.VD_320x240;
            } else if (videoSize[0] == 360 && videoSize[1] == 360) {
                dimensions = VideoEncoderConfiguration.VD_360x360;
            } else if (videoSize[0] == 480 && videoSize[1] == 360 || videoSize[1] == 480 && videoSize[0] == 360) {
                dimensions = VideoEncoderConfiguration.VD_480x360;
            } else if (videoSize[0] == 640 && videoSize[1] == 360 || videoSize[1] == 640 && videoSize[0] == 360) {
                dimensions = VideoEncoderConfiguration.VD_640x360;
            } else if (videoSize[0] == 480 && videoSize[1] == 480) {
                dimensions = VideoEncoderConfiguration.VD_480x480;
            } else if (videoSize[0] == 640 && videoSize[1] == 480 || videoSize[1] == 640 && videoSize[0] == 480) {
                dimensions = VideoEncoderConfiguration.VD_640x480;
            } else if (videoSize[0] == 840 && videoSize[1] == 480 || videoSize[1] == 840 && videoSize[0] == 480) {
                dimensions = VideoEncoderConfiguration.VD_840x480;
            } else if (videoSize[0] == 960 && videoSize[1] == 720 || videoSize[1] == 960 && videoSize[0] == 720) {
                dimensions = VideoEncoderConfiguration.VD_960x720;
            }
            // The encoder runs at 10 fps with adaptive orientation.
            rtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(dimensions, VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_10, 0, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE));
            // The local preview renders into a new TextureView, which is handed to the listener to
            // place in its layout.
            TextureView view = new TextureView(context);
            rtcEngine.setupLocalVideo(new VideoCanvas(view, VideoCanvas.RENDER_MODE_HIDDEN, uid));

            rtcEngine.enableVideo();
            rtcEngine.startPreview();

            rtcEngine.enableLocalVideo(!videoMuted);
            if(listener != null) {
                listener.firstLocalVideoDecoded(view);
            }
        }

        frameSize = (int)(sampleRate * channelCount * 0.10);

        // Only recorded local audio is used. While translating, its frames go to handleAudioBuffer
        // with the engine's rate, so audio that is not at 16 kHz gets resampled. Every callback
        // returns false, and the other hooks report no parameters.
        rtcEngine.registerAudioFrameObserver(new IAudioFrameObserver() {
            @Override
            public boolean onRecordAudioFrame(String channelId, int type, int samplesPerChannel, int bytesPerSample, int channels, int samplesPerSec, ByteBuffer buffer, long renderTimeMs, int avsync_type) {

                if(!translating) {
                    return false;
                }
                handleAudioBuffer(buffer, buffer.remaining(), samplesPerSec, true);

                return false;
            }

            @Override
            public boolean onPlaybackAudioFrame(String channelId, int i1, int i2, int i3, int i4, int i5, ByteBuffer byteBuffer, long l, int i6) {
                return false;
            }

            @Override
            public boolean onMixedAudioFrame(String channelId, int i1, int i2, int i3, int i4, int i5, ByteBuffer byteBuffer, long l, int i6) {
                return false;
            }

            @Override
            public boolean onEarMonitoringAudioFrame(int i1, int i2, int i3, int i4, int i5, ByteBuffer byteBuffer, long l, int i6) {
                return false;
            }

            @Override
            public boolean onPlaybackAudioFrameBeforeMixing(String channelId, int i1, int i2, int i3, int i4, int i5, int i6, ByteBuffer byteBuffer, long l, int i7, int i8, long l2) {
                return false;
            }

            @Override
            public int getObservedAudioFramePosition() {
                return 0;
            }

            @Override
            public AudioParams getMixedAudioParams() {
                return null;
            }

            @Override
            public AudioParams getPlaybackAudioParams() {
                return null;
            }

            @Override
            public AudioParams getRecordAudioParams() {
                return null;
            }

            @Override
            public AudioParams getEarMonitoringAudioParams() {
                return null;
            }

        });

        // Both directions are requested at 16 kHz mono in 1600-sample callbacks, which matches the
        // rate the translator queue expects.
        rtcEngine.setPlaybackAudioFrameParameters(sampleRate, channelCount,0, frameSize);
        rtcEngine.setRecordingAudioFrameParameters(sampleRate, channelCount, 0, frameSize);

        ChannelMediaOptions option = new ChannelMediaOptions();

        // Subscribes to all remote audio and video and publishes the microphone and camera tracks,
        // as the broadcaster role set above.
        option.autoSubscribeAudio = true;
        option.autoSubscribeVideo = true;
        option.publishMicrophoneTrack = true;
        option.publishCameraTrack = true;

        rtcEngine.joinChannel(token, channelName, uid, option);
    }

    public final void startCall() {
        this.startRtcEngine();
    }

    /**
     * The audio observer is unregistered first, so no more recorded frames are queued; then the
     * preview, media and channel are stopped. Remote entries are marked unselected and disabled
     * rather than removed, so after a rebuild the state handlers notify the listener again for
     * returning users. rtcEngine is nulled after the static destroy, which turns every engine
     * wrapper into a no-op.
     */
    public final void destroyEngine() {
        if(rtcEngine != null) {
            rtcEngine.registerAudioFrameObserver(null);
            rtcEngine.stopPreview();
            rtcEngine.disableAudio();
            rtcEngine.disableVideo();
            rtcEngine.leaveChannel();
            synchronized (this) {
                for(ViewState viewState : remoteUsers) {
                    viewState.selected = false;
                    viewState.enabled = false;
                }
            }
            RtcEngine.destroy();
            rtcEngine = null;
        }
    }
    /**
     * Converts length bytes to outRate with a resampler kept across calls. It is built once from
     * the first inRate and outRate seen, so later calls keep those rates whatever they pass.
     * Output is collected in a new 4096-byte direct buffer and copied into an array sized to the
     * byte count resampleEx returns. Returns null when the resampler could not be created.
     */
    public final byte[] resampleAudio(ByteBuffer buffer, int length, int inRate, int outRate) {
        if(resampler == null) {
            resampler = new Resample();
            try {
                resampler.create(inRate, outRate, 2048, 1);
                resamplerReady = true;
            }
            catch (IllegalArgumentException ex)
            {
                return null;
            }
        }

        if(!resamplerReady)
        {
            return null;
        }

        ByteBuffer buf = ByteBuffer.allocateDirect(4096);
        int bytes = resampler.resampleEx(buffer, buf, length);
        byte[] data = new byte[bytes];
        buf.get(data, 0, bytes);
        return data;
    }

    /**
     * At 16 kHz the bytes are copied out of the buffer from its current position, so the engine's
     * buffer is not kept. Other rates go through resampleAudio, and a null result drops the frame.
     */
    public final void handleAudioBuffer(ByteBuffer buffer, int length, int rate, boolean voiced) {
        if(buffer == null) {
            return;
        }
        if (rate != 16000) {
            byte[] data = resampleAudio(buffer, length, rate, 16000);
            if (data != null) {
                queueAudioFrame(data, data.length, voiced);
            }
        } else {
            byte[] data = new byte[length];
            buffer.get(data, 0, length);
            queueAudioFrame(data, length, voiced);
        }
    }

    /**
     * Same as handleAudioBuffer but for an array. At 16 kHz the caller's array is queued without a
     * copy, so the gain step in queueAudioFrame writes into it.
     */
    public final void handleAudioBytes(byte[] audio, int rate, boolean voiced) {
        if(audio == null) {
            return;
        }
        int length = audio.length;
        if(rate != 16000) {
            byte[] data = resampleAudio(ByteBuffer.wrap(audio), length, rate, 16000);
            if (data != null) {
                queueAudioFrame(data, data.length, voiced);
            }
        } else {
            queueAudioFrame(audio, length, voiced);
        }
    }

    /**
     * Voice-activity state machine. While no segment is open, frames at or above minVolume are
     * kept in pendingFrames as pre-roll, and a quieter frame discards them. A frame reaching
     * maxVolume opens a segment by queuing a start marker followed by the pre-roll. While a
     * segment is open, every frame not already sent as pre-roll is queued. Once frames stay at or
     * below stopVolume for speakPauseMaxMillis, an end marker is queued and the machine goes back
     * to waiting.
     */
    public final synchronized void queueAudioFrame(byte[] buffer, int length, boolean voiced) {
        // With translation off the frame is dropped and the state reset, so the next enabled frame
        // starts outside a segment.
        if(!translating) {
            paused = false;
            return;
        }
        double amplitude = computeDbFromBytesRange(buffer, 0, length);
        // Records that this frame went into pendingFrames; if the same frame also opens the
        // segment, it is sent once with the pre-roll and not again in the open-segment branch
        // below.
        boolean queuedAsPending = false;
        if(!paused) {
            if(amplitude >= minVolume) {
                // keep recent loud frames until speech is detected
                if (gainFactor > 1) {
                    short[] shorts = new short[length / 2];
                    ByteBuffer.wrap(buffer, 0, length).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
                    short[] gain = amplify(shorts, shorts.length, gainFactor);
                    ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(gain, 0, shorts.length);
                }
                AudioFrame frame = new AudioFrame();
                frame.length = length;
                frame.data = buffer;
                frame.volume = amplitude;
                frame.voiced = voiced;
                pendingFrames.add(frame);
                queuedAsPending = true;
                // Removing from the front keeps the 16 newest frames; with the engine's 100 ms
                // frames that is about 1.6 s of pre-roll.
                if(pendingFrames.size() > 16) {
                    int discard = pendingFrames.size() - 16;
                    for(int i = 0; i < discard; i++) {
                        pendingFrames.remove(0);
                    }
                }
            }
            else {
                pendingFrames.clear();
            }
        }

        // The start marker is queued before the pre-roll, so the thread starts recognition before
        // any audio of the segment arrives.
        if(amplitude >= maxVolume && !paused) {
            paused = true;

            AudioFrame frame = new AudioFrame();
            frame.length = 1;
            frame.data = null;
            frame.voiced = voiced;

            queueLock.lock();
            try {
                outgoingFrames.add(frame);
            }
            finally {
                queueLock.unlock();
            }
            // now push all pending buffer
            if(pendingFrames.size() > 0) {
                queueLock.lock();
                try {
                    outgoingFrames.addAll(pendingFrames);
                }
                finally {
                    queueLock.unlock();
                }
                pendingFrames.clear();
            }
        }
        // Any frame louder than stopVolume, inside a segment or not, resets the silence timer.
        if(amplitude > stopVolume) {
            lastSpeechTime = 0;
        }
        if(paused && !queuedAsPending) {
            if (gainFactor > 1) {
                short[] shorts = new short[length / 2];
                ByteBuffer.wrap(buffer, 0, length).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
                short[] gain = amplify(shorts, shorts.length, gainFactor);
                ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(gain, 0, shorts.length);
            }

            AudioFrame frame = new AudioFrame();
            frame.length = length;
            frame.data = buffer;
            frame.voiced = voiced;
            frame.volume = amplitude;

            queueLock.lock();
            try {
                outgoingFrames.add(frame);
            }
            finally {
                queueLock.unlock();
            }

            // The first quiet frame stamps lastSpeechTime, and the segment closes when the quiet
            // run lasts speakPauseMaxMillis. For example, with an 800 ms limit and 100 ms frames,
            // it closes on about the ninth consecutive quiet frame.
            if(amplitude <= stopVolume) {
                if(lastSpeechTime == 0) {
                    lastSpeechTime = currentMillis();
                }
                if(lastSpeechTime > 0 && currentMillis() - lastSpeechTime >= speakPauseMaxMillis)
                {
                    AudioFrame close_frame = new AudioFrame();
                    close_frame.length = 0;
                    close_frame.data = null;
                    close_frame.voiced = voiced;

                    queueLock.lock();
                    try {
                        outgoingFrames.add(close_frame);
                    }
                    finally {
                        queueLock.unlock();
                    }
                    // The pre-roll is cleared so the next segment collects its own.
                    pendingFrames.clear();
                    paused = false;
                }
            }
        }
    }
    /**
     * Forwards engine callbacks to the listener, each behind a null check; the remote state
     * handlers also keep remoteUsers up to date.
     */
    public final IRtcEngineEventHandler rtcEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onAudioRouteChanged(int routing) {
            super.onAudioRouteChanged(routing);
            if(listener != null) {
                listener.didAudioRouteChanged(routing);
            }
        }

        @Override
        public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
            super.onAudioVolumeIndication(speakers, totalVolume);
            if(listener != null) {
                if (speakers != null) {
                    for (AudioVolumeInfo obj : speakers) {
                        listener.speakerVolume(obj.uid, obj.volume);
                    }
                }
            }
        }

        @Override
        public void onError(int err) {
            super.onError(err);
            if(listener != null) {
                listener.didOccurError(err);
            }
        }

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            super.onJoinChannelSuccess(channel, uid, elapsed);
            if(listener != null) {
                listener.didJoinChannel(channel, uid);
            }
        }

        // State 0 is reported as muted and state 1 as unmuted for the local uid; other states send
        // nothing. The video handler below follows the same pattern.
        @Override
        public void onLocalAudioStateChanged(int state, int reason) {
            super.onLocalAudioStateChanged(state, reason);
            if(state == 0) {
                if(listener != null) {
                    listener.muteAudio(uid, true);
                }
            }
            else if(state == 1) {
                if(listener != null) {
                    listener.muteAudio(uid, false);
                }
            }
        }

        @Override
        public void onLocalVideoStateChanged(Constants.VideoSourceType source, int state, int error) {
            super.onLocalVideoStateChanged(source, state, error);
            if(state == 0) {
                if(listener != null) {
                    listener.muteVideo(uid, true);
                }
            }
            else if(state == 1) {
                if(listener != null) {
                    listener.muteVideo(uid, false);
                }
            }
        }

        @Override
        public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
            super.onNetworkQuality(uid, txQuality, rxQuality);
            if(listener != null) {
                listener.networkQuality(uid, txQuality, rxQuality);
            }
        }

        // Reason 5 is reported as muted and reason 6 as unmuted; separately, state 1 or 2 marks
        // the user as heard.
        @Override
        public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {
            super.onRemoteAudioStateChanged(uid, state, reason, elapsed);

            if(reason == 5) {
                if(listener != null) {
                    listener.muteAudio(uid, true);
                }
            }
            else if(reason == 6) {
                if(listener != null) {
                    listener.muteAudio(uid, false);
                }
            }

            // A selected entry without a view is recorded, and firstRemoteAudioFrameOfUid fires,
            // the first time a uid reaches state 1 or 2 or after its entry was deselected. Later
            // events for a selected entry send nothing.
            if(state == 1 || state == 2) {
                // The lookup and insertion hold the monitor, but the listener is called outside
                // it.
                ViewState view = null;
                synchronized (CallTranslation.this) {
                    for( ViewState obj : remoteUsers) {
                        if( obj.viewId == uid) {
                            view = obj;
                            break;
                        }
                    }
                }
                if(view == null) {
                    view = new ViewState();
                    view.viewId = uid;
                    view.selected = true;
                    synchronized (CallTranslation.this) {
                        remoteUsers.add(view);
                    }
                    if (listener != null) {
                        listener.firstRemoteAudioFrameOfUid(uid);
                    }
                }
                else if(!view.selected) {
                    view.selected = true;
                    if (listener != null) {
                        listener.firstRemoteAudioFrameOfUid(uid);
                    }
                }
            }
        }

        @Override
        public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
            super.onRemoteVideoStateChanged(uid, state, reason, elapsed);
            if(reason == 5) {
                if(listener != null) {
                    listener.muteVideo(uid, true);
                }
            }
            else if(reason == 6) {
                if(listener != null) {
                    listener.muteVideo(uid, false);
                }
            }

            // Three cases set up rendering and call firstRemoteVideoDecodedOfUid. An unknown uid
            // gets a new entry and view. An entry made by the audio path without a view gets one.
            // A disabled entry is re-enabled with its existing view. An enabled entry that has a
            // view is left alone, and the engine check guards the setupRemoteVideo calls.
            if((state == 1 || state == 2) && rtcEngine != null) {
                ViewState view = null;
                synchronized (CallTranslation.this) {
                    for(ViewState viewState : remoteUsers) {
                        if(viewState.viewId == uid) {
                            view = viewState;
                            break;
                        }
                    }
                }

                if(view == null) {
                    view = new ViewState();
                    view.viewId = uid;
                    view.view = new TextureView(context);
                    view.enabled = true;
                    synchronized (CallTranslation.this) {
                        remoteUsers.add(view);
                    }
                    rtcEngine.setupRemoteVideo(new VideoCanvas(view.view, VideoCanvas.RENDER_MODE_HIDDEN, uid));
                    if (listener != null) {
                        listener.firstRemoteVideoDecodedOfUid(uid, view.view);
                    }
                }
                else if(view.view == null) {
                    view.view = new TextureView(context);
                    view.viewId = uid;
                    view.enabled = true;
                    rtcEngine.setupRemoteVideo(new VideoCanvas(view.view, VideoCanvas.RENDER_MODE_HIDDEN, uid));

                    if (listener != null) {
                        listener.firstRemoteVideoDecodedOfUid(uid, view.view);
                    }
                }
                else if(!view.enabled) {
                    view.enabled = true;
                    rtcEngine.setupRemoteVideo(new VideoCanvas(view.view, VideoCanvas.RENDER_MODE_HIDDEN, uid));
                    if (listener != null) {
                        listener.firstRemoteVideoDecodedOfUid(uid, view.view);
                    }
                }
            }
        }

        // The token events are only passed on to the listener.
        @Override
        public void onRequestToken() {
            super.onRequestToken();
            if(listener != null) {
                listener.callRequestToken();
            }
        }

        @Override
        public void onTokenPrivilegeWillExpire(String token) {
            super.onTokenPrivilegeWillExpire(token);
            if(listener != null) {
                listener.tokenPrivilegeWillExpire(token);
            }
        }

        // Remote joins are reported through didJoinChannel with this call's stored channel name,
        // the same callback used for the local join.
        @Override
        public void onUserJoined(int uid, int elapsed) {
            super.onUserJoined(uid, elapsed);
            if(listener != null) {
                listener.didJoinChannel(channelName, uid);
            }
        }

        @Override
        public void onUserMuteAudio(int uid, boolean muted) {
            super.onUserMuteAudio(uid, muted);
            if(listener != null) {
                listener.muteAudio(uid, muted);
            }
        }

        @Override
        public void onUserMuteVideo(int uid, boolean muted) {
            super.onUserMuteVideo(uid, muted);
            if(listener != null) {
                listener.muteVideo(uid, muted);
            }
        }

        // If the offline uid is the local uid, every entry is deselected and disabled; otherwise
        // only the matching entry is. Entries stay in the list, so a returning user triggers the
        // first-frame callbacks again.
        @Override
        public void onUserOffline(int uid, int reason) {
            super.onUserOffline(uid, reason);
            if(listener != null) {
                listener.didOfflineOfUid(uid);
            }

            if (uid != CallTranslation.this.uid)
            {
                synchronized (CallTranslation.this) {
                    for (ViewState viewState : remoteUsers) {
                        if (viewState.viewId == uid) {
                            viewState.selected = false;
                            viewState.enabled = false;
                            break;
                        }
                    }
                }
            }
            else
            {
                synchronized (CallTranslation.this) {
                    for (ViewState viewState : remoteUsers) {
                        viewState.selected = false;
                        viewState.enabled = false;
                    }
                }
            }
        }
    };

    /**
     * The context goes to VoiceDetector, and startRtcEngine and the video views read it through
     * the inherited field. listener may be null, since every use checks it.
     */
    public CallTranslation(Context context, CallTranslationListener listener) {
        super(context);
        this.listener = listener;
    }
}
