package ru.vellanix.apps.ultima.screen.player;

import android.content.Context;

import androidx.annotation.NonNull;

import io.reactivex.Flowable;

import ru.vellanix.apps.ultima.model.entity.Track;
import ru.vellanix.apps.ultima.providers.livebroadcastsong.LiveBroadcastSongObserver;
import ru.vellanix.core.util.Assertions;

/**
 * The song on air as tracks: the current one first, then each change; NO_TRACK while none is known.
 */
public final class LiveSongProvider {

    private final Context mContext;

    public LiveSongProvider(@NonNull final Context context) {
        Assertions.throwIfNull(context);
        // Only the application context is kept, so the provider can outlive the screen that built
        // it.
        mContext = context.getApplicationContext();
    }

    /**
     * Each subscription asks the live song service for the current song and a fresh update.
     */
    public Flowable<Track> liveSongs() {
        // NO_METADATA is compared by identity, so only that very object maps to NO_TRACK.
        return LiveBroadcastSongObserver.asFlowable(mContext, true, true)
                .map(metadata -> metadata == LiveBroadcastSongObserver.NO_METADATA
                        ? Track.NO_TRACK
                        : Track.fromMediaMetadata(metadata));
    }
}
