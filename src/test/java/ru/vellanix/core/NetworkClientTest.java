/*
 * Tests the OkHttp client from NetworkClientFactory against a MockWebServer started before each
 * test and shut down after. The client carries HttpDateInterceptor in one list, and the user agent
 * and retry interceptors in another; tests queue responses and then count or inspect the requests
 * the server got. The Date test changes the shared ServerTimeProvider singleton and sets it back
 * to the current time at its end.
 */
package ru.vellanix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.CookieManager;
import java.util.Collections;
import java.util.Date;

import org.robolectric.RuntimeEnvironment;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.vellanix.core.network.NetworkClientFactory;
import ru.vellanix.core.network.interceptors.HttpDateInterceptor;
import ru.vellanix.core.network.interceptors.UserAgentInterceptor;
import ru.vellanix.core.network.interceptors.retry.DefaultRetryPolicy;
import ru.vellanix.core.network.interceptors.retry.RetryInterceptor;
import ru.vellanix.core.time.ServerTimeProvider;

/** The network client's core parts: its interceptors. */
@RunWith(RobolectricTestRunner.class)
public class NetworkClientTest {

    private final MockWebServer mServer = new MockWebServer();
    private OkHttpClient mClient;

    @Before
    public void setUp() throws IOException {
        mServer.start();
        // The date interceptor feeds the ServerTimeProvider singleton, the same instance the Date
        // test reads afterwards.
        mClient = NetworkClientFactory.create(RuntimeEnvironment.getApplication(), new CookieManager(),
                Collections.singletonList(new HttpDateInterceptor(ServerTimeProvider.getInstance())),
                java.util.Arrays.asList(new UserAgentInterceptor("Agent/1"), new RetryInterceptor(new DefaultRetryPolicy())));
    }

    @After
    public void tearDown() throws IOException {
        mServer.shutdown();
    }

    private Response get() throws IOException {
        return mClient.newCall(new Request.Builder().url(mServer.url("/")).build()).execute();
    }

    @Test
    public void setsUserAgentAndRetriesServerErrors() throws Exception {
        mServer.enqueue(new MockResponse().setResponseCode(503));
        // Responses are served in queue order: the 503 comes first, and only a retry can reach the
        // "ok" body.
        mServer.enqueue(new MockResponse().setBody("ok"));
        try (Response response = get()) {
            assertEquals("ok", response.body().string());
        }
        // Two requests mean exactly one retry after the 503.
        assertEquals(2, mServer.getRequestCount());
        // takeRequest returns the first request received, so the header was already set before any
        // retry.
        assertEquals("Agent/1", mServer.takeRequest().getHeader("User-Agent"));
    }

    @Test
    public void clientErrorsAreNotRetried() throws Exception {
        mServer.enqueue(new MockResponse().setResponseCode(404));
        try (Response response = get()) {
            assertEquals(404, response.code());
        }
        // A 404 is returned to the caller after a single request, with no retry.
        assertEquals(1, mServer.getRequestCount());
    }

    @Test
    public void serverDateMovesTheClock() throws Exception {
        // One hour ahead of the local clock, far more than the tolerance checked below.
        final long inAnHour = System.currentTimeMillis() + 3_600_000;
        mServer.enqueue(new MockResponse().addHeader("Date", okhttp3.internal.http.HttpDate.format(new Date(inAnHour))).setBody("ok"));
        get().close();
        final long drift = ServerTimeProvider.getInstance().getTimeMs() - inAnHour;
        // Five seconds covers the header's whole-second precision and the time the call takes.
        assertTrue("drift " + drift, Math.abs(drift) < 5_000);
        // Puts the shared clock back to now, so later tests do not see it an hour ahead.
        ServerTimeProvider.getInstance().onServerDate(new Date());
    }

}
