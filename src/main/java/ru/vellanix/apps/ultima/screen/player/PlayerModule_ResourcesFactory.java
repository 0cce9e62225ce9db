/*
 * Supplies android Resources through PlayerModule.resources, using a Context that get() fetches
 * from its Provider on each call. Like the other module factories in this package, it keeps no
 * result and throws NullPointerException if the module returns null.
 */
package ru.vellanix.apps.ultima.screen.player;

import android.content.Context;
import android.content.res.Resources;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PlayerModule_ResourcesFactory implements Factory<Resources> {
  private final PlayerModule module;

  private final Provider<Context> contextProvider;

  public PlayerModule_ResourcesFactory(PlayerModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  public static PlayerModule_ResourcesFactory create(PlayerModule module,
      Provider<Context> contextProvider) {
    return new PlayerModule_ResourcesFactory(module, contextProvider);
  }

  /**
   * Direct route for a caller that already has a Context; the same null check applies.
   */
  public static Resources proxyResources(PlayerModule instance, Context context) {
    return Preconditions.checkNotNull(instance.resources(context), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Resources get() {
    return Preconditions.checkNotNull(module.resources(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
