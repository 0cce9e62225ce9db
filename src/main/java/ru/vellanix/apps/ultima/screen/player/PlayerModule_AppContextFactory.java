/*
 * Dagger factory for the application Context; it holds only the module and delegates to
 * PlayerModule.appContext.
 */
package ru.vellanix.apps.ultima.screen.player;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PlayerModule_AppContextFactory implements Factory<Context> {
  private final PlayerModule module;

  public PlayerModule_AppContextFactory(PlayerModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return proxyAppContext(module);
  }

  public static PlayerModule_AppContextFactory create(PlayerModule module) {
    return new PlayerModule_AppContextFactory(module);
  }

  public static Context proxyAppContext(PlayerModule instance) {
    // Throws NullPointerException with this message if appContext returns null; a detached
    // fragment fails earlier, inside appContext itself.
    return Preconditions.checkNotNull(instance.appContext(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
