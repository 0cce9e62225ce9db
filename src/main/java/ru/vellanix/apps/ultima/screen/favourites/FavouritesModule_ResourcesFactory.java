/*
 * Derives Resources from a Context through FavouritesModule.resources(context), resolving the
 * Context at each get(). FavouritesModule_FavouritesItemFactoryFactory takes a Provider<Resources>
 * as one of its inputs.
 */
package ru.vellanix.apps.ultima.screen.favourites;

import android.content.Context;
import android.content.res.Resources;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class FavouritesModule_ResourcesFactory implements Factory<Resources> {
  private final FavouritesModule module;

  private final Provider<Context> contextProvider;

  public FavouritesModule_ResourcesFactory(FavouritesModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public Resources get() {
    return proxyResources(module, contextProvider.get());
  }

  public static FavouritesModule_ResourcesFactory create(FavouritesModule module,
      Provider<Context> contextProvider) {
    return new FavouritesModule_ResourcesFactory(module, contextProvider);
  }

  public static Resources proxyResources(FavouritesModule instance, Context context) {
    // A null Resources from the module throws NullPointerException here rather than surfacing
    // later, where resources are read.
    return Preconditions.checkNotNull(instance.resources(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
