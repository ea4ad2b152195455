/*
 * Transcodes an audio file into a raw AAC stream with ADTS headers, using two worker threads.
 * start() launches a DecodeTask, which reads the first audio track with MediaExtractor, decodes it
 * with MediaCodec and pushes PCM chunks into a bounded queue. When the decoder first reports its
 * output format, the task builds an AacEncoder from that format and starts it on a second thread.
 * The encoder pulls chunks through ChunkSource, encodes them, puts a 7-byte ADTS header in front
 * of each frame and writes it to the output file. Listener callbacks arrive on these worker
 * threads.
 */
package app.video;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.text.TextUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 将音频文件转换为aac文件
 */
public class AacConverter {

    private String sourcePath, outputPath;

    private ConversionListener listener;
    /**
     * Range bounds handed to DecodeTask; -1, the default, means from the start and to the end,
     * since the task acts only on values above zero.
     */
    private long startMs, endMs;

    public AacConverter(String wavPath, String aacPath) {
        this(wavPath, aacPath, null);
    }

    public AacConverter(String sourcePath, String outputPath, ConversionListener listener) {
        this(sourcePath, outputPath, -1, -1, listener);
    }

    public AacConverter(String sPath, String oPath, long start, long end, ConversionListener l) {
        sourcePath = sPath;
        outputPath = oPath;
        startMs = start;
        endMs = end;
        listener = l;

    }

    public void setListener(ConversionListener l) {
        listener = l;
    }

    //set audio's start and end in seconds
    public void setRange(long start, long end) {
        startMs = start;
        endMs = end;
    }


    /**
     * Returns at once; the result arrives only through the listener, from the worker threads.
     */
    public void start() {
        DecodeTask decodeTask = new DecodeTask(sourcePath, outputPath, listener);
        decodeTask.setRange(startMs, endMs);
        new Thread(decodeTask).start();
    }


