/*
 * Builds an OkHttp client from a context, a cookie handler and two interceptor lists; the class
 * holds no state and cannot be instantiated.
 */
package ru.vellanix.core.network;

import android.content.Context;

import java.io.File;
import java.net.CookieHandler;
import java.util.List;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.util.throwables.Impossibru;

public final class NetworkClientFactory {

    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes, the most the disk response cache may hold.
     */
    private static final long CACHE_SIZE_BYTES = 10 * 1024 * 1024;

    private NetworkClientFactory() {
        throw new Impossibru();
    }

    /**
     * A client with an HTTP cache in the app's cache folder, cookies kept by the handler, and the
     * interceptors in the order given.
     */
    public static OkHttpClient create(Context context, CookieHandler cookieHandler,
                                      List<Interceptor> networkInterceptors, List<Interceptor> interceptors) {
        // The lists themselves must be non-null; an empty list simply adds no interceptors.
        Assertions.throwIfNull(context, cookieHandler, networkInterceptors, interceptors);
        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .cache(new Cache(new File(context.getCacheDir(), "http"), CACHE_SIZE_BYTES))
                .cookieJar(new JavaNetCookieJar(cookieHandler));
        // Network interceptors run around each real network exchange, after the cache, so they see
        // redirects and are skipped for cache hits.
        for (Interceptor interceptor : networkInterceptors) {
            builder.addNetworkInterceptor(interceptor);
        }
        // Application interceptors run once per call, ahead of the cache, in list order with the
        // first outermost.
        for (Interceptor interceptor : interceptors) {
            builder.addInterceptor(interceptor);
        }
        return builder.build();
    }

}
