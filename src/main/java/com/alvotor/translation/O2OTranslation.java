package com.alvotor.translation;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class O2OTranslation extends AudioCapture {

    /**
     * Receives every callback. It is set only when the constructor passes the package check and is
     * cleared by Close, so each use first checks it for null or copies it into a local.
     */
    public O2OTranslationListener listener;

    /**
     * Speech synthesizer created on the first speakIfNeeded call that gets past its checks; its
     * timeout and keys are fixed at that moment, so later SetTTSNetworkSlowTimeout or Init calls
     * do not reach it.
     */
    public Face2FaceTranslation faceTranslation;
    /**
     * Directory for translation.pcm, the renamed recordings and the per-item .mp3 speech files
     * written by saveTtsAudio.
     */
    public String cachePath;
    /**
     * When false, SendThread never starts or feeds a translator, so microphone audio only reaches
     * recording and monitoring.
     */
    public boolean microsoftService;
    public boolean sameLanguageMode;

    /**
     * While set, CaptureThread appends each captured chunk, as little-endian PCM, to
     * translation.pcm, except while the listener reports playback.
     */
    public boolean recording;
    /**
     * When false, CaptureThread still reports volume and records, but never queues microphone
     * speech for the translators.
     */
    public boolean realTimeTranslation;
    /**
     * Opened lazily by CaptureThread in append mode on the first recorded chunk; Stop(true) closes
     * it, renames the file and sets it back to null so the next recording opens a fresh one.
     */
    public FileOutputStream recordStream;

    /**
     * Fair lock guarding recentBuffers, which Start, CaptureThread and flushTtsQueue fill and
     * SendThread drains.
     */
    public Lock bufferLock;
    /**
     * FIFO of frames for SendThread. Frames with null data are markers: length 1 starts the
     * translators for a new segment, length 0 ends the current segment. Other frames carry audio
     * bytes and their volume.
     */
    public ArrayList<VoiceDetector.AudioFrame> recentBuffers;
    /**
     * Pre-roll window, used only on CaptureThread: up to 16 of the most recent frames captured
     * while no segment is in progress, moved into recentBuffers when speech starts and cleared
     * when a segment ends.
     */
    public ArrayList<VoiceDetector.AudioFrame> segments;
    /**
     * One counter per integer volume level 1 to 100, at index level minus one. CaptureThread uses
     * them to measure how much of the recent audio is at or below stopVolume.
     */
    public ArrayList<SentenceCounter> sentenceCounters;

    /**
     * Path of a PCM file fed to translatorFirst by FileReaderThread; while it is non-empty,
     * Stop(true) leaves the microphone recording unsaved.
     */
    public String translationFilePath;
    /**
     * Each thread field is set when its thread is started and cleared by that thread when its run
     * ends, so a null field means a new thread may be started.
     */
    public FileReaderThread fileThread;
    /**
     * Translates firstLanguage into secondLanguage; created once by startTranslatorFirst and
     * reused for every segment.
     */
    public SpeechTranslator translatorFirst;
    /**
     * Translates the opposite direction; started only in dual-channel mode.
     */
    public SpeechTranslator translatorSecond;
    public SendThread sendThread;

    public CaptureThread captureThread;

    public String ttsRegion;
    public int ttsCompanyIndexUsed;
    public int ttsCompanyIndex;
    /**
     * speechTimeout and speechTimeoutVolume are handed to each translator, through setResultCount
     * and setRetryCount, just before it is stopped.
     */
    public int speechTimeout;
    /**
     * Seconds, passed to the speech synthesizer only when it is first created.
     */
    public int ttsSlowTimeout;
    public int speechTimeoutVolume;
    public boolean displayVolume;
    /**
     * When set, ResultThread may release an item with text before its speech file path is known.
     */
    public boolean firstReturnText;

    /**
     * Serializes the null checks in Start against each thread clearing its own field on exit, for
     * captureThread, sendThread, dispatchThread and resultThread.
     */
    public Lock ttsLock;
    /**
     * Set by flushTtsQueue once the current segment's end marker is queued, and cleared when new
     * speech starts or the speech state ends. While false, ResultThread holds finished items in
     * ttsQueue; while true it passes them straight to the listener.
     */
    public boolean speaking;
    /**
     * Items held back until the segment ends; in this class it is accessed only while synchronized
     * on itself, by ResultThread, flushTtsQueue and fetchTranslatedTexts.
     */
    public ConcurrentLinkedQueue<TranslationItem> ttsQueue;
    /**
     * When set, speakIfNeeded requests no speech audio.
     */
    public boolean ttsDisabled;
    /**
     * confidence and likePercent are copied into each translator at its next start.
     */
    public double confidence;
    public double likePercent;
    public boolean debug;
    /**
     * When set, dispatchPending may settle the session still being spoken, and SendThread no
     * longer extends deadlines when a segment ends.
     */
    public boolean fastReturn;
    /**
     * Together with sameLanguagePair, routes captured audio to audioTrack for playback instead of
     * the translators; playAudioTrack sets it only after playback has begun.
     */
    public boolean headphoneMonitor;
    /**
     * Values above 1 make CaptureThread amplify samples before they are queued; 0 and 1 leave the
     * audio untouched.
     */
    public int gainVolumeFactor;
    /**
     * Monitoring playback track; the helpers release it and set it to null on failure, and
     * initAudioTrack builds a new one only when it is null.
     */
    public AudioTrack audioTrack;
    /**
     * Read by Start to launch DispatchThread and ResultThread, so it must be set before Start for
     * those threads to exist; it also makes SendThread drive translatorSecond and routes final
     * results of translatorFirst through the per-session queues.
     */
    public boolean dualChannel;
    /**
     * Time of the latest translator session start in dual-channel mode; otherwise it stays 0.
     * CaptureThread flushes a segment only when at least recognizingMillis have passed since it.
     */
    public long startTime;
    public boolean openTranslatingFlag;
    /**
     * Proxy settings are copied into each translator at its next start.
     */
    public String proxyHost;
    public String proxyUser;
    public String proxyPassword;
    public int proxyPort;
    /**
     * Session id of the segment currently being sent. Translators take it at their start and stamp
     * it on their results; SendThread increments it at each end marker and nothing decrements it,
     * so older sessions have smaller ids.
     */
    public int writeIndex;
    /**
     * One queue per session id of dual-channel results; its monitor wakes DispatchThread, and a
     * group is removed once all its items have expired.
     */
    public ConcurrentLinkedQueue<ConcurrentLinkedQueue<TranslationItem>> translationQueues;
    /**
     * Items chosen by dispatchPending, in the order ResultThread delivers them; its monitor wakes
     * ResultThread.
     */
    public ConcurrentLinkedQueue<TranslationItem> pendingQueue;
    public DispatchThread dispatchThread;
    public ResultThread resultThread;
    /**
     * True only when Init got equal languages, ignoring case, together with sameLanguage. Read
     * through isTranslating, it switches both audio threads to monitoring playback with no
     * translation.
     */
    public boolean sameLanguagePair;

    /**
     * Sets every option to its default; the collections and locks are created even when the
     * package check fails, so other methods do not meet them as null.
     */
    public O2OTranslation(Context context, O2OTranslationListener listener) {
        super(context);
        ttsCompanyIndexUsed = 0;
        ttsCompanyIndex = 0;
        ttsSlowTimeout = 10;
        speaking = false;
        ttsDisabled = false;
        firstReturnText = false;
        microsoftService = false;
        sameLanguageMode = false;
        recording = false;
        realTimeTranslation = true;
        recordStream = null;
        writeIndex = 0;
        gainVolumeFactor = 0;
        confidence = 0.5;
        likePercent = 0.8;
        debug = false;
        fastReturn = false;
        dualChannel = false;
        startTime = 0L;
        openTranslatingFlag = false;
        speechTimeout = 5;
        speechTimeoutVolume = 50;
        displayVolume = false;
        proxyHost = "";
        proxyUser = "";
        proxyPassword = "";
        proxyPort = 0;
        // Both locks are fair, so waiting threads acquire them in arrival order.
        bufferLock = new ReentrantLock(true);
        ttsLock = new ReentrantLock(true);
        translationQueues = new ConcurrentLinkedQueue<>();
        pendingQueue = new ConcurrentLinkedQueue<>();
        segments = new ArrayList<>();
        recentBuffers = new ArrayList<>();
        sentenceCounters = new ArrayList<>();
        headphoneMonitor = false;
        sameLanguagePair = false;
        ttsQueue = new ConcurrentLinkedQueue<>();
        // Outside the app's package, listener and context stay unset and no volume counters are
        // created. Start then returns false.
        if (!targetPackage) {
            return;
        }
        this.context = context;
        this.listener = listener;
        // Exactly 100 counters, matching the 1 to 100 volume levels that CaptureThread indexes
        // with level minus one.
        for (int i = 0; i < 100; i++) {
            SentenceCounter counter = new SentenceCounter();
            counter.activeCount = 0L;
            counter.lastActiveTime = 0L;
            sentenceCounters.add(counter);
        }
    }

    /**
     * Drops the listener and context only; threads keep running, and callbacks arriving afterwards
     * find the listener null and are skipped. Stop is what ends the threads.
     */
    public void Close() {
        listener = null;
        context = null;
    }

    /**
     * While running, enabling builds and starts the track only if monitoring is not already on,
     * and headphoneMonitor becomes true only if play succeeds. While not running, enabling just
     * sets the flag so the next SendThread builds the track when it starts.
     */
    public void EnableHeadphoneMonitor(boolean enable) {
        if (enable) {
            if (running) {
                if (!headphoneMonitor) {
                    initAudioTrack();
                    playAudioTrack();
                }
            } else {
                headphoneMonitor = true;
            }
        } else {
            // While running the track is not paused here; SendThread pauses it only when it takes
            // a pass-through frame while the flag is off.
            if (!running) {
                pauseAudioTrack();
            }
            headphoneMonitor = false;
        }
    }

    /**
     * Stores one dual-channel result in the group for its session, after requesting speech for it
     * and pruning expired groups. New sessions get a new group, late results join their group and
     * push its deadline, and a result for a session older than an existing group, with no group of
     * its own, is dropped.
     */
    public final void onTranslationResult(TranslationItem result) {
        if (debug) {
            Log.i("TranslationResult", result.sessionId + "|" + result.offsetMs + "|" + result.translatedText + "|" + result.confidence + "|" + result.durationMs);
        }
        speakIfNeeded(result);
        long now = currentMillis();
        // drop results older than three minutes
        Iterator<ConcurrentLinkedQueue<TranslationItem>> iterator = translationQueues.iterator();
        while (iterator.hasNext()) {
            ConcurrentLinkedQueue<TranslationItem> queue = iterator.next();
            Iterator<TranslationItem> itemIterator = queue.iterator();
            while (itemIterator.hasNext()) {
                TranslationItem item = itemIterator.next();
                // Example: an item with deadline 10000 is removed when now reaches 190001, since
                // 180001 exceeds 180000. Items not yet sent to pendingQueue are marked settled and
                // failed and their speech file is deleted; queued ones are only removed from the
                // group.
                if (now - item.deadline > 180000L) {
                    if (!item.ttsQueued) {
                        item.ttsStarted = true;
                        item.ttsFailed = true;
                        deleteFile(item.ttsPath);
                    }
                    itemIterator.remove();
                }
            }
            if (queue.isEmpty()) {
                iterator.remove();
            }
        }
        // Second pass: find the group of this session while tracking the largest session id among
        // the groups scanned.
        int maxSessionId = 0;
        boolean added = false;
        for (ConcurrentLinkedQueue<TranslationItem> queue : translationQueues) {
            for (TranslationItem item : queue) {
                // Every item of the matching group takes the new result's deadline, so the group
                // waits again from the newest result. The queue's iterator tolerates the add and
                // may visit the new result, which only resets its own deadline.
                if (item.sessionId == result.sessionId) {
                    item.deadline = result.deadline;
                    if (!added) {
                        queue.add(result);
                        added = true;
                    }
                }
                int sessionId = item.sessionId;
                if (maxSessionId < sessionId) {
                    maxSessionId = sessionId;
                }
            }
            // Stops after the first group that matched, so the result is stored once.
            if (added) {
                return;
            }
        }
        // Example: groups for sessions 3 and 5 exist and a result for session 4 arrives; 5 exceeds
        // 4, so the result is dropped. A result for session 6 would start a new group.
        if (maxSessionId > result.sessionId) {
            return;
        }
        synchronized (translationQueues) {
            // If the segment has already ended, SendThread will not extend this session again, so
            // the deadline gets one extra second here, giving the other channel's result time to
            // join before dispatchPending settles the group.
            if (writeIndex > result.sessionId) {
                result.deadline += 1000L;
            }
            ConcurrentLinkedQueue<TranslationItem> queue = new ConcurrentLinkedQueue<>();
            queue.add(result);
            translationQueues.add(queue);
            // Wakes DispatchThread if it is waiting on an empty set of groups.
            translationQueues.notifyAll();
        }
    }

    /**
     * Stores the languages and keys read later by the translators and the speech synthesizer.
     * Example: en and EN with sameLanguage true give sameLanguagePair true; different languages
     * give false whatever sameLanguage is.
     */
    public void Init(String firstLanguage, String secondLanguage, String key, String region, String speechKey, String speechRegion, boolean sameLanguage) {
        this.firstLanguage = firstLanguage;
        sameLanguageMode = sameLanguage;
        this.secondLanguage = secondLanguage;
        this.region = region;
        this.key = key;
        ttsRegion = speechRegion;
        this.speechKey = speechKey;
        if (firstLanguage.equalsIgnoreCase(secondLanguage)) {
            sameLanguagePair = sameLanguage;
        } else {
            sameLanguagePair = false;
        }
    }

    public boolean IsRunning() {
        return running;
    }

    public void OpenDualChannel() {
        dualChannel = true;
    }

    public void SetCachePath(String path) {
        cachePath = path;
    }

    public void SetConfidence(double percent) {
        confidence = percent;
    }

    public void SetDebug(boolean isDebug) {
        debug = isDebug;
    }

    public void SetGainVolumeFactor(int factor) {
        gainVolumeFactor = factor;
    }

    public void SetIsDisableTTS(boolean isDisableTTS) {
        ttsDisabled = isDisableTTS;
    }

    public void SetIsDispalyVolume(boolean isDispalyVolume) {
        displayVolume = isDispalyVolume;
    }

    public void SetIsFastReturn(boolean fastReturn) {
        this.fastReturn = fastReturn;
    }

    public void SetIsFirstReturnText(boolean isFirst) {
        firstReturnText = isFirst;
    }

    public void SetIsOpenRealTimeTranslation(boolean open) {
        realTimeTranslation = open;
    }

    public void SetIsRecord(boolean recording) {
        this.recording = recording;
    }

    public void SetLikePercent(double percent) {
        likePercent = percent;
    }

    /**
     * Copied into each translator through setOpenTranslating at its next start.
     */
    public void SetOpenTranslating(boolean openTranslatingFlag) {
        this.openTranslatingFlag = openTranslatingFlag;
    }

    public void SetProxy(String host, int port, String user, String password) {
        proxyHost = host;
        proxyUser = user;
        proxyPassword = password;
        proxyPort = port;
    }

    public void SetSpeechNetworkTimeout(int timeout) {
        speechTimeout = timeout;
    }

    public void SetSpeechNetworkTimeoutVolume(int volume) {
        speechTimeoutVolume = volume;
    }

    public void SetTTSCompanyIndex(int companyIndex) {
        ttsCompanyIndex = companyIndex;
    }

    /**
     * Has no effect on a speech synthesizer that already exists.
     */
    public void SetTTSNetworkSlowTimeout(int seconds) {
        ttsSlowTimeout = seconds;
    }

    /**
     * Starts the recorder and the worker threads and reports start to the listener. Returns false
     * outside the app's package, when createAudioRecord left no recorder, or when recording fails
     * to start, in which case running is reset.
     */
    public boolean Start() {
        if (!targetPackage) {
            return false;
        }
        createAudioRecord();
        AudioRecord record = this.audioRecord;
        if (record == null) {
            return false;
        }
        running = true;
        paused = false;
        try {
            record.startRecording();
        } catch (Exception e) {
            running = false;
            return false;
        }
        // A start marker goes in first, so SendThread starts the translators for session
        // writeIndex as soon as it runs.
        bufferLock.lock();
        try {
            VoiceDetector.AudioFrame frame = new VoiceDetector.AudioFrame();
            frame.length = 1;
            frame.data = null;
            recentBuffers.add(frame);
        } finally {
            bufferLock.unlock();
        }
        // Each thread is started only when its field is null; threads clear their own field under
        // the same lock on exit, so a thread that is still finishing is not started twice.
        ttsLock.lock();
        try {
            if (captureThread == null) {
                (captureThread = new CaptureThread()).start();
            }
        } finally {
            ttsLock.unlock();
        }
        ttsLock.lock();
        try {
            if (sendThread == null) {
                (sendThread = new SendThread()).start();
            }
        } finally {
            ttsLock.unlock();
        }
        // The result threads exist only in dual-channel mode; in single-channel mode translator
        // callbacks reach the listener directly.
        if (dualChannel) {
            ttsLock.lock();
            try {
                if (dispatchThread == null) {
                    (dispatchThread = new DispatchThread()).start();
                }
                if (resultThread == null) {
                    (resultThread = new ResultThread()).start();
                }
            } finally {
                ttsLock.unlock();
            }
        }
        O2OTranslationListener listener = this.listener;
        if (listener != null) {
            listener.start();
        }
        return true;
    }

    /**
     * Ends the audio loops by clearing running; with release true it also sets stopped, which ends
     * the dispatch and result threads, finishes the translators with a release and frees the
     * recorder. Stop(false) leaves DispatchThread and ResultThread waiting on their queues.
     */
    public void Stop(boolean release) {
        stopped = release;
        // Wakes DispatchThread and ResultThread so that, when stopped was just set, they leave
        // their loops instead of waiting.
        synchronized (translationQueues) {
            translationQueues.notifyAll();
        }
        synchronized (pendingQueue) {
            pendingQueue.notifyAll();
        }
        // With no capture loop running nothing else would report the stop, so the listener is told
        // here; otherwise CaptureThread reports stop or release when its loop ends.
        if (!running) {
            if (release) {
                O2OTranslationListener listener = this.listener;
                if (listener != null) {
                    listener.release();
                }
            } else {
                O2OTranslationListener listener = this.listener;
                if (listener != null) {
                    listener.stop();
                }
            }
        }
        running = false;
        // Only a release without a file translation saves the recording: the stream is flushed and
        // closed, translation.pcm is renamed to the current time in milliseconds plus .pcm, such
        // as 123456.pcm, and the listener receives that name. The stream is dropped even if the
        // rename fails.
        if (release && TextUtils.isEmpty(translationFilePath)) {
            OutputStream stream = recordStream;
            if (stream != null) {
                try {
                    stream.flush();
                    recordStream.close();
                } catch (IOException e) {
                }
                File file = getPcmFile();
                String name = currentMillis() + ".pcm";
                File target = new File(cachePath, name);
                if (file.exists() && file.isFile() && file.renameTo(target)) {
                    O2OTranslationListener listener = this.listener;
                    if (listener != null) {
                        listener.recordFile(name);
                    }
                }
                recordStream = null;
            }
        }
    }

    public void UseMicrosoftService(boolean isUse) {
        microsoftService = isUse;
    }

    /**
     * Starts a reader only if none is running; the reader reads the path after starting
     * translatorFirst and clears fileThread when it finishes.
     */
    public void translationFile(String path) {
        translationFilePath = path;
        if (fileThread == null) {
            (fileThread = new FileReaderThread()).start();
        }
    }

    /**
     * Fixed name, so recordings append across Start calls until Stop(true) renames the file.
     */
    public final File getPcmFile() {
        return new File(cachePath, "translation.pcm");
    }

    /**
     * Settles each session group once its newest unhandled item's deadline has passed: keeps the
     * channel of the most confident item, marks the other channel's items settled and failed, and
     * moves the kept ones to pendingQueue for ResultThread.
     */
    public final void dispatchPending() {
        for (ConcurrentLinkedQueue<TranslationItem> queue : translationQueues) {
            ArrayList<TranslationItem> list = new ArrayList<>();
            TranslationItem best = null;
            for (TranslationItem item : queue) {
                // Unless fastReturn is set, sessions at or after writeIndex, still being spoken,
                // are ignored until SendThread moves writeIndex past them.
                if (item.sessionId >= writeIndex && !fastReturn) {
                    continue;
                }
                // Only positive confidences compete, and a tie keeps the earlier item. Example:
                // channel 1 at 0.7 and channel 2 at 0.4 keeps channel 1; if every confidence is 0,
                // best stays null and all unhandled items are passed on.
                if ((best == null || best.confidence < item.confidence) && item.confidence > 0.0) {
                    best = item;
                }
                if (!item.ttsStarted && !item.ttsFailed) {
                    list.add(item);
                }
            }
            // The group waits while the last unhandled item, the most recently added, still has a
            // future deadline; onTranslationResult and SendThread push deadlines forward.
            if (list.size() > 0) {
                TranslationItem last = list.get(list.size() - 1);
                if (currentMillis() < last.deadline) {
                    continue;
                }
                for (TranslationItem item : list) {
                    // only the channel with the best confidence is passed on
                    if (best != null && item.sourceKind != best.sourceKind) {
                        item.ttsStarted = true;
                        item.ttsFailed = true;
                        continue;
                    }
                    // Without a listener the item stays unhandled and is tried again on the next
                    // pass. ttsQueued tells the pruning in onTranslationResult to leave the item's
                    // speech file alone.
                    if (!item.ttsStarted && listener != null) {
                        item.ttsStarted = true;
                        item.ttsQueued = true;
                        synchronized (pendingQueue) {
                            pendingQueue.add(item);
                            pendingQueue.notifyAll();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the monitoring track once; an exception leaves audioTrack null, which playAudioTrack
     * and SendThread treat as no track.
     */
    public final void initAudioTrack() {
        try {
            if (audioTrack == null) {
                // 16 kHz mono 16-bit PCM, matching the 16-bit frames SendThread writes.
                int minBufferSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                audioTrack = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC).build())
                        .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(16000).setChannelMask(AudioFormat.CHANNEL_OUT_DEFAULT)
                        .build()).setTransferMode(AudioTrack.MODE_STREAM).setBufferSizeInBytes(minBufferSize).build();
            }
        } catch (Exception e) {
        }
    }

    public final void pauseAudioTrack() {
        AudioTrack track = this.audioTrack;
        if (track != null) {
            // A track in any state but STATE_INITIALIZED, or one that throws, is released and
            // nulled so initAudioTrack can build a new one.
            if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                try {
                    // Flushing after the pause discards audio not yet played, so resuming does not
                    // replay old input.
                    this.audioTrack.pause();
                    this.audioTrack.flush();
                } catch (Exception e) {
                    this.audioTrack.release();
                    this.audioTrack = null;
                }
            } else {
                this.audioTrack.release();
                this.audioTrack = null;
            }
        }
    }

    /**
     * Used when SendThread exits after a release: the track is stopped if initialized, then
     * released and set to null even if stop throws.
     */
    public final void stopAudioTrack() {
        AudioTrack track = this.audioTrack;
        if (track != null) {
            try {
                if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                    this.audioTrack.stop();
                }
            } catch (Exception e) {
            }
            this.audioTrack.release();
            this.audioTrack = null;
        }
    }

    /**
     * Starts playback of an existing track; with no track it does nothing and headphoneMonitor
     * keeps its value.
     */
    public final void playAudioTrack() {
        AudioTrack track = this.audioTrack;
        if (track != null) {
            if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                try {
                    this.audioTrack.play();
                    headphoneMonitor = true;
                } catch (Exception e) {
                    this.audioTrack.release();
                    this.audioTrack = null;
                }
            } else {
                this.audioTrack.release();
                this.audioTrack = null;
            }
        }
    }

    /**
     * Creates translatorFirst once, wiring its errors to the listener and its results either
     * straight to the listener or, in dual-channel mode, into onTranslationResult; then
     * reconfigures it and starts a session for firstLanguage into secondLanguage. It returns true
     * in every case.
     */
    public final boolean startTranslatorFirst() {
        if (translatorFirst == null) {
            (translatorFirst = new SpeechTranslator()).setErrorListener(new SpeechTranslator.ErrorListener() {
                @Override
                public void onStatus(String message) {
                }

                @Override
                public void onMessage(String message) {
                }

                @Override
                public void onNetworkError(SpeechTranslator translator) {
                    if (listener != null) {
                        listener.networkError();
                    }
                }

                @Override
                public void onServiceError(SpeechTranslator translator) {
                    if (listener != null) {
                        listener.serviceError();
                    }
                }

                @Override
                public void onNetworkTimeout(SpeechTranslator translator) {
                    if (listener != null) {
                        listener.networkTimeout();
                    }
                }
            });
            translatorFirst.setResultListener(new SpeechTranslator.ResultListener() {
                @Override
                public void onRecognizing(SpeechTranslator translator, String text, Map<String, String> translations, double confidence) {
                }

                @Override
                public void onRecognized(SpeechTranslator translator, String text, Map<String, String> translations, double confidence) {
                }

                // In dual-channel mode each session start resets startTime, which CaptureThread
                // compares with recognizingMillis before flushing a segment.
                @Override
                public void onSessionStarted(SpeechTranslator translator) {
                    if (dualChannel) {
                        startTime = currentMillis();
                    }
                }

                @Override
                public void onTranslating(SpeechTranslator translator, String translatedText, String sourceText, String sourceLanguage,
                        String targetLanguage, double confidence, long offset, long duration) {
                    // Interim results with neither text are ignored.
                    if (TextUtils.isEmpty(translatedText) && TextUtils.isEmpty(sourceText)) {
                        return;
                    }
                    // In dual-channel mode the interim text shown also includes the items still
                    // held in ttsQueue; both branches pass translated text first and source text
                    // second, as in single-channel mode.
                    if (dualChannel) {
                        if (listener != null) {
                            String[] texts = fetchTranslatedTexts(translator.getSessionId(), sourceLanguage, translatedText, sourceText);
                            if (sourceLanguage.equalsIgnoreCase(firstLanguage)) {
                                listener.translating(texts[0], texts[1], sourceLanguage, targetLanguage, confidence);
                            } else {
                                listener.translating(texts[1], texts[0], sourceLanguage, targetLanguage, confidence);
                            }
                        }
                    } else if (listener != null) {
                        listener.translating(translatedText, sourceText, sourceLanguage, targetLanguage, confidence);
                    }
                }

                @Override
                public void onTranslated(SpeechTranslator translator, String translatedText, String sourceText, String sourceLanguage,
                        String targetLanguage, double confidence, long offset, long duration) {
                    // A final result with neither text: in dual-channel mode an empty channel-1
                    // item still joins the session's group with its confidence; in single-channel
                    // mode only a zero confidence is reported, as unclear speech with the
                    // translator's peak level.
                    if (translatedText == null && sourceText == null) {
                        if (dualChannel) {
                            TranslationItem item = new TranslationItem();
                            item.sessionId = translator.getSessionId();
                            item.sourceKind = 1;
                            item.createdTime = item.deadline = currentMillis();
                            item.durationMs = duration;
                            item.offsetMs = offset;
                            item.confidence = confidence;
                            item.sourceText = "";
                            item.translatedText = "";
                            item.sourceLang = sourceLanguage;
                            item.targetLang = targetLanguage;
                            onTranslationResult(item);
                        } else if (confidence == 0.0 && listener != null) {
                            listener.notClear(translator.peakLevel);
                        }
                        return;
                    }
                    // Final text becomes a channel-1 item in dual-channel mode, or goes straight
                    // to the listener with time 0 and no speech file.
                    if (dualChannel) {
                        TranslationItem item = new TranslationItem();
                        item.sessionId = translator.getSessionId();
                        item.sourceKind = 1;
                        item.createdTime = item.deadline = currentMillis();
                        item.durationMs = duration;
                        item.offsetMs = offset;
                        item.confidence = confidence;
                        item.sourceText = sourceText;
                        item.translatedText = translatedText;
                        item.sourceLang = sourceLanguage;
                        item.targetLang = targetLanguage;
                        onTranslationResult(item);
                    } else if (listener != null) {
                        listener.translation(0L, translatedText, sourceText, sourceLanguage, targetLanguage, confidence, null);
                    }
                }
            });
        }
        // Reconfigured on every start, so changed options and the current writeIndex apply to the
        // new session.
        ArrayList<String> list = new ArrayList<>();
        list.add(secondLanguage);
        translatorFirst.setOpenTranslating(openTranslatingFlag);
        translatorFirst.setLanguages(firstLanguage, list);
        translatorFirst.setSessionId(writeIndex);
        translatorFirst.setProxy(proxyHost, proxyPort, proxyUser, proxyPassword);
        translatorFirst.setSubscriptionKey(region);
        translatorFirst.setRegion(speechKey);
        translatorFirst.setDebug(debug);
        translatorFirst.setConfidence(confidence);
        translatorFirst.setLikePercent(likePercent);
        translatorFirst.start();
        return true;
    }

    /**
     * Mirror of startTranslatorFirst for secondLanguage into firstLanguage, started only in
     * dual-channel mode by SendThread. Its final results always become channel-2 items, and empty
     * results are never reported as unclear speech.
     */
    public final boolean startTranslatorSecond() {
        if (translatorSecond == null) {
            (translatorSecond = new SpeechTranslator()).setErrorListener(new SpeechTranslator.ErrorListener() {
                @Override
                public void onStatus(String message) {
                }

                @Override
                public void onMessage(String message) {
                }

                @Override
                public void onNetworkError(SpeechTranslator translator) {
                    if (listener != null) {
                        listener.networkError();
                    }
                }

                @Override
                public void onServiceError(SpeechTranslator translator) {
                    if (listener != null) {
                        listener.serviceError();
                    }
                }

                @Override
                public void onNetworkTimeout(SpeechTranslator translator) {
                    if (listener != null) {
                        listener.networkTimeout();
                    }
                }
            });
            translatorSecond.setResultListener(new SpeechTranslator.ResultListener() {
                @Override
                public void onRecognizing(SpeechTranslator translator, String text, Map<String, String> translations, double confidence) {
                }

                @Override
                public void onRecognized(SpeechTranslator translator, String text, Map<String, String> translations, double confidence) {
                }

                @Override
                public void onSessionStarted(SpeechTranslator translator) {
                    if (dualChannel) {
                        startTime = currentMillis();
                    }
                }

                @Override
                public void onTranslating(SpeechTranslator translator, String translatedText, String sourceText, String sourceLanguage,
                        String targetLanguage, double confidence, long offset, long duration) {
                    if (TextUtils.isEmpty(translatedText) && TextUtils.isEmpty(sourceText)) {
                        return;
                    }
                    if (dualChannel) {
                        if (listener != null) {
                            String[] texts = fetchTranslatedTexts(translator.getSessionId(), sourceLanguage, translatedText, sourceText);
                            if (sourceLanguage.equalsIgnoreCase(firstLanguage)) {
                                listener.translating(texts[0], texts[1], sourceLanguage, targetLanguage, confidence);
                            } else {
                                listener.translating(texts[1], texts[0], sourceLanguage, targetLanguage, confidence);
                            }
                        }
                    } else if (listener != null) {
                        listener.translating(translatedText, sourceText, sourceLanguage, targetLanguage, confidence);
                    }
                }

                @Override
                public void onTranslated(SpeechTranslator translator, String translatedText, String sourceText, String sourceLanguage,
                        String targetLanguage, double confidence, long offset, long duration) {
                    // An empty final result still yields an empty channel-2 item, so the group
                    // records this channel's confidence.
                    if (translatedText == null && sourceText == null) {
                        TranslationItem item = new TranslationItem();
                        item.sessionId = translator.getSessionId();
                        item.sourceKind = 2;
                        item.createdTime = item.deadline = currentMillis();
                        item.durationMs = duration;
                        item.offsetMs = offset;
                        item.confidence = confidence;
                        item.sourceText = "";
                        item.translatedText = "";
                        item.sourceLang = sourceLanguage;
                        item.targetLang = targetLanguage;
                        onTranslationResult(item);
                        return;
                    }
                    TranslationItem item = new TranslationItem();
                    item.sessionId = translator.getSessionId();
                    item.sourceKind = 2;
                    item.createdTime = item.deadline = currentMillis();
                    item.durationMs = duration;
                    item.offsetMs = offset;
                    item.confidence = confidence;
                    item.sourceText = sourceText;
                    item.translatedText = translatedText;
                    item.sourceLang = sourceLanguage;
                    item.targetLang = targetLanguage;
                    onTranslationResult(item);
                }
            });
        }
        ArrayList<String> list = new ArrayList<>();
        list.add(firstLanguage);
        translatorSecond.setOpenTranslating(openTranslatingFlag);
        translatorSecond.setLanguages(secondLanguage, list);
        translatorSecond.setSessionId(writeIndex);
        translatorSecond.setProxy(proxyHost, proxyPort, proxyUser, proxyPassword);
        translatorSecond.setSubscriptionKey(region);
        translatorSecond.setRegion(speechKey);
        translatorSecond.setDebug(debug);
        translatorSecond.setConfidence(confidence);
        translatorSecond.setLikePercent(likePercent);
        translatorSecond.start();
        return true;
    }

    /**
     * Requests speech audio for item.sourceText in the item's target language and saves it through
     * saveTtsAudio on success. On failure it reports a network timeout and tries the same item
     * again, repeating until a request succeeds or stopped becomes true.
     */
    public final void speakMicrosoft(TranslationItem item) {
        if (!stopped && item != null) {
            if (debug) {
                Log.i("TTS", "Microsoft " + item.sourceText);
            }
            String text = item.sourceText;
            faceTranslation.GetMicrosoftTTS(2, text, item.targetLang, new Face2FaceTranslationListener() {
                @Override
                public void fail() {
                    if (debug) {
                        Log.i("TTS", "Microsoft Fail");
                    }
                    if (listener != null) {
                        listener.networkTimeout();
                    }
                    speakMicrosoft(item);
                }

                @Override
                public void success(byte[] data) {
                    saveTtsAudio(item, data);
                }
            });
        }
    }

    /**
     * Starts speech synthesis for a result with source text unless stopped, disabled or without
     * context. Items already marked failed get no new request; the listener just receives their
     * current ttsPath.
     */
    public final void speakIfNeeded(TranslationItem item) {
        if (!stopped && !ttsDisabled && context != null && !TextUtils.isEmpty(item.sourceText)) {
            if (item.ttsFailed) {
                O2OTranslationListener listener = this.listener;
                if (listener != null) {
                    listener.tts(item.ttsPath, item.createdTime);
                }
                return;
            }
            // Synthesizer built on first use with the debug flag, slow timeout and keys current at
            // that moment.
            if (faceTranslation == null) {
                (faceTranslation = new Face2FaceTranslation(context)).SetDebug(debug);
                faceTranslation.SetTTSNetworkTimeout(ttsSlowTimeout);
                faceTranslation.SetTTSConfig(key, region, speechKey, ttsRegion);
            }
            if (ttsCompanyIndexUsed == ttsCompanyIndex) {
                speakMicrosoft(item);
            } else {
                speakMicrosoft(item);
            }
        }
    }

    /**
     * Ignores null or empty paths and anything that is not an existing regular file.
     */
    public final void deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    /**
     * Writes the speech audio to cachePath as createdTime plus .mp3, replacing an older file of
     * that name, then stores the path in the item and reports it. Example: createdTime 5000 gives
     * 5000.mp3.
     */
    public final void saveTtsAudio(TranslationItem item, byte[] data) {
        File file = new File(cachePath, item.createdTime + ".mp3");
        if (file.exists() && file.isFile()) {
            file.delete();
        }
        String absolutePath = file.getAbsolutePath();
        // A failed write is reported as a network timeout, but the path is still stored and
        // reported; ResultThread only checks that ttsPath is non-empty before releasing the item.
        if (!writeFile(file, data)) {
            O2OTranslationListener listener = this.listener;
            if (listener != null) {
                listener.networkTimeout();
            }
        }
        item.ttsPath = absolutePath;
        O2OTranslationListener listener = this.listener;
        if (listener != null) {
            listener.tts(absolutePath, item.createdTime);
        }
    }

    /**
     * Joins the held items' texts with the current interim result into two strings: texts[0]
     * collects the side in secondLanguage, texts[1] the side in firstLanguage. Callers pass the
     * translated text third and the recognized text fourth.
     */
    public final String[] fetchTranslatedTexts(int sessionId, String sourceLanguage, String sourceText, String targetText) {
        String[] texts = {"", ""};
        boolean otherChannel;
        synchronized (ttsQueue) {
            otherChannel = false;
            for (TranslationItem item : ttsQueue) {
                if (TextUtils.isEmpty(item.translatedText)) {
                    continue;
                }
                // If the other channel already has a held item for this session, the interim
                // result is not appended, so the held result is shown alone.
                if (sessionId == item.sessionId && !sourceLanguage.equalsIgnoreCase(item.sourceLang)) {
                    otherChannel = true;
                }
                if (item.sourceLang.equalsIgnoreCase(firstLanguage)) {
                    texts[0] = texts[0] + item.translatedText;
                    texts[1] = texts[1] + item.sourceText;
                } else {
                    texts[0] = texts[0] + item.sourceText;
                    texts[1] = texts[1] + item.translatedText;
                }
                texts[0] = texts[0] + " ";
                texts[1] = texts[1] + " ";
            }
        }
        // Example with first language en: a held item from en with source hi and translation hola,
        // then a call from en with hasta and bye, gives texts[0] hola hasta and texts[1] hi bye.
        if (!otherChannel) {
            if (sourceLanguage.equalsIgnoreCase(firstLanguage)) {
                texts[0] = texts[0] + sourceText;
                texts[1] = texts[1] + targetText;
            } else {
                texts[0] = texts[0] + targetText;
                texts[1] = texts[1] + sourceText;
            }
        }
        return texts;
    }

    /**
     * Returns true only when the whole array was written; the stream is closed in every case and
     * close errors are ignored.
     */
    public final boolean writeFile(File file, byte[] bytes) {
        boolean written = false;
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            stream.write(bytes);
            written = true;
        } catch (IOException e) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        return written;
    }

    /**
     * No-op until CaptureThread opens the stream; write errors are dropped so capture continues.
     */
    public final void writeRecordBytes(byte[] buffer, int len) {
        FileOutputStream stream = recordStream;
        if (stream != null) {
            try {
                stream.write(buffer, 0, len);
            } catch (IOException e) {
            }
        }
    }

    /**
     * The static helpers from here on let the inner thread classes reach fields and methods; each
     * setter returns the value it stored.
     */
    public static long setStartTime(O2OTranslation translation, long startTime) {
        translation.startTime = startTime;
        return startTime;
    }

    public static ConcurrentLinkedQueue<TranslationItem> getPendingQueue(O2OTranslation translation) {
        return translation.pendingQueue;
    }

    public static boolean isDualChannel(O2OTranslation translation) {
        return translation.dualChannel;
    }

    public static long getStartTime(O2OTranslation translation) {
        return translation.startTime;
    }

    public static String getTranslationFile(O2OTranslation translation) {
        return translation.translationFilePath;
    }

    public static SpeechTranslator getTranslatorFirst(O2OTranslation translation) {
        return translation.translatorFirst;
    }

    public static int getSpeechTimeout(O2OTranslation translation) {
        return translation.speechTimeout;
    }

    public static boolean isFirstReturnText(O2OTranslation translation) {
        return translation.firstReturnText;
    }

    public static int getSpeechTimeoutVolume(O2OTranslation translation) {
        return translation.speechTimeoutVolume;
    }

    public static boolean isHeadphoneMonitor(O2OTranslation translation) {
        return translation.headphoneMonitor;
    }

    public static void invokeInitAudioTrack(O2OTranslation translation) {
        translation.initAudioTrack();
    }

    public static void invokePlayAudioTrack(O2OTranslation translation) {
        translation.playAudioTrack();
    }

    public static DispatchThread setDispatchThread(O2OTranslation translation, DispatchThread thread) {
        translation.dispatchThread = thread;
        return thread;
    }

    public static void writeRecord(O2OTranslation translation, byte[] bytes, int length) {
        translation.writeRecordBytes(bytes, length);
    }

    public static void dispatchResult(O2OTranslation translation, TranslationItem result) {
        translation.onTranslationResult(result);
    }

    public static String[] fetchTranslatedTexts(O2OTranslation translation, int sessionId, String sourceLanguage, String sourceText, String targetText) {
        return translation.fetchTranslatedTexts(sessionId, sourceLanguage, sourceText, targetText);
    }

    public static void speakMicrosoft(O2OTranslation translation, TranslationItem item) {
        translation.speakMicrosoft(item);
    }

    public static FileReaderThread setFileThread(O2OTranslation translation, FileReaderThread thread) {
        translation.fileThread = thread;
        return thread;
    }

    public static boolean setSpeaking(O2OTranslation translation, boolean speaking) {
        translation.speaking = speaking;
        return speaking;
    }

    public static SendThread setSendThread(O2OTranslation translation, SendThread thread) {
        translation.sendThread = thread;
        return thread;
    }

    public static FileOutputStream setRecordStream(O2OTranslation translation, FileOutputStream stream) {
        translation.recordStream = stream;
        return stream;
    }

    public static CaptureThread setCaptureThread(O2OTranslation translation, CaptureThread thread) {
        translation.captureThread = thread;
        return thread;
    }

    public static void saveTtsAudio(O2OTranslation translation, TranslationItem item, byte[] data) {
        translation.saveTtsAudio(item, data);
    }

    public static ResultThread setResultThread(O2OTranslation translation, ResultThread thread) {
        translation.resultThread = thread;
        return thread;
    }

    public static boolean isDisplayVolume(O2OTranslation translation) {
        return translation.displayVolume;
    }

    public static boolean isRecording(O2OTranslation translation) {
        return translation.recording;
    }

    public static ConcurrentLinkedQueue<TranslationItem> getTtsQueue(O2OTranslation translation) {
        return translation.ttsQueue;
    }

    public static FileOutputStream getRecordStream(O2OTranslation translation) {
        return translation.recordStream;
    }

    public static File getPcmFileOf(O2OTranslation translation) {
        return translation.getPcmFile();
    }

    public static int getGainVolumeFactor(O2OTranslation translation) {
        return translation.gainVolumeFactor;
    }

    public static boolean isRealTimeTranslation(O2OTranslation translation) {
        return translation.realTimeTranslation;
    }

    public static ArrayList<SentenceCounter> getSentenceCounters(O2OTranslation translation) {
        return translation.sentenceCounters;
    }

    public static boolean isDebug(O2OTranslation translation) {
        return translation.debug;
    }

    public static O2OTranslationListener getListener(O2OTranslation translation) {
        return translation.listener;
    }

    public static Lock getTtsLock(O2OTranslation translation) {
        return translation.ttsLock;
    }

    public static ConcurrentLinkedQueue<ConcurrentLinkedQueue<TranslationItem>> getTranslationQueues(O2OTranslation translation) {
        return translation.translationQueues;
    }

    public static void invokeDispatchPending(O2OTranslation translation) {
        translation.dispatchPending();
    }

    public static boolean invokeStartTranslatorFirst(O2OTranslation translation) {
        return translation.startTranslatorFirst();
    }

    public static boolean invokeStartTranslatorSecond(O2OTranslation translation) {
        return translation.startTranslatorSecond();
    }

    public static SpeechTranslator getTranslatorSecond(O2OTranslation translation) {
        return translation.translatorSecond;
    }

    public static boolean isMicrosoftService(O2OTranslation translation) {
        return translation.microsoftService;
    }

    public static Lock getBufferLock(O2OTranslation translation) {
        return translation.bufferLock;
    }

    public static ArrayList<VoiceDetector.AudioFrame> getRecentBuffers(O2OTranslation translation) {
        return translation.recentBuffers;
    }

    public static boolean isSpeaking(O2OTranslation translation) {
        return translation.speaking;
    }

    public static boolean isFastReturn(O2OTranslation translation) {
        return translation.fastReturn;
    }

    public static int getWriteIndex(O2OTranslation translation) {
        return translation.writeIndex;
    }

    /**
     * Post-increment: returns the id of the segment just ended and advances the field, so 3 is
     * returned and writeIndex becomes 4.
     */
    public static int nextWriteIndex(O2OTranslation translation) {
        return translation.writeIndex++;
    }

    public static boolean isTranslating(O2OTranslation translation) {
        return translation.sameLanguagePair;
    }

    public static AudioTrack getAudioTrack(O2OTranslation translation) {
        return translation.audioTrack;
    }

    public static void invokePauseAudioTrack(O2OTranslation translation) {
        translation.pauseAudioTrack();
    }

    public static void invokeStopAudioTrack(O2OTranslation translation) {
        translation.stopAudioTrack();
    }

    public static ArrayList<VoiceDetector.AudioFrame> getSegments(O2OTranslation translation) {
        return translation.segments;
    }

    /**
     * One final result of one translator for one session. ttsStarted marks an item settled by
     * dispatchPending, ttsQueued one sent on to pendingQueue, and ttsFailed one dropped, as the
     * losing channel or on expiry.
     */
    public class TranslationItem {
        public int sessionId;
        /**
         * 1 for translatorFirst, 2 for translatorSecond; dispatchPending keeps only items whose
         * kind matches the best item.
         */
        public int sourceKind;
        public long createdTime;
        /**
         * Time in milliseconds before which dispatchPending leaves the group alone; starts at
         * createdTime and is moved forward by later results of the session and by SendThread at
         * segment end.
         */
        public long deadline;
        public long offsetMs;
        public long durationMs;
        public double confidence;
        public String sourceLang;
        public String targetLang;
        public String translatedText;
        public String sourceText;
        /**
         * Absolute path of the saved speech file, set by saveTtsAudio and null until then.
         */
        public String ttsPath;
        public boolean ttsStarted = false;
        public boolean ttsQueued = false;
        public boolean ttsFailed = false;
    }

    /**
     * Counts frames at one volume level and remembers when that level was last seen.
     */
    public class SentenceCounter {
        public long lastActiveTime;
        public long activeCount;
    }

    /**
     * Reads the recorder, reports volume, optionally records, and decides when speech starts and
     * ends. Here paused is true while a segment is being captured and sent, and speaking tells
     * whether that segment has already been flushed.
     */
    public class CaptureThread extends Thread {
        /**
         * Samples per read, half of bufferSize. Example: a bufferSize of 3200 gives 1600 samples,
         * which become 3200 bytes per frame.
         */
        public int chunkSamples;
        public double currentVolume = 0.0D;

        /**
         * Closes the current segment without leaving the speech state: queues an end marker so
         * SendThread stops the translators and advances writeIndex, drops the pre-roll, and
         * delivers the results held in ttsQueue.
         */
        public final void flushTtsQueue() {
            VoiceDetector.AudioFrame spot = new VoiceDetector.AudioFrame();
            spot.length = 0;
            spot.data = null;
            //write to send buffer
            getBufferLock(O2OTranslation.this).lock();
            try {
                getRecentBuffers(O2OTranslation.this).add(spot);
            } finally {
                getBufferLock(O2OTranslation.this).unlock();
            }

            segments.clear();

            // From now on ResultThread passes results straight to the listener, and the end checks
            // in run stop calling this method until speech starts again.
            speaking = true;

            // Starts the wait that the long-window check compares with speakPauseMaxMillis minus
            // speakPauseMillis.
            lastRecognizeTime = currentMillis();
            synchronized (getTtsQueue(O2OTranslation.this)) {
                // Every held item with translated text is reported in order; if none had text, the
                // last held item is reported once anyway, so a segment with only empty results
                // still yields one callback. An empty queue reports nothing.
                boolean callEnd = true;
                TranslationItem last = null;
                for (TranslationItem item : getTtsQueue(O2OTranslation.this)) {
                    last = item;
                    if (TextUtils.isEmpty(item.translatedText)) continue;
                    if (listener != null)
                        listener.translation(item.createdTime, item.translatedText, item.sourceText, item.sourceLang, item.targetLang, item.confidence, item.ttsPath);
                    callEnd = false;
                }
                getTtsQueue(O2OTranslation.this).clear();
                if (callEnd && last != null && listener != null)
                    listener.translation(last.createdTime, last.translatedText, last.sourceText, last.sourceLang, last.targetLang, last.confidence, last.ttsPath);
            }
        }

        @Override
        public void run() {
            // Runs at the platform's urgent-audio thread priority.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            this.chunkSamples = bufferSize / 2;
            short[] buffer = new short[this.chunkSamples];

            // Runs until Stop clears running or a release sets stopped.
            while (running && !stopped) {
                int len = audioRecord.read(buffer, 0, this.chunkSamples);
                // Errors and empty reads are skipped without delay.
                if (len <= 0) continue;
                int byteLen = len * 2;

                double volume = currentVolume = computeAmplitudeDb(buffer, 0, len);
                if (volume >= minVolume && displayVolume) Log.i("Volume", byteLen + "|" + currentVolume);

                // While the listener reports playback, volume is not reported, nothing is
                // recorded, speech cannot start, and in translation mode a segment in progress is
                // ended.
                boolean isPlaying = listener != null && listener.isPlaying();
                // Report the volume while nothing is playing
                if (!isPlaying && listener != null) {
                    listener.volume(currentVolume);
                }

                if (recording && !isPlaying) {
                    // Convert short[] to byte[] (little-endian PCM)
                    byte[] data = new byte[byteLen];
                    // The little-endian short view writes exactly len samples into byteLen bytes.
                    ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(buffer, 0, len);

                    // Opened only while running; if opening fails, writeRecord does nothing for
                    // this chunk and opening is tried again on the next one.
                    if (recordStream == null && running) {
                        File pcmFile = getPcmFile();
                        try {
                            recordStream = new FileOutputStream(pcmFile, true);
                        } catch (IllegalStateException | FileNotFoundException e) {
                        }
                    }
                    writeRecord(O2OTranslation.this, data, byteLen);
                }

                // Pass-through mode: frames are queued for playback only while monitoring, with no
                // speech detection and no translation.
                if (isTranslating(O2OTranslation.this)) {
                    if (isHeadphoneMonitor(O2OTranslation.this)) {
                        if (getGainVolumeFactor(O2OTranslation.this) > 1) buffer = amplify(buffer, len, getGainVolumeFactor(O2OTranslation.this));
                        byte[] playback = new byte[byteLen];
                        ByteBuffer.wrap(playback).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(buffer, 0, len);

                        VoiceDetector.AudioFrame spot = new VoiceDetector.AudioFrame();
                        spot.length = byteLen;
                        spot.data = playback;
                        spot.volume = 0.0;

                        getBufferLock(O2OTranslation.this).lock();
                        try {
                            getRecentBuffers(O2OTranslation.this).add(spot);
                        } finally {
                            getBufferLock(O2OTranslation.this).unlock();
                        }
                    }
                    continue;
                }

                // Without real-time translation nothing below runs, so the microphone never starts
                // a segment.
                if (!isRealTimeTranslation(O2OTranslation.this)) continue;

                // While no segment is in progress every frame, amplified once here, enters the
                // pre-roll window.
                if (!paused) {
                    //amplify volume
                    if (getGainVolumeFactor(O2OTranslation.this) > 1) buffer = amplify(buffer, len, getGainVolumeFactor(O2OTranslation.this));

                    byte[] full = new byte[byteLen];
                    ByteBuffer.wrap(full).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(buffer, 0, len);

                    VoiceDetector.AudioFrame buf = new VoiceDetector.AudioFrame();
                    buf.length = byteLen;
                    buf.data = full;
                    buf.volume = currentVolume;

                    // keep the last 16 frames before speech starts
                    segments.add(buf);
                    // Example: with 17 frames the oldest is removed, keeping 16.
                    if (segments.size() > 16) {
                        int discard = segments.size() - 16;
                        for (int i = 0; i < discard; i++) {
                            segments.remove(0);
                        }
                    }

                    // During playback no frame can start a segment.
                    if (isPlaying) continue;
                }

                // A frame at or above maxVolume while idle starts a segment; this frame is already
                // the newest pre-roll entry, which is why it is neither amplified nor queued again
                // below.
                boolean justStarted = currentVolume >= maxVolume && !paused;
                if (justStarted) {
                    //init sentenceCounts
                    for (int i = 0; i < 100; i++) {
                        SentenceCounter counter = sentenceCounters.get(i);
                        counter.activeCount = 0;
                        counter.lastActiveTime = 0;
                    }

                    // lastRecognizeTime 0 disables the long-window end check until flushTtsQueue
                    // runs; speaking false routes new results into ttsQueue.
                    lastRecognizeTime = 0;
                    paused = true;
                    speaking = false;
                    if (listener != null)
                        listener.speech(currentVolume);

                    //speaking start
                    VoiceDetector.AudioFrame spot = new VoiceDetector.AudioFrame();
                    spot.length = 1;
                    spot.data = null;
                    //write to send buffer
                    getBufferLock(O2OTranslation.this).lock();
                    try {
                        getRecentBuffers(O2OTranslation.this).add(spot);
                    } finally {
                        getBufferLock(O2OTranslation.this).unlock();
                    }

                    // The start marker precedes the pre-roll frames, so the translators are
                    // started before the audio that crossed the threshold reaches them.
                    if (segments.size() > 0) {
                        getBufferLock(O2OTranslation.this).lock();
                        try {
                            getRecentBuffers(O2OTranslation.this).addAll(segments);
                        } finally {
                            getBufferLock(O2OTranslation.this).unlock();
                        }
                        segments.clear();
                    }
                }
                // A frame above stopVolume resets the silence clock.
                if (currentVolume > stopVolume) lastSpeechTime = 0;
                // Everything below applies only while a segment is in progress.
                if (!paused) continue;

                // Playback during a segment closes it at once, flushing only if that has not
                // already happened, and returns to idle.
                if (isPlaying) {
                    if (!speaking) {
                        //speaking stop
                        flushTtsQueue();
                    }
                    speaking = false;
                    paused = false;
                    if (listener != null)
                        listener.speechEnd();
                    continue;
                }

                if (!justStarted && getGainVolumeFactor(O2OTranslation.this) > 1) buffer = amplify(buffer, len, getGainVolumeFactor(O2OTranslation.this));
                byte[] burst = new byte[byteLen];
                ByteBuffer.wrap(burst).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(buffer, 0, len);

                VoiceDetector.AudioFrame spot = new VoiceDetector.AudioFrame();
                spot.length = byteLen;
                spot.data = burst;
                spot.volume = currentVolume;

                //write to send buffer
                getBufferLock(O2OTranslation.this).lock();
                try {
                    if (!justStarted) getRecentBuffers(O2OTranslation.this).add(spot);
                } finally {
                    getBufferLock(O2OTranslation.this).unlock();
                }

                long now = currentMillis();
                // Silence handling, illustrated with speakPauseMillis taken as 800 and
                // speakPauseMaxMillis as 2000: the first quiet frame starts the clock; from 800 ms
                // of silence the segment is flushed, provided recognizingMillis have passed since
                // startTime; from 2000 ms the speech state ends and speechEnd is reported.
                if (currentVolume <= stopVolume) {
                    if (lastSpeechTime == 0) lastSpeechTime = now;
                    long lastSpeech = lastSpeechTime;
                    long silence = now - lastSpeech;
                    if (lastSpeech > 0 && silence >= speakPauseMillis) {
                        if (!speaking) {
                            long recognizingTime = now - startTime;
                            if (recognizingTime >= recognizingMillis) {
                                if (debug) Log.i("Translation", "Speak End");
                                //speaking stop
                                flushTtsQueue();
                            }
                        }

                        if (speaking && silence >= speakPauseMaxMillis) {
                            if (debug) Log.i("Translation", "Speak Write End");
                            speaking = false;

                            paused = false;
                            if (listener != null)
                                listener.speechEnd();
                        }
                        // Quiet frames past the short pause skip the volume counters.
                        continue;
                    }
                }

                // count this volume level
                int level = (int) currentVolume;
                // Example: a volume of 37.6 counts at level 37, index 36. Levels below 1 and above
                // 100 are not counted.
                if (level <= 100 && level > 0) {
                    SentenceCounter counter = sentenceCounters.get(level - 1);
                    counter.activeCount += 1;
                    counter.lastActiveTime = now;
                }

                // Two windows over the counters: the short one covers levels seen within
                // speakPauseMillis plus one second, the long one those within speakPauseMaxMillis.
                // The active sums only include levels at or below stopVolume, and counters older
                // than the long window are reset.
                long totalCount = 0;
                long activeCount = 0;
                long totalCount2 = 0;
                long activeCount2 = 0;
                for (int i = 0; i < 100; i++) {
                    SentenceCounter counter = sentenceCounters.get(i);
                    long lastActiveTime = counter.lastActiveTime;
                    if (speakPauseMillis + lastActiveTime + 1000 >= now) {
                        totalCount2 += counter.activeCount;
                        if (i + 1 <= stopVolume) activeCount2 += counter.activeCount;
                    }

                    if (lastActiveTime + speakPauseMaxMillis >= now) {
                        totalCount += counter.activeCount;
                        if (i + 1 <= stopVolume) activeCount += counter.activeCount;
                    } else {
                        counter.activeCount = 0;
                    }
                }

                // If more than 80 percent of the frames in the short window are quiet, the segment
                // is flushed as if a pause had been heard. Example: 41 quiet of 50 passes, since
                // 41 exceeds 40; 40 of 50 does not.
                if (activeCount2 > totalCount2 * 0.8 && !speaking) {
                    long recognizingTime = now - startTime;
                    if (recognizingTime >= recognizingMillis) {
                        if (debug) Log.i("Translation", "Speak End2");
                        //speaking stop
                        flushTtsQueue();
                    }
                }
                // The same 80 percent test on the long window leaves the speech state, but only
                // once the segment was flushed at least speakPauseMaxMillis minus speakPauseMillis
                // ago.
                if (activeCount > totalCount * 0.8) {
                    long elapsed = now - lastRecognizeTime;
                    if (speaking && lastRecognizeTime > 0 && elapsed >= (speakPauseMaxMillis - speakPauseMillis)) {
                        if (debug) Log.i("Translation", "Speak Write End2");
                        speaking = false;

                        paused = false;
                        if (listener != null) listener.speechEnd();
                    }
                }
            }

            // Errors from stopping the recorder are ignored so the cleanup below still runs.
            try {
                audioRecord.stop();
            } catch (Exception ex) {
            }

            // Clearing the field under ttsLock lets a later Start launch a new capture thread.
            ttsLock.lock();
            try {
                captureThread = null;
            } finally {
                ttsLock.unlock();
            }
            // After a release the recorder is freed and the listener is told release; otherwise
            // only stop is reported.
            if (stopped) {
                releaseRecorder();
                if (listener != null)
                    listener.release();
            } else {
                if (listener != null) {
                    listener.stop();
                }
            }
        }
    }

    /**
     * Feeds a PCM file to translatorFirst without the microphone, markers or speech detection,
     * then finishes the session the way SendThread does at exit.
     */
    public class FileReaderThread extends Thread {
        @Override
        public void run() {
            int len = 0;
            /* [1] Start the translator */
            invokeStartTranslatorFirst(O2OTranslation.this);

            /* [2] Feed the file contents to the translator */
            File file = new File(getTranslationFile(O2OTranslation.this));
            FileInputStream fis = null;
            try {
                // An open or read error jumps straight to finishing the translator.
                fis = new FileInputStream(file);

                // Chunks of 6400 bytes with a 50 ms pause between writes; a release ends the loop
                // early.
                byte[] buffer = new byte[6400];
                while (!stopped) {
                    len = fis.read(buffer);
                    if (len == -1) break;
                    // Only translatorFirst receives file audio, with volume 0.
                    if (getTranslatorFirst(O2OTranslation.this) != null) getTranslatorFirst(O2OTranslation.this).writeAudio(buffer, len, 0.0);
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                }
            } catch (IOException e) {
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
            }

            /* [3] Finish the translation after the file is read */
            if (getTranslatorFirst(O2OTranslation.this) != null) {
                getTranslatorFirst(O2OTranslation.this).setResultCount(getSpeechTimeout(O2OTranslation.this));
                getTranslatorFirst(O2OTranslation.this).setRetryCount(getSpeechTimeoutVolume(O2OTranslation.this));
                getTranslatorFirst(O2OTranslation.this).stop(true);
            }
            // Clearing the field allows translationFile to start another reader.
            setFileThread(O2OTranslation.this, null);
            if (listener != null) listener.speechEnd();
        }
    }

    /**
     * Settles result groups: sleeps on translationQueues while it is empty, then calls
     * dispatchPending every 50 ms while groups remain.
     */
    public class DispatchThread extends Thread {
        @Override
        public void run() {
            while (!stopped) {
                synchronized (getTranslationQueues(O2OTranslation.this)) {
                    // An if rather than a loop: any wake-up, including the one from Stop, leads to
                    // one dispatch pass before stopped is checked again.
                    if (getTranslationQueues(O2OTranslation.this).isEmpty() && !stopped) {
                        try {
                            getTranslationQueues(O2OTranslation.this).wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }

                invokeDispatchPending(O2OTranslation.this);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }
            ttsLock.lock();
            try {
                setDispatchThread(O2OTranslation.this, null);
            } finally {
                ttsLock.unlock();
            }
        }
    }

    /**
     * Delivers settled items in order: waits on pendingQueue while it is empty, then removes items
     * from its head until one must still wait for its speech file.
     */
    public class ResultThread extends Thread {
        @Override
        public void run() {
            while (!stopped) {
                synchronized (getPendingQueue(O2OTranslation.this)) {
                    if (getPendingQueue(O2OTranslation.this).isEmpty() && !stopped) {
                        try {
                            getPendingQueue(O2OTranslation.this).wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
                for (Iterator<TranslationItem> it = getPendingQueue(O2OTranslation.this).iterator(); it.hasNext();) {
                    TranslationItem item = it.next();
                    // wait for the TTS audio unless the text may be returned first
                    if (!TextUtils.isEmpty(item.sourceText) && !isFirstReturnText(O2OTranslation.this) && TextUtils.isEmpty(item.ttsPath)) break;
                    it.remove();
                    // Before the segment is flushed, items are parked in ttsQueue for
                    // flushTtsQueue; afterwards they go straight to the listener.
                    if (!isSpeaking(O2OTranslation.this)) {
                        synchronized (getTtsQueue(O2OTranslation.this)) {
                            getTtsQueue(O2OTranslation.this).add(item);
                        }
                        continue;
                    }
                    if (listener != null) listener.translation(item.createdTime, item.translatedText, item.sourceText, item.sourceLang, item.targetLang, item.confidence, item.ttsPath);
                }
            }
            ttsLock.lock();
            try {
                setResultThread(O2OTranslation.this, null);
            } finally {
                ttsLock.unlock();
            }
        }
    }

    /**
     * Consumes recentBuffers: marker frames start or finish translator sessions, and audio frames
     * go to the translators, or to the monitoring track in pass-through mode.
     */
    public class SendThread extends Thread {

        @Override
        public void run() {
            // The track is built here only if monitoring was already on; EnableHeadphoneMonitor
            // handles enabling later.
            if (isHeadphoneMonitor(O2OTranslation.this)) {
                invokeInitAudioTrack(O2OTranslation.this);
                invokePlayAudioTrack(O2OTranslation.this);
            }
            while (running && !stopped) {
                int sz = 0;
                VoiceDetector.AudioFrame audio = null;
                // Only the head frame is taken under the lock, so capture never waits on the
                // writes below.
                getBufferLock(O2OTranslation.this).lock();
                try {
                    sz = getRecentBuffers(O2OTranslation.this).size();
                    if (sz > 0) {
                        audio = getRecentBuffers(O2OTranslation.this).get(0);
                        getRecentBuffers(O2OTranslation.this).remove(0);
                    }
                } finally {
                    getBufferLock(O2OTranslation.this).unlock();
                }
                // Empty list: sleep 50 ms and poll again.
                if (sz == 0) {
                    try {
                        Thread.sleep(50);
                        continue;
                    } catch (InterruptedException e) {
                        continue;
                    }
                }

                if (audio == null) continue;

                // Start marker: with the microsoftService flag off the marker is consumed and no
                // translator runs, and audio frames below are dropped too.
                if (audio.length == 1 && audio.data == null) {
                    if (isMicrosoftService(O2OTranslation.this)) {
                        invokeStartTranslatorFirst(O2OTranslation.this);
                        if (isDualChannel(O2OTranslation.this)) invokeStartTranslatorSecond(O2OTranslation.this);
                    }
                    continue;
                } else {
                    // End marker: the translators finish the session without a release, after
                    // being given speechTimeout and speechTimeoutVolume.
                    if (audio.length == 0 && audio.data == null) {
                        if (isMicrosoftService(O2OTranslation.this) && (getTranslatorFirst(O2OTranslation.this) != null)) {
                            getTranslatorFirst(O2OTranslation.this).setResultCount(getSpeechTimeout(O2OTranslation.this));
                            getTranslatorFirst(O2OTranslation.this).setRetryCount(getSpeechTimeoutVolume(O2OTranslation.this));
                            getTranslatorFirst(O2OTranslation.this).stop(false);
                        }
                        if (isMicrosoftService(O2OTranslation.this) && isDualChannel(O2OTranslation.this) && (getTranslatorSecond(O2OTranslation.this) != null)) {
                            getTranslatorSecond(O2OTranslation.this).setResultCount(getSpeechTimeout(O2OTranslation.this));
                            getTranslatorSecond(O2OTranslation.this).setRetryCount(getSpeechTimeoutVolume(O2OTranslation.this));
                            getTranslatorSecond(O2OTranslation.this).stop(false);
                        }
                        // Unless fastReturn is set, unhandled items of the session just ended get
                        // one more second before dispatchPending may settle them; only the first
                        // group holding that session is updated.
                        if (!isFastReturn(O2OTranslation.this)) {
                            boolean exists = false;
                            long now = currentMillis();
                            for (ConcurrentLinkedQueue<TranslationItem> queue : getTranslationQueues(O2OTranslation.this)) {
                                for (TranslationItem item : queue) {
                                    if (getWriteIndex(O2OTranslation.this) == item.sessionId) {
                                        if (!item.ttsStarted) {
                                            item.deadline = now + 1000;
                                        }
                                        exists = true;
                                    }
                                }
                                if (exists) break;
                            }
                        }
                        // Advances the session only after the deadline update, which matches on
                        // the old writeIndex.
                        nextWriteIndex(O2OTranslation.this);
                        continue;
                    }
                }

                // Pass-through frames are played if the track is ready; with monitoring off the
                // track is paused instead.
                if (isTranslating(O2OTranslation.this)) {
                    if (isHeadphoneMonitor(O2OTranslation.this)) {
                        if (getAudioTrack(O2OTranslation.this) != null && getAudioTrack(O2OTranslation.this).getState() == AudioTrack.STATE_INITIALIZED) {
                            getAudioTrack(O2OTranslation.this).write(audio.data, 0, audio.length);
                        }
                    } else invokePauseAudioTrack(O2OTranslation.this);
                    continue;
                }

                // Audio frames go to translatorFirst and, in dual-channel mode, also to
                // translatorSecond, each with the frame's volume.
                double volume = audio.volume;

                if (isMicrosoftService(O2OTranslation.this) && getTranslatorFirst(O2OTranslation.this) != null) {
                    getTranslatorFirst(O2OTranslation.this).writeAudio(audio.data, audio.length, volume);
                }

                if (isMicrosoftService(O2OTranslation.this) && isDualChannel(O2OTranslation.this) && getTranslatorSecond(O2OTranslation.this) != null) {
                    getTranslatorSecond(O2OTranslation.this).writeAudio(audio.data, audio.length, volume);
                }
            }

            // On exit, leftover frames are dropped and the translators finish with a release.
            getBufferLock(O2OTranslation.this).lock();
            try {
                getRecentBuffers(O2OTranslation.this).clear();
            } finally {
                getBufferLock(O2OTranslation.this).unlock();
            }
            if (isMicrosoftService(O2OTranslation.this) && getTranslatorFirst(O2OTranslation.this) != null) {
                getTranslatorFirst(O2OTranslation.this).setResultCount(getSpeechTimeout(O2OTranslation.this));
                getTranslatorFirst(O2OTranslation.this).setRetryCount(getSpeechTimeoutVolume(O2OTranslation.this));
                getTranslatorFirst(O2OTranslation.this).stop(true);
            }
            if (isMicrosoftService(O2OTranslation.this) && isDualChannel(O2OTranslation.this) && (getTranslatorSecond(O2OTranslation.this) != null)) {
                getTranslatorSecond(O2OTranslation.this).setResultCount(getSpeechTimeout(O2OTranslation.this));
                getTranslatorSecond(O2OTranslation.this).setRetryCount(getSpeechTimeoutVolume(O2OTranslation.this));
                getTranslatorSecond(O2OTranslation.this).stop(true);
            }
            // A release frees the track; a plain stop only pauses it so monitoring can resume.
            if (stopped)
                invokeStopAudioTrack(O2OTranslation.this);
            else
                invokePauseAudioTrack(O2OTranslation.this);
            ttsLock.lock();
            try {
                setSendThread(O2OTranslation.this, null);
            } finally {
                ttsLock.unlock();
            }
        }
    }

}
