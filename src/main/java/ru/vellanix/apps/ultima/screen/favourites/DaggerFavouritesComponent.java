/*
 * Assembles the favourites screen's objects from one FavouritesModule: initialize links the
 * module's factories into a chain of providers, and inject pulls the model and presenter from that
 * chain into the fragment. Resources, art, time, item factory, live song, media controller,
 * itunes, favourites and analytics feed the model, and view, model and router feed the presenter.
 * DoubleCheck creates nothing until it is first asked, so every object is built during the first
 * inject call and is then shared by all its consumers within this component.
 */
package ru.vellanix.apps.ultima.screen.favourites;

import android.content.Context;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.vellanix.apps.ultima.analytics.FavouritesAnalyticsHelper;
import ru.vellanix.apps.ultima.providers.art.ArtManager;
import ru.vellanix.apps.ultima.providers.favorites.FavouritesProvider;
import ru.vellanix.apps.ultima.providers.itunes.ItunesProvider;
import ru.vellanix.apps.ultima.providers.mediacontroller.MediaControllerProvider;
import ru.vellanix.apps.ultima.router.MainRouter;
import ru.vellanix.apps.ultima.screen.player.LiveSongProvider;
import ru.vellanix.core.time.TimeProvider;

/**
 * Dagger component for the favourites screen. Every binding except the activity one is wrapped in
 * DoubleCheck, so each resolves once per component instance, and a new component is built each
 * time FavouritesFragment.onCreate runs.
 */
public final class DaggerFavouritesComponent implements FavouritesComponent {
  /**
   * Cached fragment, read by the media controller binding and by the activity provider.
   */
  private Provider<Fragment> fragmentProvider;

  /**
   * Application context shared by the resources, time, live song, itunes and favourites bindings.
   */
  private Provider<Context> appContextProvider;

  private Provider<Resources> resourcesProvider;

  /**
   * Cached, so the item factory and the model receive the same ArtManager instance.
   */
  private Provider<ArtManager> artManagerProvider;

  private Provider<TimeProvider> timeProvider;

  private Provider<FavouritesItemFactory> favouritesItemFactoryProvider;

  private Provider<LiveSongProvider> liveSongProvider;

  private Provider<MediaControllerProvider> mediaControllerProvider;

  private Provider<ItunesProvider> itunesProvider;

  private Provider<FavouritesProvider> favouritesProvider;

  private Provider<FavouritesAnalyticsHelper> favouritesAnalyticsHelperProvider;

  /**
   * One cached model goes both to the presenter and to the fragment's mModel field, so the
   * instance that the fragment registers for lifecycle events is the one the presenter reads.
   */
  private Provider<FavouritesContract.Model> modelProvider;

  private Provider<FavouritesContract.View> viewProvider;

  private FavouritesModule_ActivityFactory activityProvider;

  private Provider<MainRouter> routerProvider;

  /**
   * Resolving it pulls in view, model and router, each through its cached provider.
   */
  private Provider<FavouritesContract.Presenter> presenterProvider;

  /**
   * Reached only through Builder.build, after the module has been checked.
   */
  private DaggerFavouritesComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Providers are created in dependency order: each factory takes providers assigned above it.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    this.fragmentProvider =
        DoubleCheck.provider(FavouritesModule_FragmentFactory.create(builder.favouritesModule));
    this.appContextProvider =
        DoubleCheck.provider(FavouritesModule_AppContextFactory.create(builder.favouritesModule));
    this.resourcesProvider =
        DoubleCheck.provider(
            FavouritesModule_ResourcesFactory.create(builder.favouritesModule, appContextProvider));
    this.artManagerProvider =
        DoubleCheck.provider(FavouritesModule_ArtManagerFactory.create(builder.favouritesModule));
    this.timeProvider =
        DoubleCheck.provider(
            FavouritesModule_TimeProviderFactory.create(builder.favouritesModule, appContextProvider));
    this.favouritesItemFactoryProvider =
        DoubleCheck.provider(
            FavouritesModule_FavouritesItemFactoryFactory.create(
                builder.favouritesModule, resourcesProvider, artManagerProvider, timeProvider));
    this.liveSongProvider =
        DoubleCheck.provider(
            FavouritesModule_LiveSongProviderFactory.create(
                builder.favouritesModule, appContextProvider));
    // Unlike the other data sources, it is built from the fragment instead of the application
    // context.
    this.mediaControllerProvider =
        DoubleCheck.provider(
            FavouritesModule_MediaControllerProviderFactory.create(
                builder.favouritesModule, fragmentProvider));
    this.itunesProvider =
        DoubleCheck.provider(
            FavouritesModule_ItunesProviderFactory.create(
                builder.favouritesModule, appContextProvider));
    this.favouritesProvider =
        DoubleCheck.provider(
            FavouritesModule_FavouritesProviderFactory.create(
                builder.favouritesModule, appContextProvider));
    this.favouritesAnalyticsHelperProvider =
        DoubleCheck.provider(
            FavouritesModule_FavouritesAnalyticsHelperFactory.create(builder.favouritesModule));
    // Each provider is read from its field here, so a provider assigned after this point would
    // reach the factory as null.
    this.modelProvider =
        DoubleCheck.provider(
            FavouritesModule_ModelFactory.create(
                builder.favouritesModule,
                mediaControllerProvider,
                favouritesItemFactoryProvider,
                liveSongProvider,
                artManagerProvider,
                itunesProvider,
                favouritesProvider,
                favouritesAnalyticsHelperProvider));
    // Only the presenter consumes the view binding.
    this.viewProvider =
        DoubleCheck.provider(FavouritesModule_ViewFactory.create(builder.favouritesModule));
    // Not wrapped in DoubleCheck: each get() asks the fragment for its current activity. Only the
    // router consumes it, and the router itself is cached.
    this.activityProvider =
        FavouritesModule_ActivityFactory.create(builder.favouritesModule, fragmentProvider);
    this.routerProvider =
        DoubleCheck.provider(
            FavouritesModule_RouterFactory.create(builder.favouritesModule, activityProvider));
    this.presenterProvider =
        DoubleCheck.provider(
            FavouritesModule_PresenterFactory.create(
                builder.favouritesModule, viewProvider, modelProvider, routerProvider));
  }

  /**
   * The fields are assigned directly: the fragment has no MembersInjector of its own.
   */
  private FavouritesFragment injectFavouritesFragment(FavouritesFragment instance) {
    // Assigning the model first changes nothing, because the presenter resolves the same cached
    // model.
    instance.mModel = modelProvider.get();
    instance.mPresenter = presenterProvider.get();
    return instance;
  }

  @Override
  public void inject(FavouritesFragment favouritesFragment) {
    // Calling inject again on the same component assigns the same cached instances once more.
    injectFavouritesFragment(favouritesFragment);
  }

  /**
   * build() fails with IllegalStateException if favouritesModule was never set. The setter rejects
   * null through Preconditions.checkNotNull.
   */
  public static final class Builder {
    private FavouritesModule favouritesModule;

    private Builder() {}

    /**
     * A missing module therefore fails at build time, before any provider exists.
     */
    public FavouritesComponent build() {
      if (favouritesModule == null) {
        throw new IllegalStateException(FavouritesModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerFavouritesComponent(this);
    }

    public Builder favouritesModule(FavouritesModule favouritesModule) {
      this.favouritesModule = Preconditions.checkNotNull(favouritesModule);
      return this;
    }
  }
}
