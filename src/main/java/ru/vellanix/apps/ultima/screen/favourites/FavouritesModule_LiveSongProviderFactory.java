/*
 * Resolves a Context only when get() runs and passes it to the module, so each call produces a
 * LiveSongProvider unless the module itself reuses one. The model factory in this package receives
 * this type through a Provider<LiveSongProvider>.
 */
package ru.vellanix.apps.ultima.screen.favourites;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.vellanix.apps.ultima.screen.player.LiveSongProvider;

/**
 * Supplies the LiveSongProvider from FavouritesModule.liveSongProvider(context).
 */
public final class FavouritesModule_LiveSongProviderFactory implements Factory<LiveSongProvider> {
  private final FavouritesModule module;

  /**
   * Held as a Provider so that constructing this factory does not force the Context to be
   * resolved.
   */
  private final Provider<Context> contextProvider;

  public FavouritesModule_LiveSongProviderFactory(FavouritesModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public LiveSongProvider get() {
    // Delegates to the static proxy so that both entry points share the null check.
    return proxyLiveSongProvider(module, contextProvider.get());
  }

  public static FavouritesModule_LiveSongProviderFactory create(FavouritesModule module,
      Provider<Context> contextProvider) {
    return new FavouritesModule_LiveSongProviderFactory(module, contextProvider);
  }

  public static LiveSongProvider proxyLiveSongProvider(FavouritesModule instance, Context context) {
    // A null result throws here.
    return Preconditions.checkNotNull(instance.liveSongProvider(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
