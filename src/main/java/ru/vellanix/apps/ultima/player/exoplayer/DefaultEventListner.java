package ru.vellanix.apps.ultima.player.exoplayer;

import com.google.android.exoplayer2.Player;

/**
 * Player event listener whose callbacks all do nothing, so a subclass overrides only what it needs.
 */
abstract class DefaultEventListner implements Player.EventListener {
}
