/*
 * Robolectric tests that start PlayerActivity on the RobolectricHost built in setUp and released
 * in tearDown, then drive it through clicks, toolbar menu items and extra MediaControllerCompat
 * instances on the music service's session. Playback, art loading, palette colouring and playlist
 * updates arrive asynchronously, so most checks poll RobolectricHost.runMainLooper with a
 * condition and assert that it reports true within WAIT_MILLIS. start() must run before any helper
 * that reads mActivity, mShadow or mList. The share test differs from the rest: it needs PRO, so
 * it loads a purchase into billing before the activity is built.
 */
package ru.vellanix.apps.ultima.screen.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.UltimaApplication;
import ru.vellanix.apps.ultima.host.RobolectricHost;
import ru.vellanix.apps.ultima.player.MusicBrowserService;
import ru.vellanix.apps.ultima.providers.art.ArtUri;
import ru.vellanix.apps.ultima.screen.PlayerActivity;
import ru.vellanix.apps.ultima.screen.subscription.ui.PurchaseController;
import ru.vellanix.apps.ultima.screen.subscription.ui.PurchaseSubscriptionActivity;

/**
 * The player screen as the start shows it, against the stand-ins: views and the PRO overlay,
 * play/pause, recently played, art and colours, song actions, share, info and the PRO check. The song on air moves with the wall clock, so tests that need a
 * known current track make it current through another controller of the session.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // Fresco decodes the art (and the palette sees it) only here
@Config(shadows = RobolectricHost.RealTimeAudioTrack.class, qualifiers = "w360dp-h640dp-xhdpi")
public class PlayerScreenTest {

    /**
     * Upper bound for each conditional wait on the main looper; the conditions below are written
     * to become true on their own, so this only limits how long a failing check can hang.
     */
    private static final long WAIT_MILLIS = 30_000;

    /**
     * Taken from Robolectric rather than from an activity, so strings can be read and session
     * controllers built before start() runs, as the share test does with the subscription id.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Recreated for every test; it gives access to the billing and to the music service whose
     * session token the helpers connect to.
     */
    private RobolectricHost mHost;
    /**
     * These three are set only by start(), so they stay null in a test until it calls start(), and
     * helpers such as rowText, listColour and openActions need that call first.
     */
    private PlayerActivity mActivity;
    private ShadowActivity mShadow;
    private RecyclerView mList;

    @Before
    public void setUp() {
        mHost = RobolectricHost.setUp();
    }

    @After
    public void tearDown() {
        mHost.tearDown();
    }

    @Test
    public void freeUserSeesThePlayerWithTheProOverlay() {
        start();
        // The resource entry name is the assertion message, so a failure names the view that is
        // hidden.
        for (int id : new int[]{R.id.toolbar, R.id.image, R.id.play_button, R.id.playlist_recycler_view,
                R.id.pro_features_layout, R.id.pro_features_blurredView}) {
            assertTrue(mActivity.getResources().getResourceEntryName(id), mActivity.findViewById(id).isShown());
        }
        // The PRO slider's adapter is expected to hold exactly six pages.
        assertEquals(6, ((ViewPager) mActivity.findViewById(R.id.pro_features_slider)).getAdapter().getCount());
        // No ACTION_BUTTON_TITLE: no action button.
        assertEquals("", mActivity.getString(R.string.ACTION_BUTTON_TITLE));
        assertEquals(View.GONE, mActivity.findViewById(R.id.action_button).getVisibility());

        // getNextStartedActivity consumes the recorded intent, so each launch can be checked only
        // once.
        mActivity.findViewById(R.id.gopro_button).performClick();
        assertEquals(PurchaseSubscriptionActivity.class.getName(),
                mShadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuOpensInfoAndRefusesProItemsToFreeUser() {
        start();
        final Menu menu = ((Toolbar) mActivity.findViewById(R.id.toolbar)).getMenu();
        // All three items stay visible to a free user; refusal happens on click, not by hiding
        // them.
        for (int id : new int[]{R.id.info, R.id.share, R.id.favourite}) {
            assertTrue(menu.findItem(id).isVisible());
        }
        // Info needs no PRO: it starts an ACTION_VIEW intent that carries a data URI.
        mShadow.clickMenuItem(R.id.info);
        final Intent info = mShadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, info.getAction());
        assertNotNull(info.getData());

        final String warning = mActivity.getString(R.string.PRO_FEATURE_TOAST_WARNING);
        mShadow.clickMenuItem(R.id.share);
        // Half a second of looper time lets the click's work post the toast before it is read.
        RobolectricHost.runMainLooper(500);
        assertEquals(warning, ShadowToast.getTextOfLatestToast());
        // Null here proves the refused share started no chooser or other activity.
        assertNull(mShadow.getNextStartedActivity());

        mShadow.clickMenuItem(R.id.favourite);
        RobolectricHost.runMainLooper(500);
        // A count of two shows favourite made its own toast instead of the test reading the share
        // warning again.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(warning, ShadowToast.getTextOfLatestToast());
        // The refusals leave the PlayerFragment in place in the container.
        assertTrue(mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PlayerFragment);
    }

    @Test
    public void playButtonPlaysAndPausesTheLiveStream() {
        start();
        final View play = mActivity.findViewById(R.id.play_button);
        final MediaControllerCompat session = sessionController();
        // Not activated before the first press, so the later waits really see a change.
        assertFalse(play.isActivated());

        play.performClick();
        assertTrue(RobolectricHost.runMainLooper(WAIT_MILLIS, play::isActivated));
        // Shown as playing while connecting; pressed again once the live item plays (before its
        // metadata reaches the session, a press starts the live item anew instead of pausing).
        assertTrue(RobolectricHost.runMainLooper(WAIT_MILLIS, () -> session.getMetadata() != null
                && session.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING));
        // The item playing after the first press is the live stream, not a song from the list.
        assertEquals("ID_LIVE_STREAM", session.getMetadata().getDescription().getMediaId());
        assertTrue(play.isActivated());

        // Pressing while the live item plays pauses it; the wait below checks both the button and
        // the session state.
        play.performClick();
        assertTrue(RobolectricHost.runMainLooper(WAIT_MILLIS, () -> !play.isActivated()));
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.getPlaybackState().getState());

        // The paused live stream was stopped; play starts it anew.
        play.performClick();
        assertTrue(RobolectricHost.runMainLooper(WAIT_MILLIS,
                () -> session.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING));
    }

    @Test
    public void rowsFollowTheStationsPlaylistNewestFirst() {
        start();
        // The status text that marks the row currently on air; other rows show a time ending in "
        // ago".
        final String nowPlaying = mActivity.getString(R.string.playlist_play_now);
        // Compared again while waiting: the station may move on to the next song meanwhile.
        assertTrue(RobolectricHost.runMainLooper(WAIT_MILLIS, () -> {
            // rowText gives null while row 0 is not bound, so this also waits for the list to be
            // laid out.
            if (!nowPlaying.equals(rowText(0, R.id.status))) {
                return false;
            }
            // Fetched inside the condition, so the rows are compared with the playlist as it is at
            // this poll, not as it was when the wait began.
            final JsonArray playlist = stationPlaylist();
            // Row i is matched with playlist entry i for the first four, so the list must be in
            // the playlist's order, newest first.
            for (int i = 0; i < 4; i++) {
                final JsonObject song = playlist.get(i).getAsJsonObject().getAsJsonObject("song");
                if (!song.get("title").getAsString().equals(rowText(i, R.id.title))
                        || !song.get("artist").getAsString().equals(rowText(i, R.id.subtitle))
                        || i > 0 && !rowText(i, R.id.status).endsWith(" ago")) {
                    return false;
                }
            }
            return true;
        }));
    }

    @Test
    public void currentTracksArtColoursTheScreenAndRowsOfferItsItunesPage() {
        start();
        // Makes the song current through the session and waits until its row is first and marked
        // now playing.
        prepareSong("Northern Lights Orchestra", "Slow River");
        // A white list background means no palette colour has been applied yet, so this waits for
        // both the art URI and the colour.
        assertTrue(RobolectricHost.runMainLooper(WAIT_MILLIS, () -> imageUri().startsWith("https://itunes.apple.com/art/1001/")
                && listColour() != Color.WHITE));
        // Masking with 0xFFFFFF keeps only red, green and blue, so the status bar may differ from
        // the list in alpha but not in hue.
        assertEquals(listColour() & 0xFFFFFF, mActivity.getWindow().getStatusBarColor() & 0xFFFFFF);

        final Dialog dialog = openActions(0);
        assertEquals(mActivity.getString(R.string.song_title_format, "Northern Lights Orchestra", "Slow River"),
                ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // The dialog is held as a plain Dialog, so its list is reached through reflection on
        // getListView.
        final ListView items = ReflectionHelpers.callInstanceMethod(dialog, "getListView");
        assertEquals(mActivity.getString(R.string.song_action_open_itunes), items.getAdapter().getItem(0).toString());
        // Item 0 is the iTunes action checked just above; clicking it starts the browser intent.
        items.performItemClick(null, 0, 0);
        final Intent itunes = mShadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, itunes.getAction());
        // The link ends in ?i=1001, the same number that appears in the art path, so both refer to
        // the same catalogue entry.
        assertTrue(itunes.getDataString(), itunes.getDataString().startsWith("https://itunes.apple.com/")
                && itunes.getDataString().endsWith("?i=1001"));

        // A song the catalogue has no art for: placeholder, and no link to offer.
        prepareSong("Coral Static", "Neon Rain");
        assertTrue(RobolectricHost.runMainLooper(WAIT_MILLIS,
                () -> imageUri().endsWith("/drawable/vc_song_art_placeholder_rasterized")));
        // With no iTunes link the dialog keeps one item, and that item is share.
        final ListView noLink = ReflectionHelpers.callInstanceMethod(openActions(0), "getListView");
        assertEquals(1, noLink.getAdapter().getCount());
        assertEquals(mActivity.getString(R.string.song_action_share), noLink.getAdapter().getItem(0).toString());

        // Art shown, then art that fails to load (the default is shown), then the first art again.
        final PlayerFragment fragment = (PlayerFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // An ArtUri maps a pixel size to a URL, so a request for 600 gives
        // .../art/1005/600x600bb.png; the same instance is passed twice below.
        final ArtUri shown = size -> Uri.parse("https://itunes.apple.com/art/1005/" + size + "x" + size + "bb.png");
        fragment.setBackgroundImageUri(shown);
        assertTrue(RobolectricHost.runMainLooper(WAIT_MILLIS, () -> imageUri().startsWith("https://itunes.apple.com/art/1005/")));
        // This art does not load, so the wait is on the list colour returning to white rather than
        // on the image URI.
        fragment.setBackgroundImageUri(size -> Uri.parse("https://itunes.apple.com/art/404/" + size + "x" + size + "bb.png"));
        assertTrue(RobolectricHost.runMainLooper(WAIT_MILLIS, () -> listColour() == Color.WHITE));
        // The first ArtUri again: both the image and a non-white list colour must come back after
        // the failed load.
        fragment.setBackgroundImageUri(shown);
        assertTrue(RobolectricHost.runMainLooper(WAIT_MILLIS, () -> imageUri().startsWith("https://itunes.apple.com/art/1005/")
                && listColour() != Color.WHITE));
    }

    @Test
    public void shareOpensOneChooserForTheCurrentTrackForProUser() {
        // The purchase exists in billing before any controller reads it; the monthly subscription
        // is one that grants PRO.
        mHost.getBilling().addPurchase(mApp.getString(R.string.SUBSCRIPTION_MONTHLY_ID));
        // The app's controller bound Play billing in Application.onCreate, before the host
        // registered the stand-in, and Robolectric resolves a bind at once: it has no billing. A
        // second controller binds the stand-in and loads the owned purchases into the billing
        // cache that both read.
        new PurchaseController(mApp);
        // Waits on the app's own controller, the one the activity consults, not on the one built
        // above.
        assertTrue(RobolectricHost.runMainLooper(WAIT_MILLIS,
                () -> UltimaApplication.getPurchaseController().isPROVersionEnabled()));
        // Started only after PRO is on, so the overlay is hidden from the first frame.
        start();
        assertEquals(View.GONE, mActivity.findViewById(R.id.pro_features_layout).getVisibility());
        prepareSong("Mira Vale", "Paper Boats");

        mShadow.clickMenuItem(R.id.share);
        // peekNextStartedActivity leaves the intent recorded, so the next line can still take it.
        assertTrue(RobolectricHost.runMainLooper(WAIT_MILLIS, () -> mShadow.peekNextStartedActivity() != null));
        final Intent chooser = mShadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is "artist - title (app name)", built from the track made current by
        // prepareSong.
        assertEquals("Mira Vale - Paper Boats (" + mApp.getString(R.string.app_name) + ")",
                send.getStringExtra(Intent.EXTRA_TEXT));

        prepareSong("Ada Frost", "Winter Harbour");
        // One second with a new current track and no click: no second chooser may be started, so
        // share opens one chooser per click.
        RobolectricHost.runMainLooper(1_000);
        assertNull(mShadow.getNextStartedActivity());
    }

    private void start() {
        // setup() takes the activity through creation, start and resume, so its views exist and
        // menus are inflated when this returns.
        mActivity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        mShadow = shadowOf(mActivity);
        mList = mActivity.findViewById(R.id.playlist_recycler_view);
    }

    /** A controller of the session that follows its state (the host mirrors it to listening controllers). */
    private MediaControllerCompat sessionController() {
        final MediaControllerCompat controller = new MediaControllerCompat(mApp, mHost.getMusicService().getSessionToken());
        controller.registerCallback(new MediaControllerCompat.Callback() {
        });
        return controller;
    }

    /**
     * Another controller of the session loads the song (prepared, not played): the screen's
     * current track changes to it, and its row comes first, playing now.
     */
    private void prepareSong(String artist, String title) {
        // The id joins artist and title, for example "ID_AUDIO_1_Mira Vale_Paper Boats", so each
        // song prepared in a test gets its own id.
        final String mediaId = "ID_AUDIO_1_" + artist + "_" + title;
        final Bundle extras = new Bundle();
        // The song's metadata travels in the extras under
        // MusicBrowserService.EXTRA_MEDIA_METADATA; its media URI is the live address.
        extras.putParcelable(MusicBrowserService.EXTRA_MEDIA_METADATA, new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, "http://radio.example/live")
                .build());
        // A fresh controller is built for each call; only its transport controls are used here.
        sessionController().getTransportControls().prepareFromMediaId(mediaId, extras);
        final String nowPlaying = mActivity.getString(R.string.playlist_play_now);
        // Returns only once row 0 shows this title as now playing, so callers can read row 0 right
        // away.
        assertTrue(RobolectricHost.runMainLooper(WAIT_MILLIS,
                () -> title.equals(rowText(0, R.id.title)) && nowPlaying.equals(rowText(0, R.id.status))));
    }

    /** Presses the row's "more" button and waits for the actions dialog. */
    private Dialog openActions(int position) {
        // Remembered so the wait can tell a newly opened dialog from one an earlier call left
        // behind.
        final Dialog before = ShadowDialog.getLatestDialog();
        // The row at the position must already be bound; an unbound row gives null here and the
        // call throws.
        mList.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.actions_button).performClick();
        assertTrue(RobolectricHost.runMainLooper(WAIT_MILLIS,
                () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the view in the row at the position, or null while there is no such row. */
    private String rowText(int position, int id) {
        final RecyclerView.ViewHolder row = mList.findViewHolderForAdapterPosition(position);
        return row == null ? null : ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    private String imageUri() {
        final Object controller = ((com.facebook.drawee.view.SimpleDraweeView) mActivity.findViewById(R.id.image)).getController();
        // An empty string when there is no controller yet, so startsWith and endsWith checks
        // simply fail and the wait goes on; String.valueOf turns a null URI into "null".
        return controller == null ? "" : String.valueOf(ReflectionHelpers.<Object>callInstanceMethod(controller, "getMainUri"));
    }

    private int listColour() {
        // Assumes the list background is a ColorDrawable; the art tests read white as the
        // uncoloured state.
        return ((ColorDrawable) mList.getBackground()).getColor();
    }

    private static JsonArray stationPlaylist() {
        try (Reader reader = new InputStreamReader(new URL("http://radio.example/playlist").openStream(), StandardCharsets.UTF_8)) {
            // The response must be a JSON array at the top level; row i of the list is compared
            // with element i.
            return JsonParser.parseReader(reader).getAsJsonArray();
        } catch (IOException e) {
            // Wrapping the IOException lets the polling lambda call this without a checked
            // exception, while a failed fetch still fails the test.
            throw new AssertionError(e);
        }
    }
}
