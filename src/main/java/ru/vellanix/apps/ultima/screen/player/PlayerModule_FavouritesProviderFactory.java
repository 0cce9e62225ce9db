/*
 * Dagger factory for FavouritesProvider: it resolves a Context from its provider on each get and
 * passes it to PlayerModule.favouritesProvider, which returns the provider held by the shared
 * UltimaProvidersFactory. A null Context is rejected inside the module, and a null result is
 * rejected here.
 */
package ru.vellanix.apps.ultima.screen.player;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.vellanix.apps.ultima.providers.favorites.FavouritesProvider;

public final class PlayerModule_FavouritesProviderFactory implements Factory<FavouritesProvider> {
  private final PlayerModule module;

  private final Provider<Context> contextProvider;

  public PlayerModule_FavouritesProviderFactory(PlayerModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public FavouritesProvider get() {
    // The context provider is asked again on every call, since this factory keeps no result.
    return proxyFavouritesProvider(module, contextProvider.get());
  }

  public static PlayerModule_FavouritesProviderFactory create(PlayerModule module,
      Provider<Context> contextProvider) {
    return new PlayerModule_FavouritesProviderFactory(module, contextProvider);
  }

  public static FavouritesProvider proxyFavouritesProvider(PlayerModule instance, Context context) {
    // Throws NullPointerException if the shared factory hands back no favourites provider.
    return Preconditions.checkNotNull(instance.favouritesProvider(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
