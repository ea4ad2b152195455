/*
 * Stand-in for the Microsoft Cognitive Services Speech SDK (com.microsoft.cognitiveservices.speech),
 * which cannot be had here. Only the members the app calls; recognition, translation and synthesis
 * are handed on to Debian's pocketsphinx, apertium and espeak-ng (see LocalSpeechEngines).
 */
package com.microsoft.cognitiveservices.speech.translation;

import com.microsoft.cognitiveservices.speech.CancellationErrorCode;
import com.microsoft.cognitiveservices.speech.LocalSpeechEngines;
import com.microsoft.cognitiveservices.speech.PropertyCollection;
import com.microsoft.cognitiveservices.speech.PropertyId;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SessionEventArgs;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;
import com.microsoft.cognitiveservices.speech.util.EventHandlerImpl;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * Continuous recognition of the pushed audio: an utterance ends after 600 ms below the speech level
 * (or when the stream closes); it is recognised, translated into each target language and reported
 * as a recognizing event, then a recognized event (NoMatch when nothing was heard); with a voice
 * set, the first translation is then spoken through synthesizing events.
 */
public class TranslationRecognizer {
    private static final int BYTES_PER_MS = 32;
    private static final double SPEECH_RMS = 300;
    private static final int END_SILENCE_MS = 600;
    private static final int LEAD_MS = 300;

    public final EventHandlerImpl<TranslationRecognitionEventArgs> recognizing = new EventHandlerImpl<>();
    public final EventHandlerImpl<TranslationRecognitionEventArgs> recognized = new EventHandlerImpl<>();
    public final EventHandlerImpl<TranslationRecognitionCanceledEventArgs> canceled = new EventHandlerImpl<>();
    public final EventHandlerImpl<SessionEventArgs> sessionStarted = new EventHandlerImpl<>();
    /** With a voice set: the spoken translation (first target language), then an empty completed event. */
    public final EventHandlerImpl<TranslationSynthesisEventArgs> synthesizing = new EventHandlerImpl<>();

    private final SpeechTranslationConfig config;
    private final PushAudioInputStream stream;
    private volatile boolean stopped;
    private Thread worker;

    public TranslationRecognizer(SpeechTranslationConfig config, AudioConfig audioConfig) {
        this.config = config;
        this.stream = audioConfig == null ? null : (PushAudioInputStream) audioConfig.getStream();
    }

    public Future<Void> startContinuousRecognitionAsync() {
        stopped = false;
        worker = new Thread(this::loop, "speech-recognition");
        worker.setDaemon(true);
        worker.start();
        return CompletableFuture.completedFuture(null);
    }

    public Future<Void> stopContinuousRecognitionAsync() {
        stopped = true;
        return CompletableFuture.completedFuture(null);
    }

    /** Ends recognition; the worker stops at its next read. */
    public void close() {
        stopped = true;
    }

