/*
 * OkHttp interceptor that repeats a request until a response is successful or the retry limit is
 * passed, waiting longer before each retry. Builder supplies the limit and the base delay;
 * proceedOnce turns any exception into null, so thrown failures and unsuccessful responses share
 * one retry loop. The last response is returned even when unsuccessful; only a null result becomes
 * an IOException.
 */
package app.download;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

// 网络拦截器，请求失败时按递增的延迟重试
public class RetryInterceptor implements Interceptor{
    // 是一个Builder设计模式，用于构建实例
    public static final class Builder {
        public int maxRetries = 3;
        public long retryDelay = 1000L;

        public Builder setMaxRetries(int val) {
            maxRetries = val;
            return this;
        }

        public Builder setRetryDelay(long val) {
            retryDelay = val;
            return this;
        }

        public RetryInterceptor build() {
            return new RetryInterceptor(this);
        }
    }

    public int maxRetries;
    public long retryDelay;
    public RetryInterceptor(Builder builder) {
        maxRetries = builder.maxRetries;
        retryDelay = builder.retryDelay;
    }
    // 尝试一次，出现异常时返回null
    public final Response proceedOnce(Chain chain, Request req) {
        Response resp = null;
        if (chain != null && req != null) {
            try {
                // Catching Exception also covers network IOExceptions, which then read as null and
                // are retried.
                resp = chain.proceed(req);
            }
            catch (Exception e) {}
        }
        return resp;
    }
    // 返回重试的基础延迟
    public long getRetryDelay() {
        return retryDelay;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        if (chain == null)
            throw new IOException();
        Request req = chain.request();
        if (req == null)
            throw new IOException();
        // 请求一次
        Response resp = proceedOnce(chain, req);
        // count is the number of retries made, and the loop stops only once it exceeds maxRetries:
        // with 3 and a 1000 ms delay that is four retries, five attempts, with waits of 1000,
        // 2000, 3000 and 4000 ms.
        int count = 0;
        // 请求完成之后判断是否不成功或者为null，并且没有超过最大请求次数，就继续请求
        while (resp == null || !resp.isSuccessful()) {
            if (count > maxRetries)
                break;
            // A failed response is closed before the next attempt so its body is released.
            if (resp != null)
                resp.close();
            try {
                Thread.sleep(getRetryDelay() * (1 + count++));
            }
            catch (InterruptedException e) {
                // The interrupt flag is restored and the call fails with IOException, the only
                // checked type intercept may throw.
                Thread.currentThread().interrupt();
                throw new IOException();
            }
            resp = proceedOnce(chain, req);
        }
        if (resp == null)
            throw new IOException();
        return resp;
    }
}
