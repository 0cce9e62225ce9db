package ru.vellanix.apps.ultima.router;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.screen.PlayerActivity;
import ru.vellanix.core.util.Assertions;

/**
 * The app's router, one per process. It acts on the activity it was last given and holds it
 * weakly, so a retained screen keeps routing through the current activity once the recreated
 * activity has called getInstance; with no activity alive the calls do nothing.
 */
public final class UltimaMainRouter implements MainRouter {

    /**
     * Created eagerly. getInstance only swaps the activity the router acts on.
     */
    private static final UltimaMainRouter INSTANCE = new UltimaMainRouter();

    private WeakReference<FragmentActivity> mActivity = new WeakReference<>(null);

    private UltimaMainRouter() {
    }

    /**
     * The router, now acting on the given activity.
     */
    public static MainRouter getInstance(@NonNull final FragmentActivity activity) {
        Assertions.throwIfNull(activity);
        // The last caller wins, even if an earlier activity is still alive.
        INSTANCE.mActivity = new WeakReference<>(activity);
        return INSTANCE;
    }

    @Override
    public void openActionsWithSong(final String artist, final String title, @Nullable final String url) {
        final FragmentActivity activity = mActivity.get();
        // With no live activity the call is dropped, not queued.
        if (activity == null) {
            return;
        }
        final String song = activity.getString(R.string.song_title_format, artist, title);
        // The share text is the song alone, or "song\nurl" when a store url is known.
        final String shareText = url == null ? song : song + "\n" + url;
        final CharSequence[] items = url == null
                ? new CharSequence[]{activity.getString(R.string.song_action_share)}
                : new CharSequence[]{activity.getString(R.string.song_action_open_itunes),
                        activity.getString(R.string.song_action_share)};
        new AlertDialog.Builder(activity)
                .setTitle(song)
                .setItems(items, (dialog, which) -> {
                    // Index 0 is the store link only when a url exists. Otherwise the single item
                    // is share.
                    if (url != null && which == 0) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } else {
                        openShare(shareText);
                    }
                })
                .show();
    }

    /**
     * Puts the favourites screen over the current one; back returns to it.
     */
    @Override
    public void openFavourites() {
        final FragmentActivity activity = mActivity.get();
        if (activity == null) {
            return;
        }
        // PlayerActivity hosts every screen of the app.
        ((PlayerActivity) activity).show(FragmentType.FAVOURITES);
    }

    @Override
    public void openShare(final String text) {
        final FragmentActivity activity = mActivity.get();
        if (activity == null) {
            return;
        }
        final Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text);
        // A chooser is shown even when the user has set a default app for text.
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.song_action_share)));
    }
}
