/*
 * Dagger factory for ColorizationHelper, which depends on two other provisions. It holds providers
 * for FrescoImageHelper and ColorSchemeFactory, resolves both on each get, and passes them to
 * PlayerModule.colorizationHelper. The module checks both for null again before constructing the
 * helper.
 */
package ru.vellanix.apps.ultima.screen.player;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.vellanix.apps.ultima.screen.player.colorscheme.ColorSchemeFactory;
import ru.vellanix.apps.ultima.utils.FrescoImageHelper;

public final class PlayerModule_ColorizationHelperFactory implements Factory<ColorizationHelper> {
  private final PlayerModule module;

  private final Provider<FrescoImageHelper> frescoImageHelperProvider;

  private final Provider<ColorSchemeFactory> colorSchemeFactoryProvider;

  public PlayerModule_ColorizationHelperFactory(PlayerModule module,
      Provider<FrescoImageHelper> frescoImageHelperProvider,
      Provider<ColorSchemeFactory> colorSchemeFactoryProvider) {
    this.module = module;
    this.frescoImageHelperProvider = frescoImageHelperProvider;
    this.colorSchemeFactoryProvider = colorSchemeFactoryProvider;
  }

  @Override
  public ColorizationHelper get() {
    // The image helper is resolved before the color scheme factory; either provider may build its
    // object on this call if nothing has been built yet.
    return proxyColorizationHelper(module, frescoImageHelperProvider.get(), colorSchemeFactoryProvider.get());
  }

  public static PlayerModule_ColorizationHelperFactory create(PlayerModule module,
      Provider<FrescoImageHelper> frescoImageHelperProvider,
      Provider<ColorSchemeFactory> colorSchemeFactoryProvider) {
    // Takes the same arguments as the constructor; the component obtains the factory through this
    // method.
    return new PlayerModule_ColorizationHelperFactory(module, frescoImageHelperProvider, colorSchemeFactoryProvider);
  }

  public static ColorizationHelper proxyColorizationHelper(PlayerModule instance,
      FrescoImageHelper imageHelper, ColorSchemeFactory colorSchemeFactory) {
    // Also callable without a factory instance, for example with already resolved arguments; a
    // null helper from the module throws NullPointerException.
    return Preconditions.checkNotNull(instance.colorizationHelper(imageHelper, colorSchemeFactory), "Cannot return null from a non-@Nullable @Provides method");
  }
}
