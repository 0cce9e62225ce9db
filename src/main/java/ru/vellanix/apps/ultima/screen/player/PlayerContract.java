/*
 * Defines the player screen's roles. The model streams the current track, the playback state and
 * the playlist items, and it toggles playback and favourite status. The presenter receives the
 * player's like, dislike, alarm, equalizer, share, favourites and playlist clicks. Unlike the
 * favourites contract, the view holds its presenter through a getter and setter, and the url
 * lookup takes a playlist item.
 */
package ru.vellanix.apps.ultima.screen.player;

import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import io.reactivex.Flowable;
import io.reactivex.Maybe;

import java.util.List;

import ru.vellanix.apps.ultima.model.entity.PlaybackState;
import ru.vellanix.apps.ultima.model.entity.Track;
import ru.vellanix.apps.ultima.providers.art.ArtUri;
import ru.vellanix.apps.ultima.screen.playlist.PlaylistItem;

/**
 * The player screen's view, presenter and model. Model and presenter follow the fragment's
 * lifecycle once registered with LifecycleHelper: started on ON_START, stopped on ON_STOP.
 */
interface PlayerContract {

    interface View {
        Presenter getPresenter();

        void setPresenter(Presenter presenter);

        void setBackgroundImageUri(@Nullable ArtUri artUri);

        void setPlaylistItems(List<PlaylistItem> items);

        void showPausedState();

        void showPlayingState();
    }

    interface Presenter extends LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void start();

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void stop();

        /**
         * Runs on ON_DESTROY, after the last stop; the model has no destroy hook.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        void destroy();

        void onAlarmButtonClick();

        void onDislikeButtonClick();

        void onEqualizerButtonClick();

        void onFavourites();

        void onLikeButtonClick();

        void onPlayButtonClick();

        void onPlaylistItemActionsButtonClick(PlaylistItem item);

        void onPlaylistItemFavouriteButtonClick(PlaylistItem item);

        void onShareButtonClick();
    }

    interface Model extends LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void start();

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void stop();

        Flowable<Track> currentTrack();

        /**
         * Emits at most one url or completes without one.
         */
        Maybe<String> itunesUrl(PlaylistItem item);

        Flowable<PlaybackState> playbackState();

        Flowable<List<PlaylistItem>> playlistItems();

        void togglePlayback();

        /**
         * Takes only the item's id, as the favourites model does.
         */
        void togglePlaylistItemFavouriteStatus(long id);
    }
}
