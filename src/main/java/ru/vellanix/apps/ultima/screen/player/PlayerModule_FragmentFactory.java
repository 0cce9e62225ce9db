/*
 * Dagger factory that exposes the Fragment held by PlayerModule, from which the activity and media
 * controller factories take their input.
 */
package ru.vellanix.apps.ultima.screen.player;

import androidx.fragment.app.Fragment;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PlayerModule_FragmentFactory implements Factory<Fragment> {
  private final PlayerModule module;

  public PlayerModule_FragmentFactory(PlayerModule module) {
    this.module = module;
  }

  @Override
  public Fragment get() {
    return proxyFragment(module);
  }

  public static PlayerModule_FragmentFactory create(PlayerModule module) {
    return new PlayerModule_FragmentFactory(module);
  }

  public static Fragment proxyFragment(PlayerModule instance) {
    // The module's fragment was null-checked in its constructor, so this check fails only if
    // fragment() is changed to return something else.
    return Preconditions.checkNotNull(instance.fragment(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
