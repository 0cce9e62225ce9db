/*
 * Builds and holds the object graph for the player screen, then hands the fragment its
 * dependencies. A Builder collects the one required PlayerModule, and the private constructor
 * passes it to initialize, which creates one provider per dependency from the module's factories.
 * All but one provider are wrapped in DoubleCheck, which creates the value on the first get() and
 * returns that same instance afterwards. Providers are assigned in dependency order because each
 * factory is handed the fields set before it. inject(PlayerFragment) then reads the model, the
 * colorization helper and the presenter and writes them into the fragment.
 */
package ru.vellanix.apps.ultima.screen.player;

import android.content.Context;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.vellanix.apps.ultima.analytics.FavouritesAnalyticsHelper;
import ru.vellanix.apps.ultima.providers.RadioPlaylistProvider;
import ru.vellanix.apps.ultima.providers.art.ArtManager;
import ru.vellanix.apps.ultima.providers.favorites.FavouritesProvider;
import ru.vellanix.apps.ultima.providers.itunes.ItunesProvider;
import ru.vellanix.apps.ultima.providers.mediacontroller.MediaControllerProvider;
import ru.vellanix.apps.ultima.providers.sharedtext.SharedTextProvider;
import ru.vellanix.apps.ultima.router.MainRouter;
import ru.vellanix.apps.ultima.screen.player.colorscheme.ColorSchemeFactory;
import ru.vellanix.apps.ultima.screen.playlist.PlaylistItemFactory;
import ru.vellanix.apps.ultima.utils.FrescoImageHelper;
import ru.vellanix.core.time.TimeProvider;

/**
 * Each field is a provider for one dependency of the player screen. Because all of them except
 * activityProvider are DoubleCheck-wrapped, one component always yields the same model, presenter,
 * router and so on, however many consumers ask for them.
 */
public final class DaggerPlayerComponent implements PlayerComponent {
  private Provider<Context> appContextProvider;

  private Provider<ArtManager> artManagerProvider;

  private Provider<ColorSchemeFactory> colorSchemeFactoryProvider;

  private Provider<ColorizationHelper> colorizationHelperProvider;

  private Provider<Resources> resourcesProvider;

  private Provider<PlaylistItemFactory> playlistItemFactoryProvider;

  private Provider<RadioPlaylistProvider> radioPlaylistProvider;

  private Provider<MainRouter> routerProvider;

  private Provider<FavouritesProvider> favouritesProvider;

  private Provider<MediaControllerProvider> mediaControllerProvider;

  private Provider<SharedTextProvider> sharedTextProvider;

  private Provider<ItunesProvider> itunesProvider;

  private Provider<PlayerContract.Model> modelProvider;

  private Provider<FavouritesAnalyticsHelper> favouritesAnalyticsHelperProvider;

  private Provider<FrescoImageHelper> frescoImageHelperProvider;

  private Provider<TimeProvider> timeProvider;

  private Provider<LiveSongProvider> liveSongProvider;

  private Provider<PlayerContract.Presenter> presenterProvider;

  private Provider<Fragment> fragmentProvider;

  private Provider<PlayerContract.View> viewProvider;

  /**
   * This field is not wrapped in DoubleCheck, so each get() goes back to the module factory. In
   * this class its only consumer is the router factory.
   */
  private PlayerModule_ActivityFactory activityProvider;

