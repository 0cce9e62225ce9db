/*
 * Dagger factory that yields the fragment's activity by resolving the Fragment from its provider
 * and passing it to PlayerModule.activity. The component builds it through create, and get goes
 * through the static proxyActivity, which rejects a null activity with NullPointerException.
 */
package ru.vellanix.apps.ultima.screen.player;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PlayerModule_ActivityFactory implements Factory<FragmentActivity> {
  private final PlayerModule module;

  private final Provider<Fragment> fragmentProvider;

  public PlayerModule_ActivityFactory(PlayerModule module, Provider<Fragment> fragmentProvider) {
    this.module = module;
    this.fragmentProvider = fragmentProvider;
  }

  @Override
  public FragmentActivity get() {
    // Both the fragment provider and the module method run on every call; nothing is cached here.
    return proxyActivity(module, fragmentProvider.get());
  }

  public static PlayerModule_ActivityFactory create(PlayerModule module,
      Provider<Fragment> fragmentProvider) {
    return new PlayerModule_ActivityFactory(module, fragmentProvider);
  }

  public static FragmentActivity proxyActivity(PlayerModule instance, Fragment fragment) {
    return Preconditions.checkNotNull(instance.activity(fragment), "Cannot return null from a non-@Nullable @Provides method");
  }
}
