/*
 * Supplies the FavouritesContract.View from FavouritesModule.view() and takes no other inputs. The
 * presenter factory in this package takes a Provider of this type for its view argument.
 */
package ru.vellanix.apps.ultima.screen.favourites;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class FavouritesModule_ViewFactory implements Factory<FavouritesContract.View> {
  private final FavouritesModule module;

  public FavouritesModule_ViewFactory(FavouritesModule module) {
    this.module = module;
  }

  @Override
  public FavouritesContract.View get() {
    return proxyView(module);
  }

  public static FavouritesModule_ViewFactory create(FavouritesModule module) {
    return new FavouritesModule_ViewFactory(module);
  }

  public static FavouritesContract.View proxyView(FavouritesModule instance) {
    // A null from view() throws NullPointerException with this message.
    return Preconditions.checkNotNull(instance.view(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
