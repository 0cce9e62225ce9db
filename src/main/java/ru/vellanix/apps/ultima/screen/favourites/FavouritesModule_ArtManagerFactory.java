/*
 * Supplies the ArtManager from FavouritesModule.artManager(). get() and the static proxy share one
 * path, so the factory form and the direct static call enforce the same non-null rule.
 */
package ru.vellanix.apps.ultima.screen.favourites;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.vellanix.apps.ultima.providers.art.ArtManager;

public final class FavouritesModule_ArtManagerFactory implements Factory<ArtManager> {
  private final FavouritesModule module;

  public FavouritesModule_ArtManagerFactory(FavouritesModule module) {
    this.module = module;
  }

  @Override
  public ArtManager get() {
    return proxyArtManager(module);
  }

  public static FavouritesModule_ArtManagerFactory create(FavouritesModule module) {
    return new FavouritesModule_ArtManagerFactory(module);
  }

  public static ArtManager proxyArtManager(FavouritesModule instance) {
    // A null from artManager() fails fast here with NullPointerException.
    return Preconditions.checkNotNull(instance.artManager(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
