/*
 * Supplies PlayerContract.View from PlayerModule.view(), which takes no arguments, so this factory
 * needs only the module. Each get() calls the module again and throws NullPointerException if it
 * returns null.
 */
package ru.vellanix.apps.ultima.screen.player;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PlayerModule_ViewFactory implements Factory<PlayerContract.View> {
  private final PlayerModule module;

  public PlayerModule_ViewFactory(PlayerModule module) {
    this.module = module;
  }

  public static PlayerModule_ViewFactory create(PlayerModule module) {
    return new PlayerModule_ViewFactory(module);
  }

  public static PlayerContract.View proxyView(PlayerModule instance) {
    return Preconditions.checkNotNull(instance.view(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public PlayerContract.View get() {
    return Preconditions.checkNotNull(module.view(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
