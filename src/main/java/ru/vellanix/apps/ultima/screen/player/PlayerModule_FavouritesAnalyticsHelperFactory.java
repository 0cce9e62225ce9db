/*
 * Supplies FavouritesAnalyticsHelper from a PlayerModule. get goes through the static proxy, which
 * calls the module's favouritesAnalyticsHelper method and throws a NullPointerException with the
 * message shown if that method returns null.
 */
package ru.vellanix.apps.ultima.screen.player;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.vellanix.apps.ultima.analytics.FavouritesAnalyticsHelper;

/**
 * Dagger factory for FavouritesAnalyticsHelper; the proxy and class names follow the module method
 * name favouritesAnalyticsHelper.
 */
public final class PlayerModule_FavouritesAnalyticsHelperFactory implements Factory<FavouritesAnalyticsHelper> {
  private final PlayerModule module;

  public PlayerModule_FavouritesAnalyticsHelperFactory(PlayerModule module) {
    this.module = module;
  }

  @Override
  public FavouritesAnalyticsHelper get() {
    return proxyFavouritesAnalyticsHelper(module);
  }

  /**
   * No caching: each get asks the module again, unless a caller wraps the factory in DoubleCheck,
   * as the favourites component does with its factories.
   */
  public static PlayerModule_FavouritesAnalyticsHelperFactory create(PlayerModule module) {
    return new PlayerModule_FavouritesAnalyticsHelperFactory(module);
  }

  public static FavouritesAnalyticsHelper proxyFavouritesAnalyticsHelper(PlayerModule instance) {
    return Preconditions.checkNotNull(instance.favouritesAnalyticsHelper(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
