/*
 * Supplies the MediaControllerProvider by resolving a Fragment and handing it to
 * FavouritesModule.mediaControllerProvider(fragment). Unlike the Context-based factories in this
 * package, its input is the Fragment, so the Fragment binding must be available whenever get()
 * runs.
 */
package ru.vellanix.apps.ultima.screen.favourites;

import androidx.fragment.app.Fragment;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.vellanix.apps.ultima.providers.mediacontroller.MediaControllerProvider;

public final class FavouritesModule_MediaControllerProviderFactory implements Factory<MediaControllerProvider> {
  private final FavouritesModule module;

  /**
   * Stored unresolved; the Fragment is fetched inside get(), not at construction.
   */
  private final Provider<Fragment> fragmentProvider;

  public FavouritesModule_MediaControllerProviderFactory(FavouritesModule module,
      Provider<Fragment> fragmentProvider) {
    this.module = module;
    this.fragmentProvider = fragmentProvider;
  }

  @Override
  public MediaControllerProvider get() {
    // Each call fetches the Fragment again and asks the module for a MediaControllerProvider built
    // from it.
    return proxyMediaControllerProvider(module, fragmentProvider.get());
  }

  public static FavouritesModule_MediaControllerProviderFactory create(FavouritesModule module,
      Provider<Fragment> fragmentProvider) {
    return new FavouritesModule_MediaControllerProviderFactory(module, fragmentProvider);
  }

  public static MediaControllerProvider proxyMediaControllerProvider(FavouritesModule instance,
      Fragment fragment) {
    // A null result throws here.
    return Preconditions.checkNotNull(instance.mediaControllerProvider(fragment), "Cannot return null from a non-@Nullable @Provides method");
  }
}
