/*
 * Dagger factory that returns the ArtManager PlayerModule.artManager fetches from the shared
 * providers factory; it holds only the module and takes no provider inputs.
 */
package ru.vellanix.apps.ultima.screen.player;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.vellanix.apps.ultima.providers.art.ArtManager;

public final class PlayerModule_ArtManagerFactory implements Factory<ArtManager> {
  private final PlayerModule module;

  public PlayerModule_ArtManagerFactory(PlayerModule module) {
    this.module = module;
  }

  @Override
  public ArtManager get() {
    return proxyArtManager(module);
  }

  public static PlayerModule_ArtManagerFactory create(PlayerModule module) {
    return new PlayerModule_ArtManagerFactory(module);
  }

  public static ArtManager proxyArtManager(PlayerModule instance) {
    // A null ArtManager from the module becomes NullPointerException here.
    return Preconditions.checkNotNull(instance.artManager(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
