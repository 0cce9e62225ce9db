package ru.vellanix.apps.ultima.screen.favourites;

import dagger.Component;

import ru.vellanix.core.util.di.PerFragment;

/**
 * Favourites screen graph, built from FavouritesModule once per FavouritesFragment.
 */
@PerFragment
@Component(modules = FavouritesModule.class)
interface FavouritesComponent {

    /**
     * Sets mModel and mPresenter. FavouritesFragment calls it once in onCreate.
     */
    void inject(FavouritesFragment fragment);
}
