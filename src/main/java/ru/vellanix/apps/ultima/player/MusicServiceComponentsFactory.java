/*
 * Creates the player service's components from one context. Each factory keeps one PlaybackManager
 * and one PlayerSleepTimer, both made lazily on first request. The sleep timer is built on that
 * shared playback manager, a time provider from the providers factory and the default shared
 * preferences.
 */
package ru.vellanix.apps.ultima.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.vellanix.apps.ultima.player.sleeptimer.SleepTimerCommandInterperter;
import ru.vellanix.apps.ultima.providers.ProvidersFactory;
import ru.vellanix.apps.ultima.providers.UltimaProvidersFactory;
import ru.vellanix.core.util.Assertions;

final class MusicServiceComponentsFactory {

    private final Context mContext;
    private final ProvidersFactory mProvidersFactory;
    private PlaybackManager mPlaybackManager;
    private PlayerSleepTimer mPlayerSleepTimer;

    public MusicServiceComponentsFactory(Context context) {
        Assertions.throwIfNull(context);

        mContext = context;
        mProvidersFactory = UltimaProvidersFactory.getInstance(mContext);
    }

    private SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    private SleepTimerCommandInterperter getSleepTimerCommandInterperter() {
        return new SleepTimerCommandInterperter(getSleepTimer());
    }

    /**
     * Each call creates a new router and a new interpreter, but all of them wrap the same sleep
     * timer.
     */
    public PlayerCommandRouter createPlayerCommandRouter() {
        return new PlayerCommandRouter(getSleepTimerCommandInterperter());
    }

    PlaybackManager getPlaybackManager() {
        if (mPlaybackManager == null) {
            mPlaybackManager = new PlaybackManager(mContext);
        }
        return mPlaybackManager;
    }

    /**
     * Creating the timer also creates the playback manager if needed, so the two getters can be
     * called in either order.
     */
    PlayerSleepTimer getSleepTimer() {
        if (mPlayerSleepTimer == null) {
            mPlayerSleepTimer = new PlayerSleepTimer(getPlaybackManager(), mProvidersFactory.getTimeProvider(), getSharedPreferences());
        }
        return mPlayerSleepTimer;
    }
}
