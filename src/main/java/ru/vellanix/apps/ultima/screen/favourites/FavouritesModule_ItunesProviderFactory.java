/*
 * Supplies the ItunesProvider from FavouritesModule.itunesProvider(context), fetching the Context
 * from its provider at each get(). The favourites provider, live song provider, Resources and time
 * provider factories in this package follow the same Context-driven pattern.
 */
package ru.vellanix.apps.ultima.screen.favourites;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.vellanix.apps.ultima.providers.itunes.ItunesProvider;

public final class FavouritesModule_ItunesProviderFactory implements Factory<ItunesProvider> {
  private final FavouritesModule module;

  private final Provider<Context> contextProvider;

  public FavouritesModule_ItunesProviderFactory(FavouritesModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public ItunesProvider get() {
    return proxyItunesProvider(module, contextProvider.get());
  }

  public static FavouritesModule_ItunesProviderFactory create(FavouritesModule module,
      Provider<Context> contextProvider) {
    return new FavouritesModule_ItunesProviderFactory(module, contextProvider);
  }

  /**
   * Callers that already hold a Context can call this static method directly, and it applies the
   * same non-null check as get().
   */
  public static ItunesProvider proxyItunesProvider(FavouritesModule instance, Context context) {
    return Preconditions.checkNotNull(instance.itunesProvider(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
