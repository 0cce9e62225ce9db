/*
 * Each getter hands out one shared provider; UltimaProvidersFactory builds them lazily, once per
 * process.
 */
package ru.vellanix.apps.ultima.providers;

import ru.vellanix.apps.ultima.providers.art.ArtManager;
import ru.vellanix.apps.ultima.providers.favorites.FavouritesProvider;
import ru.vellanix.apps.ultima.providers.itunes.ItunesProvider;
import ru.vellanix.core.time.TimeProvider;

/**
 * The app's shared data providers.
 */
public interface ProvidersFactory {

    ArtManager getArtManager();

    FavouritesProvider getFavouritesProvider();

    ItunesProvider getItunesProvider();

    RadioPlaylistProvider getRadioPlaylistProvider();

    TimeProvider getTimeProvider();

}
