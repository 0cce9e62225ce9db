/*
 * Dagger module that wires the player screen for one fragment, holding the fragment and view it is
 * given and supplying everything PlayerPresenter and PlayerModel need. Context-based provisions
 * take the application context, which appContext reaches through the held fragment's activity.
 * Several dependencies come from the shared UltimaProvidersFactory or UltimaMainRouter instances,
 * while the rest are constructed here. The model is assembled from media controller, playlist,
 * live song, art, iTunes, favourites and analytics pieces, and the presenter combines the view,
 * model, router and shared-text provider. Every provision except activity carries the PerFragment
 * scope.
 */
package ru.vellanix.apps.ultima.screen.player;

import android.content.Context;
import android.content.res.Resources;
import android.util.LruCache;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.drawee.backends.pipeline.Fresco;

import dagger.Provides;

import ru.vellanix.apps.ultima.analytics.FavouritesAnalyticsHelper;
import ru.vellanix.apps.ultima.providers.RadioPlaylistProvider;
import ru.vellanix.apps.ultima.providers.UltimaProvidersFactory;
import ru.vellanix.apps.ultima.providers.art.ArtManager;
import ru.vellanix.apps.ultima.providers.art.ArtUri;
import ru.vellanix.apps.ultima.providers.favorites.FavouritesProvider;
import ru.vellanix.apps.ultima.providers.itunes.ItunesProvider;
import ru.vellanix.apps.ultima.providers.mediacontroller.FragmentMediaControllerProvider;
import ru.vellanix.apps.ultima.providers.mediacontroller.MediaControllerProvider;
import ru.vellanix.apps.ultima.providers.sharedtext.SharedTextProvider;
import ru.vellanix.apps.ultima.providers.sharedtext.UltimaSharedTextProvider;
import ru.vellanix.apps.ultima.router.MainRouter;
import ru.vellanix.apps.ultima.router.UltimaMainRouter;
import ru.vellanix.apps.ultima.screen.player.colorscheme.ColorSchemeFactory;
import ru.vellanix.apps.ultima.screen.player.colorscheme.UltimaColorSchemeFactory;
import ru.vellanix.apps.ultima.screen.playlist.PlaylistItemFactory;
import ru.vellanix.apps.ultima.utils.FrescoImageHelper;
import ru.vellanix.core.time.TimeProvider;
import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.util.di.PerFragment;

@dagger.Module
final class PlayerModule {

    /**
     * Fragment returned by fragment(); appContext and artManager reach the activity and context
     * through it, so it must be attached when those are first requested.
     */
    private final Fragment mFragment;
    /**
     * View returned by view() and handed to the presenter.
     */
    private final PlayerContract.View mView;

    public PlayerModule(final Fragment fragment, final PlayerContract.View view) {
        // Both arguments are checked here, so a missing fragment or view fails when the module is
        // created rather than when a provision is first requested.
        Assertions.throwIfNull(fragment, view);
        mFragment = fragment;
        mView = view;
    }

    @PerFragment
    @Provides
    MediaControllerProvider mediaControllerProvider(final Fragment fragment) {
        Assertions.throwIfNull(fragment);
        // The fragment arrives through the fragment() provision, so it is the same fragment this
        // module holds.
        return new FragmentMediaControllerProvider(fragment);
    }

    @PerFragment
    @Provides
    LiveSongProvider liveSongProvider(final Context context) {
        Assertions.throwIfNull(context);
        // Built from the injected application context, not from the activity.
        return new LiveSongProvider(context);
    }

    @PerFragment
    @Provides
    Fragment fragment() {
        return mFragment;
    }

    @Provides
    FragmentActivity activity(final Fragment fragment) {
        Assertions.throwIfNull(fragment);
        return fragment.getActivity();
    }

    @PerFragment
    @Provides
    Context appContext() {
        // Calls fragment() directly instead of taking an injected Fragment; getActivity is null
        // when the fragment is not attached, so this line would throw NullPointerException on
        // first request in that state.
        return fragment().getActivity().getApplicationContext();
    }

    @PerFragment
    @Provides
    ArtManager artManager() {
        // Looks up the shared factory with the fragment's own context, while the other factory
        // lookups take the injected application context.
        return UltimaProvidersFactory.getInstance(fragment().getContext()).getArtManager();
    }

    @PerFragment
    @Provides
    ColorSchemeFactory colorSchemeFactory() {
        return new UltimaColorSchemeFactory();
    }

