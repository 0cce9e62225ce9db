/*
 * Supplies the MainRouter built by FavouritesModule.router(activity) from a FragmentActivity; it
 * is the only factory here whose input is the activity. The activity is resolved inside get(), so
 * the module is asked for a router on every call.
 */
package ru.vellanix.apps.ultima.screen.favourites;

import androidx.fragment.app.FragmentActivity;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.vellanix.apps.ultima.router.MainRouter;

public final class FavouritesModule_RouterFactory implements Factory<MainRouter> {
  private final FavouritesModule module;

  private final Provider<FragmentActivity> activityProvider;

  public FavouritesModule_RouterFactory(FavouritesModule module,
      Provider<FragmentActivity> activityProvider) {
    this.module = module;
    this.activityProvider = activityProvider;
  }

  @Override
  public MainRouter get() {
    return proxyRouter(module, activityProvider.get());
  }

  public static FavouritesModule_RouterFactory create(FavouritesModule module,
      Provider<FragmentActivity> activityProvider) {
    return new FavouritesModule_RouterFactory(module, activityProvider);
  }

  public static MainRouter proxyRouter(FavouritesModule instance, FragmentActivity activity) {
    // Only the router is checked; the activity is handed to the module as given.
    return Preconditions.checkNotNull(instance.router(activity), "Cannot return null from a non-@Nullable @Provides method");
  }
}
