/*
 * Supplies PlayerContract.Presenter by passing a view, a model, a MainRouter and a
 * SharedTextProvider to PlayerModule.presenter. get() pulls all four from their Providers each
 * time it is called, so the presenter gets whatever those Providers return at that moment. A null
 * result from the module becomes a NullPointerException with a fixed message.
 */
package ru.vellanix.apps.ultima.screen.player;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.vellanix.apps.ultima.providers.sharedtext.SharedTextProvider;
import ru.vellanix.apps.ultima.router.MainRouter;

public final class PlayerModule_PresenterFactory implements Factory<PlayerContract.Presenter> {
  private final PlayerModule module;

  private final Provider<PlayerContract.View> viewProvider;

  private final Provider<PlayerContract.Model> modelProvider;

  private final Provider<MainRouter> routerProvider;

  private final Provider<SharedTextProvider> sharedTextProvider;

  public PlayerModule_PresenterFactory(
      PlayerModule module,
      Provider<PlayerContract.View> viewProvider,
      Provider<PlayerContract.Model> modelProvider,
      Provider<MainRouter> routerProvider,
      Provider<SharedTextProvider> sharedTextProvider) {
    this.module = module;
    this.viewProvider = viewProvider;
    this.modelProvider = modelProvider;
    this.routerProvider = routerProvider;
    this.sharedTextProvider = sharedTextProvider;
  }

  public static PlayerModule_PresenterFactory create(
      PlayerModule module,
      Provider<PlayerContract.View> viewProvider,
      Provider<PlayerContract.Model> modelProvider,
      Provider<MainRouter> routerProvider,
      Provider<SharedTextProvider> sharedTextProvider) {
    return new PlayerModule_PresenterFactory(module, viewProvider, modelProvider, routerProvider, sharedTextProvider);
  }

  /**
   * View and model arrive as Object and are cast here, so an object of the wrong type fails with
   * ClassCastException before the module is called.
   */
  public static PlayerContract.Presenter proxyPresenter(
      PlayerModule instance,
      Object view,
      Object model,
      MainRouter router,
      SharedTextProvider sharedTextProvider) {
    return Preconditions.checkNotNull(instance.presenter((PlayerContract.View) view, (PlayerContract.Model) model, router, sharedTextProvider), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public PlayerContract.Presenter get() {
    // Arguments are resolved left to right: view, then model, then router, then shared text
    // provider.
    return Preconditions.checkNotNull(module.presenter(viewProvider.get(), modelProvider.get(), routerProvider.get(), sharedTextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