    @PerFragment
    @Provides
    ColorizationHelper colorizationHelper(final FrescoImageHelper imageHelper,
                                          final ColorSchemeFactory colorSchemeFactory) {
        Assertions.throwIfNull(imageHelper, colorSchemeFactory);
        return new ColorizationHelper(imageHelper, colorSchemeFactory);
    }

    @PerFragment
    @Provides
    FavouritesProvider favouritesProvider(final Context context) {
        Assertions.throwIfNull(context);
        return UltimaProvidersFactory.getInstance(context).getFavouritesProvider();
    }

    @PerFragment
    @Provides
    FrescoImageHelper frescoImageHelper() {
        // Fresco.getImagePipeline throws if Fresco has not been initialised before this provision
        // is first requested.
        return new FrescoImageHelper(Fresco.getImagePipeline());
    }

    @PerFragment
    @Provides
    ItunesProvider itunesProvider(final Context context) {
        Assertions.throwIfNull(context);
        return UltimaProvidersFactory.getInstance(context).getItunesProvider();
    }

    @PerFragment
    @Provides
    FavouritesAnalyticsHelper favouritesAnalyticsHelper() {
        return new FavouritesAnalyticsHelper();
    }

    @PerFragment
    @Provides
    PlayerContract.Model model(final MediaControllerProvider mediaControllerProvider,
                  final RadioPlaylistProvider radioPlaylistProvider, final PlaylistItemFactory itemFactory,
                  final LiveSongProvider liveSongProvider, final ArtManager artManager,
                  final ItunesProvider itunesProvider, final FavouritesProvider favouritesProvider,
                  final FavouritesAnalyticsHelper favouritesAnalyticsHelper) {
        // All eight arguments are checked across this call and the next before the model is built.
        Assertions.throwIfNull(mediaControllerProvider, radioPlaylistProvider, itemFactory, liveSongProvider,
                artManager);
        Assertions.throwIfNull(itunesProvider, favouritesProvider, favouritesAnalyticsHelper);
        // The constructor takes liveSongProvider before itemFactory, the reverse of this method's
        // parameter order.
        return new PlayerModel(mediaControllerProvider, radioPlaylistProvider, liveSongProvider, itemFactory, artManager,
                itunesProvider, favouritesProvider, favouritesAnalyticsHelper);
    }

    @PerFragment
    @Provides
    PlaylistItemFactory playlistItemFactory(final Resources resources, final ArtManager artManager,
                                            final TimeProvider timeProvider) {
        Assertions.throwIfNull(resources, artManager, timeProvider);
        // Art URIs keyed by long id, capped at 200 entries; with the default sizeOf of 1 per
        // entry, adding a 201st entry evicts the least recently used one. Each PlaylistItemFactory
        // built here gets its own new cache.
        LruCache<Long, ArtUri> artUrisCache = new LruCache<>(200);
        return new PlaylistItemFactory(resources, artManager, timeProvider, artUrisCache);
    }

    @PerFragment
    @Provides
    PlayerContract.Presenter presenter(final PlayerContract.View view, final PlayerContract.Model model,
                            final MainRouter router, final SharedTextProvider sharedTextProvider) {
        Assertions.throwIfNull(view, model, router);
        return new PlayerPresenter(view, model, router, sharedTextProvider);
    }

    @PerFragment
    @Provides
    RadioPlaylistProvider radioPlaylistProvider(final Context context) {
        Assertions.throwIfNull(context);
        return UltimaProvidersFactory.getInstance(context).getRadioPlaylistProvider();
    }

    @PerFragment
    @Provides
    Resources resources(final Context context) {
        return context.getResources();
    }

    @PerFragment
    @Provides
    MainRouter router(final FragmentActivity activity) {
        Assertions.throwIfNull(activity);
        // The router comes from UltimaMainRouter.getInstance with the activity resolved through
        // activity().
        return UltimaMainRouter.getInstance(activity);
    }

    @PerFragment
    @Provides
    SharedTextProvider sharedTextProvider(final Context context) {
        Assertions.throwIfNull(context);
        return new UltimaSharedTextProvider(context);
    }

    @PerFragment
    @Provides
    TimeProvider timeProvider(final Context context) {
        Assertions.throwIfNull(context);
        return UltimaProvidersFactory.getInstance(context).getTimeProvider();
    }

    @PerFragment
    @Provides
    PlayerContract.View view() {
        // The same view passed to the constructor, so the presenter talks to the view that created
        // this module.
        return mView;
    }
}
