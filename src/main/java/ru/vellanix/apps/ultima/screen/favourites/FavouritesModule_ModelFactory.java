/*
 * Assembles the favourites screen's FavouritesContract.Model from seven collaborators: media
 * controller provider, item factory, live song provider, art manager, iTunes provider, favourites
 * provider and analytics helper. Each collaborator is held as a Provider, resolved only when get()
 * runs, and then passed by position to FavouritesModule.model. This package also holds a factory
 * for each of these types. The static proxy takes values that are already resolved, so callers can
 * bypass the Provider layer.
 */
package ru.vellanix.apps.ultima.screen.favourites;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.vellanix.apps.ultima.analytics.FavouritesAnalyticsHelper;
import ru.vellanix.apps.ultima.providers.art.ArtManager;
import ru.vellanix.apps.ultima.providers.favorites.FavouritesProvider;
import ru.vellanix.apps.ultima.providers.itunes.ItunesProvider;
import ru.vellanix.apps.ultima.providers.mediacontroller.MediaControllerProvider;
import ru.vellanix.apps.ultima.screen.player.LiveSongProvider;

public final class FavouritesModule_ModelFactory implements Factory<FavouritesContract.Model> {
  private final FavouritesModule module;

  /**
   * The seven Provider fields follow the same order as the model method's parameters, and get()
   * reads them in that order.
   */
  private final Provider<MediaControllerProvider> mediaControllerProvider;

  private final Provider<FavouritesItemFactory> favouritesItemFactoryProvider;

  private final Provider<LiveSongProvider> liveSongProvider;

  private final Provider<ArtManager> artManagerProvider;

  private final Provider<ItunesProvider> itunesProvider;

  private final Provider<FavouritesProvider> favouritesProvider;

  private final Provider<FavouritesAnalyticsHelper> favouritesAnalyticsHelperProvider;

  public FavouritesModule_ModelFactory(FavouritesModule module,
      Provider<MediaControllerProvider> mediaControllerProvider,
      Provider<FavouritesItemFactory> favouritesItemFactoryProvider,
      Provider<LiveSongProvider> liveSongProvider, Provider<ArtManager> artManagerProvider,
      Provider<ItunesProvider> itunesProvider, Provider<FavouritesProvider> favouritesProvider,
      Provider<FavouritesAnalyticsHelper> favouritesAnalyticsHelperProvider) {
    this.module = module;
    this.mediaControllerProvider = mediaControllerProvider;
    this.favouritesItemFactoryProvider = favouritesItemFactoryProvider;
    this.liveSongProvider = liveSongProvider;
    this.artManagerProvider = artManagerProvider;
    this.itunesProvider = itunesProvider;
    this.favouritesProvider = favouritesProvider;
    this.favouritesAnalyticsHelperProvider = favouritesAnalyticsHelperProvider;
  }

  @Override
  public FavouritesContract.Model get() {
    // Arguments are evaluated left to right, so the media controller provider is resolved first
    // and the analytics helper last. If any provider throws, the later ones are not asked and the
    // model method is not called.
    return proxyModel(module, mediaControllerProvider.get(), favouritesItemFactoryProvider.get(), liveSongProvider.get(), artManagerProvider.get(), itunesProvider.get(), favouritesProvider.get(), favouritesAnalyticsHelperProvider.get());
  }

  public static FavouritesModule_ModelFactory create(FavouritesModule module,
      Provider<MediaControllerProvider> mediaControllerProvider,
      Provider<FavouritesItemFactory> favouritesItemFactoryProvider,
      Provider<LiveSongProvider> liveSongProvider, Provider<ArtManager> artManagerProvider,
      Provider<ItunesProvider> itunesProvider, Provider<FavouritesProvider> favouritesProvider,
      Provider<FavouritesAnalyticsHelper> favouritesAnalyticsHelperProvider) {
    // create takes the same providers as the constructor and only builds a new instance; it
    // resolves none of them.
    return new FavouritesModule_ModelFactory(module, mediaControllerProvider, favouritesItemFactoryProvider, liveSongProvider, artManagerProvider, itunesProvider, favouritesProvider, favouritesAnalyticsHelperProvider);
  }

  /**
   * Parameters pass straight through, by position, to FavouritesModule.model. Only the returned
   * Model is null-checked, not the inputs.
   */
  public static FavouritesContract.Model proxyModel(FavouritesModule instance,
      MediaControllerProvider mediaControllerProvider,
      FavouritesItemFactory favouritesItemFactory, LiveSongProvider liveSongProvider,
      ArtManager artManager, ItunesProvider itunesProvider, FavouritesProvider favouritesProvider,
      FavouritesAnalyticsHelper favouritesAnalyticsHelper) {
    return Preconditions.checkNotNull(instance.model(mediaControllerProvider, favouritesItemFactory, liveSongProvider, artManager, itunesProvider, favouritesProvider, favouritesAnalyticsHelper), "Cannot return null from a non-@Nullable @Provides method");
  }
}
