/*
 * Stand-in for the Microsoft Cognitive Services Speech SDK (com.microsoft.cognitiveservices.speech),
 * which cannot be had here. Only the members the app calls; recognition, translation and synthesis
 * are handed on to Debian's pocketsphinx, apertium and espeak-ng (see LocalSpeechEngines).
 */
package com.microsoft.cognitiveservices.speech;

import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.util.EventHandlerImpl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Speaks through espeak-ng in the language of the configured voice name ("es-ES-...Neural"); audio is WAV. */
public class SpeechSynthesizer {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "speech-synthesis");
        t.setDaemon(true);
        return t;
    });
    public final EventHandlerImpl<SpeechSynthesisEventArgs> SynthesisCanceled = new EventHandlerImpl<>();
    public final EventHandlerImpl<SpeechSynthesisEventArgs> SynthesisCompleted = new EventHandlerImpl<>();
    private final SpeechConfig config;

    public SpeechSynthesizer(SpeechConfig config) {
        this.config = config;
    }

    public SpeechSynthesizer(SpeechConfig config, AudioConfig audioConfig) {
        this.config = config;
    }

    public Future<SpeechSynthesisResult> StartSpeakingTextAsync(String text) {
        return EXECUTOR.submit((Callable<SpeechSynthesisResult>) () -> {
            byte[] wav = LocalSpeechEngines.synthesize(config.voiceName, text);
            SpeechSynthesisResult result;
            if (wav == null || wav.length == 0) {
                result = new SpeechSynthesisResult(ResultReason.Canceled, null);
                SynthesisCanceled.fireEvent(this, new SpeechSynthesisEventArgs(result));
            } else {
                result = new SpeechSynthesisResult(ResultReason.SynthesizingAudioCompleted, wav);
                SynthesisCompleted.fireEvent(this, new SpeechSynthesisEventArgs(result));
            }
            return result;
        });
    }

    /** Holds no native resources here; nothing to release. */
    public void close() {
    }
}
