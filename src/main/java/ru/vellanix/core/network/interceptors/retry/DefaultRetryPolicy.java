package ru.vellanix.core.network.interceptors.retry;

import java.io.IOException;

import okhttp3.Response;

/**
 * Retries a request that failed with an I/O error or a 5xx answer, up to three more times, after
 * 1, 2 and 4 seconds.
 */
public class DefaultRetryPolicy {

    private static final int MAX_RETRIES = 3;
    private static final long INITIAL_DELAY_MS = 1000;

    /**
     * The delay before retry number {@code attempt} (from 1), or -1 when the request is not to be
     * retried. Exactly one of {@code response} and {@code error} is null.
     */
    public long getRetryDelayMs(int attempt, Response response, IOException error) {
        if (attempt > MAX_RETRIES || (response != null && response.code() < 500)) {
            return -1;
        }
        // The delay doubles with each attempt: attempt 1 waits 1000 ms, 2 waits 2000 and 3 waits
        // 4000. Attempt 4 is refused above.
        return INITIAL_DELAY_MS << (attempt - 1);
    }

}
