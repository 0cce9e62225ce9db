/*
 * Supplies PlaylistItemFactory by passing Resources, ArtManager and TimeProvider to
 * PlayerModule.playlistItemFactory. get() resolves the three Providers on each call and returns
 * whatever the module builds, turning a null result into a NullPointerException.
 * proxyPlaylistItemFactory does the same with objects the caller already holds.
 */
package ru.vellanix.apps.ultima.screen.player;

import android.content.res.Resources;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.vellanix.apps.ultima.providers.art.ArtManager;
import ru.vellanix.apps.ultima.screen.playlist.PlaylistItemFactory;
import ru.vellanix.core.time.TimeProvider;

public final class PlayerModule_PlaylistItemFactoryFactory implements Factory<PlaylistItemFactory> {
  private final PlayerModule module;

  private final Provider<Resources> resourcesProvider;

  private final Provider<ArtManager> artManagerProvider;

  private final Provider<TimeProvider> timeProvider;

  /**
   * Only keeps references; nothing is created until get() is called.
   */
  public PlayerModule_PlaylistItemFactoryFactory(
      PlayerModule module,
      Provider<Resources> resourcesProvider,
      Provider<ArtManager> artManagerProvider,
      Provider<TimeProvider> timeProvider) {
    this.module = module;
    this.resourcesProvider = resourcesProvider;
    this.artManagerProvider = artManagerProvider;
    this.timeProvider = timeProvider;
  }

  public static PlayerModule_PlaylistItemFactoryFactory create(
      PlayerModule module,
      Provider<Resources> resourcesProvider,
      Provider<ArtManager> artManagerProvider,
      Provider<TimeProvider> timeProvider) {
    return new PlayerModule_PlaylistItemFactoryFactory(module, resourcesProvider, artManagerProvider, timeProvider);
  }

  public static PlaylistItemFactory proxyPlaylistItemFactory(
      PlayerModule instance,
      Resources resources,
      ArtManager artManager,
      TimeProvider timeProvider) {
    return Preconditions.checkNotNull(instance.playlistItemFactory(resources, artManager, timeProvider), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public PlaylistItemFactory get() {
    // The dependencies are fetched on every call and the result is not kept, so whether callers
    // share one instance depends on the Providers and the module, not on this factory.
    return Preconditions.checkNotNull(
        module.playlistItemFactory(resourcesProvider.get(), artManagerProvider.get(), timeProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
