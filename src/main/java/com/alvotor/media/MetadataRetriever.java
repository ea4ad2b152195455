package com.alvotor.media;

import android.media.MediaMetadataRetriever;

/**
 * Reads a media file's metadata (keys of MediaMetadataRetriever, e.g. 18 video width, 19 video
 * height). release never throws, so callers may call it from finally blocks.
 */
public class MetadataRetriever {
    private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    public void setDataSource(String path) {
        retriever.setDataSource(path);
    }

    /** The value of one key, or null when the file has none. */
    public String extractMetadata(int key) {
        return retriever.extractMetadata(key);
    }

    public void release() {
        try {
            retriever.release();
        } catch (Exception e) {
            // already released, or the file was never opened
        }
    }
}
