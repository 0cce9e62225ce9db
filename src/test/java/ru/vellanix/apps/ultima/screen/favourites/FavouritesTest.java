/*
 * Robolectric UI tests for favourites, driven through PlayerActivity and the shared
 * RobolectricHost. The first test toggles the heart on a player playlist row and checks that the
 * app's favourites store follows. The second grants PRO through a billing purchase, opens the
 * favourites screen, and checks the on-air header, newest-first rows, removal down to the empty
 * state and the play button's effect on the media session. Each test sets up the host, empties the
 * singleton store first and tears the host down at the end. Asynchronous UI changes are awaited by
 * running the main looper until a condition holds or WAIT_MILLIS elapses.
 */
package ru.vellanix.apps.ultima.screen.favourites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.reactivex.schedulers.Schedulers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.UltimaApplication;
import ru.vellanix.apps.ultima.host.RobolectricHost;
import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;
import ru.vellanix.apps.ultima.player.MusicContentHelper;
import ru.vellanix.apps.ultima.model.entity.radiotoolkit.Song;
import ru.vellanix.apps.ultima.providers.UltimaProvidersFactory;
import ru.vellanix.apps.ultima.providers.favorites.FavouritesProvider;
import ru.vellanix.apps.ultima.screen.PlayerActivity;
import ru.vellanix.apps.ultima.screen.subscription.ui.PurchaseSubscriptionActivity;

