// Stand-in for the app's own servers (stubs/server): a method's reply that is a file, not the JSON envelope.
package server;

/** Returned by a Handler whose method answers with bytes (e.g. the spoken text of language.getTTS). */
public final class RawReply {
    public final String contentType;
    public final byte[] data;

    public RawReply(String contentType, byte[] data) {
        this.contentType = contentType;
        this.data = data;
    }
}
