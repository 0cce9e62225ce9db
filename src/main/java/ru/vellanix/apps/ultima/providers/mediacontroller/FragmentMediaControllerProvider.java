/*
 * Each subscription creates and connects its own MediaBrowserCompat. On connection it emits a
 * holder with a controller; on suspension or failure it emits an empty holder. The observable can
 * emit many times and never completes by itself. Disposing it disconnects the browser.
 */
package ru.vellanix.apps.ultima.providers.mediacontroller;

import android.content.ComponentName;
import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import io.reactivex.Observable;

import ru.vellanix.apps.ultima.player.MusicBrowserService;
import ru.vellanix.core.util.Assertions;

/**
 * Connects a media browser to MusicBrowserService for a fragment. The context is taken from the
 * fragment at subscription time, so the fragment must be attached then; subscribe on the main
 * thread.
 */
public final class FragmentMediaControllerProvider implements MediaControllerProvider {

    private final Fragment mFragment;

    public FragmentMediaControllerProvider(@NonNull final Fragment fragment) {
        Assertions.throwIfNull(fragment);
        mFragment = fragment;
    }

    @Override
    public Observable<MediaControllerHolder> mediaController() {
        return Observable.create(emitter -> {
            // The application context: a retained fragment outlives its activity.
            final Context context = mFragment.requireContext().getApplicationContext();
            // A one-element array lets the callback, which is created before the browser, reach
            // the browser from inside the lambda.
            final MediaBrowserCompat[] browser = new MediaBrowserCompat[1];
            final MediaBrowserCompat.ConnectionCallback callback = new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    // The session token is only available once connected, so the controller is
                    // created here.
                    emitter.onNext(new MediaControllerHolder(
                            new MediaControllerCompat(context, browser[0].getSessionToken())));
                }

                @Override
                public void onConnectionSuspended() {
                    // The empty holder tells subscribers the controller is gone until a later
                    // onConnected.
                    emitter.onNext(new MediaControllerHolder());
                }

                @Override
                public void onConnectionFailed() {
                    emitter.onNext(new MediaControllerHolder());
                }
            };
            browser[0] = new MediaBrowserCompat(context,
                    new ComponentName(context, MusicBrowserService.class), callback, null);
            // The cancellable is set before connect, so disposing during a connection attempt also
            // disconnects.
            emitter.setCancellable(browser[0]::disconnect);
            browser[0].connect();
        });
    }
}
