/*
 * Supplies the Fragment returned by FavouritesModule.fragment() and needs no other dependency. The
 * media controller factory in this package takes a Provider<Fragment> as its input.
 */
package ru.vellanix.apps.ultima.screen.favourites;

import androidx.fragment.app.Fragment;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class FavouritesModule_FragmentFactory implements Factory<Fragment> {
  private final FavouritesModule module;

  public FavouritesModule_FragmentFactory(FavouritesModule module) {
    this.module = module;
  }

  @Override
  public Fragment get() {
    return proxyFragment(module);
  }

  public static FavouritesModule_FragmentFactory create(FavouritesModule module) {
    return new FavouritesModule_FragmentFactory(module);
  }

  public static Fragment proxyFragment(FavouritesModule instance) {
    // A null Fragment is rejected here with NullPointerException.
    return Preconditions.checkNotNull(instance.fragment(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
