/*
 * Parses the whole file once in the constructor; the getters only return what it found, and
 * isValid says whether they can be used. Chunks are walked in file order and the walk stops at the
 * first data chunk, so a data chunk ahead of the format chunk leaves the file invalid, as do a bad
 * header or a non-PCM format.
 */
package app.video;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Minimal reader of a RIFF/WAVE file for StreamPlayer: the "fmt " chunk (PCM format, channels,
 * sample rate, bits per sample) and the samples of the "data" chunk.
 */
public class WaveFile {
    private boolean valid;
    private long sampleRate;
    private int channels;
    private int bitsPerSample;
    private byte[] data;

    public WaveFile(String path) {
        // A null or empty path leaves every field at its default, so isValid is false.
        if (path == null || path.length() == 0) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            byte[] id = new byte[4];
            in.readFully(id);
            if (!"RIFF".equals(new String(id, "US-ASCII"))) {
                return;
            }
            // The RIFF size is skipped; the walk relies on each chunk's own size.
            readIntLE(in);
            in.readFully(id);
            if (!"WAVE".equals(new String(id, "US-ASCII"))) {
                return;
            }
            boolean haveFormat = false;
            while (true) {
                try {
                    in.readFully(id);
                } catch (IOException end) {
                    break;
                }
                String chunk = new String(id, "US-ASCII");
                // Masked to unsigned: bytes FF FF FF FF give 4294967295, not -1.
                long size = readIntLE(in) & 0xFFFFFFFFL;
                if ("fmt ".equals(chunk)) {
                    int format = readShortLE(in);
                    channels = readShortLE(in);
                    sampleRate = readIntLE(in) & 0xFFFFFFFFL;
                    readIntLE(in);
                    readShortLE(in);
                    bitsPerSample = readShortLE(in);
                    // Skips the bytes past the 16 just read; an 18-byte format chunk skips 2.
                    in.skipBytes((int) (size - 16));
                    haveFormat = format == 1 && channels > 0 && sampleRate > 0;
                } else if ("data".equals(chunk)) {
                    data = new byte[(int) size];
                    int read = 0;
                    while (read < data.length) {
                        int n = in.read(data, read, data.length - read);
                        if (n < 0) break;
                        read += n;
                    }
                    // A truncated file yields fewer bytes than the header claims; the array is
                    // then cut to what was read.
                    if (read < data.length) {
                        byte[] cut = new byte[read];
                        System.arraycopy(data, 0, cut, 0, read);
                        data = cut;
                    }
                    break;
                } else {
                    // Chunks are padded to an even length, so a 7-byte chunk skips 8.
                    in.skipBytes((int) (size + (size & 1)));
                }
            }
            valid = haveFormat && data != null;
        } catch (IOException e) {
            valid = false;
        }
    }

    private static int readIntLE(DataInputStream in) throws IOException {
        int b0 = in.readUnsignedByte(), b1 = in.readUnsignedByte(), b2 = in.readUnsignedByte(), b3 = in.readUnsignedByte();
        // Little-endian: bytes 44 AC 00 00 give 44100.
        return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
    }

    private static int readShortLE(DataInputStream in) throws IOException {
        int b0 = in.readUnsignedByte(), b1 = in.readUnsignedByte();
        return b0 | (b1 << 8);
    }

    public boolean isValid() {
        return valid;
    }

    public long getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    public byte[] getData() {
        return data;
    }
}
