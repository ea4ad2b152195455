package alrotix;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.format.MatchStrength;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.fasterxml.jackson.core.io.MergedStream;

/**
 * Detection outcome plus the bytes already consumed, so the content can still be read from its
 * start.
 */
public class DetectionResult
{
    public final InputStream input;
    
    public final byte[] buffer;
    
    public final int offset, length;
    
    public final JsonFactory factory;
    
    public final MatchStrength strength;

    public DetectionResult(InputStream input, byte[] buffer, int offset, int length,
            JsonFactory factory, MatchStrength strength)
    {
        super();
        this.input = input;
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
        this.factory = factory;
        this.strength = strength;
        // offset|length is negative if either one is, so one test rejects both. E.g. offset 10,
        // length 60 on a 64-byte buffer fails because 70 > 64.
        if ((offset|length) < 0 || (offset+length) > buffer.length) {
            throw new IllegalArgumentException(String.format("Illegal start/length (%d/%d) wrt input array of %d bytes",
                    offset, length, buffer.length));
        }
    }

    /*
    /**********************************************************************
    /* Public API
    /**********************************************************************
     */

    /**
     * Access method for checking whether there was a conclusive match
     * (or was there enough data to make match attempt)
     *<p>
     * Equivalent to:
     *<code>
     *  return getFormatName() != null;
     *</code>
     * 
     * @return True if there was a conclusive match; false otherwise
     */
    public boolean hasMatch() { return (factory != null); }

    /**
     * Null when nothing matched.
     */
    public String getFormatName() {
        return hasMatch() ? getFactory().getFormatName() : null;
    }
    
    /**
     * Accessor for marker indicating strength that matched format has, based on
     * data examined.
     * 
     * @return Strength of match; or {@link MatchStrength#INCONCLUSIVE} if no match
     */
    public MatchStrength getMatchStrength() {
        return (strength == null) ? MatchStrength.INCONCLUSIVE : strength;
    }

    public JsonFactory getFactory() { return factory; }
    
    /*
    /**********************************************************************
    /* Public API, other
    /**********************************************************************
     */

    /**
     * Accessor for creating stream for reading all content this result covers,
     * including matched header bytes.
     * Created, returned stream is a fresh instance.
     */
    public InputStream openInputStream() {
        if (input == null) {
            // Array input: the buffer slice is the whole content.
            return new ByteArrayInputStream(buffer, offset, length);
        }
        // need to combine read buffer (including leading bytes) with rest of read stream:
        return new MergedStream(null, input, buffer, offset, offset + length);
    }

    public JsonParser createParser() throws IOException {
        // No match yields null rather than an exception.
        if (factory == null) {
            return null;
        }
        // Without a source stream only the buffered slice is parsed; otherwise the stream from
        // openInputStream is used, which starts with the buffered bytes.
        return (input == null) ?
             factory.createParser(buffer, offset, length)
             : factory.createParser(openInputStream());
    }
}
