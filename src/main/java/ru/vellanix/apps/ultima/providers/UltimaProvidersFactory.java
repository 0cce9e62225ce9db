/*
 * A process-wide singleton that holds lazily built providers. Each getter is synchronized on the
 * instance, builds its provider on the first call and returns the same object afterwards. The
 * iTunes and radio providers share one OkHttpClient. The art manager uses the shared iTunes
 * provider, and favourites use the time provider. The time provider is not cached here but comes
 * from the ServerTimeProvider singleton.
 */
package ru.vellanix.apps.ultima.providers;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Locale;

import okhttp3.OkHttpClient;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.network.UltimaHttpClientFactory;
import ru.vellanix.apps.ultima.providers.art.ArtManager;
import ru.vellanix.apps.ultima.providers.art.ArtProvider;
import ru.vellanix.apps.ultima.providers.art.ITunesClient;
import ru.vellanix.apps.ultima.providers.art.UltimaArtManager;
import ru.vellanix.apps.ultima.providers.favorites.FavouritesProvider;
import ru.vellanix.apps.ultima.providers.favorites.FavouritesRepository;
import ru.vellanix.apps.ultima.providers.itunes.ItunesProvider;
import ru.vellanix.apps.ultima.providers.itunes.UltimaItunesProvider;
import ru.vellanix.core.time.ServerTimeProvider;
import ru.vellanix.core.time.TimeProvider;
import ru.vellanix.core.util.Assertions;

/**
 * One set of providers per process, made when first asked for and kept on the application
 * context.
 */
public final class UltimaProvidersFactory implements ProvidersFactory {

    /**
     * Guarded by the class lock, because getInstance is static synchronized.
     */
    private static UltimaProvidersFactory sInstance;

    /**
     * This is always the application context, so the singleton never keeps an activity alive.
     */
    private final Context mContext;
    private OkHttpClient mHttpClient;
    private ArtManager mArtManager;
    private FavouritesProvider mFavouritesProvider;
    private ItunesProvider mItunesProvider;
    private RadioPlaylistProvider mRadioPlaylistProvider;

    private UltimaProvidersFactory(Context context) {
        mContext = context;
    }

    /**
     * Only the first caller's context is used; contexts passed later are only null-checked.
     */
    public static synchronized ProvidersFactory getInstance(@NonNull Context context) {
        Assertions.throwIfNull(context);
        if (sInstance == null) {
            sInstance = new UltimaProvidersFactory(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Other synchronized getters call this while already holding the same monitor. That works
     * because Java monitors are reentrant.
     */
    private synchronized OkHttpClient getHttpClient() {
        if (mHttpClient == null) {
            mHttpClient = UltimaHttpClientFactory.createHttpClient(mContext);
        }
        return mHttpClient;
    }

    /**
     * Art is asked for at the smaller side of the screen.
     */
    @Override
    public synchronized ArtManager getArtManager() {
        // There is a single art source. For a 1080 x 2340 screen the art size is 1080.
        if (mArtManager == null) {
            final DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            // This goes through getItunesProvider, so the art manager and other users share one
            // iTunes provider.
            final ArtProvider iTunesClient = new ITunesClient(getItunesProvider());
            mArtManager = new UltimaArtManager(Collections.singletonList(iTunesClient),
                    Math.min(metrics.widthPixels, metrics.heightPixels));
        }
        return mArtManager;
    }

    @Override
    public synchronized FavouritesProvider getFavouritesProvider() {
        if (mFavouritesProvider == null) {
            mFavouritesProvider = new FavouritesRepository(mContext, getTimeProvider());
        }
        return mFavouritesProvider;
    }

    @Override
    public synchronized ItunesProvider getItunesProvider() {
        if (mItunesProvider == null) {
            // The locale is passed as a method reference rather than a value, so the provider can
            // read the default locale when it uses it.
            mItunesProvider = new UltimaItunesProvider(getHttpClient(), Locale::getDefault);
        }
        return mItunesProvider;
    }

    @Override
    public synchronized RadioPlaylistProvider getRadioPlaylistProvider() {
        if (mRadioPlaylistProvider == null) {
            // The base URL comes from a string resource. It must end in '/', because Retrofit
            // rejects a base URL that does not.
            mRadioPlaylistProvider = new RadioApiPlaylistProvider(getHttpClient(),
                    mContext.getString(R.string.RADIO_API_URL));
        }
        return mRadioPlaylistProvider;
    }

    @Override
    public TimeProvider getTimeProvider() {
        // This getter is not synchronized, since it touches no field here.
        return ServerTimeProvider.getInstance();
    }

}
