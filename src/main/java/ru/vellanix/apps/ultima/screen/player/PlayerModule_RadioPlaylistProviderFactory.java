/*
 * Supplies RadioPlaylistProvider by calling PlayerModule.radioPlaylistProvider with a Context.
 * get() asks the Provider for that Context and calls the module on every call, with no caching,
 * and turns a null result into a NullPointerException. proxyRadioPlaylistProvider does the same
 * with a Context the caller passes in.
 */
package ru.vellanix.apps.ultima.screen.player;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.vellanix.apps.ultima.providers.RadioPlaylistProvider;

public final class PlayerModule_RadioPlaylistProviderFactory implements Factory<RadioPlaylistProvider> {
  private final PlayerModule module;

  private final Provider<Context> contextProvider;

  public PlayerModule_RadioPlaylistProviderFactory(PlayerModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  public static PlayerModule_RadioPlaylistProviderFactory create(PlayerModule module,
      Provider<Context> contextProvider) {
    return new PlayerModule_RadioPlaylistProviderFactory(module, contextProvider);
  }

  public static RadioPlaylistProvider proxyRadioPlaylistProvider(PlayerModule instance,
      Context context) {
    return Preconditions.checkNotNull(instance.radioPlaylistProvider(context), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public RadioPlaylistProvider get() {
    // The Context is read from its provider when get() runs, not when the factory is built.
    return Preconditions.checkNotNull(module.radioPlaylistProvider(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
