/*
 * Supplies the FragmentActivity binding by calling the module's activity method with the fragment
 * from its provider. Nothing is cached, so every get reads the fragment's activity again.
 */
package ru.vellanix.apps.ultima.screen.favourites;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class FavouritesModule_ActivityFactory implements Factory<FragmentActivity> {
  private final FavouritesModule module;

  private final Provider<Fragment> fragmentProvider;

  public FavouritesModule_ActivityFactory(
      FavouritesModule module, Provider<Fragment> fragmentProvider) {
    this.module = module;
    this.fragmentProvider = fragmentProvider;
  }

  @Override
  public FragmentActivity get() {
    return proxyActivity(module, fragmentProvider.get());
  }

  public static FavouritesModule_ActivityFactory create(
      FavouritesModule module, Provider<Fragment> fragmentProvider) {
    return new FavouritesModule_ActivityFactory(module, fragmentProvider);
  }

  public static FragmentActivity proxyActivity(FavouritesModule instance, Fragment fragment) {
    // A null activity makes checkNotNull throw a NullPointerException that carries this message.
    return Preconditions.checkNotNull(
        instance.activity(fragment), "Cannot return null from a non-@Nullable @Provides method");
  }
}
