/*
 * Dagger module that wires the favourites screen for one fragment. It keeps the fragment and its
 * view and builds the model, the presenter and their collaborators from them. Every binding except
 * the FragmentActivity one is marked @PerFragment; the activity is read from the fragment again
 * whenever it is requested. The injected Context is the application context of the fragment's
 * activity, and it feeds the shared provider factory for favourites, iTunes and time.
 */
package ru.vellanix.apps.ultima.screen.favourites;

import android.content.Context;
import android.content.res.Resources;
import android.util.LruCache;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import dagger.Module;
import dagger.Provides;

import ru.vellanix.apps.ultima.analytics.FavouritesAnalyticsHelper;
import ru.vellanix.apps.ultima.providers.UltimaProvidersFactory;
import ru.vellanix.apps.ultima.providers.art.ArtManager;
import ru.vellanix.apps.ultima.providers.art.ArtUri;
import ru.vellanix.apps.ultima.providers.favorites.FavouritesProvider;
import ru.vellanix.apps.ultima.providers.itunes.ItunesProvider;
import ru.vellanix.apps.ultima.providers.mediacontroller.FragmentMediaControllerProvider;
import ru.vellanix.apps.ultima.providers.mediacontroller.MediaControllerProvider;
import ru.vellanix.apps.ultima.router.MainRouter;
import ru.vellanix.apps.ultima.router.UltimaMainRouter;
import ru.vellanix.apps.ultima.screen.player.LiveSongProvider;
import ru.vellanix.core.time.TimeProvider;
import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.util.di.PerFragment;

@Module
final class FavouritesModule {

    private final Fragment mFragment;
    private final FavouritesContract.View mView;

    /**
     * Both arguments must be non-null; they are returned as-is by fragment() and view().
     */
    public FavouritesModule(Fragment favouritesFragment, FavouritesContract.View view) {
        Assertions.throwIfNull(favouritesFragment, view);
        mFragment = favouritesFragment;
        mView = view;
    }

    @Provides
    @PerFragment
    LiveSongProvider liveSongProvider(Context context) {
        Assertions.throwIfNull(context);
        return new LiveSongProvider(context);
    }

    @Provides
    @PerFragment
    MediaControllerProvider mediaControllerProvider(Fragment fragment) {
        Assertions.throwIfNull(fragment);
        return new FragmentMediaControllerProvider(fragment);
    }

    @Provides
    FragmentActivity activity(Fragment fragment) {
        Assertions.throwIfNull(fragment);
        return fragment.getActivity();
    }

    @Provides
    @PerFragment
    Context appContext() {
        // Calls fragment() directly rather than through injection, so the fragment must already be
        // attached to an activity when this runs.
        return fragment().getActivity().getApplicationContext();
    }

    @Provides
    @PerFragment
    ArtManager artManager() {
        // Unlike the other provider lookups, this one uses the fragment's own context rather than
        // the injected application context.
        return UltimaProvidersFactory.getInstance(fragment().getContext()).getArtManager();
    }

    @Provides
    @PerFragment
    FavouritesAnalyticsHelper favouritesAnalyticsHelper() {
        return new FavouritesAnalyticsHelper();
    }

    @Provides
    @PerFragment
    FavouritesItemFactory favouritesItemFactory(Resources resources, ArtManager artManager, TimeProvider timeProvider) {
        Assertions.throwIfNull(resources, artManager, timeProvider);
        // A fresh cache for each factory. LruCache counts entries unless sizeOf is overridden, so
        // it holds up to 200 art uris.
        LruCache<Long, ArtUri> imageCache = new LruCache<>(200);
        return new FavouritesItemFactory(resources, artManager, timeProvider, imageCache);
    }

    @Provides
    @PerFragment
    FavouritesProvider favouritesProvider(Context context) {
        Assertions.throwIfNull(context);
        return UltimaProvidersFactory.getInstance(context).getFavouritesProvider();
    }

    @Provides
    @PerFragment
    Fragment fragment() {
        return mFragment;
    }

    @Provides
    @PerFragment
    ItunesProvider itunesProvider(Context context) {
        Assertions.throwIfNull(context);
        return UltimaProvidersFactory.getInstance(context).getItunesProvider();
    }

    @Provides
    @PerFragment
    FavouritesContract.Model model(MediaControllerProvider mediaControllerProvider, FavouritesItemFactory favouritesItemFactory, LiveSongProvider liveSongProvider, ArtManager artManager, ItunesProvider itunesProvider, FavouritesProvider favouritesProvider, FavouritesAnalyticsHelper favouritesAnalyticsHelper) {
        Assertions.throwIfNull(mediaControllerProvider, favouritesItemFactory, liveSongProvider, artManager, itunesProvider);
        Assertions.throwIfNull(favouritesProvider, favouritesAnalyticsHelper);
        // The constructor takes the live song provider second, in a different order from this
        // method's parameters.
        return new FavouritesModel(mediaControllerProvider, liveSongProvider, favouritesItemFactory, artManager, itunesProvider, favouritesProvider, favouritesAnalyticsHelper);
    }

    @Provides
    @PerFragment
    FavouritesContract.Presenter presenter(FavouritesContract.View view, FavouritesContract.Model model, MainRouter router) {
        Assertions.throwIfNull(view, model, router);
        return new FavouritesPresenter(view, model, router);
    }

    @Provides
    @PerFragment
    Resources resources(Context context) {
        return context.getResources();
    }

    @Provides
    @PerFragment
    MainRouter router(FragmentActivity activity) {
        Assertions.throwIfNull(activity);
        return UltimaMainRouter.getInstance(activity);
    }

    @Provides
    @PerFragment
    TimeProvider timeProvider(Context context) {
        Assertions.throwIfNull(context);
        return UltimaProvidersFactory.getInstance(context).getTimeProvider();
    }

    @Provides
    @PerFragment
    FavouritesContract.View view() {
        return mView;
    }

}
