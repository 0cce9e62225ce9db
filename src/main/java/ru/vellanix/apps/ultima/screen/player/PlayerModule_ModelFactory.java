/*
 * Supplies PlayerContract.Model to Dagger by passing eight dependencies to PlayerModule.model. The
 * instance path, get(), pulls each dependency from its Provider at call time, in the order the
 * module method takes them. The static proxyModel path lets a caller hand in objects it already
 * holds. Both paths turn a null result from the module into a NullPointerException with the same
 * message, so a module that returns null fails here and not later in the presenter. Nothing is
 * cached, so each get() asks the module again.
 */
package ru.vellanix.apps.ultima.screen.player;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.vellanix.apps.ultima.analytics.FavouritesAnalyticsHelper;
import ru.vellanix.apps.ultima.providers.RadioPlaylistProvider;
import ru.vellanix.apps.ultima.providers.art.ArtManager;
import ru.vellanix.apps.ultima.providers.favorites.FavouritesProvider;
import ru.vellanix.apps.ultima.providers.itunes.ItunesProvider;
import ru.vellanix.apps.ultima.providers.mediacontroller.MediaControllerProvider;
import ru.vellanix.apps.ultima.screen.playlist.PlaylistItemFactory;

/**
 * Holds the module and one Provider for each parameter of PlayerModule.model; the field order
 * matches the argument order used in get().
 */
public final class PlayerModule_ModelFactory implements Factory<PlayerContract.Model> {
  private final PlayerModule module;

  private final Provider<MediaControllerProvider> mediaControllerProvider;

  private final Provider<RadioPlaylistProvider> radioPlaylistProvider;

  private final Provider<PlaylistItemFactory> playlistItemFactoryProvider;

  private final Provider<LiveSongProvider> liveSongProvider;

  private final Provider<ArtManager> artManagerProvider;

  private final Provider<ItunesProvider> itunesProvider;

  private final Provider<FavouritesProvider> favouritesProvider;

  private final Provider<FavouritesAnalyticsHelper> favouritesAnalyticsHelperProvider;

  /**
   * Only stores the providers and does not call them, so building the factory creates no
   * dependency; they are resolved only when get() runs.
   */
  public PlayerModule_ModelFactory(
      PlayerModule module,
      Provider<MediaControllerProvider> mediaControllerProvider,
      Provider<RadioPlaylistProvider> radioPlaylistProvider,
      Provider<PlaylistItemFactory> playlistItemFactoryProvider,
      Provider<LiveSongProvider> liveSongProvider,
      Provider<ArtManager> artManagerProvider,
      Provider<ItunesProvider> itunesProvider,
      Provider<FavouritesProvider> favouritesProvider,
      Provider<FavouritesAnalyticsHelper> favouritesAnalyticsHelperProvider) {
    this.module = module;
    this.mediaControllerProvider = mediaControllerProvider;
    this.radioPlaylistProvider = radioPlaylistProvider;
    this.playlistItemFactoryProvider = playlistItemFactoryProvider;
    this.liveSongProvider = liveSongProvider;
    this.artManagerProvider = artManagerProvider;
    this.itunesProvider = itunesProvider;
    this.favouritesProvider = favouritesProvider;
    this.favouritesAnalyticsHelperProvider = favouritesAnalyticsHelperProvider;
  }

  /**
   * Same as calling the constructor with the same arguments in the same order; no argument is
   * checked here.
   */
  public static PlayerModule_ModelFactory create(
      PlayerModule module,
      Provider<MediaControllerProvider> mediaControllerProvider,
      Provider<RadioPlaylistProvider> radioPlaylistProvider,
      Provider<PlaylistItemFactory> playlistItemFactoryProvider,
      Provider<LiveSongProvider> liveSongProvider,
      Provider<ArtManager> artManagerProvider,
      Provider<ItunesProvider> itunesProvider,
      Provider<FavouritesProvider> favouritesProvider,
      Provider<FavouritesAnalyticsHelper> favouritesAnalyticsHelperProvider) {
    return new PlayerModule_ModelFactory(module, mediaControllerProvider, radioPlaylistProvider, playlistItemFactoryProvider, liveSongProvider, artManagerProvider, itunesProvider, favouritesProvider, favouritesAnalyticsHelperProvider);
  }

  /**
   * Calls the module directly with dependencies that are already built, skipping the Providers,
   * but keeps the same null rule on the result.
   */
  public static PlayerContract.Model proxyModel(
      PlayerModule instance,
      MediaControllerProvider mediaControllerProvider,
      RadioPlaylistProvider radioPlaylistProvider,
      PlaylistItemFactory playlistItemFactory,
      LiveSongProvider liveSongProvider,
      ArtManager artManager,
      ItunesProvider itunesProvider,
      FavouritesProvider favouritesProvider,
      FavouritesAnalyticsHelper favouritesAnalyticsHelper) {
    return Preconditions.checkNotNull(instance.model(mediaControllerProvider, radioPlaylistProvider, playlistItemFactory, liveSongProvider, artManager, itunesProvider, favouritesProvider, favouritesAnalyticsHelper), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public PlayerContract.Model get() {
    // Every Provider.get() runs before module.model is entered, left to right, so an exception
    // from one of them, for example itunesProvider, stops the call before the module sees any
    // value.
    return Preconditions.checkNotNull(module.model(mediaControllerProvider.get(), radioPlaylistProvider.get(), playlistItemFactoryProvider.get(), liveSongProvider.get(), artManagerProvider.get(), itunesProvider.get(), favouritesProvider.get(), favouritesAnalyticsHelperProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
