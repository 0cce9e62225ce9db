/*
 * Builds a FavouritesItemFactory from three dependencies: on each get() it pulls Resources,
 * ArtManager and TimeProvider from their providers and hands them to
 * FavouritesModule.favouritesItemFactory. The class holds the providers rather than their values,
 * so nothing is resolved at construction and every get() resolves all three afresh. The static
 * proxy accepts values that are already resolved, so a caller can skip the Provider wrappers.
 */
package ru.vellanix.apps.ultima.screen.favourites;

import android.content.res.Resources;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.vellanix.apps.ultima.providers.art.ArtManager;
import ru.vellanix.core.time.TimeProvider;

public final class FavouritesModule_FavouritesItemFactoryFactory implements Factory<FavouritesItemFactory> {
  private final FavouritesModule module;

  private final Provider<Resources> resourcesProvider;

  private final Provider<ArtManager> artManagerProvider;

  private final Provider<TimeProvider> timeProvider;

  public FavouritesModule_FavouritesItemFactoryFactory(FavouritesModule module,
      Provider<Resources> resourcesProvider, Provider<ArtManager> artManagerProvider,
      Provider<TimeProvider> timeProvider) {
    this.module = module;
    this.resourcesProvider = resourcesProvider;
    this.artManagerProvider = artManagerProvider;
    this.timeProvider = timeProvider;
  }

  @Override
  public FavouritesItemFactory get() {
    // Java evaluates arguments left to right, so Resources are obtained before the ArtManager and
    // the TimeProvider. If any provider throws, the module method never runs.
    return proxyFavouritesItemFactory(module, resourcesProvider.get(), artManagerProvider.get(), timeProvider.get());
  }

  public static FavouritesModule_FavouritesItemFactoryFactory create(FavouritesModule module,
      Provider<Resources> resourcesProvider, Provider<ArtManager> artManagerProvider,
      Provider<TimeProvider> timeProvider) {
    return new FavouritesModule_FavouritesItemFactoryFactory(module, resourcesProvider, artManagerProvider, timeProvider);
  }

  public static FavouritesItemFactory proxyFavouritesItemFactory(FavouritesModule instance,
      Resources resources, ArtManager artManager, TimeProvider timeProvider) {
    return Preconditions.checkNotNull(instance.favouritesItemFactory(resources, artManager, timeProvider), "Cannot return null from a non-@Nullable @Provides method");
  }
}
