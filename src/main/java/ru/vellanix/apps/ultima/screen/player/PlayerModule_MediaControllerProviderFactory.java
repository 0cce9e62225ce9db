/*
 * Dagger factory for MediaControllerProvider: it resolves the Fragment from its provider on each
 * get and passes it to PlayerModule.mediaControllerProvider, which wraps it in a
 * FragmentMediaControllerProvider. Because the fragment provision returns the module's own
 * fragment, every controller provider built here is tied to that same fragment.
 */
package ru.vellanix.apps.ultima.screen.player;

import androidx.fragment.app.Fragment;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.vellanix.apps.ultima.providers.mediacontroller.MediaControllerProvider;

public final class PlayerModule_MediaControllerProviderFactory implements Factory<MediaControllerProvider> {
  private final PlayerModule module;

  /**
   * Supplies the fragment that the module method wraps; it is resolved on each get, not at
   * construction.
   */
  private final Provider<Fragment> fragmentProvider;

  public PlayerModule_MediaControllerProviderFactory(PlayerModule module,
      Provider<Fragment> fragmentProvider) {
    this.module = module;
    this.fragmentProvider = fragmentProvider;
  }

  @Override
  public MediaControllerProvider get() {
    // Fetches the fragment first, so a failure in the fragment provision surfaces before the
    // module method is reached.
    return proxyMediaControllerProvider(module, fragmentProvider.get());
  }

  public static PlayerModule_MediaControllerProviderFactory create(PlayerModule module,
      Provider<Fragment> fragmentProvider) {
    return new PlayerModule_MediaControllerProviderFactory(module, fragmentProvider);
  }

  /**
   * The module method mediaControllerProvider is called here with the resolved fragment; a null
   * result throws NullPointerException.
   */
  public static MediaControllerProvider proxyMediaControllerProvider(PlayerModule instance,
      Fragment fragment) {
    return Preconditions.checkNotNull(instance.mediaControllerProvider(fragment), "Cannot return null from a non-@Nullable @Provides method");
  }
}
