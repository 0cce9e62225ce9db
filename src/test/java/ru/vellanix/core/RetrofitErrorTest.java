/*
 * Builds a Retrofit client against MockWebServer whose call adapter is RxErrorCallAdapterFactory
 * wrapped around RxJava2CallAdapterFactory. Its parser turns each HTTP error into a StatusError
 * that carries the status code. One test shows that a 418 reply comes out as StatusError while the
 * next, successful reply passes through as its parsed body. The other shows that a connection
 * failure stays an IOException.
 */
package ru.vellanix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.reactivex.Single;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

import ru.vellanix.core.util.retrofit.RxErrorCallAdapterFactory;

/** RxCallAdapterWrapper (through its factory) turns HTTP errors into the parser's errors. */
public class RetrofitErrorTest {

    interface Api {
        @GET("value")
        Single<String> value();
    }

    /**
     * Holds the status so the test can check that the parser was handed the failed response's
     * code.
     */
    static final class StatusError extends RuntimeException {
        final int status;

        StatusError(int status) {
            this.status = status;
        }
    }

    private static Api api(MockWebServer server) {
        // The parser builds a StatusError from e.code(); the network test below checks that
        // failures without an HTTP response are not turned into one.
        return new Retrofit.Builder().baseUrl(server.url("/"))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxErrorCallAdapterFactory.create(RxJava2CallAdapterFactory.create(),
                        e -> new StatusError(e.code())))
                .build().create(Api.class);
    }

    @Test
    public void httpErrorBecomesParsedErrorAndSuccessPasses() throws Exception {
        final MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(418));
        // The body is a quoted JSON string, so the Gson converter yields the plain text fine.
        server.enqueue(new MockResponse().setBody("\"fine\""));
        server.start();
        try {
            final Api api = api(server);
            // await() blocks until the Single ends, and the single error is the parser's
            // replacement for the 418 response.
            final Throwable error = api.value().test().await().errors().get(0);
            assertEquals(418, ((StatusError) error).status);
            api.value().test().await().assertValue("fine");
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void networkErrorPassesThrough() throws Exception {
        final MockWebServer server = new MockWebServer();
        server.start();
        final Api api = api(server);
        // With the server shut down before the call, nothing listens on the port, so the request
        // fails with a connection error instead of an HTTP status.
        server.shutdown();
        final Throwable error = api.value().test().await().errors().get(0);
        assertTrue(error.toString(), error instanceof java.io.IOException);
    }

}
