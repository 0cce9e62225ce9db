/*
 * Dagger factory that resolves a Context from its provider and passes it to
 * PlayerModule.itunesProvider, which returns the iTunes provider held by the shared
 * UltimaProvidersFactory. create builds the factory, get resolves per call, and
 * proxyItunesProvider applies the null check.
 */
package ru.vellanix.apps.ultima.screen.player;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.vellanix.apps.ultima.providers.itunes.ItunesProvider;

/**
 * Dagger factory for ItunesProvider, which the model receives as its itunesProvider argument.
 */
public final class PlayerModule_ItunesProviderFactory implements Factory<ItunesProvider> {
  private final PlayerModule module;

  private final Provider<Context> contextProvider;

  public PlayerModule_ItunesProviderFactory(PlayerModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public ItunesProvider get() {
    // A new context lookup and module call happen on each get.
    return proxyItunesProvider(module, contextProvider.get());
  }

  public static PlayerModule_ItunesProviderFactory create(PlayerModule module,
      Provider<Context> contextProvider) {
    return new PlayerModule_ItunesProviderFactory(module, contextProvider);
  }

  public static ItunesProvider proxyItunesProvider(PlayerModule instance, Context context) {
    // A null result from the shared factory becomes NullPointerException with the given message.
    return Preconditions.checkNotNull(instance.itunesProvider(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
