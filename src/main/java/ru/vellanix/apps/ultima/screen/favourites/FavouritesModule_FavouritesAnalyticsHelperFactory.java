/*
 * Supplies the FavouritesAnalyticsHelper from FavouritesModule.favouritesAnalyticsHelper() and
 * takes no dependencies of its own. Each get() calls the module method again, and the result is
 * null-checked before it is returned.
 */
package ru.vellanix.apps.ultima.screen.favourites;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.vellanix.apps.ultima.analytics.FavouritesAnalyticsHelper;

public final class FavouritesModule_FavouritesAnalyticsHelperFactory implements Factory<FavouritesAnalyticsHelper> {
  private final FavouritesModule module;

  public FavouritesModule_FavouritesAnalyticsHelperFactory(FavouritesModule module) {
    this.module = module;
  }

  @Override
  public FavouritesAnalyticsHelper get() {
    return proxyFavouritesAnalyticsHelper(module);
  }

  public static FavouritesModule_FavouritesAnalyticsHelperFactory create(FavouritesModule module) {
    return new FavouritesModule_FavouritesAnalyticsHelperFactory(module);
  }

  public static FavouritesAnalyticsHelper proxyFavouritesAnalyticsHelper(FavouritesModule instance) {
    // If the module method returns null, this string becomes the NullPointerException message, so
    // the failure points at this provides method rather than at a later use.
    return Preconditions.checkNotNull(instance.favouritesAnalyticsHelper(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