  /**
   * The constructor is reachable only through Builder.build, which has already rejected a missing
   * module.
   */
  private DaggerPlayerComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    this.fragmentProvider =
        DoubleCheck.provider(PlayerModule_FragmentFactory.create(builder.playerModule));
    this.appContextProvider =
        DoubleCheck.provider(PlayerModule_AppContextFactory.create(builder.playerModule));
    this.resourcesProvider =
        DoubleCheck.provider(
            PlayerModule_ResourcesFactory.create(builder.playerModule, appContextProvider));
    this.artManagerProvider =
        DoubleCheck.provider(PlayerModule_ArtManagerFactory.create(builder.playerModule));
    this.timeProvider =
        DoubleCheck.provider(
            PlayerModule_TimeProviderFactory.create(builder.playerModule, appContextProvider));
    this.playlistItemFactoryProvider =
        DoubleCheck.provider(
            PlayerModule_PlaylistItemFactoryFactory.create(
                builder.playerModule, resourcesProvider, artManagerProvider, timeProvider));
    this.radioPlaylistProvider =
        DoubleCheck.provider(
            PlayerModule_RadioPlaylistProviderFactory.create(
                builder.playerModule, appContextProvider));
    this.mediaControllerProvider =
        DoubleCheck.provider(
            PlayerModule_MediaControllerProviderFactory.create(
                builder.playerModule, fragmentProvider));
    this.liveSongProvider =
        DoubleCheck.provider(
            PlayerModule_LiveSongProviderFactory.create(builder.playerModule, appContextProvider));
    this.itunesProvider =
        DoubleCheck.provider(
            PlayerModule_ItunesProviderFactory.create(builder.playerModule, appContextProvider));
    this.favouritesProvider =
        DoubleCheck.provider(
            PlayerModule_FavouritesProviderFactory.create(
                builder.playerModule, appContextProvider));
    this.favouritesAnalyticsHelperProvider =
        DoubleCheck.provider(
            PlayerModule_FavouritesAnalyticsHelperFactory.create(builder.playerModule));
    // The model depends on eight providers, and every one of them is assigned above this point.
    this.modelProvider =
        DoubleCheck.provider(
            PlayerModule_ModelFactory.create(
                builder.playerModule,
                mediaControllerProvider,
                radioPlaylistProvider,
                playlistItemFactoryProvider,
                liveSongProvider,
                artManagerProvider,
                itunesProvider,
                favouritesProvider,
                favouritesAnalyticsHelperProvider));
    this.frescoImageHelperProvider =
        DoubleCheck.provider(PlayerModule_FrescoImageHelperFactory.create(builder.playerModule));
    this.colorSchemeFactoryProvider =
        DoubleCheck.provider(PlayerModule_ColorSchemeFactoryFactory.create(builder.playerModule));
    this.colorizationHelperProvider =
        DoubleCheck.provider(
            PlayerModule_ColorizationHelperFactory.create(
                builder.playerModule, frescoImageHelperProvider, colorSchemeFactoryProvider));
    // The view provider takes only the module. It is what the presenter below receives as its
    // view.
    this.viewProvider = DoubleCheck.provider(PlayerModule_ViewFactory.create(builder.playerModule));
    this.activityProvider = PlayerModule_ActivityFactory.create(builder.playerModule, fragmentProvider);
    this.routerProvider = DoubleCheck.provider(PlayerModule_RouterFactory.create(builder.playerModule,
        activityProvider));
    this.sharedTextProvider = DoubleCheck.provider(PlayerModule_SharedTextProviderFactory.create(builder.playerModule,
        appContextProvider));
    // The presenter comes last because it needs the view, model, router and shared-text providers.
    this.presenterProvider =
        DoubleCheck.provider(
            PlayerModule_PresenterFactory.create(
                builder.playerModule, viewProvider, modelProvider, routerProvider,
                    sharedTextProvider));
  }

  /**
   * The model and colorization helper are written to fields, while the presenter goes through the
   * fragment's setPresenter method. Since presenterProvider is cached, the fragment receives the
   * same presenter instance that this component hands out everywhere else.
   */
  private PlayerFragment injectPlayerFragment(PlayerFragment instance) {
    PlayerFragment_MembersInjector.injectMModel(instance, modelProvider.get());
    PlayerFragment_MembersInjector.injectMColorizationHelper(
        instance, colorizationHelperProvider.get());
    PlayerFragment_MembersInjector.injectSetPresenter(instance, presenterProvider.get());
    return instance;
  }

  @Override
  public void inject(PlayerFragment playerFragment) {
    injectPlayerFragment(playerFragment);
  }

  /**
   * The module is the builder's only input, and it is required.
   */
  public static final class Builder {
    private PlayerModule playerModule;

    private Builder() {}

    /**
     * This throws IllegalStateException naming the module class when playerModule(...) was never
     * called, so a component can never exist without a module.
     */
    public PlayerComponent build() {
      if (playerModule == null) {
        throw new IllegalStateException(PlayerModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerPlayerComponent(this);
    }

    public Builder playerModule(PlayerModule playerModule) {
      // checkNotNull fails at once on a null module, so the error surfaces here rather than later
      // inside build.
      this.playerModule = Preconditions.checkNotNull(playerModule);
      return this;
    }
  }
}