    /**
     * Makes sure a file exists at path and creates missing parent directories; with reset, an
     * existing file is deleted and created again empty. Returns false for an empty path or when
     * any step throws, such as a path with no parent. The results of delete, mkdirs and
     * createNewFile are not checked, so true does not prove the file was created.
     */
    private boolean ensureFile(String path, boolean reset) {
        if (TextUtils.isEmpty(path)) return false;
        try {
            File f = new File(path);
            if (f.exists()) {
                if (reset) {
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                    //noinspection ResultOfMethodCallIgnored
                    f.createNewFile();
                }
            } else {
                File parent = f.getParentFile();
                if (!parent.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    parent.mkdirs();
                }
                //noinspection ResultOfMethodCallIgnored
                f.createNewFile();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Decoder side of the pipeline and also the encoder's ChunkSource: run() fills pcmQueue on its
     * own thread, while the encoder thread drains it through nextChunk and polls isEnded.
     */
    class DecodeTask implements Runnable, ChunkSource {
        ConversionListener listener;
        private Queue<byte[]> pcmQueue;
        private String sourcePath, outputPath;
        private MediaCodec decoder;
        private MediaExtractor extractor;
        /**
         * Each dequeue call waits at most 5 ms, so the loop keeps cycling between input and output
         * instead of blocking on the codec.
         */
        private final long timeoutUs = 5 * 1000L;
        private long endMs;
        /**
         * Volatile because the encoder thread reads it; set only after decodeLoop has enqueued the
         * last chunk and the codecs have been released.
         */
        private volatile boolean finished = false;
        private long durationMs = 0;
        /**
         * Filled by open() from the track format; bitrate stays 0 when the format lacks it, and
         * the encoder's configure then falls back to 64000.
         */
        private int bitrate = 0;
        private long seekMs;

        DecodeTask(String path, String outputPath, ConversionListener listener) {
            sourcePath = path;
            this.outputPath = outputPath;
            this.listener = listener;
            pcmQueue = new LinkedBlockingQueue<>();
        }

        /**
         * Does not block: returns null when the queue is empty, which the encoder treats as "try
         * later" unless isEnded is already true.
         */
        @Override
        public byte[] nextChunk() {
            if (pcmQueue.size() > 0) {
                synchronized (pcmQueue) {
                    return pcmQueue.poll();
                }
            }
            return null;
        }

        @Override
        public boolean isEnded() {
            return finished;
        }

        void setRange(long start, long end) {
            seekMs = start;
            endMs = end;
        }

        /**
         * Reports onFailure only when no decoder could be created, either through an I/O error or
         * because there is no audio track. Success is reported by the encoder thread, so for an
         * opened source this thread never reports the outcome itself.
         */
        @Override
        public void run() {
            ConversionListener l = listener;
            if (l != null) l.onStart();
            boolean opened = false;
            try {
                open();
                // open() leaves decoder null when no track has a MIME type starting with audio.
                opened = decoder != null;
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (opened) {
                decodeLoop();
            }
            release();
            if (!opened && listener != null)
                listener.onFailure();

            finished = true;
        }

        /**
         * Feeds compressed samples into the decoder and drains PCM until the decoder emits
         * end-of-stream. The range values are handled as seconds: the seek multiplies by one
         * million to get microseconds, and each sample time is cut down to whole seconds before it
         * is compared with endMs.
         */
        private void decodeLoop() {
            //noinspection deprecation
            decoder.getInputBuffers();
            //noinspection deprecation
            decoder.getOutputBuffers();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean endOfStream = false;
            if (seekMs > 0) {
                // SEEK_TO_CLOSEST_SYNC moves to the nearest sync sample, which may not match the
                // requested time exactly.
                extractor.seekTo(seekMs * 1000 * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            }

            while (true) {
                //当前已读时间（秒）
                long totalTime = 0;
                if (!endOfStream) {
                    int index = decoder.dequeueInputBuffer(timeoutUs);
                    if (index >= 0) {
                        ByteBuffer buffer = decoder.getInputBuffer(index);
                        int size = extractor.readSampleData(buffer, 0);
                        long stamp = extractor.getSampleTime();
                        totalTime = stamp / 1000 / 1000;
                        // A sample past the end bound is treated like an empty read, so the same
                        // end-of-stream path runs. For example, with endMs 30 a sample at 30.9 s
                        // truncates to 30 and is still decoded, and the first sample at 31 s or
                        // later stops input.
                        if (endMs > 0 && totalTime > endMs) size = -1;

                        // A size of zero or less from readSampleData means there are no more
                        // samples. An empty buffer flagged END_OF_STREAM tells the decoder to
                        // flush, and no input is queued after it.
                        if (size <= 0) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            endOfStream = true;
                        } else {
                            decoder.queueInputBuffer(index, 0, size, stamp, 0);
                            extractor.advance();
                        }
                    }
                }
                int frameIndex = decoder.dequeueOutputBuffer(info, timeoutUs);
                // Drains every ready output buffer before the next input step; enqueue may block
                // here while the encoder catches up.
                while (frameIndex >= 0) {
                    if (info.size > 0) {
                        ByteBuffer buffer = decoder.getOutputBuffer(frameIndex);
                        byte[] tmp = new byte[info.size];
                        buffer.get(tmp, 0, tmp.length);
                        enqueue(tmp);
                    }
                    decoder.releaseOutputBuffer(frameIndex, false);
                    if (listener != null) {
                        int current = (int) totalTime;
                        // Progress is in seconds. total is the requested range length, or else the
                        // track duration minus the seek start: a 180000 ms file with seekMs 30 and
                        // no end gives total 150, and a sample at 45 s reports current 15.
                        int total = endMs > 0 ? (int) (endMs - seekMs) : (int) (durationMs / 1000 - seekMs);
                        if (seekMs > 0) current = (int) (current - seekMs);
                        listener.onProgress(total, current);
                    }
                    frameIndex = decoder.dequeueOutputBuffer(info, timeoutUs);
                }
                if (frameIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // start the encoder once the decoded PCM format is known
                    MediaFormat newFormat = decoder.getOutputFormat();
                    AacEncoder encoder = new AacEncoder(outputPath, this, listener);
                    int sr = newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    // Decoders may leave out the PCM encoding key; 16-bit PCM is assumed in that
                    // case.
                    int format = newFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)
                            ? newFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
                            : AudioFormat.ENCODING_PCM_16BIT;
                    int ch = newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    encoder.configure(bitrate, sr, format, ch);
                    new Thread(encoder).start();
                }
                // Leaves the loop once a drained buffer carried END_OF_STREAM; until then the
                // input and output steps keep alternating.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }

        /**
         * Selects the first track whose MIME type starts with audio and creates a decoder for it.
         * Duration and bitrate are read from the track format. If either key is missing, the catch
         * asks MediaPlayer for the duration in milliseconds, and any failure there leaves
         * durationMs at its last value.
         */
        private void open() throws IOException {
            extractor = new MediaExtractor();
            extractor.setDataSource(sourcePath);

            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (TextUtils.isEmpty(mime)) continue;
                if (mime.startsWith("audio")) {
                    extractor.selectTrack(i);
                    try {
                        durationMs = format.getLong(MediaFormat.KEY_DURATION) / 1000;
                        bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
                    } catch (Exception  e) {
                        // fall back to MediaPlayer for the duration
                        MediaPlayer player = new MediaPlayer();
                        try{
                            player.setDataSource(sourcePath);
                            player.prepare();
                            durationMs = player.getDuration();
                        }catch (Exception ex){
                        } finally {
                            player.release();
                        }
                    }
                    decoder = MediaCodec.createDecoderByType(mime);
                    decoder.configure(format, null, null, 0);
                    decoder.start();
                    break;
                }
            }
        }


        /**
         * Applies back-pressure by waiting in 10 ms steps while more than 10 chunks are queued, so
         * the decoder runs at most about 11 chunks ahead of the encoder. An interrupt only ends
         * the current sleep.
         */
        private void enqueue(byte[] buf) {
            if (buf == null) return;
            int size = pcmQueue.size();
            while (size > 10) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                size = pcmQueue.size();
            }
            synchronized (pcmQueue) {
                pcmQueue.offer(buf);
            }
        }

        /**
         * Called after decoding whether or not open succeeded, so each resource is null-checked
         * and then cleared.
         */
        private void release() {
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            if (decoder != null) {
                decoder.stop();
                decoder.release();
                decoder = null;
            }
        }
    }

    /**
     * Consumer side of the pipeline. configure() must run before the thread starts, because open()
     * builds the MediaFormat from the configured rate, channels, encoding and bitrate.
     */
    class AacEncoder implements Runnable {

        private int sampleRate, pcmEncoding, bitrate, channels;
        private ChunkSource source;
        private MediaCodec encoder;
        private OutputStream output;
        private String outputPath;
        private ConversionListener listener;
        private final long timeoutUs = 5 * 1000;
        /**
         * Set when any frame write, or the final flush or close, throws; run() then reports
         * onFailure instead of onSuccess.
         */
        private boolean writeFailed;

        AacEncoder(String path, ChunkSource source, ConversionListener l) {
            this.source = source;
            outputPath = path;
            listener = l;
        }

        /**
         * Fills the 7-byte ADTS header, without CRC, that goes in front of one AAC frame;
         * packetLen must include those 7 bytes. The 13-bit frame length is split across bytes 3 to
         * 5: its top 2 bits, then 8 bits, then the low 3 bits. A 371-byte frame gives packetLen
         * 378: byte 3 gets 0 from the length, byte 4 is 47, and byte 5 is 2 << 5 plus 0x1F, which
         * is 95.
         */
        private void writeAdtsHeader(byte[] adtsHeader, int packetLen) {
            int profile = 2;        //AAC LC
            int freqIdx;      //sampling frequency index, 4 = 44.1KHz

            // Maps the configured sample rate to the ADTS sampling-frequency index; any rate not
            // listed is written as index 4.
            if (sampleRate == 96 * 1000) {
                freqIdx = 0;
            } else if (sampleRate == 88200) {
                freqIdx = 1;
            } else if (sampleRate == 64 * 1000) {
                freqIdx = 2;
            } else if (sampleRate == 48 * 1000) {
                freqIdx = 3;
            } else if (sampleRate == 44100) {
                freqIdx = 4;
            } else if (sampleRate == 32 * 1000) {
                freqIdx = 5;
            } else if (sampleRate == 24 * 1000) {
                freqIdx = 6;
            } else if (sampleRate == 22050) {
                freqIdx = 7;
            } else if (sampleRate == 16000) {
                freqIdx = 8;
            } else if (sampleRate == 12 * 1000) {
                freqIdx = 9;
            } else if (sampleRate == 11025) {
                freqIdx = 10;
            } else if (sampleRate == 8000) {
                freqIdx = 11;
            } else {
                freqIdx = 4;
            }
            int chanCfg = channels == 1 ? 1 : 2;    //MPEG-4 Audio Channel Configuration. 1 Channel front-center

            // fill in ADTS data
            adtsHeader[0] = (byte) 0xFF;
            adtsHeader[1] = (byte) 0xF1;
            // For 44100 Hz stereo, profile 2 gives 1 << 6 = 64 and index 4 gives 16, while chanCfg
            // 2 >> 2 adds 0, so byte 2 is 80. Byte 3 then starts with (2 & 3) << 6 = 128.
            adtsHeader[2] = (byte) (((profile - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2));
            adtsHeader[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
            adtsHeader[4] = (byte) ((packetLen & 0x7FF) >> 3);
            adtsHeader[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
            adtsHeader[6] = (byte) 0xFC;
        }

        @Override
        public void run() {
            boolean opened = false;
            try {
                open();
                opened = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (opened && source != null)
                encodeLoop();
            close();
            // onSuccess means open succeeded and every frame was written; a failed write reports onFailure.
            if (listener != null) if (opened && !writeFailed) listener.onSuccess();
            else listener.onFailure();
        }

        /**
         * Alternates between feeding at most one PCM chunk and draining all ready AAC output. End
         * of input is signalled only when nextChunk returns null and the source reports ended. If
         * no input buffer is free at that moment, the loop drains output and tries again on the
         * next pass.
         */
        private void encodeLoop() {
            boolean endOfStream = false;
            // A polled chunk that found no free input buffer is kept for the next pass.
            byte[] pendingChunk = null;
            while (true) {
                if (!endOfStream) {
                    byte[] frameBuffer = pendingChunk != null ? pendingChunk : source.nextChunk();
                    pendingChunk = null;
                    if (frameBuffer == null) {
                        if (source.isEnded()) {
                            int inputBufIndex = encoder.dequeueInputBuffer(timeoutUs);
                            if (inputBufIndex >= 0) {
                                encoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                endOfStream = true;
                                continue;
                            }
                        } else {
                            // no data yet: wait and try again without draining the output
                            try {
                                Thread.sleep(10);
                                continue;
                            } catch (InterruptedException e) {
                                continue;
                            }
                        }
                    } else {
                        //noinspection deprecation
                        encoder.getInputBuffers();
                        int inputBufIndex = encoder.dequeueInputBuffer(timeoutUs);
                        if (inputBufIndex >= 0) {
                            ByteBuffer inputBuf = encoder.getInputBuffer(inputBufIndex);
                            ((Buffer) inputBuf).limit(frameBuffer.length);
                            inputBuf.put(frameBuffer);
                            encoder.queueInputBuffer(inputBufIndex, 0, frameBuffer.length, System.nanoTime(), 0);

                        } else {
                            pendingChunk = frameBuffer;
                        }
                    }
                }

                //noinspection deprecation
                encoder.getOutputBuffers();

                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                int outputBufIndex = encoder.dequeueOutputBuffer(bufferInfo, timeoutUs);

                while (outputBufIndex >= 0) {
                    ByteBuffer outBuf = encoder.getOutputBuffer(outputBufIndex);
                    //core:set real acc format header
                    byte[] outData = new byte[bufferInfo.size + 7];
                    // Header and payload share one array: the header fills bytes 0 to 6, and the
                    // encoded frame is copied in from offset 7.
                    writeAdtsHeader(outData, bufferInfo.size + 7);
                    outBuf.get(outData, 7, bufferInfo.size);
                    encoder.releaseOutputBuffer(outputBufIndex, false);

                    try {
                        // Codec-config buffers are dropped, so the file holds only ADTS-framed
                        // audio frames; the header built for such a buffer is simply discarded.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0)
                            output.write(outData);
                    } catch (Exception | Error e) {
                        writeFailed = true;
                    }
                    outputBufIndex = encoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
                }
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }

        /**
         * Creates and starts the AAC-LC encoder before touching the output file, so a failure to
         * create the codec leaves any existing file alone. ensureFile empties an existing output
         * before the stream opens it.
         */
        private void open() throws IOException {
            encoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
            MediaFormat mMediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
            mMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            mMediaFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, pcmEncoding);
            mMediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 64 * 1024);
            mMediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            encoder.configure(mMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            ensureFile(outputPath, true);
            output = new DataOutputStream(new FileOutputStream(outputPath));
        }

        /**
         * Runs after encodeLoop or after a failed open. The encoder is stopped before the file is
         * closed, and a failed flush or close counts as a write failure.
         */
        private void close() {
            if (encoder != null) {
                encoder.stop();
                encoder.release();
                encoder = null;
            }
            if (output != null) {
                try {
                    output.flush();
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    writeFailed = true;
                }
                output = null;
            }
        }

        /**
         * rate is the bitrate the decoder task read from the source; 0, meaning the track format
         * did not give one, becomes 64000 bit/s.
         */
        public void configure(int rate, int sRate, int pEncoding, int ch) {
            sampleRate = sRate;
            pcmEncoding = pEncoding;
            bitrate = rate;
            if (bitrate == 0) {
                bitrate = 64000;
            }
            channels = ch;
        }
    }

    /**
     * Contract between the two threads: nextChunk returns null when nothing is ready yet, and
     * isEnded becomes true once no more chunks will be added.
     */
    interface ChunkSource {
        byte[] nextChunk();

        boolean isEnded();
    }

    /**
     * onProgress receives (total, current) in seconds. Callbacks arrive on the decoding or
     * encoding thread, not the caller's thread.
     */
    public interface ConversionListener {
        void onProgress(int total, int current);

        void onStart();

        void onFailure();

        void onSuccess();
    }
}
