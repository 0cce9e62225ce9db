package ru.vellanix.apps.ultima.screen.player;

import dagger.Component;

import ru.vellanix.core.util.di.PerFragment;

/**
 * Player screen graph, built from PlayerModule once per PlayerFragment.
 */
@PerFragment
@Component(modules = PlayerModule.class)
interface PlayerComponent {

    void inject(PlayerFragment fragment);
}
