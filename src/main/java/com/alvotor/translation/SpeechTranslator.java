/*
 * Runs continuous speech translation on audio pushed in by the caller, and one-phrase
 * text-to-speech, through the speech SDK. Audio enters through writeAudioWithLevel, which calls
 * startRecognition on demand. That call builds a config, a push stream and a
 * TranslationRecognizer, whose event handlers work out confidence, filter low-confidence or
 * untranslated results and call translationListener. speak builds a fresh synthesizer for each
 * request; audioListener gets its output only while the shared active flag holds, and a Timer
 * watchdog keyed on hasActivity covers silent requests. setErrorListener and setResultListener
 * adapt both callback sets to a second interface pair.
 */
package com.alvotor.translation;

import android.text.TextUtils;
import android.util.Log;

import com.microsoft.cognitiveservices.speech.CancellationErrorCode;
import com.microsoft.cognitiveservices.speech.ProfanityOption;
import com.microsoft.cognitiveservices.speech.PropertyCollection;
import com.microsoft.cognitiveservices.speech.PropertyId;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisOutputFormat;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisResult;
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;
import com.microsoft.cognitiveservices.speech.translation.SpeechTranslationConfig;
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pinyin.PinyinUtils;

/**
 * Wraps the speech SDK for continuous speech translation fed from pushed audio, and for
 * text-to-speech of single phrases. Results go to translationListener, synthesized audio to
 * audioListener, and errors to statusListener. Callbacks come from SDK events and from a Timer
 * thread.
 */
public class SpeechTranslator {

    /**
     * stop(false) reads this as the lowest peakLevel that arms the missing-result watch. With the
     * default 5, a burst whose loudest chunk reached 4.9 arms nothing, while one that reached 5
     * can.
     */
    public int retryCount = 5;
    public int bufferSize = 50;
    /**
     * Watchdog delay for speak, in seconds; 0 or less disables it.
     */
    public int timeoutSeconds = 10;
    /**
     * Used by both startRecognition and speak. The proxy strings start empty, so the proxy test
     * fails until setProxy supplies a host.
     */
    public String subscriptionKey, region, proxyHost = "", proxyUser = "", proxyPassword = "";
    /**
     * hasActivity is shared by recognizer and synthesizer events. A recognizer event during a
     * speak request also sets it, which holds that request's watchdog off.
     */
    public boolean running = false, transliterate = false, partialResults = false, hasActivity = false;

    /**
     * Loudest level seen by writeAudioWithLevel since startRecognition last reset it. stop(false)
     * compares it with retryCount.
     */
    public double peakLevel = 0;

    //识别结果的最低可接受置信度（0-1）
    public double confidenceThreshold = 0.5;
    /**
     * Similarity from 0 to 1 at or above which a translation counts as the same as the recognized
     * text. Values above 1 switch the check off.
     */
    public double similarityThreshold = 0.8;
    /**
     * Set by setLanguages and used both as the recognition language and as the sourceLanguage
     * argument of every result callback.
     */
    public String sourceLanguage;
    /**
     * Non-null from a successful startRecognition until stop(true). startRecognition treats a
     * leftover non-null value as a sign that it must force a stop first.
     */
    public TranslationRecognizer translationRecognizer;

    public SpeechRecognizer speechRecognizer;
    public int voiceIndex = 0;// 1 tries getSpeechVoice first, otherwise getTranslationVoice first
    //if set proxy
    public int proxyPort = 0;

    /**
     * Seconds that stop(false) waits for a final result before it reports onNetworkTimeout. Zero
     * or less never arms the wait, and zero is the default.
     */
    public int resultCount;

    public TranslationListener translationListener;

    /**
     * Must be true for synthesized audio to be delivered; failures and timeouts clear it.
     */
    public boolean active = true;

    /**
     * In onTranslated, null texts mean no match, an empty final text, or a translation too close
     * to the source. Empty strings mean a result under confidenceThreshold. The Multi variants are
     * used when more than one target language is configured.
     */
    public interface TranslationListener {
        void onTranslating(SpeechTranslator adapter, String recognizedText, String translatedText, String sourceLanguage, String targetLanguage, double confidence, long offset, long duration);

        void onTranslatingMulti(SpeechTranslator adapter, String recognizedText, Map<String, String> translation, double confidence);

        void onNoMatch(SpeechTranslator adapter);

        void onTranslated(SpeechTranslator adapter, String recognizedText, String translatedText, String sourceLanguage, String targetLanguage, double confidence, long offset, long duration);

        void onTranslatedMulti(SpeechTranslator adapter, String recognizedText, Map<String, String> translation, double confidence);
    }

    public AudioListener audioListener;
    public int requestId = 0;

    /**
     * audioData is null on failure, cancellation or timeout. requestId is the value set by the
     * latest speak call.
     */
    public interface AudioListener {
        void onAudio(SpeechTranslator adapter, byte[] audioData, int requestId);
    }
    public StatusListener statusListener;

    /**
     * onRecoverableError covers missing credentials, a failed config or stream, connection failure
     * and service timeout. onFatalError covers any other cancellation code.
     */
    public interface StatusListener {
        void onFatalError(SpeechTranslator adapter);
        void onStopped(SpeechTranslator adapter);
        void onRecoverableError(SpeechTranslator adapter);
        void onLog(String msg);
        void onMessage(String msg);

    }

    /**
     * Nothing is configured here. Key, region and languages must be set before startRecognition or
     * speak can succeed, and targetLanguages stays null until setLanguages.
     */
    public SpeechTranslator() {
    }

    public void setTranslationListener(TranslationListener translationListener) {
        this.translationListener = translationListener;
    }

    public void setResultCount(int count) {
        this.resultCount = count;
    }

    public int getResultCount() {
        return resultCount;
    }

    /**
     * Read when startTimeout runs, so a new value applies from the next speak call.
     */
    public void setTimeoutSeconds(int timeout) {
        this.timeoutSeconds = timeout;
    }

    /**
     * Read on every match check, so it applies to the next result. A value of 0 treats every
     * non-numeric pair as the same, since similarity is never below 0. A value of 1.01 delivers
     * every translation.
     */
    public void setSimilarityThreshold(double threshold) {
        this.similarityThreshold = threshold;
    }


    public void setPartialResults(boolean partialResults) {
        this.partialResults = partialResults;
    }

    public void setBufferSize(int size) {
        this.bufferSize = size;
    }


    /**
     * A positive confidence at or below this value drops a partial result and turns a final one
     * into empty strings. The threshold is read when each event arrives.
     */
    public void setConfidenceThreshold(double i) {
        confidenceThreshold = i;
    }

    /**
     * Nothing in speak sets active back to true. After any failed, cancelled or timed-out request,
     * this call is the only way to get audio delivered again.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getRequestId() {
        return requestId;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * A null key is ignored and the earlier value stays.
     */
    public void setSubscriptionKey(String subscriptionKey) {
        if (subscriptionKey == null) {
            return;
        }
        this.subscriptionKey = subscriptionKey;

    }

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /** Tags results with the burst they belong to (O2OTranslation's writeIndex). */
    public int sessionId;
    /**
     * Only the watch in stop(false) calls this directly. Other errors reach it through the
     * StatusListener adapter that setErrorListener installs.
     */
    public ErrorListener errorListener;
    public ResultListener resultListener;
    /** Time of the latest stop(false) still waiting for its final result; 0 when none. */
    public volatile long stopRequestTime;
    /** Session id of the latest final result. */
    public volatile int answeredSessionId = -1;

    /**
     * O2OTranslation's names for the status events: onNetworkError = onRecoverableError,
     * onServiceError = onFatalError, onStatus = onLog; onNetworkTimeout when a burst's final result
     * does not come (see stop).
     */
    public interface ErrorListener {
        void onStatus(String message);
        void onMessage(String message);
        void onNetworkError(SpeechTranslator translator);
        void onServiceError(SpeechTranslator translator);
        void onNetworkTimeout(SpeechTranslator translator);
    }

    /**
     * O2OTranslation's names for the results: onTranslating/onTranslated as in TranslationListener
     * (recognized text first), onRecognizing/onRecognized for the Multi variants, onSessionStarted
     * when the service opens a session.
     */
    public interface ResultListener {
        void onRecognizing(SpeechTranslator translator, String text, Map<String, String> translations, double confidence);
        void onRecognized(SpeechTranslator translator, String text, Map<String, String> translations, double confidence);
        void onSessionStarted(SpeechTranslator translator);
        void onTranslating(SpeechTranslator translator, String recognizedText, String translatedText, String sourceLanguage, String targetLanguage, double confidence, long offset, long duration);
        void onTranslated(SpeechTranslator translator, String recognizedText, String translatedText, String sourceLanguage, String targetLanguage, double confidence, long offset, long duration);
    }

