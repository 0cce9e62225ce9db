/*
 * Tests the radio playlist client, the iTunes album-art lookup and the favourites repository, each
 * against a local MockWebServer or the Robolectric application. The server is started before each
 * test and shut down after it. Responses are queued in the order the code under test requests
 * them, so each test's enqueue order must match its call order. The art tests route every HTTP
 * request to the mock server through an interceptor. The favourites test drives the repository
 * with a counting clock so that insertion order is deterministic.
 */
package ru.vellanix.apps.ultima.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;
import ru.vellanix.apps.ultima.model.entity.radiotoolkit.Song;
import ru.vellanix.apps.ultima.network.UltimaHttpClientFactory;
import ru.vellanix.apps.ultima.providers.art.ArtManager;
import ru.vellanix.apps.ultima.providers.art.ArtUri;
import ru.vellanix.apps.ultima.providers.art.ITunesClient;
import ru.vellanix.apps.ultima.providers.art.UltimaArtManager;
import ru.vellanix.apps.ultima.providers.favorites.FavouritesRepository;
import ru.vellanix.apps.ultima.providers.itunes.UltimaItunesProvider;

/** The playlist client, the art lookup, the favourites store and the client's User-Agent. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    /**
     * Two entries: the first has the higher playedSongId and the later timestamp. The tests
     * therefore expect it first in the list and as the current item.
     */
    private static final String PLAYLIST = "[{\"playedSongId\": 18, \"timestamp\": \"2026-12-12T20:44:00Z\","
            + " \"song\": {\"artist\": \"B\", \"title\": \"Second\"}},"
            + " {\"playedSongId\": 17, \"timestamp\": \"2026-12-12T20:41:00Z\","
            + " \"song\": {\"artist\": \"A\", \"title\": \"First\"}}]";

    private final MockWebServer mServer = new MockWebServer();
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        mServer.start();
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    private RadioPlaylistProvider playlist() {
        // The base URL is the mock server's root, so the provider's requests hit the queued
        // responses.
        return new RadioApiPlaylistProvider(UltimaHttpClientFactory.createHttpClient(mApp), mServer.url("/").toString());
    }

    @Test
    public void playlistIsReadNewestFirstWithTheAppsUserAgent() throws Exception {
        mServer.enqueue(new MockResponse().setBody(PLAYLIST));
        // Two responses are queued because currentItem and updateLastItems each issue one request.
        mServer.enqueue(new MockResponse().setBody(PLAYLIST));
        final RadioPlaylistProvider provider = playlist();

        final RadioPlaylistItem current = provider.currentItem().blockingGet();
        assertEquals(18, current.getPlayedSongId());
        assertEquals(new Song("B", "Second"), current.getSong());
        // The expected millisecond value is the epoch time of the first entry's timestamp, which
        // checks that the trailing Z is read as UTC.
        assertEquals(1797108240000L, current.getTimestamp().getTime());
        final RecordedRequest request = mServer.takeRequest();
        assertEquals("/playlist", request.getPath());
        // The header comes from the factory-built client, so every request made through it carries
        // the app's User-Agent.
        assertEquals("Ultima/Android 2.2.8", request.getHeader("User-Agent"));

        // lastItems is only asserted after updateLastItems completes, and that call consumes the
        // second queued response.
        provider.updateLastItems().blockingAwait();
        final List<RadioPlaylistItem> items = provider.lastItems().blockingFirst();
        // Order is checked by id: 18 before 17, as in the response.
        assertEquals(Arrays.asList(18L, 17L), Arrays.asList(items.get(0).getPlayedSongId(), items.get(1).getPlayedSongId()));
    }

    @Test
    public void emptyPlaylistHasNoCurrentItemAndErrorsCarryTheStatus() {
        mServer.enqueue(new MockResponse().setBody("[]"));
        // Queue order matters: the first currentItem call gets the empty array, the second gets
        // the 404.
        mServer.enqueue(new MockResponse().setResponseCode(404));
        final RadioPlaylistProvider provider = playlist();
        // An empty array yields a Maybe that completes with no value rather than failing.
        provider.currentItem().test().assertNoValues().assertComplete();
        final Throwable error = provider.currentItem().test().errors().get(0);
        // The failure is expected to be a RadioApiException carrying the HTTP status code.
        assertEquals(404, ((RadioApiException) error).getStatus());
    }

    /** The iTunes provider's fixed host is answered by the mock server. */
    private ArtManager artManager() {
        final HttpUrl mock = mServer.url("/");
        // The interceptor keeps path and query but rewrites scheme, host and port to the mock
        // server's. This lets the test inspect the real query parameters.
        final OkHttpClient client = UltimaHttpClientFactory.createHttpClient(mApp).newBuilder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().url(chain.request().url().newBuilder()
                        .scheme("http").host(mock.host()).port(mock.port()).build()).build()))
                .build();
        // The locale supplier decides the country parameter asserted as "US" below.
        return new UltimaArtManager(Collections.singletonList(new ITunesClient(
                new UltimaItunesProvider(client, () -> Locale.US))), 600);
    }

    @Test
    public void artIsFoundSizedClampedAndCached() throws Exception {
        // The first result has no artworkUrl100, so the expected URL comes from the second result.
        mServer.enqueue(new MockResponse().setBody("{\"resultCount\": 2, \"results\": ["
                + "{\"artistName\": \"Artist\", \"trackName\": \"No art\"},"
                + "{\"artistName\": \"Artist\", \"trackName\": \"Song\","
                + " \"artworkUrl100\": \"https://itunes.apple.com/art/7/100x100bb.png\"}]}"));
        final ArtManager manager = artManager();

        // The parenthesised "(Live)" is expected to be dropped from the search term, as asserted
        // below.
        final ArtUri uri = manager.getAlbumArtUri("Artist", "Song (Live)", null).blockingGet();
        // The size replaces the "100x100bb" segment: 600 gives "600x600". A request for 4096 is
        // clamped to 2048, and 0 is raised to 1.
        assertEquals("https://itunes.apple.com/art/7/600x600.png", uri.getUri(600).toString());
        assertEquals("https://itunes.apple.com/art/7/2048x2048.png", uri.getUri(4096).toString());
        assertEquals("https://itunes.apple.com/art/7/1x1.png", uri.getUri(0).toString());
        final HttpUrl asked = mServer.takeRequest().getRequestUrl();
        assertEquals("Artist Song", asked.queryParameter("term"));
        assertEquals("song", asked.queryParameter("entity"));
        assertEquals("US", asked.queryParameter("country"));

        // A repeat lookup returns an equal ArtUri while the server's request count stays at one,
        // so the answer comes from a cache.
        assertEquals(uri, manager.getAlbumArtUri("Artist", "Song (Live)", null).blockingGet());
        assertEquals(1, mServer.getRequestCount());
    }

    @Test
    public void noResultsGiveNoArt() {
        mServer.enqueue(new MockResponse().setBody("{\"resultCount\": 0, \"results\": []}"));
        // awaitCount returns once the Maybe terminates; zero results must complete without a
        // value.
        artManager().getAlbumArtUri("Nobody", "Nothing", "Album").test().awaitCount(1).assertNoValues().assertComplete();
    }

    @Test
    public void favouritesAreKeptNewestFirstAndRemoved() {
        // Each timestamp request gives 1001, then 1002, so the second item is strictly newer than
        // the first.
        final AtomicLong clock = new AtomicLong(1000);
        final FavouritesRepository repository = new FavouritesRepository(mApp, clock::incrementAndGet);
        final RadioPlaylistItem first = new RadioPlaylistItem(1, new Date(10_000), new Song("A", "One"));
        final RadioPlaylistItem second = new RadioPlaylistItem(2, new Date(20_000), new Song("B", "Two"));

        repository.addItem(first).subscribeOn(Schedulers.io()).blockingAwait();
        repository.addItem(second).subscribeOn(Schedulers.io()).blockingAwait();
        // Newest first: second precedes first.
        assertEquals(Arrays.asList(second, first), repository.items().subscribeOn(Schedulers.io()).blockingFirst());

        repository.removeItem(second).subscribeOn(Schedulers.io()).blockingAwait();
        assertEquals(Collections.singletonList(first), repository.items().subscribeOn(Schedulers.io()).blockingFirst());
        // Completable.blockingGet returns the error instead of throwing it; removing an absent
        // item must fail with NoSuchElementException.
        final Throwable error = repository.removeItem(second).subscribeOn(Schedulers.io()).blockingGet();
        assertTrue(String.valueOf(error), error instanceof NoSuchElementException);
        repository.close();
    }

}
