/*
 * Passes each response through unchanged after handing its Date header, when present and
 * parseable, to the server clock, which recomputes its offset from it.
 */
package ru.vellanix.core.network.interceptors;

import java.io.IOException;
import java.util.Date;

import okhttp3.Interceptor;
import okhttp3.Response;

import ru.vellanix.core.time.ServerTimeProvider;
import ru.vellanix.core.util.Assertions;

/**
 * Reports the Date header of each response to the server clock.
 */
public final class HttpDateInterceptor implements Interceptor {

    private final ServerTimeProvider mServerTimeProvider;

    public HttpDateInterceptor(ServerTimeProvider serverTimeProvider) {
        Assertions.throwIfNull(serverTimeProvider);
        mServerTimeProvider = serverTimeProvider;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The request goes on untouched; an IOException from it propagates and no date is
        // reported.
        final Response response = chain.proceed(chain.request());
        final Date date = response.headers().getDate("Date");
        // A missing or unparseable header gives null and leaves the previous offset in place.
        if (date != null) {
            mServerTimeProvider.onServerDate(date);
        }
        return response;
    }

}
