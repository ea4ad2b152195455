/*
 * Picks which of several Jackson factories best recognizes a piece of input by asking each one, in
 * array order, to rate the same buffered prefix. detectStream, detectBytes and detectRange wrap
 * their input in a BufferedDetectionStream and hand it to doDetect. doDetect rewinds the stream
 * before every factory, so each one reads from the first byte. The winner and its strength are
 * packed into a DetectionResult along with the bytes read so far. Each with-method returns a copy
 * with one setting changed, or this same object when the value is already equal.
 */
package alrotix;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.format.MatchStrength;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

public class JsonFactoryDetector 
{
    /**
     * Sizes the buffer allocated by detectStream, and so caps how many stream bytes factories can
     * look at; detectBytes and detectRange ignore it.
     */
    public static final int DEFAULT_BUFFER_SIZE = 64;
    
    /**
     * Stored as passed in; array order decides which factory wins a tie and which factories get
     * asked before an early stop.
     */
    public final JsonFactory[] factories;
    
    /**
     * Both thresholds are compared by enum ordinal, so a higher ordinal means a stronger match.
     */
    public final MatchStrength primaryMatch;
    public final MatchStrength fallbackMatch;

    public final int bufferSize;
    
    /*
    /**********************************************************************
    /* Life-cycle
    /**********************************************************************
     */

    public JsonFactoryDetector(JsonFactory... factories)
    {
        this(factories, MatchStrength.SOLID_MATCH, MatchStrength.WEAK_MATCH, DEFAULT_BUFFER_SIZE);
    }
    
    public JsonFactoryDetector(Collection<JsonFactory> factories)
    {
        this(factories.toArray(new JsonFactory[factories.size()]));
    }

    public JsonFactoryDetector(JsonFactory[] factories,
             MatchStrength primaryMatch, MatchStrength fallbackMatch, int bufferSize)
    {
        super();
        this.factories = factories;
        this.primaryMatch = primaryMatch;
        this.fallbackMatch = fallbackMatch;
        this.bufferSize = bufferSize;
    }

    /**
     * Returns a result even when no factory qualifies; callers check hasMatch on the result.
     */
    public final DetectionResult doDetect(DetectionStream.BufferedDetectionStream input)
        throws IOException
    {
        JsonFactory bestMatch = null;
        MatchStrength bestMatchStrength = null;

        for (JsonFactory factory : factories) {
            // Without this rewind, the next factory would start where the previous one stopped
            // reading.
            input.reset();
            MatchStrength strength = factory.hasFormat(input);
            // With the defaults, a WEAK_MATCH is accepted if nothing is held yet. A later factory
            // replaces it only with a strictly stronger strength, so on equal strength the earlier
            // factory stays.
            if (strength != null
                && strength.ordinal() >= fallbackMatch.ordinal()
                && (bestMatch == null || bestMatchStrength.ordinal() < strength.ordinal())) {
                bestMatchStrength = strength;
                bestMatch = factory;
                // Reaching primaryMatch (SOLID_MATCH by default) ends the search, and the
                // remaining factories are never asked.
                if (strength.ordinal() >= primaryMatch.ordinal()) {
                    break;
                }
            }
        }
        // When nothing reached fallbackMatch, both values are null, so the result reports no match
        // and INCONCLUSIVE strength.
        return input.toMatchResult(bestMatch, bestMatchStrength);
    }

    public DetectionResult detectStream(InputStream in) throws IOException {
        // A fresh buffer is allocated on every call, so results from separate calls never share
        // one.
        return doDetect(new DetectionStream.BufferedDetectionStream(in, new byte[bufferSize]));
    }

    public DetectionResult detectBytes(byte[] input) throws IOException {
        return doDetect(new DetectionStream.BufferedDetectionStream(input));
    }

    public DetectionResult detectRange(byte[] input, int offset, int length)
        throws IOException
    {
        return doDetect(new DetectionStream.BufferedDetectionStream(input, offset, length));
    }
    
    /*
    /**********************************************************************
    /* Methods for constructing variants
    /**********************************************************************
     */

    public JsonFactoryDetector withBufferSize(int bufferSize) {
        // Returning this avoids a copy; it works because every field is final.
        if (bufferSize == this.bufferSize) {
            return this;
        }
        return new JsonFactoryDetector(factories, primaryMatch, fallbackMatch, bufferSize);
    }

    public JsonFactoryDetector withFallbackMatch(MatchStrength minimalFallbackMatch) {
        if (minimalFallbackMatch == fallbackMatch) {
            return this;
        }
        return new JsonFactoryDetector(factories, primaryMatch, minimalFallbackMatch, bufferSize);
    }
    
    public JsonFactoryDetector withPrimaryMatch(MatchStrength optimalMatch) {
        if (optimalMatch == primaryMatch) {
            return this;
        }
        return new JsonFactoryDetector(factories, optimalMatch, fallbackMatch, bufferSize);
    }

    /*
    /**********************************************************************
    /* Diagnostics
    /**********************************************************************
     */

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        int len = factories.length;
        // An empty factory array prints as "[]".
        if (len > 0) {
            sb.append(factories[0].getFormatName());
            for (int i = 1; i < len; ++i) {
                sb.append(", ").append(factories[i].getFormatName());
            }
        }
        sb.append(']');
        return sb.toString();
    }
}
