/*
 * Supplies MainRouter through PlayerModule.router, built from a FragmentActivity. get() obtains
 * the activity from its Provider on every call and returns the module's router, throwing
 * NullPointerException if the module yields null.
 */
package ru.vellanix.apps.ultima.screen.player;

import androidx.fragment.app.FragmentActivity;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.vellanix.apps.ultima.router.MainRouter;

public final class PlayerModule_RouterFactory implements Factory<MainRouter> {
  private final PlayerModule module;

  private final Provider<FragmentActivity> activityProvider;

  public PlayerModule_RouterFactory(PlayerModule module,
      Provider<FragmentActivity> activityProvider) {
    this.module = module;
    this.activityProvider = activityProvider;
  }

  public static PlayerModule_RouterFactory create(PlayerModule module,
      Provider<FragmentActivity> activityProvider) {
    return new PlayerModule_RouterFactory(module, activityProvider);
  }

  public static MainRouter proxyRouter(PlayerModule instance, FragmentActivity activity) {
    return Preconditions.checkNotNull(instance.router(activity), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public MainRouter get() {
    // Each call passes whatever activity the Provider returns at that moment; no router is kept
    // between calls.
    return Preconditions.checkNotNull(module.router(activityProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
