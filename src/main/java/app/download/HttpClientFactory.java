/*
 * Builds a new OkHttpClient on every call, with 15 s connect and read timeouts, no write timeout
 * (0), connection-failure retry on, and a RetryInterceptor built with 4 retries 1000 ms apart.
 */
package app.download;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

public class HttpClientFactory {

    public static OkHttpClient createClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(15000L, TimeUnit.MILLISECONDS)
                .readTimeout(15000L, TimeUnit.MILLISECONDS)
                .writeTimeout(0L, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(new RetryInterceptor.Builder()
                        .setMaxRetries(4)
                        .setRetryDelay(1000L)
                        .build())
                .build();
    }

}
