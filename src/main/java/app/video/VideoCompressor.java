/*
 * Remuxes without decoding: samples are copied unchanged from MediaExtractor to MediaMuxer.
 * compress runs on the caller's thread, and cancel, called from another thread, is checked before
 * each sample.
 */
package app.video;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import app.progress.CompressListener;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Prepares a recorded video for sending: its audio and video tracks are copied into a fresh MP4
 * at output (dropping any other track and trailing data), reporting progress by bytes read. The
 * result is the path to send: output when it was written and is smaller than the input,
 * otherwise the input itself; null when cancelled.
 */
public class VideoCompressor {

    /**
     * Volatile so the copy loop sees a cancel made on another thread.
     */
    public volatile boolean cancelled = false;

    public void cancel() {
        cancelled = true;
    }

    public String compress(String input, String output, CompressListener listener) {
        File in = new File(input);
        if (!in.isFile()) {
            return input;
        }
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        boolean written = false;
        try {
            extractor.setDataSource(input);
            muxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // map[i] is the muxer track for extractor track i, or -1 when that track is skipped;
            // every track must be added before start().
            int[] map = new int[extractor.getTrackCount()];
            for (int i = 0; i < map.length; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                map[i] = -1;
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    extractor.selectTrack(i);
                    map[i] = muxer.addTrack(format);
                }
            }
            muxer.start();
            // One megabyte per sample; a larger sample throws into the catch, which falls back to
            // the input.
            ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
            android.media.MediaCodec.BufferInfo info = new android.media.MediaCodec.BufferInfo();
            // At least 1 to avoid division by zero; reading 512 KB of a 2 MB file reports 25.
            long total = Math.max(1, in.length());
            long read = 0;
            while (!cancelled) {
                int size = extractor.readSampleData(buffer, 0);
                if (size < 0) {
                    break;
                }
                int track = extractor.getSampleTrackIndex();
                info.set(0, size, extractor.getSampleTime(), extractor.getSampleFlags());
                if (track >= 0 && map[track] >= 0) {
                    muxer.writeSampleData(map[track], buffer, info);
                }
                // Skipped samples still count toward progress, since total is the whole file.
                read += size;
                if (listener != null) {
                    listener.onProgress(Math.min(100f, read * 100f / total));
                }
                extractor.advance();
            }
            muxer.stop();
            // A cancelled run still stops the muxer but counts as not written.
            written = !cancelled;
        } catch (Exception e) {
            written = false;
        } finally {
            extractor.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception ignored) {
                }
            }
        }
        // Cancel wins even over a finished output file.
        if (cancelled) {
            return null;
        }
        File out = new File(output);
        // Only a non-empty, strictly smaller output is used: 10 MB in and 10 MB out returns the
        // input.
        if (written && out.isFile() && out.length() > 0 && out.length() < in.length()) {
            return output;
        }
        return input;
    }
}