/** The heart on the player's rows and the favourites screen, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RobolectricHost.RealTimeAudioTrack.class)
public class FavouritesTest {

    /**
     * Upper bound, in milliseconds, for each looper wait on a condition.
     */
    private static final long WAIT_MILLIS = 20_000;

    @Test
    public void heartOnAPlayerRowAddsAndRemovesTheSong() {
        final RobolectricHost host = RobolectricHost.setUp();
        final FavouritesProvider store = emptyStore();
        final Activity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        final ViewGroup list = activity.findViewById(R.id.playlist_recycler_view);
        // At least two rows are needed so that index 1 exists below.
        assertTrue(RobolectricHost.runMainLooper(WAIT_MILLIS, () -> list.getChildCount() > 1));
        // a song aired before the one on air; found by title as the list may move on
        final String title = text(list.getChildAt(1), R.id.title);
        // The store was just emptied, so the heart must start inactive.
        assertFalse(heart(list, title).isActivated());

        heart(list, title).performClick();
        assertTrue(RobolectricHost.runMainLooper(WAIT_MILLIS, () -> heart(list, title).isActivated()));
        // The click must write exactly this one title into the store.
        assertEquals(Collections.singletonList(title), titles(store));

        RobolectricHost.runMainLooper(500); // the row settles: one click per frame
        heart(list, title).performClick();
        assertTrue(RobolectricHost.runMainLooper(WAIT_MILLIS, () -> !heart(list, title).isActivated()));
        // A second click on the same row removes the song again.
        assertEquals(Collections.emptyList(), titles(store));
        host.tearDown();
    }

    @Test
    public void proUserSeesFavouritesNewestFirstRemovesThemAndPlays() {
        final RobolectricHost host = RobolectricHost.setUp();
        final FavouritesProvider store = emptyStore();
        // Paper Boats is added first, so Winter Harbour becomes the newer entry and is expected at
        // the top.
        add(store, 1, "Mira Vale", "Paper Boats");
        RobolectricHost.runMainLooper(1_100); // the clock's server offset may step back < 1 s
        add(store, 2, "Ada Frost", "Winter Harbour");

        // PRO as a user gets it: a purchase that the subscription screen loads from billing
        final Activity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // The monthly subscription ID is registered with the host's billing. The subscription
        // activity then loads it, which turns PRO on.
        host.getBilling().addPurchase(activity.getString(R.string.SUBSCRIPTION_MONTHLY_ID));
        Robolectric.buildActivity(PurchaseSubscriptionActivity.class).setup();
        assertTrue(RobolectricHost.runMainLooper(WAIT_MILLIS,
                () -> UltimaApplication.getPurchaseController().isPROVersionEnabled()));

        final ViewGroup playerList = activity.findViewById(R.id.playlist_recycler_view);
        final String nowPlaying = activity.getString(R.string.playlist_play_now);
        // The test waits until row 0 shows the play-now status, so the recorded title and subtitle
        // belong to the song on air.
        assertTrue(RobolectricHost.runMainLooper(WAIT_MILLIS, () -> playerList.getChildCount() > 0
                && nowPlaying.equals(text(playerList.getChildAt(0), R.id.status))));
        final String onAir = text(playerList.getChildAt(0), R.id.title) + " / " + text(playerList.getChildAt(0), R.id.subtitle);

        // The favourites menu item must be clickable, which requires PRO. Idling the main looper
        // then runs the pending fragment transaction.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.favourite));
        shadowOf(Looper.getMainLooper()).idle();
        final Fragment screen = ((PlayerActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        assertTrue(screen instanceof FavouritesFragment);
        final View root = screen.getView();
        final ViewGroup list = root.findViewById(R.id.favourites_recycler_view);
        // The test waits for both stored rows and a non-empty header before reading them.
        assertTrue(RobolectricHost.runMainLooper(WAIT_MILLIS, () -> list.isShown() && list.getChildCount() == 2
                && text(root, R.id.favourites_title).length() > 0));
        // the header shows the song on air: the player's, or the station's now if it moved on since
        final Song song = UltimaProvidersFactory.getInstance(activity).getRadioPlaylistProvider()
                .currentItem().subscribeOn(Schedulers.io()).blockingGet().getSong();
        assertTrue(Arrays.asList(onAir, song.getTitle() + " / " + song.getArtist()).contains(
                text(root, R.id.favourites_title) + " / " + text(root, R.id.favourites_subtitle)));
        // Newest first, with the artist shown as the subtitle.
        assertEquals(Arrays.asList("Winter Harbour", "Paper Boats"),
                Arrays.asList(text(list.getChildAt(0), R.id.title), text(list.getChildAt(1), R.id.title)));
        assertEquals("Ada Frost", text(list.getChildAt(0), R.id.subtitle));
        // Every entry on this screen is a favourite, so its heart is active.
        assertTrue(heart(list, "Winter Harbour").isActivated());

        heart(list, "Winter Harbour").performClick();
        // Clicking the heart on the favourites screen removes the row as well as the stored entry.
        assertTrue(RobolectricHost.runMainLooper(WAIT_MILLIS, () -> list.getChildCount() == 1));
        assertEquals(Collections.singletonList("Paper Boats"), titles(store));
        RobolectricHost.runMainLooper(500);
        heart(list, "Paper Boats").performClick();
        final View empty = root.findViewById(R.id.favourites_empty);
        // Removing the last entry swaps the list for the empty view, with the progress view gone.
        assertTrue(RobolectricHost.runMainLooper(WAIT_MILLIS, empty::isShown));
        assertFalse(list.isShown());
        assertEquals(View.GONE, root.findViewById(R.id.favourites_progress).getVisibility());

        // the session's metadata follows its state by 100 ms: pause once the live item plays
        final MediaControllerCompat session = new MediaControllerCompat(activity, host.getMusicService().getSessionToken());
        session.registerCallback(new MediaControllerCompat.Callback() { });
        final View play = root.findViewById(R.id.favourites_play_button);
        assertFalse(play.isActivated());
        // The first click starts playback. The wait requires the button active, the session
        // playing and the metadata pointing at the live media ID.
        play.performClick();
        assertTrue(RobolectricHost.runMainLooper(WAIT_MILLIS, () -> play.isActivated()
                && state(session) == PlaybackStateCompat.STATE_PLAYING && session.getMetadata() != null
                && MusicContentHelper.MEDIA_ID_LIVE.equals(session.getMetadata().getDescription().getMediaId())));
        // A second click pauses, and the button deactivates.
        play.performClick();
        assertTrue(RobolectricHost.runMainLooper(WAIT_MILLIS,
                () -> !play.isActivated() && state(session) == PlaybackStateCompat.STATE_PAUSED));
        host.tearDown();
    }

    /** The app's favourites store, emptied: it lives on between tests in the providers' singleton. */
    private static FavouritesProvider emptyStore() {
        // The store is taken from the providers' singleton, the same one the activities use.
        final FavouritesProvider store =
                UltimaProvidersFactory.getInstance(RuntimeEnvironment.getApplication()).getFavouritesProvider();
        // blockingFirst gives a snapshot of the current list, so removing items while looping over
        // it is fine.
        for (RadioPlaylistItem item : store.items().subscribeOn(Schedulers.io()).blockingFirst()) {
            store.removeItem(item).subscribeOn(Schedulers.io()).blockingAwait();
        }
        return store;
    }

    private static void add(FavouritesProvider store, long id, String artist, String title) {
        // Stamped with the current time; ordering relies on the looper pause between the two
        // additions.
        store.addItem(new RadioPlaylistItem(id, new Date(), new Song(artist, title)))
                .subscribeOn(Schedulers.io()).blockingAwait();
    }

    private static List<String> titles(FavouritesProvider store) {
        final List<String> titles = new ArrayList<>();
        for (RadioPlaylistItem item : store.items().subscribeOn(Schedulers.io()).blockingFirst()) {
            titles.add(item.getSong().getTitle());
        }
        return titles;
    }

    private static int state(MediaControllerCompat session) {
        // A session with no playback state yet counts as STATE_NONE, so the looper condition never
        // hits a null.
        return session.getPlaybackState() == null ? PlaybackStateCompat.STATE_NONE : session.getPlaybackState().getState();
    }

    /** The heart of the list's row with this title. */
    private static View heart(ViewGroup list, String title) {
        // The row is looked up by title among the visible children, because positions may shift as
        // the list updates.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(text(list.getChildAt(i), R.id.title))) {
                return list.getChildAt(i).findViewById(R.id.like_button);
            }
        }
        // Fails the test when no visible row has that title.
        throw new AssertionError("no row " + title);
    }

    private static String text(View view, int id) {
        final TextView text = view.findViewById(id);
        // Fails fast when the view lacks the requested ID, instead of throwing a
        // NullPointerException later.
        assertNotNull(text);
        return String.valueOf(text.getText());
    }
}
