/*
 * Replaces each outgoing request with a copy carrying a fixed User-Agent, given at construction,
 * before passing it down the chain.
 */
package ru.vellanix.core.network.interceptors;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

import ru.vellanix.core.util.Assertions;

/**
 * Sets the User-Agent header of every request.
 */
public final class UserAgentInterceptor implements Interceptor {

    private final String mUserAgent;

    public UserAgentInterceptor(String userAgent) {
        Assertions.throwIfNull(userAgent);
        mUserAgent = userAgent;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any User-Agent already set rather than adding a second one.
        return chain.proceed(chain.request().newBuilder().header("User-Agent", mUserAgent).build());
    }

}
