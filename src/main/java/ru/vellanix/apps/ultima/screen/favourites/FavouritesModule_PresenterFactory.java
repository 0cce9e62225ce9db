/*
 * Produces the FavouritesContract.Presenter by resolving a View, a Model and a MainRouter and
 * passing them to FavouritesModule.presenter. On each get() the three providers are asked in that
 * order, so whatever the model provider does runs before the router is resolved.
 */
package ru.vellanix.apps.ultima.screen.favourites;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.vellanix.apps.ultima.router.MainRouter;

public final class FavouritesModule_PresenterFactory implements Factory<FavouritesContract.Presenter> {
  private final FavouritesModule module;

  private final Provider<FavouritesContract.View> viewProvider;

  private final Provider<FavouritesContract.Model> modelProvider;

  private final Provider<MainRouter> routerProvider;

  public FavouritesModule_PresenterFactory(FavouritesModule module,
      Provider<FavouritesContract.View> viewProvider,
      Provider<FavouritesContract.Model> modelProvider, Provider<MainRouter> routerProvider) {
    this.module = module;
    this.viewProvider = viewProvider;
    this.modelProvider = modelProvider;
    this.routerProvider = routerProvider;
  }

  @Override
  public FavouritesContract.Presenter get() {
    return proxyPresenter(module, viewProvider.get(), modelProvider.get(), routerProvider.get());
  }

  public static FavouritesModule_PresenterFactory create(FavouritesModule module,
      Provider<FavouritesContract.View> viewProvider,
      Provider<FavouritesContract.Model> modelProvider, Provider<MainRouter> routerProvider) {
    return new FavouritesModule_PresenterFactory(module, viewProvider, modelProvider, routerProvider);
  }

  /**
   * The view and model arrive typed as Object and are cast here. An argument of another type fails
   * with ClassCastException before the module is called, but get() always passes correctly typed
   * values from its providers.
   */
  public static FavouritesContract.Presenter proxyPresenter(FavouritesModule instance,
      Object view, Object model, MainRouter router) {
    return Preconditions.checkNotNull(instance.presenter((FavouritesContract.View) view, (FavouritesContract.Model) model, router), "Cannot return null from a non-@Nullable @Provides method");
  }
}
