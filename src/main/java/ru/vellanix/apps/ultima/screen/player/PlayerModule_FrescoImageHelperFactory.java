/*
 * Dagger factory for FrescoImageHelper; each get calls PlayerModule.frescoImageHelper, which wraps
 * Fresco's global image pipeline in a new helper.
 */
package ru.vellanix.apps.ultima.screen.player;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.vellanix.apps.ultima.utils.FrescoImageHelper;

public final class PlayerModule_FrescoImageHelperFactory implements Factory<FrescoImageHelper> {
  private final PlayerModule module;

  public PlayerModule_FrescoImageHelperFactory(PlayerModule module) {
    this.module = module;
  }

  @Override
  public FrescoImageHelper get() {
    return proxyFrescoImageHelper(module);
  }

  public static PlayerModule_FrescoImageHelperFactory create(PlayerModule module) {
    return new PlayerModule_FrescoImageHelperFactory(module);
  }

  public static FrescoImageHelper proxyFrescoImageHelper(PlayerModule instance) {
    // Fresco must already be initialised, otherwise the module call throws before this null check
    // runs.
    return Preconditions.checkNotNull(instance.frescoImageHelper(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
