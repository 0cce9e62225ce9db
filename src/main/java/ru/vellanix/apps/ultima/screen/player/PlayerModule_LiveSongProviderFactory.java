/*
 * Dagger factory for LiveSongProvider: it resolves a Context from its provider on every get and
 * hands it to PlayerModule.liveSongProvider. The module constructs a new provider each time, so
 * reuse across requests depends on the component scoping this factory.
 */
package ru.vellanix.apps.ultima.screen.player;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PlayerModule_LiveSongProviderFactory implements Factory<LiveSongProvider> {
  private final PlayerModule module;

  private final Provider<Context> contextProvider;

  public PlayerModule_LiveSongProviderFactory(PlayerModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public LiveSongProvider get() {
    // The context is fetched from its provider on each call, never cached here.
    return proxyLiveSongProvider(module, contextProvider.get());
  }

  public static PlayerModule_LiveSongProviderFactory create(PlayerModule module,
      Provider<Context> contextProvider) {
    // The component builds this factory once through create and then calls get as needed.
    return new PlayerModule_LiveSongProviderFactory(module, contextProvider);
  }

  /**
   * The module method liveSongProvider builds a new provider on each call; a null result throws
   * NullPointerException.
   */
  public static LiveSongProvider proxyLiveSongProvider(PlayerModule instance, Context context) {
    return Preconditions.checkNotNull(instance.liveSongProvider(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
