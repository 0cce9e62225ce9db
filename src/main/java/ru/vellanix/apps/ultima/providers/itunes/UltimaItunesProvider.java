/*
 * Searches the iTunes API through a Retrofit interface that returns RxJava singles. search builds
 * a query key from the artist plus the album, or from the artist plus the title when there is no
 * album. It picks the album or song entity to match, and sends the country of the supplied locale.
 * An empty key returns an empty result at once, without a network call.
 */
package ru.vellanix.apps.ultima.providers.itunes;

import android.text.TextUtils;

import io.reactivex.Single;

import java.util.Locale;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.vellanix.apps.ultima.model.entity.itunes.ITunesItem;
import ru.vellanix.apps.ultima.model.entity.itunes.ITunesSearchResult;
import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.util.function.Supplier;

public final class UltimaItunesProvider implements ItunesProvider {

    private static final String DEFAULT_COUNTRY = "ru";
    private static final int COUNTRY_LEN = 2;

    private final ITunesApi mITunesApi;
    private final Supplier<Locale> mLocaleSupplier; // NotNull

    public UltimaItunesProvider(final OkHttpClient httpClient, final Supplier<Locale> localeSupplier) {
        Assertions.throwIfNull(httpClient, localeSupplier);
        mLocaleSupplier = localeSupplier;
        // Requests go through the caller's OkHttpClient, and responses are parsed with the
        // identity-named Gson from ItunesProviderUtils.
        mITunesApi = new Retrofit.Builder()
                .baseUrl("https://itunes.apple.com")
                .addConverterFactory(GsonConverterFactory.create(ItunesProviderUtils.createGson()))
                .client(httpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ITunesApi.class);
    }

    private static String createKey(final CharSequence artist, final CharSequence title, final CharSequence album) {
        if (!TextUtils.isEmpty(album)) {
            return ItunesProviderUtils.prepareQuery(artist, album);
        } else {
            return ItunesProviderUtils.prepareQuery(artist, title);
        }
    }

    /**
     * Falls back to "ru" when the supplier yields null or the locale's country is not exactly two
     * characters, as with the empty country of a language-only locale.
     */
    private String getCountry() {
        final Locale locale = mLocaleSupplier.get();
        if (locale != null) {
            final String country = locale.getCountry();
            if (country != null && country.length() == COUNTRY_LEN) {
                return country;
            }
        }
        return DEFAULT_COUNTRY;
    }

    @Override
    public Single<ITunesItem[]> search(String artist, String songTitle, String album) {
        final String country = getCountry();
        final boolean isAlbum = !TextUtils.isEmpty(album);
        final String key = createKey(artist, songTitle, album);
        // The key is empty when both parts are empty or the cleanup strips everything. For
        // example, artist "(live)" with no title reduces to "".
        if (TextUtils.isEmpty(key)) {
            return Single.just(new ITunesItem[0]);
        } else {
            final String entity = isAlbum ? "album" : "song";
            // The raw artist, title and album are passed alongside the cleaned key, and the
            // response is unwrapped to its item array.
            return mITunesApi.search(key, artist, songTitle, album, entity, country)
                    .map(ITunesSearchResult::getResults);
        }
    }
}
