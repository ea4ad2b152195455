/*
 * Runs one translated utterance through the Microsoft Speech SDK. Microphone audio goes into a
 * push stream read by a TranslationRecognizer, and the listener gets interim text, one final
 * source/translation pair, optional synthesized audio and a stop notice. Start stores keys and
 * languages and calls startRecognition, which builds the config and recognizer. Once recognition
 * has started on the executor, startRecording launches a RecordThread that writes audio until
 * silence. Handlers compare the event sender with the recognizer field, so a recognizer from an
 * earlier session cannot act on this one.
 */
package com.alvotor.translation;

import android.content.Context;
import android.text.TextUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VoiceTranslation extends AudioCapture {
    public int proxyPort;
    public String proxyHost;
    public String proxyUser;
    public String proxyPassword;
    /**
     * Set by Start and cleared when a session ends, so Start and Stop each act once per session.
     */
    public boolean running;
    /**
     * Read when startRecognition builds the config, so a change applies from the next Start.
     */
    public boolean voiceOutput;
    /**
     * Guards audioStream writes and close, recordThread, and stopping or releasing the recorder.
     */
    public Object lock;
    public ExecutorService executor;
    /**
     * Applied to the config only when voiceOutput is on.
     */
    public String voiceName;
    /**
     * The current session's recognizer; events from any other sender are ignored or made to stop.
     */
    public com.microsoft.cognitiveservices.speech.translation.TranslationRecognizer recognizer;
    /** The config and audio config recognizer was made from; closed with it. */
    public com.microsoft.cognitiveservices.speech.translation.SpeechTranslationConfig translationConfig;
    public com.microsoft.cognitiveservices.speech.audio.AudioConfig audioConfig;
    /**
     * Set when the final pair is delivered; until Start or the start callback clears it, interim
     * text is dropped and further final results stop their recognizer.
     */
    public boolean resultSent = false;
    public RecordThread recordThread;
    /**
     * RecordThread writes microphone bytes into it; stopRecognition closes it.
     */
    public com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream audioStream;
    public VoiceTranslationListener listener;

    public VoiceTranslation(Context context, VoiceTranslationListener listener) {
        super(context);
        this.running = false;
        // A cached pool, as dispatchFuture keeps a thread waiting on each SDK future until it
        // completes.
        this.executor = Executors.newCachedThreadPool();
        this.lock = new Object();
        this.voiceOutput = false;

        // Without targetPackage the listener stays null, and every listener call below is skipped.
        if (!this.targetPackage) {
            return;
        }
        this.listener = listener;
    }

    public void Close() {
        // Marked closed first, so late events and the start callback deliver no results and start
        // no recording during the teardown.
        this.initialized = true;
        this.context = null;
        this.Stop();
        closeRecognizer();
        // With no RecordThread left to release the recorder on its way out, it is released here.
        synchronized (this.lock) {
            if (this.recordThread == null) {
                releaseRecorder();
            }
        }
    }

    /**
     * Used by startRecognition only when host is non-empty and port is above 0.
     */
    public void SetProxy(String host, int port, String user, String password) {
        this.proxyHost = host;
        this.proxyPort = port;
        this.proxyUser = user;
        this.proxyPassword = password;
    }

    public void SetIsVoice(boolean value) {
        this.voiceOutput = value;
    }

    public void Start(String sourceLanguage, String targetLanguage, String serviceURL, String apiKey, String regionID) {
        // A second Start while a session runs is ignored.
        if (this.running) {
            return;
        }
        this.running = true;

        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = targetLanguage;
        this.voiceName = SpeechTranslator.getVoiceName(targetLanguage,2);
        // regionID and apiKey are what startRecognition passes to fromSubscription as region and
        // key.
        this.content = regionID;
        this.customerId = apiKey;
        this.messageId = serviceURL;
        this.paused = false;
        this.lastSpeechTime = 0;

        this.recognizing = true;
        this.resultSent = false;

        this.startRecognition();
    }

    public void Stop() {
        // Only the first Stop of a session acts; it is reached from callers, the final-result
        // handler and RecordThread on silence.
        if (!this.running) {
            return;
        }
        this.running = false;
        this.recognizing = false;
        // With a recognizer, stop is reported later by stopRecognition's completion callback;
        // without one nothing will report it, so it is reported here.
        if (this.recognizer != null) {
            if (this.listener != null) {
                this.listener.speakStop();
            }
            stopRecognition();
        } else {
            stopRecognition();
            notifyStopped();
        }
    }

    public final void startRecognition() {
        // The last session's recognizer and configs are closed before new ones replace them.
        closeRecognizer();
        com.microsoft.cognitiveservices.speech.translation.SpeechTranslationConfig config;
        try {
            // fromSubscription takes the key first, then the region; any exception it throws
            // leaves config null.
            config = com.microsoft.cognitiveservices.speech.translation.SpeechTranslationConfig.fromSubscription(this.customerId, this.content);
        } catch (Exception e) {
            config = null;
        }
        // No key or region: the SDK makes no config, and the session ends at once.
        if (config == null) {
            this.running = false;
            this.recognizing = false;
            notifyStopped();
            return;
        }
        // Kept so closeRecognizer can close it at the next Start or Close.
        translationConfig = config;

        // Synthesized audio arrives as 16 kHz mono MP3 at 32 kbit/s, so audio() gets MP3 bytes.
        config.setSpeechSynthesisOutputFormat(com.microsoft.cognitiveservices.speech.SpeechSynthesisOutputFormat.Audio16Khz32KBitRateMonoMp3);
        config.setSpeechRecognitionLanguage(sourceLanguage);
        // One target language, so the handlers take the first translation in each result's map.
        config.addTargetLanguage(targetLanguage);

        if (this.voiceOutput) {
            config.setVoiceName(this.voiceName);
        }

        if (!TextUtils.isEmpty(proxyHost) && proxyPort > 0) {
            config.setProxy(proxyHost, proxyPort, proxyUser, proxyPassword);
        }

        // The recognizer reads from this push stream, which RecordThread fills.
        audioStream = com.microsoft.cognitiveservices.speech.audio.AudioInputStream.createPushStream();
        if (audioStream == null) {
            notifyStopped();
            return;
        }

        audioConfig = com.microsoft.cognitiveservices.speech.audio.AudioConfig.fromStreamInput(audioStream);
        // Handlers are attached before this.recognizer is assigned below and compare their sender
        // with it.
        com.microsoft.cognitiveservices.speech.translation.TranslationRecognizer internalRecognizer = new com.microsoft.cognitiveservices.speech.translation.TranslationRecognizer(config, audioConfig);

        internalRecognizer.recognizing.addEventListener((s, args) -> {
            // Interim text is dropped after Close, from a stale recognizer, or once the final pair
            // has gone out.
            if (this.initialized || s != this.recognizer) return;

            if (resultSent || args.getResult() == null) {
                return;
            }

            if (com.microsoft.cognitiveservices.speech.ResultReason.TranslatingSpeech == args.getResult().getReason()) {
                if (TextUtils.isEmpty(args.getResult().getText())) {
                    return;
                }
                // The loop delivers only the first translation and leaves.
                for (String key : args.getResult().getTranslations().keySet()) {
                    if (this.listener != null) {
                        this.listener.translating(args.getResult().getText(), args.getResult().getTranslations().get(key));
                    }
                    break;
                }
            }
        });
        internalRecognizer.recognized.addEventListener((s, args) -> {
            // Events of a stale recognizer or after a delivered result stop that recognizer
            if (s != this.recognizer || resultSent) {
                if (s instanceof com.microsoft.cognitiveservices.speech.translation.TranslationRecognizer) {
                    ((com.microsoft.cognitiveservices.speech.translation.TranslationRecognizer) s).stopContinuousRecognitionAsync();
                }
                return;
            }
            // After Close, or with no result, the session just ends.
            if (this.initialized || args.getResult() == null) {
                this.running = false;
                this.recognizing = false;
                notifyStopped();
                return;
            }
            if (com.microsoft.cognitiveservices.speech.ResultReason.TranslatedSpeech == args.getResult().getReason()) {
                // Speech recognized as empty text: the listener gets two empty strings, then stop.
                if (TextUtils.isEmpty(args.getResult().getText())) {
                    if (this.listener != null) {
                        this.listener.translation("", "");
                    }
                    this.running = false;
                    this.recognizing = false;
                    notifyStopped();
                    return;
                }
                for (String key : args.getResult().getTranslations().keySet()) {
                    // Set before the listener call, so further events from this recognizer stop it
                    // instead of delivering a second pair; Stop then reports speakStop and, once
                    // recognition stops, stop.
                    resultSent = true;
                    if (this.listener != null) {
                        this.listener.translation(args.getResult().getText(), args.getResult().getTranslations().get(key));
                    }
                    Stop();
                    break;
                }
            } else {
                // Any other reason, such as NoMatch, ends the session; stop is reported when
                // recognition has stopped.
                this.running = false;
                this.recognizing = false;
                stopRecognition();
            }
        });
        internalRecognizer.canceled.addEventListener((s, args) -> {
            // Only the current recognizer's cancellation ends the session.
            if (s != this.recognizer) {
                return;
            }
            this.running = false;
            this.recognizing = false;
            notifyStopped();
        });
        if (this.voiceOutput) {
            // Registered only for voiceOutput sessions: chunks go to audio() as they arrive, then
            // audioComplete.
            internalRecognizer.synthesizing.addEventListener((s, args) -> {
                if (s != this.recognizer) return;
                if (this.initialized) {
                    this.running = false;
                    this.recognizing = false;
                    notifyStopped();
                    return;
                }
                if (args.getResult() == null) {
                    this.running = false;
                    this.recognizing = false;
                    notifyStopped();
                    return;
                }
                if (com.microsoft.cognitiveservices.speech.ResultReason.SynthesizingAudioCompleted == args.getResult().getReason()) {
                    if (this.listener != null) {
                        this.listener.audioComplete();
                    }
                } else if (com.microsoft.cognitiveservices.speech.ResultReason.SynthesizingAudio == args.getResult().getReason() && this.listener != null) {
                    this.listener.audio(args.getResult().getAudio());
                }
            });
        }

        // Assigned before recognition starts, so the first events already match it.
        this.recognizer = internalRecognizer;

        dispatchFuture(internalRecognizer.startContinuousRecognitionAsync(), result -> {
            // After Close, recording is never started.
            if (this.initialized) return;

            // resultSent is cleared again only now that recognition is running.
            resultSent = false;
            // No recorder: recognition is stopped and stop reported; start() reaches the listener
            // only once recording runs.
            if (!startRecording()) {
                stopRecognition();
                notifyStopped();
                return;
            }
            if (this.listener != null) {
                this.listener.start();
            }
        });
    }

    /**
     * Returns false when no AudioRecord could be created. Each session records on a new RecordThread;
     * one still leaving an earlier session sees it is replaced and leaves this session alone.
     */
    public final boolean startRecording() {
        createAudioRecord();

        if (audioRecord == null) {
            return false;
        }

        // lastSpeechTime 0 means no silence timer is running; paused false means no speech heard
        // yet, so RecordThread allows 5000 ms of silence.
        recognizing = true;
        lastSpeechTime = 0;
        paused = false;

        // Under the lock, so an exiting thread's check of recordThread and its audioRecord.stop
        // cannot fall between starting the recorder and replacing the thread.
        synchronized (lock) {
            audioRecord.startRecording();
            recordThread = new RecordThread();
            recordThread.start();
        }
        return true;
    }

    public final void stopRecognition() {
        synchronized (lock) {

            // Closed under the lock so it never lands in the middle of a RecordThread write; this
            // ends the audio the recognizer reads.
            if (audioStream != null) {
                try {
                    audioStream.close();
                } catch (Exception e) {
                }
            }

            if (recognizer != null) {
                try {
                    // Stop is reported when the SDK finishes stopping, unless Close came first.
                    dispatchFuture(recognizer.stopContinuousRecognitionAsync(), result -> {
                        if (this.initialized) {
                            return;
                        }
                        notifyStopped();
                    });
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Closes the recognizer and the configs it was made from, none of which is used again.
     */
    public final void closeRecognizer() {
        if (recognizer != null) {
            try {
                // Errors closing the recognizer are swallowed so the configs are still closed.
                recognizer.close();
            } catch (Exception e) {
            }
        }
        if (audioConfig != null) {
            audioConfig.close();
        }
        if (translationConfig != null) {
            translationConfig.close();
        }
    }

    public final <T> void dispatchFuture(java.util.concurrent.Future<T> future, ResultCallback<T> callback) {
        // The future is waited on a pool thread and the callback runs there too; as a Callable, an
        // exception from get lands in the discarded Future and the callback does not run.
        this.executor.submit(() -> {
            T result = future.get();
            callback.onResult(result);
            return null;
        });
    }

    /**
     * The only place in this class that calls listener.stop.
     */
    public final void notifyStopped() {
        if (this.listener != null) {
            this.listener.stop();
        }
    }

    public class RecordThread extends Thread {
        public RecordThread() {
        }

        @Override
        public void run() {
            byte[] buffer = new byte[VoiceTranslation.this.bufferSize];
            // Only silence is this thread's own end of the session; otherwise the session was ended
            // elsewhere, and a Start made since is not to be stopped here.
            boolean silent = false;
            // Runs while recognition is on, the object is not closed, and this is still the
            // current thread.
            while (VoiceTranslation.this.recognizing && !VoiceTranslation.this.initialized && recordThread == this) {
                int size = VoiceTranslation.this.audioRecord.read(buffer, 0, VoiceTranslation.this.bufferSize);
                // Empty or failed reads are skipped and the loop reads again.
                if (size <= 0) {
                    continue;
                }
                double volume = VoiceTranslation.this.computeDbFromBytes(buffer, size);
                // Speech heard: the silence timer resets and paused records that speech has
                // occurred, which shortens the silence limit.
                if (volume > VoiceTranslation.this.minVolume) {
                    VoiceTranslation.this.lastSpeechTime = 0;
                    VoiceTranslation.this.paused = true;
                }
                synchronized (VoiceTranslation.this.lock) {
                    if (VoiceTranslation.this.audioStream != null) {
                        try {
                            VoiceTranslation.this.audioStream.write(buffer);
                        } catch (Exception e) {
                            // A failed write or a missing stream ends recording without Stop,
                            // since silent stays false.
                            VoiceTranslation.this.recognizing = false;
                            break;
                        }
                    } else {
                        VoiceTranslation.this.recognizing = false;
                        break;
                    }
                }
                if (volume <= VoiceTranslation.this.minVolume) {
                    if (VoiceTranslation.this.lastSpeechTime == 0) {
                        VoiceTranslation.this.lastSpeechTime = VoiceTranslation.this.currentMillis();
                    }
                    // E.g. with no speech yet, the session ends 5000 ms after the first quiet
                    // chunk; after speech, 1500 ms of quiet is enough.
                    int spanLimit = VoiceTranslation.this.paused ? 1500 : 5000;
                    if (VoiceTranslation.this.lastSpeechTime > 0
                            && VoiceTranslation.this.currentMillis() - VoiceTranslation.this.lastSpeechTime >= spanLimit) {
                        VoiceTranslation.this.recognizing = false;
                        silent = true;
                        break;
                    }
                }
            }
            if (silent) {
                VoiceTranslation.this.Stop();
            }
            synchronized (VoiceTranslation.this.lock) {
                // A later session's thread has taken over, and the recorder with it.
                if (recordThread != this) {
                    return;
                }
                recordThread = null;
                // The recorder is only stopped here; it is released only after Close.
                audioRecord.stop();
                if (VoiceTranslation.this.initialized) {
                    releaseRecorder();
                }
            }
        }
    }

    /**
     * Receives a future's value from dispatchFuture, on a pool thread.
     */
    public interface ResultCallback<T> {
        void onResult(T result);
    }
}
