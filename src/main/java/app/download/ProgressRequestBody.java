/*
 * Wraps another RequestBody and reports upload progress to a ProgressListener while it is written.
 * Length and content type pass through from the wrapped body unchanged.
 */
package app.download;

import androidx.annotation.Nullable;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.io.IOException;

import app.callback.ProgressListener;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class ProgressRequestBody extends RequestBody {
    public final ProgressListener listener;

    public RequestBody delegate;
    /**
     * Reset at the start of each write, so it counts only the bytes of the current write.
     */
    public long bytesWritten = 0;

    public ProgressRequestBody(RequestBody delegate, ProgressListener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    @Nullable
    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public void writeTo(final BufferedSink sink) throws IOException {
        final long length = contentLength();
        bytesWritten = 0;
        BufferedSink fwd = Okio.buffer(new ForwardingSink(sink) {
            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                bytesWritten += byteCount;
                if (listener != null) {
                    listener.onProgress(length, bytesWritten);
                }
                super.write(source, byteCount);
            }
        });
        delegate.writeTo(fwd);
        // Flushed so that what the wrapper holds reaches sink before writeTo returns.
        fwd.flush();
    }
}
