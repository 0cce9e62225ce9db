/*
 * Supplies the SharedTextProvider that PlayerPresenter uses to turn a track into share text, by
 * calling PlayerModule.sharedTextProvider with a Context. get() reads the Context from its
 * Provider on each call and rejects a null result. proxySharedTextProvider takes the Context
 * directly.
 */
package ru.vellanix.apps.ultima.screen.player;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.vellanix.apps.ultima.providers.sharedtext.SharedTextProvider;

public final class PlayerModule_SharedTextProviderFactory implements Factory<SharedTextProvider> {
  private final PlayerModule module;

  private final Provider<Context> contextProvider;

  public PlayerModule_SharedTextProviderFactory(PlayerModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  public static PlayerModule_SharedTextProviderFactory create(PlayerModule module,
      Provider<Context> contextProvider) {
    return new PlayerModule_SharedTextProviderFactory(module, contextProvider);
  }

  /**
   * Same null rule as get(), but the caller supplies the Context.
   */
  public static SharedTextProvider proxySharedTextProvider(PlayerModule instance, Context context) {
    return Preconditions.checkNotNull(instance.sharedTextProvider(context), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public SharedTextProvider get() {
    return Preconditions.checkNotNull(module.sharedTextProvider(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
