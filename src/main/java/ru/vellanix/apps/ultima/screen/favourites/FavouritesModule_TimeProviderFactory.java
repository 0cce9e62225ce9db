/*
 * Supplies the TimeProvider from FavouritesModule.timeProvider(context), resolving the Context on
 * each get(). The item factory in this package takes a TimeProvider as the third argument of its
 * module method.
 */
package ru.vellanix.apps.ultima.screen.favourites;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.vellanix.core.time.TimeProvider;

public final class FavouritesModule_TimeProviderFactory implements Factory<TimeProvider> {
  private final FavouritesModule module;

  private final Provider<Context> contextProvider;

  public FavouritesModule_TimeProviderFactory(FavouritesModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public TimeProvider get() {
    // Every call goes back to the module, because this class keeps no instance between calls.
    return proxyTimeProvider(module, contextProvider.get());
  }

  public static FavouritesModule_TimeProviderFactory create(FavouritesModule module,
      Provider<Context> contextProvider) {
    return new FavouritesModule_TimeProviderFactory(module, contextProvider);
  }

  public static TimeProvider proxyTimeProvider(FavouritesModule instance, Context context) {
    return Preconditions.checkNotNull(instance.timeProvider(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
