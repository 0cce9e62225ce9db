/*
 * Supplies the application Context by calling FavouritesModule.appContext() on every get().
 * Nothing is cached in this class, so whether callers see one instance depends on the module.
 */
package ru.vellanix.apps.ultima.screen.favourites;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class FavouritesModule_AppContextFactory implements Factory<Context> {
  private final FavouritesModule module;

  public FavouritesModule_AppContextFactory(FavouritesModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return proxyAppContext(module);
  }

  public static FavouritesModule_AppContextFactory create(FavouritesModule module) {
    return new FavouritesModule_AppContextFactory(module);
  }

  public static Context proxyAppContext(FavouritesModule instance) {
    // A null from the module throws NullPointerException with this message instead of reaching
    // callers.
    return Preconditions.checkNotNull(instance.appContext(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
