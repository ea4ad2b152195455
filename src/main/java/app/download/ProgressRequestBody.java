package app.download;

import androidx.annotation.Nullable;

import aw.b0_2;
import aw.v_2;

import java.io.IOException;

import app.callback.ProgressListener;
import rw.f0_2;
import rw.j_2;
import rw.k_2;
import rw.t_2;

/**
 * Counts the bytes the delegate writes through a wrapping sink and passes the running total to the
 * listener.
 */
public class ProgressRequestBody extends b0_2 {
    public final ProgressListener listener;

    public b0_2 delegate;
    /**
     * This is never reset, so writing the body a second time keeps adding to the first total.
     */
    public long bytesWritten = 0;

    public ProgressRequestBody(b0_2 delegate, ProgressListener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public long a() throws IOException {
        return delegate.a();
    }

    @Nullable
    @Override
    public v_2 b() {
        return delegate.b();
    }

    @Override
    public void r(final k_2 sink) throws IOException {
        // Read once before writing, so every progress call sees the same total.
        final long length = a();
        k_2 fwd = f0_2.d(new t_2(sink) {
            @Override
            public void G1(j_2 source, long byteCount) throws IOException {
                bytesWritten += byteCount;
                if (listener != null) {
                    listener.onProgress(length, bytesWritten);
                }
                super.G1(source, byteCount);
            }
        });
        delegate.r(fwd);
        // Flushed so that what the wrapper holds reaches sink before r returns.
        fwd.flush();
    }
}
