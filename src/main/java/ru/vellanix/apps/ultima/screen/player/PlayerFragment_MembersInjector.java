/*
 * Gives a PlayerFragment its dependencies by fetching a model, a ColorizationHelper and a
 * presenter from the three stored providers. The model and helper are written straight into
 * fields, while the presenter goes through the fragment's own setPresenter method.
 */
package ru.vellanix.apps.ultima.screen.player;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PlayerFragment_MembersInjector implements MembersInjector<PlayerFragment> {
  private final Provider<PlayerContract.Model> mModelProvider;

  private final Provider<ColorizationHelper> mColorizationHelperProvider;

  private final Provider<PlayerContract.Presenter> presenterProvider;

  public PlayerFragment_MembersInjector(Provider<PlayerContract.Model> mModelProvider,
      Provider<ColorizationHelper> mColorizationHelperProvider,
      Provider<PlayerContract.Presenter> presenterProvider) {
    this.mModelProvider = mModelProvider;
    this.mColorizationHelperProvider = mColorizationHelperProvider;
    this.presenterProvider = presenterProvider;
  }

  public static MembersInjector<PlayerFragment> create(
      Provider<PlayerContract.Model> mModelProvider,
      Provider<ColorizationHelper> mColorizationHelperProvider,
      Provider<PlayerContract.Presenter> presenterProvider) {
    return new PlayerFragment_MembersInjector(mModelProvider, mColorizationHelperProvider, presenterProvider);
  }

  @Override
  public void injectMembers(PlayerFragment instance) {
    // A fresh get() is made on each provider for every injection, in the order model, helper,
    // presenter, so setPresenter runs only after the two fields are set.
    injectMModel(instance, mModelProvider.get());
    injectMColorizationHelper(instance, mColorizationHelperProvider.get());
    injectSetPresenter(instance, presenterProvider.get());
  }

  /**
   * The Object parameter is cast to the field type, so passing anything else fails with
   * ClassCastException.
   */
  public static void injectMModel(PlayerFragment instance, Object mModel) {
    instance.mModel = (PlayerContract.Model) mModel;
  }

  public static void injectMColorizationHelper(PlayerFragment instance,
      Object mColorizationHelper) {
    instance.mColorizationHelper = (ColorizationHelper) mColorizationHelper;
  }

  public static void injectSetPresenter(PlayerFragment instance,
      Object presenter) {
    instance.setPresenter((PlayerContract.Presenter) presenter);
  }
}