    private void loop() {
        sessionStarted.fireEvent(this, new SessionEventArgs(UUID.randomUUID().toString()));
        if (stream == null) {
            canceled.fireEvent(this, new TranslationRecognitionCanceledEventArgs(CancellationErrorCode.RuntimeError, "no audio input"));
            return;
        }
        ByteArrayOutputStream utterance = new ByteArrayOutputStream();
        long total = 0, start = 0;
        int silentMs = 0;
        boolean voiced = false;
        byte[] pending = new byte[0];
        boolean ended = false;
        try {
            while (true) {
                byte[] chunk = stream.read(100);
                if (chunk == null) {
                    if (stopped) {
                        break;
                    }
                    continue;
                }
                if (chunk.length == 0) {
                    ended = true;
                    break;
                }
                byte[] data = new byte[pending.length + chunk.length];
                System.arraycopy(pending, 0, data, 0, pending.length);
                System.arraycopy(chunk, 0, data, pending.length, chunk.length);
                int frame = 20 * BYTES_PER_MS, off = 0;
                for (; off + frame <= data.length; off += frame) {
                    // Utterance boundaries come only from this fixed RMS threshold. It is checked
                    // on 20 ms frames (640 bytes at 32 bytes per ms), and an utterance ends after
                    // 600 ms below it, unlike the service's own endpointing.
                    boolean loud = rms(data, off, frame) >= SPEECH_RMS;
                    if (!voiced) {
                        utterance.write(data, off, frame);
                        if (utterance.size() > LEAD_MS * BYTES_PER_MS) {
                            byte[] keep = utterance.toByteArray();
                            utterance.reset();
                            utterance.write(keep, keep.length - LEAD_MS * BYTES_PER_MS, LEAD_MS * BYTES_PER_MS);
                        }
                        if (loud) {
                            voiced = true;
                            silentMs = 0;
                            start = total + off - utterance.size() + frame;
                        }
                    } else {
                        utterance.write(data, off, frame);
                        silentMs = loud ? 0 : silentMs + 20;
                        if (silentMs >= END_SILENCE_MS) {
                            finish(utterance.toByteArray(), start);
                            utterance.reset();
                            voiced = false;
                        }
                    }
                }
                pending = new byte[data.length - off];
                System.arraycopy(data, off, pending, 0, pending.length);
                total += off;
            }
        } catch (InterruptedException e) {
            return;
        }
        if (voiced && (ended || !stopped)) {
            finish(utterance.toByteArray(), start);
        }
    }

    private static double rms(byte[] d, int off, int len) {
        double sum = 0;
        int n = len / 2;
        for (int i = 0; i < n; i++) {
            int s = (short) ((d[off + 2 * i] & 0xff) | (d[off + 2 * i + 1] << 8));
            sum += (double) s * s;
        }
        return Math.sqrt(sum / Math.max(1, n));
    }

    private void finish(byte[] pcm, long startByte) {
        long offset = Math.max(0, startByte) / BYTES_PER_MS * 10000L;
        long duration = pcm.length / BYTES_PER_MS * 10000L;
        LocalSpeechEngines.Hypothesis h = LocalSpeechEngines.recognize(pcm, config.recognitionLanguage);
        if (h == null) {
            recognized.fireEvent(this, new TranslationRecognitionEventArgs(new TranslationRecognitionResult(
                    ResultReason.NoMatch, "", new LinkedHashMap<>(), offset, duration, new PropertyCollection())));
            return;
        }
        Map<String, String> translations = new LinkedHashMap<>();
        for (String target : config.targetLanguages) {
            String t = LocalSpeechEngines.translate(h.text, config.recognitionLanguage, target);
            if (t != null) {
                translations.put(target, t);
            }
        }
        // The JSON here holds only RecognitionStatus and Confidence. The service's JSON result
        // also carries fields such as DisplayText, Offset and Duration, so code that reads those
        // gets nothing in this stub.
        PropertyCollection props = new PropertyCollection().set(PropertyId.SpeechServiceResponse_JsonResult,
                "{\"RecognitionStatus\":\"Success\",\"Confidence\":" + h.confidence + "}");
        // The recognizing event fires once per utterance, only after it has ended, and carries the
        // final text and translations. The real SDK instead raises recognizing repeatedly with
        // partial hypotheses while the speaker is still talking.
        recognizing.fireEvent(this, new TranslationRecognitionEventArgs(new TranslationRecognitionResult(
                ResultReason.TranslatingSpeech, h.text, translations, offset, duration, props)));
        recognized.fireEvent(this, new TranslationRecognitionEventArgs(new TranslationRecognitionResult(
                ResultReason.TranslatedSpeech, h.text, translations, offset, duration, props)));
        if (config.voiceName != null && !translations.isEmpty()) {
            byte[] audio = LocalSpeechEngines.synthesize(config.voiceName, translations.values().iterator().next());
            if (audio != null && audio.length > 0) {
                synthesizing.fireEvent(this, new TranslationSynthesisEventArgs(
                        new TranslationSynthesisResult(ResultReason.SynthesizingAudio, audio)));
            }
            synthesizing.fireEvent(this, new TranslationSynthesisEventArgs(
                    new TranslationSynthesisResult(ResultReason.SynthesizingAudioCompleted, null)));
        }
    }
}