    /**
     * Installs its own adapter as statusListener, so it replaces any listener set before, and a
     * later setStatusListener call cuts this one off again. onStopped has no counterpart and is
     * dropped. The adapter calls the captured listener, not the errorListener field.
     */
    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
        setStatusListener(new StatusListener() {
            @Override
            public void onFatalError(SpeechTranslator adapter) {
                listener.onServiceError(adapter);
            }

            @Override
            public void onStopped(SpeechTranslator adapter) {
            }

            @Override
            public void onRecoverableError(SpeechTranslator adapter) {
                listener.onNetworkError(adapter);
            }

            @Override
            public void onLog(String msg) {
                listener.onStatus(msg);
            }

            @Override
            public void onMessage(String msg) {
                listener.onMessage(msg);
            }
        });
    }

    /**
     * Likewise replaces translationListener. The final-result adapters also record the answered
     * session, which the watch in stop(false) compares. A later setTranslationListener call
     * removes that bookkeeping, so any armed watch would then report a timeout after its delay.
     */
    public void setResultListener(ResultListener listener) {
        resultListener = listener;
        setTranslationListener(new TranslationListener() {
            @Override
            public void onTranslating(SpeechTranslator adapter, String recognizedText, String translatedText, String sourceLanguage, String targetLanguage, double confidence, long offset, long duration) {
                listener.onTranslating(adapter, recognizedText, translatedText, sourceLanguage, targetLanguage, confidence, offset, duration);
            }

            @Override
            public void onTranslatingMulti(SpeechTranslator adapter, String recognizedText, Map<String, String> translation, double confidence) {
                listener.onRecognizing(adapter, recognizedText, translation, confidence);
            }

            // Every non-empty partial fires onNoMatch, but ResultListener has no counterpart for
            // it, so it is dropped here.
            @Override
            public void onNoMatch(SpeechTranslator adapter) {
            }

            @Override
            public void onTranslated(SpeechTranslator adapter, String recognizedText, String translatedText, String sourceLanguage, String targetLanguage, double confidence, long offset, long duration) {
                // Clearing stopRequestTime disarms a pending watch, because its task finds that
                // the time it stored no longer matches. This adapter also runs for no-match, empty
                // and low-confidence reports, so any final callback counts as an answer for the
                // current session.
                stopRequestTime = 0;
                answeredSessionId = sessionId;
                listener.onTranslated(adapter, recognizedText, translatedText, sourceLanguage, targetLanguage, confidence, offset, duration);
            }

            @Override
            public void onTranslatedMulti(SpeechTranslator adapter, String recognizedText, Map<String, String> translation, double confidence) {
                stopRequestTime = 0;
                answeredSessionId = sessionId;
                listener.onRecognized(adapter, recognizedText, translation, confidence);
            }
        });
    }

    /**
     * Must change between bursts for stop(false) to arm a watch again. A session already answered
     * is skipped, and a value equal to answeredSessionId is treated as answered.
     */
    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getSessionId() {
        return sessionId;
    }

    /**
     * partialResults is read only while startRecognition registers its handlers, so a change
     * applies to the next recognizer built, not to a running one.
     */
    public void setOpenTranslating(boolean open) {
        setPartialResults(open);
    }

    public void setDebug(boolean debug) {
        setDebugLog(debug);
    }

    public void setConfidence(double confidence) {
        setConfidenceThreshold(confidence);
    }

    public void setLikePercent(double percent) {
        setSimilarityThreshold(percent);
    }

    /**
     * Also returns true when a recognizer is already running. It returns false only for missing
     * credentials, a null config or a null push stream.
     */
    public boolean start() {
        return startRecognition();
    }

    /**
     * Unlike the two-argument writeAudio, this one goes through writeAudioWithLevel, so it starts
     * recognition when stopped and writes only the first len bytes.
     */
    public void writeAudio(byte[] data, int len, double level) {
        writeAudioWithLevel(data, len, level);
    }

    /**
     * A null region is ignored and the earlier value stays.
     */
    public void setRegion(String region) {
        if (region == null) {
            return;
        }
        this.region = region;
    }

    /**
     * Without forceStop the recognizer keeps running: the end of a burst only arms a watch that
     * reports onNetworkTimeout when, after speech of at least retryCount level, no final result
     * for the session has come and none comes within resultCount seconds. With forceStop, errors
     * from closing the stream or stopping the recognizer are swallowed, so running and the
     * recognizer field are always reset.
     * Afterwards writeAudio drops data, while writeAudioWithLevel starts a fresh recognizer.
     */
    public void stop(boolean forceStop) {
        if (!forceStop) {
            // Every condition is needed: a live recognizer, a listener to tell, a session not yet
            // answered, a positive wait and a loud enough burst. Example with the default
            // retryCount 5 and resultCount set to 3: peakLevel 7, sessionId 4 and
            // answeredSessionId 3 arm a 3-second watch.
            if (running && errorListener != null && answeredSessionId != sessionId && resultCount > 0 && peakLevel >= retryCount) {
                // The stored time identifies this watch. A later stop(false) overwrites it and a
                // final result clears it, so at most the latest unanswered watch can fire.
                final long requested = stopRequestTime = System.currentTimeMillis();
                // A daemon Timer, so a pending watch does not keep the process from ending. Each
                // soft stop that arms a watch starts its own timer thread.
                new Timer(true).schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The condition is checked again when the task fires. A forced stop clears
                        // both stopRequestTime and running, and a cancellation clears running, so
                        // neither leads to a timeout report afterwards.
                        if (stopRequestTime == requested && running && errorListener != null) {
                            stopRequestTime = 0;
                            errorListener.onNetworkTimeout(SpeechTranslator.this);
                        }
                    }
                }, resultCount * 1000L);
            }
            return;
        }
        stopRequestTime = 0;
        // The push stream is closed before the recognizer is stopped. The field is not nulled, and
        // the next startRecognition replaces it.
        if (pushStream != null) {
            try {
                pushStream.close();
            } catch (Exception ex) {
            }

        }
        if (translationRecognizer != null) {
            try {
                // get() blocks the calling thread until the stop finishes, so a forced stop is
                // synchronous. A failure here is swallowed so that close() still runs.
                translationRecognizer.stopContinuousRecognitionAsync().get();
            } catch (Exception ex) {
            }
            try {
                translationRecognizer.close();
            } catch (Exception ex) {
            }
        }
        if (audioConfig != null) {
            try {
                audioConfig.close();
            } catch (Exception ex) {
            }
            audioConfig = null;
        }
        // With the field null, the next startRecognition skips its own forced stop.
        translationRecognizer = null;
        running = false;
    }

    public void setAudioListener(AudioListener audioListener) {
        this.audioListener = audioListener;
    }

    /**
     * The proxy is used only when host is non-empty and port is positive. The default empty host
     * and port 0 mean no proxy.
     */
    public void setProxy(String host, int port, String username, String password) {
        // Values are stored as given, nulls included. They reach only recognizers and synthesizers
        // built after this call; a running recognizer keeps the proxy it started with.
        proxyHost = host;
        proxyUser = username;
        proxyPassword = password;
        proxyPort = port;
    }

    public void setDebugLog(boolean enabled) {
        this.debugLog = enabled;
    }

    /**
     * Read at each speak call, so a change applies to the next request.
     */
    public void setVoiceIndex(int v) {
        this.voiceIndex = v;
    }

    /**
     * Sets transliterate only for an English source (code containing "en-", any case) with exactly
     * one target containing "zh-", e.g. "en-US" with ["zh-Hans"]. The list is kept as passed, not
     * copied, so later changes to it reach the next startRecognition. Neither argument may be
     * null.
     */
    public void setLanguages(String language, ArrayList<String> translations) {
        sourceLanguage = language;
        targetLanguages = translations;
        // Examples: "EN-GB" with ["zh-Hant"] sets transliterate. "en-US" with ["zh-Hans", "fr"]
        // does not, since two targets fail the size check. "fr-FR" with ["zh-Hans"] does not
        // either.
        if (sourceLanguage.toLowerCase().contains("en-") && targetLanguages.size() == 1 && targetLanguages.get(0).toLowerCase().contains("zh-")) {
            transliterate = true;
        } else {
            transliterate = false;
        }
    }

    /**
     * Maps a locale code to a voice name, ignoring case. The first branch that matches decides the
     * result, so branch order matters. Returns null for an unknown code; code must not be null.
     */
    public static String getTranslationVoice(String code) {
        // Each branch compares the whole code. A bare "en" or an underscore form such as "en_US"
        // matches no branch and falls through to null, while "EN-us" matches and returns
        // en-US-AmberNeural.
        if (code.equalsIgnoreCase("ga-IE")) {
            return "ga-IE-OrlaNeural";
        } else if (code.equalsIgnoreCase("hy-AM")) {
            return "hy-AM-AnahitNeural";
        } else if (code.equalsIgnoreCase("is-IS")) {
            return "is-IS-GudrunNeural";
        } else if (code.equalsIgnoreCase("ka-GE")) {
            return "ka-GE-EkaNeural";
        } else if (code.equalsIgnoreCase("kk-KZ")) {
            return "kk-KZ-AigulNeural";
        } else if (code.equalsIgnoreCase("km-KH")) {
            return "km-KH-SreymomNeural";
        } else if (code.equalsIgnoreCase("lo-LA")) {
            return "lo-LA-KeomanyNeural";
        } else if (code.equalsIgnoreCase("lt-LT")) {
            return "lt-LT-OnaNeural";
        } else if (code.equalsIgnoreCase("lv-LV")) {
            return "lv-LV-EveritaNeural";
        } else if (code.equalsIgnoreCase("mn-MN")) {
            return "mn-MN-YesuiNeural";
        } else if (code.equalsIgnoreCase("ms-MY")) {
            return "ms-MY-YasminNeural";
        } else if (code.equalsIgnoreCase("mt-MT")) {
            return "mt-MT-GraceNeural";
        } else if (code.equalsIgnoreCase("my-MM")) {
            return "my-MM-NilarNeural";
        } else if (code.equalsIgnoreCase("ne-NP")) {
            return "ne-NP-HemkalaNeural";
        } else if (code.equalsIgnoreCase("ps-AF")) {
            return "ps-AF-LatifaNeural";
        } else if (code.equalsIgnoreCase("sk-SK")) {
            return "sk-SK-ViktoriaNeural";
        } else if (code.equalsIgnoreCase("sl-SI")) {
            return "sl-SI-PetraNeural";
        } else if (code.equalsIgnoreCase("so-SO")) {
            return "so-SO-UbaxNeural";
        } else if (code.equalsIgnoreCase("sq-AL")) {
            return "sq-AL-AnilaNeural";
        } else if (code.equalsIgnoreCase("uz-UZ")) {
            return "uz-UZ-MadinaNeural";
        } else if (code.equalsIgnoreCase("af-ZA")) {
            return "af-ZA-AdriNeural";
        } else if (code.equalsIgnoreCase("am-ET")) {
            return "am-ET-MekdesNeural";
        } else if (code.equalsIgnoreCase("ar-AE")) {
            return "ar-AE-FatimaNeural";
        } else if (code.equalsIgnoreCase("ar-BH")) {
            return "ar-BH-LailaNeural";
        } else if (code.equalsIgnoreCase("ar-DZ")) {
            return "ar-DZ-AminaNeural";
        } else if (code.equalsIgnoreCase("ar-EG")) {
            return "ar-EG-SalmaNeural";
        } else if (code.equalsIgnoreCase("ar-IQ")) {
            return "ar-IQ-RanaNeural";
        } else if (code.equalsIgnoreCase("ar-JO")) {
            return "ar-JO-SanaNeural";
        } else if (code.equalsIgnoreCase("ar-KW")) {
            return "ar-KW-NouraNeural";
        } else if (code.equalsIgnoreCase("ar-LB")) {
            return "ar-LB-LaylaNeural";
        } else if (code.equalsIgnoreCase("ar-LY")) {
            return "ar-LY-ImanNeural";
        } else if (code.equalsIgnoreCase("ar-MA")) {
            return "ar-MA-MounaNeural";
        } else if (code.equalsIgnoreCase("ar-OM")) {
            return "ar-OM-AyshaNeural";
        } else if (code.equalsIgnoreCase("ar-QA")) {
            return "ar-QA-AmalNeural";
        } else if (code.equalsIgnoreCase("ar-SA")) {
            return "ar-SA-ZariyahNeural";
        } else if (code.equalsIgnoreCase("ar-SY")) {
            return "ar-SY-AmanyNeural";
        } else if (code.equalsIgnoreCase("ar-TN")) {
            return "ar-TN-ReemNeural";
        } else if (code.equalsIgnoreCase("ar-YE")) {
            return "ar-YE-MaryamNeural";
        } else if (code.equalsIgnoreCase("az-AZ")) {
            return "az-AZ-BanuNeural";
        } else if (code.equalsIgnoreCase("bg-BG")) {
            return "bg-BG-KalinaNeural";
        } else if (code.equalsIgnoreCase("bn-BD")) {
            return "bn-BD-NabanitaNeural";
        } else if (code.equalsIgnoreCase("bn-IN")) {
            return "bn-IN-TanishaaNeural";
        } else if (code.equalsIgnoreCase("bs-BA")) {
            return "bs-BA-VesnaNeural";
        } else if (code.equalsIgnoreCase("ca-ES")) {
            return "ca-ES-JoanaNeural";
        } else if (code.equalsIgnoreCase("ca-ES")) {
            return "ca-ES-AlbaNeural";
        } else if (code.equalsIgnoreCase("cs-CZ")) {
            return "cs-CZ-VlastaNeural";
        } else if (code.equalsIgnoreCase("cy-GB")) {
            return "cy-GB-NiaNeural";
        } else if (code.equalsIgnoreCase("da-DK")) {
            return "da-DK-ChristelNeural";
        } else if (code.equalsIgnoreCase("de-AT")) {
            return "de-AT-IngridNeural";
        } else if (code.equalsIgnoreCase("de-CH")) {
            return "de-CH-LeniNeural";
        } else if (code.equalsIgnoreCase("de-DE")) {
            return "de-DE-KatjaNeural";
        } else if (code.equalsIgnoreCase("de-DE")) {
            return "de-DE-AmalaNeural";
        } else if (code.equalsIgnoreCase("de-DE")) {
            return "de-DE-ElkeNeural";
        } else if (code.equalsIgnoreCase("de-DE")) {
            return "de-DE-KlarissaNeural";
        } else if (code.equalsIgnoreCase("de-DE")) {
            return "de-DE-LouisaNeural";
        } else if (code.equalsIgnoreCase("de-DE")) {
            return "de-DE-MajaNeural";
        } else if (code.equalsIgnoreCase("de-DE")) {
            return "de-DE-TanjaNeural";
        } else if (code.equalsIgnoreCase("el-GR")) {
            return "el-GR-AthinaNeural";
        } else if (code.equalsIgnoreCase("en-AU")) {
            return "en-AU-NatashaNeural";
        } else if (code.equalsIgnoreCase("en-AU")) {
            return "en-AU-AnnetteNeural";
        } else if (code.equalsIgnoreCase("en-AU")) {
            return "en-AU-CarlyNeural";
        } else if (code.equalsIgnoreCase("en-AU")) {
            return "en-AU-ElsieNeural";
        } else if (code.equalsIgnoreCase("en-AU")) {
            return "en-AU-FreyaNeural";
        } else if (code.equalsIgnoreCase("en-AU")) {
            return "en-AU-JoanneNeural";
        } else if (code.equalsIgnoreCase("en-AU")) {
            return "en-AU-KimNeural";
        } else if (code.equalsIgnoreCase("en-AU")) {
            return "en-AU-TinaNeural";
        } else if (code.equalsIgnoreCase("en-CA")) {
            return "en-CA-ClaraNeural";
        } else if (code.equalsIgnoreCase("en-GB")) {
            return "en-GB-SoniaNeural";
        } else if (code.equalsIgnoreCase("en-GB")) {
            return "en-GB-LibbyNeural";
        } else if (code.equalsIgnoreCase("en-GB")) {
            return "en-GB-AbbiNeural";
        } else if (code.equalsIgnoreCase("en-GB")) {
            return "en-GB-BellaNeural";
        } else if (code.equalsIgnoreCase("en-GB")) {
            return "en-GB-HollieNeural";
        } else if (code.equalsIgnoreCase("en-GB")) {
            return "en-GB-OliviaNeural";
        } else if (code.equalsIgnoreCase("en-HK")) {
            return "en-HK-YanNeural";
        } else if (code.equalsIgnoreCase("en-IE")) {
            return "en-IE-EmilyNeural";
        } else if (code.equalsIgnoreCase("en-IN")) {
            return "en-IN-NeerjaNeural";
        } else if (code.equalsIgnoreCase("en-KE")) {
            return "en-KE-AsiliaNeural";
        } else if (code.equalsIgnoreCase("en-NG")) {
            return "en-NG-EzinneNeural";
        } else if (code.equalsIgnoreCase("en-NZ")) {
            return "en-NZ-MollyNeural";
        } else if (code.equalsIgnoreCase("en-PH")) {
            return "en-PH-RosaNeural";
        } else if (code.equalsIgnoreCase("en-SG")) {
            return "en-SG-LunaNeural";
        } else if (code.equalsIgnoreCase("en-TZ")) {
            return "en-TZ-ImaniNeural";
        } else if (code.equalsIgnoreCase("en-US")) {
            return "en-US-AmberNeural";
        } else if (code.equalsIgnoreCase("en-US")) {
            return "en-US-JennyNeural";
        } else if (code.equalsIgnoreCase("en-US")) {
            return "en-US-AvaNeural";
        } else if (code.equalsIgnoreCase("en-US")) {
            return "en-US-EmmaNeural";
        } else if (code.equalsIgnoreCase("en-US")) {
            return "en-US-AriaNeural";
        } else if (code.equalsIgnoreCase("en-US")) {
            return "en-US-JaneNeural";
        } else if (code.equalsIgnoreCase("en-US")) {
            return "en-US-SaraNeural";
        } else if (code.equalsIgnoreCase("en-US")) {
            return "en-US-NancyNeural";
        } else if (code.equalsIgnoreCase("en-US")) {
            return "en-US-AshleyNeural";
        } else if (code.equalsIgnoreCase("en-US")) {
            return "en-US-CoraNeural";
        } else if (code.equalsIgnoreCase("en-US")) {
            return "en-US-ElizabethNeural";
        } else if (code.equalsIgnoreCase("en-US")) {
            return "en-US-MichelleNeural";
        } else if (code.equalsIgnoreCase("en-US")) {
            return "en-US-MonicaNeural";
        } else if (code.equalsIgnoreCase("en-ZA")) {
            return "en-ZA-LeahNeural";
        } else if (code.equalsIgnoreCase("es-AR")) {
            return "es-AR-ElenaNeural";
        } else if (code.equalsIgnoreCase("es-BO")) {
            return "es-BO-SofiaNeural";
        } else if (code.equalsIgnoreCase("es-CL")) {
            return "es-CL-CatalinaNeural";
        } else if (code.equalsIgnoreCase("es-CO")) {
            return "es-CO-SalomeNeural";
        } else if (code.equalsIgnoreCase("es-CR")) {
            return "es-CR-MariaNeural";
        } else if (code.equalsIgnoreCase("es-CU")) {
            return "es-CU-BelkysNeural";
        } else if (code.equalsIgnoreCase("es-DO")) {
            return "es-DO-RamonaNeural";
        } else if (code.equalsIgnoreCase("es-EC")) {
            return "es-EC-AndreaNeural";
        } else if (code.equalsIgnoreCase("es-ES")) {
            return "es-ES-ElviraNeural";
        } else if (code.equalsIgnoreCase("es-ES")) {
            return "es-ES-AbrilNeural";
        } else if (code.equalsIgnoreCase("es-ES")) {
            return "es-ES-EstrellaNeural";
        } else if (code.equalsIgnoreCase("es-ES")) {
            return "es-ES-IreneNeural";
        } else if (code.equalsIgnoreCase("es-ES")) {
            return "es-ES-LaiaNeural";
        } else if (code.equalsIgnoreCase("es-ES")) {
            return "es-ES-LiaNeural";
        } else if (code.equalsIgnoreCase("es-ES")) {
            return "es-ES-TrianaNeural";
        } else if (code.equalsIgnoreCase("es-ES")) {
            return "es-ES-VeraNeural";
        } else if (code.equalsIgnoreCase("es-GQ")) {
            return "es-GQ-TeresaNeural";
        } else if (code.equalsIgnoreCase("es-GT")) {
            return "es-GT-MartaNeural";
        } else if (code.equalsIgnoreCase("es-HN")) {
            return "es-HN-KarlaNeural";
        } else if (code.equalsIgnoreCase("es-MX")) {
            return "es-MX-DaliaNeural";
        } else if (code.equalsIgnoreCase("es-MX")) {
            return "es-MX-BeatrizNeural";
        } else if (code.equalsIgnoreCase("es-MX")) {
            return "es-MX-CandelaNeural";
        } else if (code.equalsIgnoreCase("es-MX")) {
            return "es-MX-CarlotaNeural";
        } else if (code.equalsIgnoreCase("es-MX")) {
            return "es-MX-LarissaNeural";
        } else if (code.equalsIgnoreCase("es-MX")) {
            return "es-MX-MarinaNeural";
        } else if (code.equalsIgnoreCase("es-MX")) {
            return "es-MX-NuriaNeural";
        } else if (code.equalsIgnoreCase("es-MX")) {
            return "es-MX-RenataNeural";
        } else if (code.equalsIgnoreCase("es-NI")) {
            return "es-NI-YolandaNeural";
        } else if (code.equalsIgnoreCase("es-PA")) {
            return "es-PA-MargaritaNeural";
        } else if (code.equalsIgnoreCase("es-PE")) {
            return "es-PE-CamilaNeural";
        } else if (code.equalsIgnoreCase("es-PR")) {
            return "es-PR-KarinaNeural";
        } else if (code.equalsIgnoreCase("es-PY")) {
            return "es-PY-TaniaNeural";
        } else if (code.equalsIgnoreCase("es-SV")) {
            return "es-SV-LorenaNeural";
        } else if (code.equalsIgnoreCase("es-US")) {
            return "es-US-PalomaNeural";
        } else if (code.equalsIgnoreCase("es-UY")) {
            return "es-UY-ValentinaNeural";
        } else if (code.equalsIgnoreCase("es-VE")) {
            return "es-VE-PaolaNeural";
        } else if (code.equalsIgnoreCase("et-EE")) {
            return "et-EE-AnuNeural";
        } else if (code.equalsIgnoreCase("eu-ES")) {
            return "eu-ES-AinhoaNeural";
        } else if (code.equalsIgnoreCase("fa-IR")) {
            return "fa-IR-DilaraNeural";
        } else if (code.equalsIgnoreCase("fi-FI")) {
            return "fi-FI-SelmaNeural";
        } else if (code.equalsIgnoreCase("fi-FI")) {
            return "fi-FI-NooraNeural";
        } else if (code.equalsIgnoreCase("fil-PH")) {
            return "fil-PH-BlessicaNeural";
        } else if (code.equalsIgnoreCase("fr-BE")) {
            return "fr-BE-CharlineNeural";
        } else if (code.equalsIgnoreCase("fr-CA")) {
            return "fr-CA-SylvieNeural";
        } else if (code.equalsIgnoreCase("fr-CH")) {
            return "fr-CH-ArianeNeural";
        } else if (code.equalsIgnoreCase("fr-FR")) {
            return "fr-FR-DeniseNeural";
        } else if (code.equalsIgnoreCase("fr-FR")) {
            return "fr-FR-BrigitteNeural";
        } else if (code.equalsIgnoreCase("fr-FR")) {
            return "fr-FR-CelesteNeural";
        } else if (code.equalsIgnoreCase("fr-FR")) {
            return "fr-FR-CoralieNeural";
        } else if (code.equalsIgnoreCase("fr-FR")) {
            return "fr-FR-JacquelineNeural";
        } else if (code.equalsIgnoreCase("fr-FR")) {
            return "fr-FR-JosephineNeural";
        } else if (code.equalsIgnoreCase("fr-FR")) {
            return "fr-FR-YvetteNeural";
        } else if (code.equalsIgnoreCase("ga-IE")) {
            return "ga-IE-OrlaNeural";
        } else if (code.equalsIgnoreCase("gl-ES")) {
            return "gl-ES-SabelaNeural";
        } else if (code.equalsIgnoreCase("gu-IN")) {
            return "gu-IN-DhwaniNeural";
        } else if (code.equalsIgnoreCase("he-IL")) {
            return "he-IL-HilaNeural";
        } else if (code.equalsIgnoreCase("hi-IN")) {
            return "hi-IN-SwaraNeural";
        } else if (code.equalsIgnoreCase("hr-HR")) {
            return "hr-HR-GabrijelaNeural";
        } else if (code.equalsIgnoreCase("hu-HU")) {
            return "hu-HU-NoemiNeural";
        } else if (code.equalsIgnoreCase("hy-AM")) {
            return "hy-AM-AnahitNeural";
        } else if (code.equalsIgnoreCase("id-ID")) {
            return "id-ID-GadisNeural";
        } else if (code.equalsIgnoreCase("is-IS")) {
            return "is-IS-GudrunNeural";
        } else if (code.equalsIgnoreCase("it-IT")) {
            return "it-IT-ElsaNeural";
        } else if (code.equalsIgnoreCase("it-IT")) {
            return "it-IT-IsabellaNeural";
        } else if (code.equalsIgnoreCase("it-IT")) {
            return "it-IT-FabiolaNeural";
        } else if (code.equalsIgnoreCase("it-IT")) {
            return "it-IT-FiammaNeural";
        } else if (code.equalsIgnoreCase("it-IT")) {
            return "it-IT-ImeldaNeural";
        } else if (code.equalsIgnoreCase("it-IT")) {
            return "it-IT-IrmaNeural";
        } else if (code.equalsIgnoreCase("it-IT")) {
            return "it-IT-PalmiraNeural";
        } else if (code.equalsIgnoreCase("it-IT")) {
            return "it-IT-PierinaNeural";
        } else if (code.equalsIgnoreCase("ja-JP")) {
            return "ja-JP-NanamiNeural";
        } else if (code.equalsIgnoreCase("ja-JP")) {
            return "ja-JP-AoiNeural";
        } else if (code.equalsIgnoreCase("ja-JP")) {
            return "ja-JP-MayuNeural";
        } else if (code.equalsIgnoreCase("ja-JP")) {
            return "ja-JP-ShioriNeural";
        } else if (code.equalsIgnoreCase("jv-ID")) {
            return "jv-ID-SitiNeural";
        } else if (code.equalsIgnoreCase("ka-GE")) {
            return "ka-GE-EkaNeural";
        } else if (code.equalsIgnoreCase("kk-KZ")) {
            return "kk-KZ-AigulNeural";
        } else if (code.equalsIgnoreCase("km-KH")) {
            return "km-KH-SreymomNeural";
        } else if (code.equalsIgnoreCase("kn-IN")) {
            return "kn-IN-SapnaNeural";
        } else if (code.equalsIgnoreCase("ko-KR")) {
            return "ko-KR-SunHiNeural";
        } else if (code.equalsIgnoreCase("ko-KR")) {
            return "ko-KR-JiMinNeural";
        } else if (code.equalsIgnoreCase("ko-KR")) {
            return "ko-KR-SeoHyeonNeural";
        } else if (code.equalsIgnoreCase("ko-KR")) {
            return "ko-KR-SoonBokNeural";
        } else if (code.equalsIgnoreCase("ko-KR")) {
            return "ko-KR-YuJinNeural";
        } else if (code.equalsIgnoreCase("lo-LA")) {
            return "lo-LA-KeomanyNeural";
        } else if (code.equalsIgnoreCase("lt-LT")) {
            return "lt-LT-OnaNeural";
        } else if (code.equalsIgnoreCase("lv-LV")) {
            return "lv-LV-EveritaNeural";
        } else if (code.equalsIgnoreCase("mk-MK")) {
            return "mk-MK-MarijaNeural";
        } else if (code.equalsIgnoreCase("ml-IN")) {
            return "ml-IN-SobhanaNeural";
        } else if (code.equalsIgnoreCase("mn-MN")) {
            return "mn-MN-YesuiNeural";
        } else if (code.equalsIgnoreCase("mr-IN")) {
            return "mr-IN-AarohiNeural";
        } else if (code.equalsIgnoreCase("ms-MY")) {
            return "ms-MY-YasminNeural";
        } else if (code.equalsIgnoreCase("mt-MT")) {
            return "mt-MT-GraceNeural";
        } else if (code.equalsIgnoreCase("my-MM")) {
            return "my-MM-NilarNeural";
        } else if (code.equalsIgnoreCase("nb-NO")) {
            return "nb-NO-PernilleNeural";
        } else if (code.equalsIgnoreCase("nb-NO")) {
            return "nb-NO-IselinNeural";
        } else if (code.equalsIgnoreCase("ne-NP")) {
            return "ne-NP-HemkalaNeural";
        } else if (code.equalsIgnoreCase("nl-BE")) {
            return "nl-BE-DenaNeural";
        } else if (code.equalsIgnoreCase("nl-NL")) {
            return "nl-NL-FennaNeural";
        } else if (code.equalsIgnoreCase("nl-NL")) {
            return "nl-NL-ColetteNeural";
        } else if (code.equalsIgnoreCase("pl-PL")) {
            return "pl-PL-AgnieszkaNeural";
        } else if (code.equalsIgnoreCase("pl-PL")) {
            return "pl-PL-ZofiaNeural";
        } else if (code.equalsIgnoreCase("ps-AF")) {
            return "ps-AF-LatifaNeural";
        } else if (code.equalsIgnoreCase("pt-BR")) {
            return "pt-BR-FranciscaNeural";
        } else if (code.equalsIgnoreCase("pt-BR")) {
            return "pt-BR-BrendaNeural";
        } else if (code.equalsIgnoreCase("pt-BR")) {
            return "pt-BR-ElzaNeural";
        } else if (code.equalsIgnoreCase("pt-BR")) {
            return "pt-BR-GiovannaNeural";
        } else if (code.equalsIgnoreCase("pt-BR")) {
            return "pt-BR-LeilaNeural";
        } else if (code.equalsIgnoreCase("pt-BR")) {
            return "pt-BR-LeticiaNeural";
        } else if (code.equalsIgnoreCase("pt-BR")) {
            return "pt-BR-ManuelaNeural";
        } else if (code.equalsIgnoreCase("pt-BR")) {
            return "pt-BR-YaraNeural";
        } else if (code.equalsIgnoreCase("pt-PT")) {
            return "pt-PT-RaquelNeural";
        } else if (code.equalsIgnoreCase("pt-PT")) {
            return "pt-PT-FernandaNeural";
        } else if (code.equalsIgnoreCase("ro-RO")) {
            return "ro-RO-AlinaNeural";
        } else if (code.equalsIgnoreCase("ru-RU")) {
            return "ru-RU-SvetlanaNeural";
        } else if (code.equalsIgnoreCase("ru-RU")) {
            return "ru-RU-DariyaNeural";
        } else if (code.equalsIgnoreCase("si-LK")) {
            return "si-LK-ThiliniNeural";
        } else if (code.equalsIgnoreCase("sk-SK")) {
            return "sk-SK-ViktoriaNeural";
        } else if (code.equalsIgnoreCase("sl-SI")) {
            return "sl-SI-PetraNeural";
        } else if (code.equalsIgnoreCase("so-SO")) {
            return "so-SO-UbaxNeural";
        } else if (code.equalsIgnoreCase("sq-AL")) {
            return "sq-AL-AnilaNeural";
        } else if (code.equalsIgnoreCase("sr-RS")) {
            return "sr-RS-SophieNeural";
        } else if (code.equalsIgnoreCase("su-ID")) {
            return "su-ID-TutiNeural";
        } else if (code.equalsIgnoreCase("sv-SE")) {
            return "sv-SE-SofieNeural";
        } else if (code.equalsIgnoreCase("sv-SE")) {
            return "sv-SE-HilleviNeural";
        } else if (code.equalsIgnoreCase("sw-KE")) {
            return "sw-KE-ZuriNeural";
        } else if (code.equalsIgnoreCase("sw-TZ")) {
            return "sw-TZ-RehemaNeural";
        } else if (code.equalsIgnoreCase("ta-IN")) {
            return "ta-IN-PallaviNeural";
        } else if (code.equalsIgnoreCase("ta-LK")) {
            return "ta-LK-SaranyaNeural";
        } else if (code.equalsIgnoreCase("ta-MY")) {
            return "ta-MY-KaniNeural";
        } else if (code.equalsIgnoreCase("ta-SG")) {
            return "ta-SG-VenbaNeural";
        } else if (code.equalsIgnoreCase("te-IN")) {
            return "te-IN-ShrutiNeural";
        } else if (code.equalsIgnoreCase("th-TH")) {
            return "th-TH-PremwadeeNeural";
        } else if (code.equalsIgnoreCase("th-TH")) {
            return "th-TH-AcharaNeural";
        } else if (code.equalsIgnoreCase("tr-TR")) {
            return "tr-TR-EmelNeural";
        } else if (code.equalsIgnoreCase("uk-UA")) {
            return "uk-UA-PolinaNeural";
        } else if (code.equalsIgnoreCase("ur-IN")) {
            return "ur-IN-GulNeural";
        } else if (code.equalsIgnoreCase("ur-PK")) {
            return "ur-PK-UzmaNeural";
        } else if (code.equalsIgnoreCase("uz-UZ")) {
            return "uz-UZ-MadinaNeural";
        } else if (code.equalsIgnoreCase("vi-VN")) {
            return "vi-VN-HoaiMyNeural";
        } else if (code.equalsIgnoreCase("wuu-CN")) {
            return "wuu-CN-XiaotongNeural";
        } else if (code.equalsIgnoreCase("yue-CN")) {
            return "yue-CN-XiaoMinNeural";
        } else if (code.equalsIgnoreCase("zh-CN")) {
            return "zh-CN-XiaohanNeural";
        } else if (code.equalsIgnoreCase("zh-CN")) {
            return "zh-CN-XiaoyanNeural";
        } else if (code.equalsIgnoreCase("zh-CN")) {
            return "zh-CN-XiaoxiaoNeural";
        } else if (code.equalsIgnoreCase("zh-CN")) {
            return "zh-CN-XiaoyiNeural";
        } else if (code.equalsIgnoreCase("zh-CN")) {
            return "zh-CN-XiaochenNeural";
        } else if (code.equalsIgnoreCase("zh-CN")) {
            return "zh-CN-XiaomengNeural";
        } else if (code.equalsIgnoreCase("zh-CN")) {
            return "zh-CN-XiaomoNeural";
        } else if (code.equalsIgnoreCase("zh-CN")) {
            return "zh-CN-XiaoqiuNeural";
        } else if (code.equalsIgnoreCase("zh-CN")) {
            return "zh-CN-XiaoruiNeural";
        } else if (code.equalsIgnoreCase("zh-CN")) {
            return "zh-CN-XiaozhenNeural";
        } else if (code.equalsIgnoreCase("zh-HK")) {
            return "zh-HK-HiuMaanNeural";
        } else if (code.equalsIgnoreCase("zh-HK")) {
            return "zh-HK-HiuGaaiNeural";
        } else if (code.equalsIgnoreCase("zh-TW")) {
            return "zh-TW-HsiaoChenNeural";
        } else if (code.equalsIgnoreCase("zh-TW")) {
            return "zh-TW-HsiaoYuNeural";
        } else if (code.equalsIgnoreCase("zu-ZA")) {
            return "zu-ZA-ThandoNeural";
        }
        // Reached by any code that no branch names, the empty string included. getVoiceName then
        // tries the other table.
        return null;
    }

    /**
     * Same contract as getTranslationVoice over a second table: case-insensitive, first matching
     * branch wins, null for an unknown code.
     */
    public static String getSpeechVoice(String code) {
        // Laid out like getTranslationVoice, with one name or more per code. For "fr-FR" the first
        // branch decides, so the result is fr-FR-HenriNeural.
        if (code.equalsIgnoreCase("ga-IE")) {
            return "ga-IE-ColmNeural";
        } else if (code.equalsIgnoreCase("hy-AM")) {
            return "hy-AM-HaykNeural";
        } else if (code.equalsIgnoreCase("is-IS")) {
            return "is-IS-GunnarNeural";
        } else if (code.equalsIgnoreCase("ka-GE")) {
            return "ka-GE-GiorgiNeural";
        } else if (code.equalsIgnoreCase("kk-KZ")) {
            return "kk-KZ-DauletNeural";
        } else if (code.equalsIgnoreCase("km-KH")) {
            return "km-KH-PisethNeural";
        } else if (code.equalsIgnoreCase("lo-LA")) {
            return "lo-LA-ChanthavongNeural";
        } else if (code.equalsIgnoreCase("lt-LT")) {
            return "lt-LT-LeonasNeural";
        } else if (code.equalsIgnoreCase("lv-LV")) {
            return "lv-LV-NilsNeural";
        } else if (code.equalsIgnoreCase("mn-MN")) {
            return "mn-MN-BataaNeural";
        } else if (code.equalsIgnoreCase("ms-MY")) {
            return "ms-MY-OsmanNeural";
        } else if (code.equalsIgnoreCase("mt-MT")) {
            return "mt-MT-JosephNeural";
        } else if (code.equalsIgnoreCase("my-MM")) {
            return "my-MM-ThihaNeural";
        } else if (code.equalsIgnoreCase("ne-NP")) {
            return "ne-NP-SagarNeural";
        } else if (code.equalsIgnoreCase("ps-AF")) {
            return "ps-AF-GulNawazNeural";
        } else if (code.equalsIgnoreCase("sk-SK")) {
            return "sk-SK-LukasNeural";
        } else if (code.equalsIgnoreCase("sl-SI")) {
            return "sl-SI-RokNeural";
        } else if (code.equalsIgnoreCase("so-SO")) {
            return "so-SO-MuuseNeural";
        } else if (code.equalsIgnoreCase("sq-AL")) {
            return "sq-AL-IlirNeural";
        } else if (code.equalsIgnoreCase("uz-UZ")) {
            return "uz-UZ-SardorNeural";
        } else if (code.equalsIgnoreCase("af-ZA")) {
            return "af-ZA-WillemNeural";
        } else if (code.equalsIgnoreCase("am-ET")) {
            return "am-ET-AmehaNeural";
        } else if (code.equalsIgnoreCase("ar-AE")) {
            return "ar-AE-HamdanNeural";
        } else if (code.equalsIgnoreCase("ar-BH")) {
            return "ar-BH-AliNeural";
        } else if (code.equalsIgnoreCase("ar-DZ")) {
            return "ar-DZ-IsmaelNeural";
        } else if (code.equalsIgnoreCase("ar-EG")) {
            return "ar-EG-ShakirNeural";
        } else if (code.equalsIgnoreCase("ar-IQ")) {
            return "ar-IQ-BasselNeural";
        } else if (code.equalsIgnoreCase("ar-JO")) {
            return "ar-JO-TaimNeural";
        } else if (code.equalsIgnoreCase("ar-KW")) {
            return "ar-KW-FahedNeural";
        } else if (code.equalsIgnoreCase("ar-LB")) {
            return "ar-LB-RamiNeural";
        } else if (code.equalsIgnoreCase("ar-LY")) {
            return "ar-LY-OmarNeural";
        } else if (code.equalsIgnoreCase("ar-MA")) {
            return "ar-MA-JamalNeural";
        } else if (code.equalsIgnoreCase("ar-OM")) {
            return "ar-OM-AbdullahNeural";
        } else if (code.equalsIgnoreCase("ar-QA")) {
            return "ar-QA-MoazNeural";
        } else if (code.equalsIgnoreCase("ar-SA")) {
            return "ar-SA-HamedNeural";
        } else if (code.equalsIgnoreCase("ar-SY")) {
            return "ar-SY-LaithNeural";
        } else if (code.equalsIgnoreCase("ar-TN")) {
            return "ar-TN-HediNeural";
        } else if (code.equalsIgnoreCase("ar-YE")) {
            return "ar-YE-SalehNeural";
        } else if (code.equalsIgnoreCase("az-AZ")) {
            return "az-AZ-BabekNeural";
        } else if (code.equalsIgnoreCase("bg-BG")) {
            return "bg-BG-BorislavNeural";
        } else if (code.equalsIgnoreCase("bn-BD")) {
            return "bn-BD-PradeepNeural";
        } else if (code.equalsIgnoreCase("bn-IN")) {
            return "bn-IN-BashkarNeural";
        } else if (code.equalsIgnoreCase("bs-BA")) {
            return "bs-BA-GoranNeural";
        } else if (code.equalsIgnoreCase("ca-ES")) {
            return "ca-ES-EnricNeural";
        } else if (code.equalsIgnoreCase("cs-CZ")) {
            return "cs-CZ-AntoninNeural";
        } else if (code.equalsIgnoreCase("cy-GB")) {
            return "cy-GB-AledNeural";
        } else if (code.equalsIgnoreCase("da-DK")) {
            return "da-DK-JeppeNeural";
        } else if (code.equalsIgnoreCase("de-AT")) {
            return "de-AT-JonasNeural";
        } else if (code.equalsIgnoreCase("de-CH")) {
            return "de-CH-JanNeural";
        } else if (code.equalsIgnoreCase("de-DE")) {
            return "de-DE-BerndNeural";
        } else if (code.equalsIgnoreCase("de-DE")) {
            return "de-DE-ChristophNeural";
        } else if (code.equalsIgnoreCase("de-DE")) {
            return "de-DE-KasperNeural";
        } else if (code.equalsIgnoreCase("de-DE")) {
            return "de-DE-KillianNeural";
        } else if (code.equalsIgnoreCase("de-DE")) {
            return "de-DE-KlausNeural";
        } else if (code.equalsIgnoreCase("de-DE")) {
            return "de-DE-RalfNeural";
        } else if (code.equalsIgnoreCase("el-GR")) {
            return "el-GR-NestorasNeural";
        } else if (code.equalsIgnoreCase("en-AU")) {
            return "en-AU-WilliamNeural";
        } else if (code.equalsIgnoreCase("en-AU")) {
            return "en-AU-DarrenNeural";
        } else if (code.equalsIgnoreCase("en-AU")) {
            return "en-AU-DuncanNeural";
        } else if (code.equalsIgnoreCase("en-AU")) {
            return "en-AU-KenNeural";
        } else if (code.equalsIgnoreCase("en-AU")) {
            return "en-AU-NeilNeural";
        } else if (code.equalsIgnoreCase("en-AU")) {
            return "en-AU-TimNeural";
        } else if (code.equalsIgnoreCase("en-CA")) {
            return "en-CA-LiamNeural";
        } else if (code.equalsIgnoreCase("en-GB")) {
            return "en-GB-RyanNeural";
        } else if (code.equalsIgnoreCase("en-GB")) {
            return "en-GB-AlfieNeural";
        } else if (code.equalsIgnoreCase("en-GB")) {
            return "en-GB-ElliotNeural";
        } else if (code.equalsIgnoreCase("en-GB")) {
            return "en-GB-EthanNeural";
        } else if (code.equalsIgnoreCase("en-GB")) {
            return "en-GB-NoahNeural";
        } else if (code.equalsIgnoreCase("en-GB")) {
            return "en-GB-OliverNeural";
        } else if (code.equalsIgnoreCase("en-GB")) {
            return "en-GB-ThomasNeural";
        } else if (code.equalsIgnoreCase("en-HK")) {
            return "en-HK-SamNeural";
        } else if (code.equalsIgnoreCase("en-IE")) {
            return "en-IE-ConnorNeural";
        } else if (code.equalsIgnoreCase("en-IN")) {
            return "en-IN-PrabhatNeural";
        } else if (code.equalsIgnoreCase("en-KE")) {
            return "en-KE-ChilembaNeural";
        } else if (code.equalsIgnoreCase("en-NG")) {
            return "en-NG-AbeoNeural";
        } else if (code.equalsIgnoreCase("en-NZ")) {
            return "en-NZ-MitchellNeural";
        } else if (code.equalsIgnoreCase("en-PH")) {
            return "en-PH-JamesNeural";
        } else if (code.equalsIgnoreCase("en-SG")) {
            return "en-SG-WayneNeural";
        } else if (code.equalsIgnoreCase("en-TZ")) {
            return "en-TZ-ElimuNeural";
        } else if (code.equalsIgnoreCase("en-US")) {
            return "en-US-AndrewNeural";
        } else if (code.equalsIgnoreCase("en-US")) {
            return "en-US-BrianNeural";
        } else if (code.equalsIgnoreCase("en-US")) {
            return "en-US-GuyNeural";
        } else if (code.equalsIgnoreCase("en-US")) {
            return "en-US-DavisNeural";
        } else if (code.equalsIgnoreCase("en-US")) {
            return "en-US-JasonNeural";
        } else if (code.equalsIgnoreCase("en-US")) {
            return "en-US-TonyNeural";
        } else if (code.equalsIgnoreCase("en-US")) {
            return "en-US-BrandonNeural";
        } else if (code.equalsIgnoreCase("en-US")) {
            return "en-US-ChristopherNeural";
        } else if (code.equalsIgnoreCase("en-US")) {
            return "en-US-EricNeural";
        } else if (code.equalsIgnoreCase("en-US")) {
            return "en-US-JacobNeural";
        } else if (code.equalsIgnoreCase("en-US")) {
            return "en-US-RogerNeural";
        } else if (code.equalsIgnoreCase("en-US")) {
            return "en-US-SteffanNeural";
        } else if (code.equalsIgnoreCase("en-ZA")) {
            return "en-ZA-LukeNeural";
        } else if (code.equalsIgnoreCase("es-AR")) {
            return "es-AR-TomasNeural";
        } else if (code.equalsIgnoreCase("es-BO")) {
            return "es-BO-MarceloNeural";
        } else if (code.equalsIgnoreCase("es-CL")) {
            return "es-CL-LorenzoNeural";
        } else if (code.equalsIgnoreCase("es-CO")) {
            return "es-CO-GonzaloNeural";
        } else if (code.equalsIgnoreCase("es-CR")) {
            return "es-CR-JuanNeural";
        } else if (code.equalsIgnoreCase("es-CU")) {
            return "es-CU-ManuelNeural";
        } else if (code.equalsIgnoreCase("es-DO")) {
            return "es-DO-EmilioNeural";
        } else if (code.equalsIgnoreCase("es-EC")) {
            return "es-EC-LuisNeural";
        } else if (code.equalsIgnoreCase("es-ES")) {
            return "es-ES-AlvaroNeural";
        } else if (code.equalsIgnoreCase("es-ES")) {
            return "es-ES-ArnauNeural";
        } else if (code.equalsIgnoreCase("es-ES")) {
            return "es-ES-DarioNeural";
        } else if (code.equalsIgnoreCase("es-ES")) {
            return "es-ES-EliasNeural";
        } else if (code.equalsIgnoreCase("es-ES")) {
            return "es-ES-NilNeural";
        } else if (code.equalsIgnoreCase("es-ES")) {
            return "es-ES-SaulNeural";
        } else if (code.equalsIgnoreCase("es-ES")) {
            return "es-ES-TeoNeural";
        } else if (code.equalsIgnoreCase("es-GQ")) {
            return "es-GQ-JavierNeural";
        } else if (code.equalsIgnoreCase("es-GT")) {
            return "es-GT-AndresNeural";
        } else if (code.equalsIgnoreCase("es-HN")) {
            return "es-HN-CarlosNeural";
        } else if (code.equalsIgnoreCase("es-MX")) {
            return "es-MX-JorgeNeural";
        } else if (code.equalsIgnoreCase("es-MX")) {
            return "es-MX-CecilioNeural";
        } else if (code.equalsIgnoreCase("es-MX")) {
            return "es-MX-GerardoNeural";
        } else if (code.equalsIgnoreCase("es-MX")) {
            return "es-MX-LibertoNeural";
        } else if (code.equalsIgnoreCase("es-MX")) {
            return "es-MX-LucianoNeural";
        } else if (code.equalsIgnoreCase("es-MX")) {
            return "es-MX-PelayoNeural";
        } else if (code.equalsIgnoreCase("es-MX")) {
            return "es-MX-YagoNeural";
        } else if (code.equalsIgnoreCase("es-NI")) {
            return "es-NI-FedericoNeural";
        } else if (code.equalsIgnoreCase("es-PA")) {
            return "es-PA-RobertoNeural";
        } else if (code.equalsIgnoreCase("es-PE")) {
            return "es-PE-AlexNeural";
        } else if (code.equalsIgnoreCase("es-PR")) {
            return "es-PR-VictorNeural";
        } else if (code.equalsIgnoreCase("es-PY")) {
            return "es-PY-MarioNeural";
        } else if (code.equalsIgnoreCase("es-SV")) {
            return "es-SV-RodrigoNeural";
        } else if (code.equalsIgnoreCase("es-US")) {
            return "es-US-AlonsoNeural";
        } else if (code.equalsIgnoreCase("es-UY")) {
            return "es-UY-MateoNeural";
        } else if (code.equalsIgnoreCase("es-VE")) {
            return "es-VE-SebastianNeural";
        } else if (code.equalsIgnoreCase("et-EE")) {
            return "et-EE-KertNeural";
        } else if (code.equalsIgnoreCase("eu-ES")) {
            return "eu-ES-AnderNeural";
        } else if (code.equalsIgnoreCase("fa-IR")) {
            return "fa-IR-FaridNeural";
        } else if (code.equalsIgnoreCase("fi-FI")) {
            return "fi-FI-HarriNeural";
        } else if (code.equalsIgnoreCase("fil-PH")) {
            return "fil-PH-AngeloNeural";
        } else if (code.equalsIgnoreCase("fr-BE")) {
            return "fr-BE-GerardNeural";
        } else if (code.equalsIgnoreCase("fr-CA")) {
            return "fr-CA-JeanNeural";
        } else if (code.equalsIgnoreCase("fr-CA")) {
            return "fr-CA-AntoineNeural";
        } else if (code.equalsIgnoreCase("fr-CH")) {
            return "fr-CH-FabriceNeural";
        } else if (code.equalsIgnoreCase("fr-FR")) {
            return "fr-FR-HenriNeural";
        } else if (code.equalsIgnoreCase("fr-FR")) {
            return "fr-FR-AlainNeural";
        } else if (code.equalsIgnoreCase("fr-FR")) {
            return "fr-FR-ClaudeNeural";
        } else if (code.equalsIgnoreCase("fr-FR")) {
            return "fr-FR-JeromeNeural";
        } else if (code.equalsIgnoreCase("fr-FR")) {
            return "fr-FR-MauriceNeural";
        } else if (code.equalsIgnoreCase("fr-FR")) {
            return "fr-FR-YvesNeural";
        } else if (code.equalsIgnoreCase("ga-IE")) {
            return "ga-IE-ColmNeural";
        } else if (code.equalsIgnoreCase("gl-ES")) {
            return "gl-ES-RoiNeural";
        } else if (code.equalsIgnoreCase("gu-IN")) {
            return "gu-IN-NiranjanNeural";
        } else if (code.equalsIgnoreCase("he-IL")) {
            return "he-IL-AvriNeural";
        } else if (code.equalsIgnoreCase("hi-IN")) {
            return "hi-IN-MadhurNeural";
        } else if (code.equalsIgnoreCase("hr-HR")) {
            return "hr-HR-SreckoNeural";
        } else if (code.equalsIgnoreCase("hu-HU")) {
            return "hu-HU-TamasNeural";
        } else if (code.equalsIgnoreCase("hy-AM")) {
            return "hy-AM-HaykNeural";
        } else if (code.equalsIgnoreCase("id-ID")) {
            return "id-ID-ArdiNeural";
        } else if (code.equalsIgnoreCase("is-IS")) {
            return "is-IS-GunnarNeural";
        } else if (code.equalsIgnoreCase("it-IT")) {
            return "it-IT-DiegoNeural";
        } else if (code.equalsIgnoreCase("it-IT")) {
            return "it-IT-BenignoNeural";
        } else if (code.equalsIgnoreCase("it-IT")) {
            return "it-IT-CalimeroNeural";
        } else if (code.equalsIgnoreCase("it-IT")) {
            return "it-IT-CataldoNeural";
        } else if (code.equalsIgnoreCase("it-IT")) {
            return "it-IT-GianniNeural";
        } else if (code.equalsIgnoreCase("it-IT")) {
            return "it-IT-LisandroNeural";
        } else if (code.equalsIgnoreCase("it-IT")) {
            return "it-IT-RinaldoNeural";
        } else if (code.equalsIgnoreCase("ja-JP")) {
            return "ja-JP-KeitaNeural";
        } else if (code.equalsIgnoreCase("ja-JP")) {
            return "ja-JP-DaichiNeural";
        } else if (code.equalsIgnoreCase("ja-JP")) {
            return "ja-JP-NaokiNeural";
        } else if (code.equalsIgnoreCase("jv-ID")) {
            return "jv-ID-DimasNeural";
        } else if (code.equalsIgnoreCase("ka-GE")) {
            return "ka-GE-GiorgiNeural";
        } else if (code.equalsIgnoreCase("kk-KZ")) {
            return "kk-KZ-DauletNeural";
        } else if (code.equalsIgnoreCase("km-KH")) {
            return "km-KH-PisethNeural";
        } else if (code.equalsIgnoreCase("kn-IN")) {
            return "kn-IN-GaganNeural";
        } else if (code.equalsIgnoreCase("ko-KR")) {
            return "ko-KR-InJoonNeural";
        } else if (code.equalsIgnoreCase("ko-KR")) {
            return "ko-KR-BongJinNeural";
        } else if (code.equalsIgnoreCase("ko-KR")) {
            return "ko-KR-GookMinNeural";
        } else if (code.equalsIgnoreCase("lo-LA")) {
            return "lo-LA-ChanthavongNeural";
        } else if (code.equalsIgnoreCase("lt-LT")) {
            return "lt-LT-LeonasNeural";
        } else if (code.equalsIgnoreCase("lv-LV")) {
            return "lv-LV-NilsNeural";
        } else if (code.equalsIgnoreCase("mk-MK")) {
            return "mk-MK-AleksandarNeural";
        } else if (code.equalsIgnoreCase("ml-IN")) {
            return "ml-IN-MidhunNeural";
        } else if (code.equalsIgnoreCase("mn-MN")) {
            return "mn-MN-BataaNeural";
        } else if (code.equalsIgnoreCase("mr-IN")) {
            return "mr-IN-ManoharNeural";
        } else if (code.equalsIgnoreCase("ms-MY")) {
            return "ms-MY-OsmanNeural";
        } else if (code.equalsIgnoreCase("mt-MT")) {
            return "mt-MT-JosephNeural";
        } else if (code.equalsIgnoreCase("my-MM")) {
            return "my-MM-ThihaNeural";
        } else if (code.equalsIgnoreCase("nb-NO")) {
            return "nb-NO-FinnNeural";
        } else if (code.equalsIgnoreCase("ne-NP")) {
            return "ne-NP-SagarNeural";
        } else if (code.equalsIgnoreCase("nl-BE")) {
            return "nl-BE-ArnaudNeural";
        } else if (code.equalsIgnoreCase("nl-NL")) {
            return "nl-NL-MaartenNeural";
        } else if (code.equalsIgnoreCase("pl-PL")) {
            return "pl-PL-MarekNeural";
        } else if (code.equalsIgnoreCase("ps-AF")) {
            return "ps-AF-GulNawazNeural";
        } else if (code.equalsIgnoreCase("pt-BR")) {
            return "pt-BR-AntonioNeural";
        } else if (code.equalsIgnoreCase("pt-BR")) {
            return "pt-BR-DonatoNeural";
        } else if (code.equalsIgnoreCase("pt-BR")) {
            return "pt-BR-FabioNeural";
        } else if (code.equalsIgnoreCase("pt-BR")) {
            return "pt-BR-HumbertoNeural";
        } else if (code.equalsIgnoreCase("pt-BR")) {
            return "pt-BR-JulioNeural";
        } else if (code.equalsIgnoreCase("pt-BR")) {
            return "pt-BR-NicolauNeural";
        } else if (code.equalsIgnoreCase("pt-BR")) {
            return "pt-BR-ValerioNeural";
        } else if (code.equalsIgnoreCase("pt-PT")) {
            return "pt-PT-DuarteNeural";
        } else if (code.equalsIgnoreCase("ro-RO")) {
            return "ro-RO-EmilNeural";
        } else if (code.equalsIgnoreCase("ru-RU")) {
            return "ru-RU-DmitryNeural";
        } else if (code.equalsIgnoreCase("si-LK")) {
            return "si-LK-SameeraNeural";
        } else if (code.equalsIgnoreCase("sk-SK")) {
            return "sk-SK-LukasNeural";
        } else if (code.equalsIgnoreCase("sl-SI")) {
            return "sl-SI-RokNeural";
        } else if (code.equalsIgnoreCase("so-SO")) {
            return "so-SO-MuuseNeural";
        } else if (code.equalsIgnoreCase("sq-AL")) {
            return "sq-AL-IlirNeural";
        } else if (code.equalsIgnoreCase("sr-RS")) {
            return "sr-RS-NicholasNeural";
        } else if (code.equalsIgnoreCase("su-ID")) {
            return "su-ID-JajangNeural";
        } else if (code.equalsIgnoreCase("sv-SE")) {
            return "sv-SE-MattiasNeural";
        } else if (code.equalsIgnoreCase("sw-KE")) {
            return "sw-KE-RafikiNeural";
        } else if (code.equalsIgnoreCase("sw-TZ")) {
            return "sw-TZ-DaudiNeural";
        } else if (code.equalsIgnoreCase("ta-IN")) {
            return "ta-IN-ValluvarNeural";
        } else if (code.equalsIgnoreCase("ta-LK")) {
            return "ta-LK-KumarNeural";
        } else if (code.equalsIgnoreCase("ta-MY")) {
            return "ta-MY-SuryaNeural";
        } else if (code.equalsIgnoreCase("ta-SG")) {
            return "ta-SG-AnbuNeural";
        } else if (code.equalsIgnoreCase("te-IN")) {
            return "te-IN-MohanNeural";
        } else if (code.equalsIgnoreCase("th-TH")) {
            return "th-TH-NiwatNeural";
        } else if (code.equalsIgnoreCase("tr-TR")) {
            return "tr-TR-AhmetNeural";
        } else if (code.equalsIgnoreCase("uk-UA")) {
            return "uk-UA-OstapNeural";
        } else if (code.equalsIgnoreCase("ur-IN")) {
            return "ur-IN-SalmanNeural";
        } else if (code.equalsIgnoreCase("ur-PK")) {
            return "ur-PK-AsadNeural";
        } else if (code.equalsIgnoreCase("uz-UZ")) {
            return "uz-UZ-SardorNeural";
        } else if (code.equalsIgnoreCase("vi-VN")) {
            return "vi-VN-NamMinhNeural";
        } else if (code.equalsIgnoreCase("wuu-CN")) {
            return "wuu-CN-YunzheNeural";
        } else if (code.equalsIgnoreCase("yue-CN")) {
            return "yue-CN-YunSongNeural";
        } else if (code.equalsIgnoreCase("zh-CN")) {
            return "zh-CN-YunyangNeural";
        } else if (code.equalsIgnoreCase("zh-CN")) {
            return "zh-CN-YunxiNeural";
        } else if (code.equalsIgnoreCase("zh-CN")) {
            return "zh-CN-YunjianNeural";
        } else if (code.equalsIgnoreCase("zh-CN")) {
            return "zh-CN-YunfengNeural";
        } else if (code.equalsIgnoreCase("zh-CN")) {
            return "zh-CN-YunhaoNeural";
        } else if (code.equalsIgnoreCase("zh-CN")) {
            return "zh-CN-YunxiaNeural";
        } else if (code.equalsIgnoreCase("zh-CN")) {
            return "zh-CN-YunyeNeural";
        } else if (code.equalsIgnoreCase("zh-CN")) {
            return "zh-CN-YunzeNeural";
        } else if (code.equalsIgnoreCase("zh-CN")) {
            return "zh-CN-henan-YundengNeural";
        } else if (code.equalsIgnoreCase("zh-CN")) {
            return "zh-CN-shandong-YunxiangNeural";
        } else if (code.equalsIgnoreCase("zh-HK")) {
            return "zh-HK-WanLungNeural";
        } else if (code.equalsIgnoreCase("zh-TW")) {
            return "zh-TW-YunJheNeural";
        } else if (code.equalsIgnoreCase("zu-ZA")) {
            return "zu-ZA-ThembaNeural";
        }

        // A null result lets getVoiceName fall back to the other table before it uses its fixed
        // default.
        return null;
    }


    /**
     * Index 1 tries getSpeechVoice first; any other value tries getTranslationVoice first, and the
     * other table is the fallback. Example: "en-US" gives "en-US-AmberNeural" with 0 and
     * "en-US-AndrewNeural" with 1. A code found in neither table gets "zh-CN-HuihuiRUS", whatever
     * its language.
     */
    public static String getVoiceName(String language, int index) {
        if (index == 1) {
            String ret = getSpeechVoice(language);
            if (ret != null) {
                return ret;
            }

            ret = getTranslationVoice(language);
            if (ret != null) {
                return ret;
            }
        } else {
            String ret = getTranslationVoice(language);
            if (ret != null) {
                return ret;
            }
            ret = getSpeechVoice(language);
            if (ret != null) {
                return ret;
            }
        }


        // Reached only when both tables return null, as for "en", "en_US" or "zh-Hans". The
        // fallback is the same for every language.
        return "zh-CN-HuihuiRUS";
    }

    /**
     * Edit distance with unit cost for insert, delete and substitute. dp[i][j] is the distance
     * between the first i chars of s1 and the first j chars of s2. Compares UTF-16 chars, so a
     * character outside the BMP counts as two. Neither argument may be null.
     */
    public final float levenshteinSimilarity(String s1, String s2) {
        int len1 = s1.length();
        int len2 = s2.length();

        // Uses (len1 + 1) × (len2 + 1) ints, so memory grows quadratically with input length.
        int[][] dp = new int[len1 + 1][len2 + 1];

        // Row 0 and column 0 hold the cost of building a prefix from nothing: i deletions or j
        // insertions.
        for (int i = 0; i <= len1; i++) {
            dp[i][0] = i;
        }

        for (int j = 0; j <= len2; j++) {
            dp[0][j] = j;
        }

        for (int i = 1; i <= len1; i++) {
            for (int j = 1; j <= len2; j++) {
                // The comparison is exact, so a difference in case counts as one substitution.
                int cost = (s1.charAt(i - 1) == s2.charAt(j - 1)) ? 0 : 1;
                // Takes the cheapest of substitute (diagonal), insert (left) and delete (up).
                // Example: for "ab" and "ac", dp[1][1] is 0, dp[2][1] and dp[1][2] are 1, so
                // dp[2][2] = min(0 + 1, 1 + 1, 1 + 1) = 1 and the similarity is 0.5.
                dp[i][j] = Math.min(dp[i - 1][j - 1] + cost,
                        Math.min(dp[i][j - 1] + 1, dp[i - 1][j] + 1));
            }
        }

        // When one string is empty and the other is not, the distance equals the longer length, so
        // the similarity is 0.
        int maxLength = Math.max(len1, len2);
        // Similarity is 1 minus the edit distance divided by the longer length. Example: "kitten"
        // and "sitting" have distance 3 and longer length 7, so the result is 1 - 3/7 ≈ 0.571. Two
        // empty strings give 0/0 in float, which is NaN, and NaN fails every >= comparison.
        float similarity = 1.0f - (float) dp[len1][len2] / maxLength;

        return similarity;
    }

    /**
     * An optional sign, digits, an optional dot, then any run of digits, whitespace or percent
     * signs. It matches "42", "-7.", "3.5 %" and "12 ". After punctuation is collapsed, "1,000"
     * becomes "1 000" and matches too.
     */
    private final static Pattern NumberPattern = Pattern.compile("^[-+]?[0-9]+[\\.]?[0-9\\s%]*$");

    /**
     * Returns true when the translation reads close enough to the recognized text to count as
     * untranslated. The partial handler then drops the result, and the final handler reports it
     * with null texts.
     */
    public final boolean matchesTranslation(String recognizedText, String translationText) {
        // A threshold above 1 switches the comparison off. Nothing counts as a match, so every
        // translation is delivered.
        if (similarityThreshold > 1) {
            return false;
        }
        // Runs of whitespace and ASCII or full-width punctuation collapse to one space before
        // comparing. Example: "Hello, world!" becomes "Hello world ".
        recognizedText = recognizedText.replaceAll("[\\s\\?,!;\\.。？，；！]+", " ");

        // Text that is only a number, such as "42" or "-7.", never counts as a match. Numeric
        // utterances are therefore delivered even when their translation is identical.
        if (NumberPattern.matcher(recognizedText).matches()) {
            return false;
        }

        // Only the recognized text is tested against NumberPattern. The translation is normalized
        // the same way and then compared.
        String normalizedTranslation = translationText.replaceAll("[\\s\\?,!;\\.。？，；！]+", " ");

        float similarity = levenshteinSimilarity(recognizedText, normalizedTranslation);
        // This first comparison keeps case. Example: "Hello" against "hello" has distance 1 over
        // length 5, similarity 0.8, which meets the default threshold of 0.8, so the pair counts
        // as a match.
        if (similarity >= similarityThreshold) {
            return true;
        }

        // Applies only for an English source with a single Chinese target (see setLanguages). The
        // English text, lowercased with separators removed, is compared with the pinyin of the
        // translation. Example: "Li Na" becomes "lina" before the comparison.
        if (transliterate) {
            // Both sides are lowercased and lose every space and punctuation mark, so only the
            // remaining characters are compared.
            recognizedText = recognizedText.toLowerCase().replaceAll("[\\s\\?,!;\\.。？，；！]+", "");
            translationText = PinyinUtils.toPinyin(translationText, "");
            // A null from PinyinUtils is compared as an empty string.
            if (translationText == null) {
                translationText = "";
            }
            translationText = translationText.toLowerCase().replaceAll("[\\s\\?,!;\\.。？，；！]+", "");
            // Example: recognized "Ni hao!" becomes "nihao". If the pinyin side also reduces to
            // "nihao", the similarity is 1, and the translation counts as the same as the source.
            float similarityYinyin = levenshteinSimilarity(recognizedText, translationText);
            if (similarityYinyin >= similarityThreshold) {
                return true;
            }

        }

        return false;
    }

    /**
     * Gates only the Log.i calls and changes nothing else.
     */
    public boolean debugLog = false;
    /**
     * Created by startRecognition and closed by stop(true). Both write methods feed it.
     */
    public PushAudioInputStream pushStream;
    /**
     * Kept so that stop(true) can close the AudioConfig built on the stream. It is nulled there
     * after closing.
     */
    private AudioConfig audioConfig;
    /**
     * Drops data while not running and never starts recognition itself. The whole array is
     * written, and write errors are swallowed.
     */
    public void writeAudio(byte[] data, int len){
        if (!running) {
            return;
        }
        try {
            if (pushStream != null) {
                pushStream.write(data);
            }
        } catch (Exception ex) {

        }
    }
    /**
     * Starts recognition on demand when not running, so the first chunk after a stop or
     * cancellation rebuilds the recognizer. peakLevel keeps the highest level passed in;
     * startRecognition sets it back to 0.
     */
    public void writeAudioWithLevel(byte[] data, int len, double level) {
        // The level is recorded before the running check. For the chunk that starts a recognizer,
        // startRecognition then resets peakLevel to 0, so that chunk's level is lost.
        if (peakLevel < level) {
            peakLevel = level;
        }
        if (!running) {
            // The result is ignored. While credentials are missing, every chunk comes here and
            // raises onRecoverableError again.
            startRecognition();
        }
        try {
            if (pushStream != null) {
                // Copies only when len is shorter than the buffer. A 640-byte buffer with len 320
                // writes a 320-byte copy, and len 640 writes the array itself.
                pushStream.write(len < data.length ? Arrays.copyOf(data, len) : data);
            }
        } catch (Exception ex) {
            if (debugLog) {
                Log.i("Microsoft", "Write Data " + ex.getMessage());
            }
        }
    }

    /**
     * Always a forced stop.
     */
    public void release() {
        stop(true);
    }

    /**
     * The caller's own list, read when each result event arrives. A change after start can switch
     * a handler between the single and Multi callbacks.
     */
    public ArrayList<String> targetLanguages;


    /**
     * Builds a fresh config, push stream and recognizer each time it really starts. The source
     * language, proxy and partialResults are captured here, so later setter calls for them apply
     * only to the next start.
     */
    public boolean startRecognition() {
        peakLevel = 0;
        // Repeated calls while running are no-ops that return true; peakLevel is still reset
        // first.
        if (running) {
            return true;
        }
        // A recognizer still present while not running, for example after a cancellation, is torn
        // down first, closing its stream and config.
        if (translationRecognizer != null) {
            stop(true);
        }
        // Both key and region are required; without them onRecoverableError is raised and false is
        // returned.
        if (!TextUtils.isEmpty(subscriptionKey) && !TextUtils.isEmpty(region)) {
            // A null config is reported as recoverable, and nothing else is built.
            SpeechTranslationConfig speechTranslationConfig = SpeechTranslationConfig.fromSubscription(subscriptionKey, region);
            if (speechTranslationConfig == null) {
                if (statusListener != null) {
                    statusListener.onRecoverableError(this);
                }

                return false;
            }
            // Profanity in results comes back masked.
            speechTranslationConfig.setProfanity(ProfanityOption.Masked);
            // Word-level timestamps are requested, but the handlers read only Confidence and NBest
            // from the JSON result.
            speechTranslationConfig.requestWordLevelTimestamps();
            speechTranslationConfig.setSpeechRecognitionLanguage(sourceLanguage);
            // targetLanguages must be set through setLanguages before this call. Every result
            // callback also reads its first entry, so it needs at least one entry.
            for (int i = 0; i < targetLanguages.size(); i++) {
                speechTranslationConfig.addTargetLanguage(targetLanguages.get(i));
            }

            if (!TextUtils.isEmpty(proxyHost) && proxyPort > 0) {
                speechTranslationConfig.setProxy(proxyHost, proxyPort, proxyUser, proxyPassword);
            }

            // The stream is kept in a field so the write methods can feed it. It uses the SDK's
            // default push format (16 kHz, 16-bit, mono PCM), so written audio must match it.
            pushStream = AudioInputStream.createPushStream();
            if (pushStream == null) {
                if (statusListener != null) {
                    statusListener.onRecoverableError(this);
                }
                return false;
            }
            // The AudioConfig is also stored in audioConfig so that stop(true) can close it.
            AudioConfig audioInput = audioConfig = AudioConfig.fromStreamInput(this.pushStream);

            // The recognizer gets no audio-driven events until continuous recognition starts at
            // the end, after every handler is attached.
            translationRecognizer = new TranslationRecognizer(speechTranslationConfig, audioInput);
            // Marks activity and tells resultListener. It does not touch running, which is already
            // set by the end of this method.
            translationRecognizer.sessionStarted.addEventListener((s, e) -> {
                hasActivity = true;
                if (resultListener != null) {
                    resultListener.onSessionStarted(this);
                }
            });
            translationRecognizer.canceled.addEventListener((s, e) -> {
                if (e == null) {
                    return;
                }
                // Every recognizer and synthesizer event sets hasActivity; the speak watchdog only
                // fires while it is false.
                hasActivity = true;

                if (debugLog) {
                    Log.i("Microsoft", "Recognize Canceled " + e.getErrorCode() + "=" + e.getErrorDetails());
                }

                // Connection failures and service timeouts are reported as recoverable, NoError
                // stops silently, and any other code is fatal. Every branch clears running, so the
                // next writeAudioWithLevel call builds a new recognizer.
                if (e.getErrorCode() == CancellationErrorCode.ConnectionFailure || e.getErrorCode() == CancellationErrorCode.ServiceTimeout) {
                    running = false;
                    if (statusListener != null) {
                        statusListener.onRecoverableError(this);
                    }
                } else if (e.getErrorCode() == CancellationErrorCode.NoError) {
                    running = false;
                } else {
                    running = false;
                    if (statusListener != null) {
                        statusListener.onFatalError(this);
                    }
                }

            });
            // Handlers are attached once for each recognizer, so the choice made here lasts until
            // the next startRecognition.
            if (partialResults) {
                translationRecognizer.recognizing.addEventListener((s, e) -> {
                    if (e.getResult() == null) {
                        return;
                    }
                    hasActivity = true;
                    // Offset and duration are passed through unconverted, in the SDK's
                    // 100-nanosecond ticks.
                    final long offset = e.getResult().getOffset().longValue();
                    final long duration = e.getResult().getDuration().longValue();

                    String text = e.getResult().getText();
                    // Every non-empty partial hypothesis fires onNoMatch before any confidence or
                    // similarity check. So it fires even for partials that are dropped further
                    // down.
                    if (!TextUtils.isEmpty(text)) {
                        if (translationListener != null) {
                            translationListener.onNoMatch(this);
                        }
                    }
                    double confidence = 0;
                    PropertyCollection properties = e.getResult().getProperties();
                    if (properties != null) {
                        // The raw service JSON. Only a top-level Confidence or the Confidence
                        // values in SpeechPhrase.NBest are read from it.
                        String jsonResult = properties.getProperty(PropertyId.SpeechServiceResponse_JsonResult);
                        if (!TextUtils.isEmpty(jsonResult)) {
                            if (debugLog) {
                                Log.i("Microsoft Recognizing", System.currentTimeMillis() + "|" + jsonResult);
                            }
                            try {
                                JSONObject obj = new JSONObject(jsonResult);

                                // A top-level Confidence takes precedence over the NBest list. A
                                // response with neither leaves confidence at 0. A JSON parse
                                // failure also leaves it at 0.
                                if (obj.has("Confidence")) {
                                    // optDouble returns NaN for a non-numeric value, and NaN > 0
                                    // is false, so such a result skips the filter like a 0.
                                    confidence = obj.optDouble("Confidence");
                                } else if (obj.has("SpeechPhrase")) {
                                    // optJSONObject yields null when SpeechPhrase is not an
                                    // object. That leads to the else branch, which leaves
                                    // confidence at 0.
                                    JSONObject json = obj.optJSONObject("SpeechPhrase");
                                    if (json != null && json.has("NBest")) {
                                        // optJSONArray yields null when NBest is not an array, so
                                        // confidence stays 0.
                                        JSONArray arr = json.optJSONArray("NBest");
                                        if (arr == null) {
                                            confidence = 0;
                                        } else {
                                            // Averages only the positive NBest confidences.
                                            // Example: entries 0.9, 0.7 and 0 give (0.9 + 0.7) / 2
                                            // = 0.8. If none is positive the result stays 0 and is
                                            // not filtered.
                                            double total = 0;
                                            int count = 0;
                                            final int len = arr.length();
                                            for (int index = 0; index < len; index++) {
                                                JSONObject itemObj = arr.optJSONObject(index);
                                                if (itemObj != null && itemObj.has("Confidence")) {
                                                    final double itemConfidence = itemObj.optDouble("Confidence");
                                                    if (itemConfidence > 0) {
                                                        total += itemConfidence;
                                                        count++;
                                                    }
                                                }
                                            }
                                            if (count > 0) {
                                                confidence = total / count;
                                            } else {
                                                confidence = 0;
                                            }
                                        }
                                    } else {
                                        confidence = 0.0;
                                    }

                                } else {
                                    confidence = 0.0;
                                }

                                // A confidence of 0 means none was found, so it is never filtered.
                                // Only a positive value at or below confidenceThreshold drops the
                                // partial. With the default 0.5, a partial at 0.5 is dropped and
                                // one at 0.51 is kept.
                                if (confidence > 0) {
                                    if (confidence <= confidenceThreshold) {
                                        return;
                                    }
                                }
                            } catch (JSONException ex) {
                                // unparsable result: go on with a confidence of 0
                            }
                        }
                    }

                    // An empty partial ends here, after the confidence parse, with no callback at
                    // all.
                    if (TextUtils.isEmpty(text)) {
                        return;
                    }

                    // Partials with any other reason are ignored.
                    if (ResultReason.TranslatingSpeech == e.getResult().getReason()) {
                        // Read when the event arrives. With two or more targets the whole map goes
                        // out before any similarity check.
                        if (targetLanguages.size() > 1) {
                            if (translationListener != null) {
                                translationListener.onTranslatingMulti(this, text, e.getResult().getTranslations(), confidence);
                            }
                            return;
                        }
                        // Only the first non-empty entry in the map's iteration order is checked
                        // and reported. The break ends the loop after it.
                        for (String language : e.getResult().getTranslations().keySet()) {
                            String translationText = e.getResult().getTranslations().get(language);
                            if (!TextUtils.isEmpty(translationText)) {
                                // In the partial path a matching translation is dropped without
                                // any callback. The final path still reports it, with null texts.
                                if (matchesTranslation(text, translationText)) {
                                    return;
                                }
                                if (translationListener != null) {

                                    // Reported under targetLanguages.get(0), whatever key the text
                                    // came from.
                                    translationListener.onTranslating(this, text, translationText, sourceLanguage, targetLanguages.get(0), confidence, offset, duration);
                                }
                                break;
                            }
                        }
                    }

                });
            } else {
                // Without partial results, the recognizing event only marks activity.
                translationRecognizer.recognizing.addEventListener((s, e) -> {
                    if (e.getResult() == null) {
                        return;
                    }
                    hasActivity = true;
                });
            }

            translationRecognizer.recognized.addEventListener((s, e) -> {
                if (e.getResult() == null) {
                    return;
                }
                hasActivity = true;

                // NoMatch produces onTranslated with null texts and zero confidence, offset and
                // duration. Reasons other than NoMatch and TranslatedSpeech produce no callback at
                // all.
                if (ResultReason.NoMatch == e.getResult().getReason()) {
                    if (translationListener != null) {
                        translationListener.onTranslated(this, null, null, sourceLanguage, targetLanguages.get(0), 0, 0, 0);
                    }
                } else if (ResultReason.TranslatedSpeech == e.getResult().getReason()) {
                    // Offset and duration are in 100-nanosecond ticks. An offset of 15,000,000 is
                    // 1.5 seconds into the stream.
                    final long offset = e.getResult().getOffset().longValue();
                    final long duration = e.getResult().getDuration().longValue();
                    double confidence = 0;
                    PropertyCollection properties = e.getResult().getProperties();
                    String jsonResult = null;
                    if (properties != null) {
                        jsonResult = properties.getProperty(PropertyId.SpeechServiceResponse_JsonResult);
                        if (!TextUtils.isEmpty(jsonResult)) {
                            if (debugLog) {
                                Log.i("Microsoft Recognize", System.currentTimeMillis() + "|" + jsonResult);
                            }
                            try {
                                JSONObject obj = new JSONObject(jsonResult);
                                if (obj.has("Confidence")) {
                                    confidence = obj.optDouble("Confidence");
                                } else if (obj.has("SpeechPhrase")) {
                                    JSONObject json = obj.optJSONObject("SpeechPhrase");
                                    if (json != null && json.has("NBest")) {
                                        JSONArray arr = json.optJSONArray("NBest");
                                        if (arr == null) {
                                            confidence = 0.0;
                                        } else {
                                            // Same averaging as for partial results. Keep both
                                            // blocks in step so partial and final results are
                                            // filtered alike.
                                            double total = 0;
                                            int count = 0;
                                            final int len = arr.length();
                                            for (int index = 0; index < len; index++) {
                                                JSONObject itemObj = arr.optJSONObject(index);
                                                if (itemObj != null && itemObj.has("Confidence")) {
                                                    final double itemConfidence = itemObj.optDouble("Confidence");
                                                    if (itemConfidence > 0) {
                                                        total += itemConfidence;
                                                        count++;
                                                    }
                                                }
                                            }
                                            if (count > 0) {
                                                confidence = total / count;
                                            } else {
                                                confidence = 0.0;
                                            }
                                        }
                                    } else {
                                        confidence = 0.0;
                                    }

                                } else {
                                    confidence = 0.0;
                                }

                                // Low-confidence final results are still reported, but with empty
                                // strings instead of null, so a listener can tell them apart from
                                // a no-match (null texts). Confidence, offset and duration stay
                                // real here.
                                if (confidence > 0) {
                                    if (confidence <= confidenceThreshold) {
                                        if (translationListener != null) {
                                            translationListener.onTranslated(this, "", "", sourceLanguage, targetLanguages.get(0), confidence, offset, duration);
                                        }
                                        return;
                                    }
                                }
                            } catch (JSONException ex) {
                                // unparsable result: go on with a confidence of 0
                            }
                        }
                    }
                    // An empty final text is reported like a no-match, with nulls and zeros, even
                    // though the confidence check above has passed.
                    String line = e.getResult().getText();
                    if (TextUtils.isEmpty(line)) {
                        if (translationListener != null) {
                            translationListener.onTranslated(this, null, null, sourceLanguage, targetLanguages.get(0), 0, 0, 0);
                        }
                        return;
                    }

                    // With more than one target language, the whole translation map is delivered
                    // without the similarity check.
                    if (targetLanguages.size() > 1) {
                        if (translationListener != null) {
                            translationListener.onTranslatedMulti(this, line, e.getResult().getTranslations(), confidence);
                        }
                        return;
                    }

                    // With a single target only the first non-empty translation is used. It is
                    // reported under targetLanguages.get(0), not under the map key.
                    for (String language : e.getResult().getTranslations().keySet()) {
                        String translationText = e.getResult().getTranslations().get(language);
                        if (!TextUtils.isEmpty(translationText)) {
                            // A translation that reads almost the same as the recognized text is
                            // still reported, with both texts null. Its real confidence and timing
                            // are kept, unlike the no-match path, which sends zeros.
                            if (matchesTranslation(line, translationText)) {
                                line = null;
                                translationText = null;
                            }
                            if (translationListener != null) {

                                // The loop breaks after the first non-empty translation. If every
                                // translation is empty, no callback goes out, so answeredSessionId
                                // is not updated.
                                translationListener.onTranslated(this, line, translationText, sourceLanguage, targetLanguages.get(0), confidence, offset, duration);
                            }
                            break;
                        }
                    }
                }
            });
            // The returned future is not awaited, so this method returns before the service
            // connects. A connection failure arrives later through the canceled handler.
            translationRecognizer.startContinuousRecognitionAsync();

            // running is set as soon as the async start is requested, not when the service
            // answers. A later cancellation clears it again.
            running = true;

            return true;

        } else {
            if (statusListener != null) {
                statusListener.onRecoverableError(this);
            }

            return false;
        }
    }


    /**
     * Each call builds a new synthesizer and arms its own watchdog. The outcome reaches
     * audioListener with the requestId stored here; null audio means failure, cancellation or
     * timeout.
     */
    public void speak(String targetLanguage, String text, int requestId) {
        // Stored first so that even the early failure callbacks carry this id. All callbacks read
        // the field when they fire, so a newer speak call changes the id reported for an earlier
        // one still running.
        this.requestId = requestId;


        // With missing credentials the SDK is never touched, and null audio is reported at once on
        // the calling thread.
        if (!TextUtils.isEmpty(subscriptionKey) && !TextUtils.isEmpty(region)) {
            // Each request builds its own config. closeSynthesis closes the config and the
            // synthesizer when a canceled or completed event arrives.
            SpeechConfig speechConfig = SpeechConfig.fromSubscription(subscriptionKey, region);
            if (speechConfig == null) {
                // Once active is false, no audio is delivered; a caller has to setActive(true)
                // before speaking again after a failure.
                active = false;
                if (audioListener != null) {
                    audioListener.onAudio(this, null, this.requestId);
                }
                return;
            }
            // The bytes handed to onAudio are in this format: MP3, 16 kHz, 32 kbit/s, mono.
            speechConfig.setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat.Audio16Khz32KBitRateMonoMp3);
            // A proxy is applied only with a non-empty host and a positive port, the same rule as
            // in startRecognition.
            if (!TextUtils.isEmpty(proxyHost) && proxyPort > 0) {
                speechConfig.setProxy(proxyHost, proxyPort, proxyUser, proxyPassword);
            }

            // The voice is chosen for each call from targetLanguage. A code that neither table
            // knows gets the getVoiceName default.
            speechConfig.setSpeechSynthesisVoiceName(getVoiceName(targetLanguage, voiceIndex));

            // With a null AudioConfig the audio is not played on the device but kept in the
            // result, which is where onAudio gets its bytes.
            SpeechSynthesizer synthesizer = new SpeechSynthesizer(speechConfig, (AudioConfig) null);


            synthesizer.SynthesisCanceled.addEventListener((s, e) -> {
                hasActivity = true;
                // closeSynthesis starts a new thread, so the close runs outside this callback.
                closeSynthesis(synthesizer, speechConfig);
                // active is the "still deliverable" flag. The first failure, cancellation or
                // timeout clears it and sends one null-audio callback, and later events stay
                // silent.
                if (active) {
                    active = false;
                    if (audioListener != null) {
                        audioListener.onAudio(this, null, this.requestId);

                    }
                }
            });

            synthesizer.SynthesisCompleted.addEventListener((s, args) -> {
                // A null result is treated as failure, as is any reason other than
                // SynthesizingAudioCompleted.
                SpeechSynthesisResult res = args.getResult();
                hasActivity = true;
                closeSynthesis(synthesizer, speechConfig);
                if (res == null) {
                    if (active) {
                        active = false;
                        if (audioListener != null) {
                            audioListener.onAudio(this, null, this.requestId);

                        }
                    }
                    return;
                }
                if (ResultReason.SynthesizingAudioCompleted == res.getReason()) {
                    byte[] bb = res.getAudioData();
                    // Non-empty audio is delivered only while active is true and leaves active
                    // set. An empty buffer counts as failure.
                    if (bb.length > 0) {
                        if (active) {

                            if (audioListener != null) {
                                audioListener.onAudio(this, bb, this.requestId);
                            }
                        }
                    } else {
                        if (active) {
                            active = false;
                            if (audioListener != null) {
                                audioListener.onAudio(this, null, this.requestId);
                            }
                        }
                    }
                } else {
                    if (active) {
                        active = false;
                        if (audioListener != null) {
                            audioListener.onAudio(this, null, this.requestId);
                        }
                    }


                }
            });


            // Synthesis runs asynchronously. The watchdog is armed right after, so a synthesis
            // that never raises an event still ends with a callback.
            hasActivity = false;
            // The returned future is not awaited. The outcome comes only through the two handlers
            // above or the watchdog.
            synthesizer.StartSpeakingTextAsync(text);
            // Each speak call arms its own timer. An earlier request's timer can still fire after
            // a newer speak, and it then reads the newer request's hasActivity, active and
            // requestId.
            startTimeout();
        } else {
            // active is cleared here as well, so after a credential failure audio stays off until
            // setActive(true).
            active = false;

            if (audioListener != null) {
                audioListener.onAudio(this, null, this.requestId);
            }
        }
    }

    /**
     * A timeoutSeconds of 0 or less disables the watchdog. Each call creates a new Timer, which
     * runs on its own thread.
     */
    public final void startTimeout() {

        // Example: timeoutSeconds 10, speak at time 0, and no canceled, completed or recognizer
        // event within 10 seconds. active then becomes false, and onAudio gets null with the
        // current requestId.
        if (timeoutSeconds > 0) {
            // Unlike the one in stop, this Timer is not a daemon. The cancel() in its task ends
            // its thread after the single run.
            Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Fires only if no event has set hasActivity and the request is still active.
                    // It clears active first, so the listener gets a single null-audio callback.
                    if (!hasActivity && isSynthesizingOf(SpeechTranslator.this)) {
                        // 如果 hasActivity 为 false，意味着 speak 调用没有收到 Finish 回调
                        setSynthesizingState(SpeechTranslator.this, false);
                        if (getAudioListener(SpeechTranslator.this) != null) {
                            getAudioListener(SpeechTranslator.this).onAudio(SpeechTranslator.this, null, getRequestIdOf(SpeechTranslator.this));
                        }
                    }

                    // Cancelled whether or not it reported, so each watchdog thread ends after one
                    // check.
                    timer.cancel();
                }
            };

            // The delay is computed as an int: 10 seconds gives 10,000 ms. Values above 2,147,483
            // overflow to a negative delay, which Timer.schedule rejects with
            // IllegalArgumentException.
            timer.schedule(timerTask, timeoutSeconds * 1000); // timeoutSeconds 秒后执行 timerTask
        }


    }

    /**
     * These static accessors read and write the given adapter's fields; the timer task uses them
     * to reach its outer instance.
     */
    public static boolean isSynthesizingOf(SpeechTranslator adapter) {
        return adapter.active;
    }

    public static AudioListener getAudioListener(SpeechTranslator adapter) {
        return adapter.audioListener;
    }

    public static int getRequestIdOf(SpeechTranslator adapter) {
        return adapter.requestId;
    }

    public static boolean hasActivity(SpeechTranslator adapter) {
        return adapter.hasActivity;
    }

    /**
     * Returns the state it was given, not the previous one.
     */
    public static boolean setSynthesizingState(SpeechTranslator adapter, boolean state) {
        adapter.active = state;

        return state;
    }

    /**
     * Each call starts its own thread. The synthesizer is closed before its config, and an
     * exception from the first close skips the second.
     */
    private static void closeSynthesis(SpeechSynthesizer synthesizer, SpeechConfig speechConfig) {
        new Thread(() -> {
            try {
                synthesizer.close();
                speechConfig.close();
            } catch (Exception ex) {
            }
        }).start();
    }


}
