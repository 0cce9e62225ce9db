/*
 * Supplies the FavouritesProvider by resolving a Context and passing it to
 * FavouritesModule.favouritesProvider(context). The Context provider is stored and asked only
 * inside get(), so the Context is looked up lazily and again on each call.
 */
package ru.vellanix.apps.ultima.screen.favourites;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.vellanix.apps.ultima.providers.favorites.FavouritesProvider;

public final class FavouritesModule_FavouritesProviderFactory implements Factory<FavouritesProvider> {
  private final FavouritesModule module;

  private final Provider<Context> contextProvider;

  public FavouritesModule_FavouritesProviderFactory(FavouritesModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public FavouritesProvider get() {
    return proxyFavouritesProvider(module, contextProvider.get());
  }

  public static FavouritesModule_FavouritesProviderFactory create(FavouritesModule module,
      Provider<Context> contextProvider) {
    return new FavouritesModule_FavouritesProviderFactory(module, contextProvider);
  }

  public static FavouritesProvider proxyFavouritesProvider(FavouritesModule instance,
      Context context) {
    // The module receives whatever Context the provider gave. Only the return value is checked for
    // null here, not the Context.
    return Preconditions.checkNotNull(instance.favouritesProvider(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
