package alrotix;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.format.MatchStrength;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Byte source for format detection that can be rewound to its starting position.
 */
public interface DetectionStream extends com.fasterxml.jackson.core.format.InputAccessor
{
    public boolean hasMoreBytes() throws IOException;

    public void reset();

    public byte nextByte() throws IOException;

    /*
    /**********************************************************************
    /* Helper classes
    /**********************************************************************
     */

    public static class BufferedDetectionStream implements DetectionStream
    {
        public final byte[] buffer;
        public final int start;
        public int pointer;
        public int end;
        public final InputStream source;

        /**
         * constructor for use when we already have all the data to use
         */
        public BufferedDetectionStream(byte[] fullInput) {
            this(fullInput, 0, fullInput.length);
        }

        /**
         * constructor for use when we already have all the data to use
         */
        public BufferedDetectionStream(byte[] fullInput, int offset, int len) {
            // Array mode: the slice is all the data; end is exclusive, e.g. offset 4, len 10 gives
            // end 14.
            source = null;
            buffer = fullInput;
            start = offset;
            pointer = offset;
            end = offset + len;
        }

        /**
         * constructor for use when we may want to read extra data
         */
        public BufferedDetectionStream(InputStream in, byte[] buffer) {
            // Stream mode starts empty. Bytes are read into buffer on demand and kept, so reset
            // can replay them.
            source = in;
            this.buffer = buffer;
            start = 0;
            pointer = 0;
            end = 0;
        }

        /*
        /**********************************************************************
        /* Public API
        /**********************************************************************
         */

        /**
         * Method for trying to read in more input data, to extend length of buffer.
         * 
         * @return True if more data is accessible; false if not.
         */
        @Override
        public boolean hasMoreBytes() throws IOException
        {
            if (pointer < end) {
                return true;
            }
            if (source == null) {
                return false;
            }
            // The buffer never grows; with 64 bytes, at most 64 bytes are ever examined.
            int space = buffer.length - pointer;
            if (space < 1) { // full but wouldn't read?
                return false;
            }
            // Need to read more
            int count = source.read(buffer, pointer, space);
            // A read returning 0 or -1 is treated as end of input.
            if (count <= 0) {
                return false;
            }
            // end only grows; reset moves pointer back but keeps the bytes read.
            end += count;
            return true;
        }

        public DetectionResult toMatchResult(JsonFactory factory, MatchStrength strength) {
            // Length is end - start: every byte read so far, by any factory, goes into the result.
            return new DetectionResult(source, buffer, start, end-start, factory, strength);
        }

        @Override
        public void reset() {
            pointer = start;
        }

        @Override
        public byte nextByte() throws IOException
        {
            // Reads past end only when hasMoreBytes manages to append more bytes.
            if (pointer < end || hasMoreBytes()) {
                return buffer[pointer++];
            }
            // Reached when the buffer is full or the input has ended.
            throw new EOFException("Failed auto-detect: could not read more than "+pointer
                    +" bytes (max buffer size: "+buffer.length+")");
        }
    }
}
