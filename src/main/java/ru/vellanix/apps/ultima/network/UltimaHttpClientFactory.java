/*
 * Builds the app's OkHttpClient by handing NetworkClientFactory three things: a cookie handler, a
 * list of network interceptors and a list of application interceptors. The cookie handler is the
 * JVM-wide default, installed on first use, so every client built here shares one cookie store.
 * The application interceptors stamp a User-Agent built from the app name and then apply the
 * default retry policy. The single network interceptor feeds HTTP dates into the process-wide
 * ServerTimeProvider. The class is static-only and cannot be instantiated.
 */
package ru.vellanix.apps.ultima.network;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.core.network.NetworkClientFactory;
import ru.vellanix.core.network.interceptors.HttpDateInterceptor;
import ru.vellanix.core.network.interceptors.UserAgentInterceptor;
import ru.vellanix.core.network.interceptors.retry.DefaultRetryPolicy;
import ru.vellanix.core.network.interceptors.retry.RetryInterceptor;
import ru.vellanix.core.time.ServerTimeProvider;
import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.util.throwables.Impossibru;

public final class UltimaHttpClientFactory {

    private static final String LOGGER_TAG = "NetworkClient";

    /**
     * Produces "<app name>/Android <version>", with the version fixed in code rather than read
     * from the package.
     */
    private static String userAgent(@NonNull Context context) {
        return String.format(
            "%s/Android %s",
            context.getString(R.string.app_name),
            "2.2.8");
    }

    /**
     * Throws so that even reflective instantiation fails.
     */
    private UltimaHttpClientFactory() {
        throw new Impossibru();
    }

    public static OkHttpClient createHttpClient(
            @NonNull Context context
    ) {

        // Fails fast on a null context before any cookie or interceptor setup happens.
        Assertions.throwIfNull(context);

        return NetworkClientFactory.create(
                context,
                getCookieHandler(),
                networkInterceptors(),
                interceptors(context));
    }

    @NonNull
    private static CookieHandler getCookieHandler() {

        // Reuses an existing default handler. Only when none is set does it create a CookieManager
        // and make it the default, so later calls and other HTTP code see the same cookies.
        CookieHandler cookieHandler = CookieHandler.getDefault();
        if (cookieHandler == null) {
            cookieHandler = new CookieManager();
            CookieHandler.setDefault(cookieHandler);
        }
        return cookieHandler;
    }

    @NonNull
    private static List<Interceptor> interceptors(@NonNull Context context) {

        final RetryInterceptor retryInterceptor = new RetryInterceptor(new DefaultRetryPolicy());
        final UserAgentInterceptor userAgentInterceptor = new UserAgentInterceptor(userAgent(context));

        final List<Interceptor> interceptors = new ArrayList<>();

        // Order is kept as added: the User-Agent interceptor comes first, then the retry
        // interceptor.
        interceptors.add(userAgentInterceptor);
        interceptors.add(retryInterceptor);

        return interceptors;
    }

    @NonNull
    private static HttpLoggingInterceptor loggingInterceptor() {

        final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(message -> Log.d(LOGGER_TAG, message));
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        return loggingInterceptor;
    }

    @NonNull
    private static List<Interceptor> networkInterceptors() {

        // Uses the shared singleton so that dates seen on any client update the same server-time
        // source.
        ServerTimeProvider serverTimeProvider = ServerTimeProvider.getInstance();

        return Collections.singletonList(new HttpDateInterceptor(serverTimeProvider));
    }
}
