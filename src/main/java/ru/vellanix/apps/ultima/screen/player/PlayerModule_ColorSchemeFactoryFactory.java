/*
 * Dagger factory for ColorSchemeFactory; each get calls PlayerModule.colorSchemeFactory, which
 * constructs a new UltimaColorSchemeFactory, so an instance is reused only when the component
 * scopes this factory.
 */
package ru.vellanix.apps.ultima.screen.player;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.vellanix.apps.ultima.screen.player.colorscheme.ColorSchemeFactory;

public final class PlayerModule_ColorSchemeFactoryFactory implements Factory<ColorSchemeFactory> {
  private final PlayerModule module;

  public PlayerModule_ColorSchemeFactoryFactory(PlayerModule module) {
    this.module = module;
  }

  @Override
  public ColorSchemeFactory get() {
    return proxyColorSchemeFactory(module);
  }

  public static PlayerModule_ColorSchemeFactoryFactory create(PlayerModule module) {
    return new PlayerModule_ColorSchemeFactoryFactory(module);
  }

  public static ColorSchemeFactory proxyColorSchemeFactory(PlayerModule instance) {
    // Converts a null result into NullPointerException with the given message.
    return Preconditions.checkNotNull(instance.colorSchemeFactory(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
