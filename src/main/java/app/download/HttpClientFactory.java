package app.download;

import aw.z_2;

import java.util.concurrent.TimeUnit;

public class HttpClientFactory {

    /**
     * Builds a new client on every call, so no client or retry settings are shared between
     * requests.
     */
    public static z_2 createClient() {
        return new z_2.a_2()
                .k(15000L, TimeUnit.MILLISECONDS)
                .j0(0L, TimeUnit.MILLISECONDS)
                .R0(0L, TimeUnit.MILLISECONDS)
                .l0(true)
                .c(new RetryInterceptor.Builder()
                        .setMaxRetries(4)
                        .setRetryDelay(1000L)
                        .build())
                .f();
    }

}
