/*
 * Repeats the chain's request on the calling thread, asking the policy after each try whether to
 * go again and how long to sleep first. A cancelled call stops the loop; the last response is
 * returned or the last I/O error rethrown.
 */
package ru.vellanix.core.network.interceptors.retry;

import java.io.IOException;
import java.io.InterruptedIOException;

import okhttp3.Interceptor;
import okhttp3.Response;

import ru.vellanix.core.util.Assertions;

/**
 * Runs a failed request again for as long as the policy asks for it; the last answer or error is
 * passed on.
 */
public final class RetryInterceptor implements Interceptor {

    private final DefaultRetryPolicy mPolicy;

    public RetryInterceptor(DefaultRetryPolicy policy) {
        Assertions.throwIfNull(policy);
        mPolicy = policy;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // No bound here; the policy ends the loop. With the default policy and a 503 each time,
        // tries 1 to 3 sleep 1000, 2000 and 4000 ms, and try 4 gets -1.
        for (int attempt = 1; ; attempt++) {
            Response response = null;
            IOException error = null;
            try {
                response = chain.proceed(chain.request());
            } catch (IOException e) {
                error = e;
            }
            // Exactly one of response and error is set at this point, as the policy expects.
            final long delayMs = mPolicy.getRetryDelayMs(attempt, response, error);
            if (delayMs < 0 || chain.call().isCanceled()) {
                if (error != null) {
                    throw error;
                }
                return response;
            }
            // A discarded response is closed before proceeding again, which OkHttp needs before
            // its connection can be reused.
            if (response != null) {
                response.close();
            }
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
    }

}
