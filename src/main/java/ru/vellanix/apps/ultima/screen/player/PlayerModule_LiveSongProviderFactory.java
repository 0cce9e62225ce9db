package ru.vellanix.apps.ultima.screen.player;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory for LiveSongProvider; each get() calls the module again, which builds a new
 * LiveSongProvider.
 */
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
    // Single instance per fragment depends on the component wrapping this factory in a scoped
    // provider.
    return proxyLiveSongProvider(module, contextProvider.get());
  }

  public static PlayerModule_LiveSongProviderFactory create(PlayerModule module,
      Provider<Context> contextProvider) {
    return new PlayerModule_LiveSongProviderFactory(module, contextProvider);
  }

  /**
   * The module method is named LiveSongProvider, in capitals; renaming it also requires
   * regenerating this call.
   */
  public static LiveSongProvider proxyLiveSongProvider(PlayerModule instance, Context context) {
    return Preconditions.checkNotNull(instance.LiveSongProvider(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
