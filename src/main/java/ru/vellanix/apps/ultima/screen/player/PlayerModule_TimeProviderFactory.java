/*
 * Supplies TimeProvider through PlayerModule.timeProvider, built from a Context;
 * PlayerModule_PlaylistItemFactoryFactory takes a TimeProvider as one of its inputs. get() fetches
 * the Context on every call and fails with NullPointerException if the module returns null.
 */
package ru.vellanix.apps.ultima.screen.player;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.vellanix.core.time.TimeProvider;

public final class PlayerModule_TimeProviderFactory implements Factory<TimeProvider> {
  private final PlayerModule module;

  private final Provider<Context> contextProvider;

  public PlayerModule_TimeProviderFactory(PlayerModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  public static PlayerModule_TimeProviderFactory create(PlayerModule module,
      Provider<Context> contextProvider) {
    return new PlayerModule_TimeProviderFactory(module, contextProvider);
  }

  public static TimeProvider proxyTimeProvider(PlayerModule instance, Context context) {
    return Preconditions.checkNotNull(instance.timeProvider(context), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public TimeProvider get() {
    // No instance is cached; every call reaches the module.
    return Preconditions.checkNotNull(module.timeProvider(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
