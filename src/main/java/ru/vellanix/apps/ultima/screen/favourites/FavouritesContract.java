/*
 * Defines the three roles of the favourites screen. The model offers streams of the current track,
 * the playback state and the playlist items, plus two toggles. The presenter, built with view,
 * model and router, receives the screen's clicks. The view only renders.
 */
package ru.vellanix.apps.ultima.screen.favourites;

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
 * The favourites screen's view, presenter and model. Model and presenter follow the fragment's
 * lifecycle once registered with LifecycleHelper: started on ON_START, stopped on ON_STOP.
 */
interface FavouritesContract {

    interface View {
        /**
         * All null when there is no current track.
         */
        void setCurrentTrack(@Nullable String title, @Nullable String subtitle, @Nullable ArtUri image);

        void showPlayingState();

        void showPausedState();

        void showNoPlaylistItems();

        void showPlaylistItems(List<PlaylistItem> items);

        /**
         * The fragment switches to the progress view and leaves the list contents as they are.
         */
        void showProgress();
    }

    interface Presenter extends LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void start();

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void stop();

        /**
         * Only the presenter reacts to ON_DESTROY; the model observes start and stop only.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        void destroy();

        void onActionsButtonClick();

        void onPlayButtonClick();

        void onPlaylistItemActionsButtonClick(PlaylistItem item);

        void onPlaylistItemFavouriteButtonClick(PlaylistItem item);
    }

    interface Model extends LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void start();

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void stop();

        Flowable<Track> currentTrack();

        /**
         * Emits at most one url or completes empty. Unlike the player model's version, it takes
         * title and subtitle instead of a playlist item.
         */
        Maybe<String> itunesUrl(String title, String subtitle);

        Flowable<PlaybackState> playbackState();

        Flowable<List<PlaylistItem>> playlistItems();

        void togglePlayback();

        void togglePlaylistItemFavouriteStatus(long id);
    }
}
