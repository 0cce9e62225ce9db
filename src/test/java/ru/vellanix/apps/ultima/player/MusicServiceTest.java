/*
 * Drives MusicBrowserService end to end through a MediaBrowserCompat and MediaControllerCompat
 * that setUp connects, then checks playback states, metadata, notifications, log lines and written
 * audio. Each test leans on runMainLooper, which advances the main looper in small steps while
 * background threads work in wall-clock time, polling state() or metadata() until a condition
 * holds or WAIT_MILLIS passes. Some tests run their own local socket servers with hand-built WAV
 * answers to make a stream stall, fail or succeed. The Rx computation scheduler override that one
 * test installs, playback and both services are all undone in tearDown.
 */
package ru.vellanix.apps.ultima.player;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.vellanix.apps.ultima.host.RobolectricHost.runMainLooper;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowService;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.host.RobolectricHost;
import ru.vellanix.apps.ultima.model.entity.Audio;
import ru.vellanix.apps.ultima.player.rpc.NoRequiredParameters;
import ru.vellanix.apps.ultima.player.rpc.UnknownCommandException;
import ru.vellanix.apps.ultima.player.sleeptimer.SleepTimer;
import ru.vellanix.apps.ultima.providers.UltimaProvidersFactory;
import ru.vellanix.apps.ultima.utils.Utils;
import ru.vellanix.core.time.TimeProvider;

/**
 * The player service through a MediaControllerCompat whose MediaBrowserCompat connects to
 * MusicBrowserService as the app does, against the radio stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RobolectricHost.RealTimeAudioTrack.class)
public class MusicServiceTest {

    /**
     * Wall-clock cap for every polling wait; a condition not met in time makes the wrapping
     * assertTrue fail.
     */
    private static final long WAIT_MILLIS = 15_000;

    /**
     * Context for the browser, controller and preferences, and the source of the shadows and
     * strings the tests read.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private RobolectricHost mHost;
    private MediaBrowserCompat mBrowser;
    /**
     * Built from the browser's session token, so it exists only after the connection in setUp
     * succeeded.
     */
    private MediaControllerCompat mController;

    @Before
    public void setUp() {
        // Must come before connect: it creates the services and registers the binders that
        // bindService answers with.
        mHost = RobolectricHost.setUp();
        mBrowser = new MediaBrowserCompat(mApp, new ComponentName(mApp, MusicBrowserService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        mBrowser.connect();
        // connect() is asynchronous; the looper is run until the connection is up, or setUp fails
        // after 15 s.
        assertTrue(runMainLooper(WAIT_MILLIS, mBrowser::isConnected));
        mController = new MediaControllerCompat(mApp, mBrowser.getSessionToken());
        // as the app's controllers do: the session's metadata and state reach listening controllers
        mController.registerCallback(new MediaControllerCompat.Callback() {
        });
    }

    @After
    public void tearDown() {
        // Passing null removes the TestScheduler handler the sleep timer test installs, so later
        // tests get the normal computation scheduler.
        RxJavaPlugins.setComputationSchedulerHandler(null);
        // a service destroyed while live is its item keeps its analytics timer reporting
        mController.getTransportControls().stop();
        // Runs the main-looper work the stop queued before the browser goes away.
        shadowOf(Looper.getMainLooper()).idle();
        mBrowser.disconnect();
        mHost.tearDown();
    }

    /**
     * Maps a missing playback state to STATE_NONE so callers compare plain ints with no null
     * check.
     */
    private int state() {
        final PlaybackStateCompat state = mController.getPlaybackState();
        return state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
    }

    private void await(int state) {
        // The failure message carries the last state seen, which shows where playback got stuck.
        assertTrue("state " + state(), runMainLooper(WAIT_MILLIS, () -> state() == state));
    }

    private String metadata(String key) {
        final MediaMetadataCompat metadata = mController.getMetadata();
        // Null both before any metadata arrives and when the key is absent.
        return metadata == null ? null : metadata.getString(key);
    }

    private ShadowService service() {
        // The service's shadow records foreground notifications and whether the service stopped
        // itself.
        return shadowOf(mHost.getMusicService());
    }

    /** The free stream plays in the foreground, is reported, and pauses on a media button. */
    @Test
    public void liveStreamPlaysInTheForegroundIsReportedAndItsPauseActionPauses() throws Exception {
        // Play with no media id; the metadata check below expects this to pick the live stream.
        mController.getTransportControls().play();
        await(PlaybackStateCompat.STATE_PLAYING);
        // The media URI can reach the metadata after PLAYING is reported, so it gets its own wait.
        assertTrue(runMainLooper(WAIT_MILLIS, () ->
                "http://radio.example/live".equals(metadata(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))));
        // While playing, the first action of the foreground notification must be the pause action.
        final Notification playing = service().getLastForegroundNotification();
        assertEquals(mApp.getString(R.string.action_pause), playing.actions[0].title.toString());

        // playing live is reported (to the log) every 5 s
        assertTrue(runMainLooper(WAIT_MILLIS, () -> ShadowLog.getLogsForTag("Analytics").stream()
                .filter(log -> log.msg.matches("live playing, position \\d+ ms")).count() >= 2));

        // the pause action goes through MediaButtonReceiver, which starts the service with the button
        playing.actions[0].actionIntent.send();
        // Lets the sent pending intent reach the app so the receiver can start the service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent button;
        // Other start intents may be queued ahead of the media button one, so they are skipped.
        do {
            button = shadowOf(mApp).getNextStartedService();
        } while (!Intent.ACTION_MEDIA_BUTTON.equals(button.getAction()));
        // Robolectric only records started-service intents, so the button intent is handed to
        // onStartCommand directly, with start id 1.
        mHost.getMusicService().onStartCommand(button, 0, 1);
        await(PlaybackStateCompat.STATE_PAUSED);
        // Pausing must take the service out of the foreground.
        assertTrue(service().isForegroundStopped());
        // The notification stays posted; it is read back by the last foreground id and must now
        // offer play.
        final Notification paused = shadowOf(mApp.getSystemService(NotificationManager.class))
                .getNotification(service().getLastForegroundNotificationId());
        assertEquals(mApp.getString(R.string.action_play), paused.actions[0].title.toString());
    }

    /** An HTTP answer of that many bytes: an open-ended WAV stream (22.05 kHz, mono, 16 bit) of silence. */
    private static byte[] silentWav(int bytes) {
        // ByteBuffer.allocate fills with zeros, so everything after the 88 header bytes (44 of
        // HTTP, 44 of WAV) is silent samples; fewer than 88 bytes would overflow the buffer.
        final ByteBuffer response = ByteBuffer.allocate(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Size fields of -1 leave the RIFF and data lengths open; the fmt chunk is PCM (1), one
        // channel, 22_050 Hz, 44_100 bytes per second (22_050 × 2) and 2-byte frames of 16 bits.
        response.put("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\n\r\nRIFF".getBytes(US_ASCII)).putInt(-1)
                .put("WAVEfmt ".getBytes(US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(22_050).putInt(44_100).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(US_ASCII)).putInt(-1);
        return response.array();
    }

    /** Serves a WAV stream of 2 s of silence that then stalls, until the latch resets it and closes the port. */
    private static int stallingStation(CountDownLatch cut) throws IOException {
        // 88_300 bytes are 88 header bytes plus 88_212 sample bytes, about 2 s at 44_100 bytes per
        // second.
        final byte[] response = silentWav(88_300);
        // Port 0 lets the system choose a free port, which is returned for the stream URL.
        final ServerSocket server = new ServerSocket(0);
        final Thread station = new Thread(() -> {
            // Only the first connection is served; the request is read once and not parsed.
            try (Socket socket = server.accept()) {
                socket.getInputStream().read(new byte[8192]);
                socket.getOutputStream().write(response);
                // The socket stays open after the data, so the player drains its 2 s and then
                // waits rather than seeing the stream end.
                cut.await();
                // After the latch, the listening port closes so new connects are refused, and
                // SO_LINGER 0 makes the close at the end of the try send a reset.
                server.close();
                socket.setSoLinger(true, 0);
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // Daemon, so a thread still blocked on the latch cannot keep the JVM running.
        station.setDaemon(true);
        station.start();
        return server.getLocalPort();
    }

    /** A live stream that stalls and drops is retried every 5 s for a minute over the placeholder. */
    @Test
    public void droppedStreamIsRetriedEveryFiveSecondsForAMinuteWithThePlaceholderThenFails() throws Exception {
        // the station sends silence: what this test's tracks write non-zero is the placeholder
        final Set<AudioTrack> earlier = ConcurrentHashMap.newKeySet();
        // Before the flag is set, tracks that write are recorded as earlier and excluded from the
        // count.
        final AtomicBoolean started = new AtomicBoolean();
        final AtomicInteger heard = new AtomicInteger();
        // After the flag, any write with a non-zero byte from a track not seen earlier increments
        // heard.
        final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            if (!started.get()) {
                earlier.add(track);
            } else if (!earlier.contains(track) && IntStream.range(0, data.length).anyMatch(i -> data[i] != 0)) {
                heard.incrementAndGet();
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        // 200 ms for tracks that already exist to write once and be recorded as earlier.
        runMainLooper(200);
        started.set(true);
        // Every state change in order, needed below to pair each retry with the failure before it.
        final List<PlaybackStateCompat> states = new ArrayList<>();
        mController.registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                states.add(state);
            }
        });
        // Counted down at the cut and again in finally, so the station thread is released even
        // when an assertion fails; a second countDown does nothing.
        final CountDownLatch cut = new CountDownLatch(1);
        final Bundle extras = new Bundle();
        // Live media id but the local station's URL, so playFromMediaId plays the stalling stream.
        extras.putParcelable(MusicBrowserService.EXTRA_MEDIA_METADATA, new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, MusicContentHelper.MEDIA_ID_LIVE)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, "http://127.0.0.1:" + stallingStation(cut))
                .build());
        try {
            mController.getTransportControls().playFromMediaId(MusicContentHelper.MEDIA_ID_LIVE, extras);
            // PLAYING while the 2 s of silence last, then BUFFERING once the stream stalls.
            await(PlaybackStateCompat.STATE_PLAYING);
            await(PlaybackStateCompat.STATE_BUFFERING);
            // Non-zero audio from a new track while the stream is stalled.
            assertTrue(runMainLooper(WAIT_MILLIS, () -> heard.get() > 0));
            cut.countDown();
            // Snapshots so the checks below look only at what happens after the cut.
            final int heardAtCut = heard.get();
            final int failuresFrom = states.size();
            // the fake clock moves in big steps, so the minute passes in seconds
            final long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
            // Each round moves the looper clock 500 ms and sleeps only 20 ms, so looper time runs
            // about 25 times faster than the wall-clock minute that caps the loop.
            while (state() != PlaybackStateCompat.STATE_ERROR && System.nanoTime() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                Thread.sleep(20);
            }
            assertEquals(PlaybackStateCompat.STATE_ERROR, state());
            // Something audible was written after the cut, before the error.
            assertTrue(heard.get() > heardAtCut);
            // After 500 ms for the error to settle, one more second must add no non-zero writes.
            runMainLooper(500);
            final int heardAtError = heard.get();
            runMainLooper(1000);
            assertEquals("the placeholder stops", heardAtError, heard.get());

            long firstFailure = -1;
            int restarts = 0;
            // Each SKIPPING_TO_QUEUE_ITEM after the cut is a retry; the state right before it must
            // be the CONNECTING failure.
            for (int i = failuresFrom; i < states.size(); i++) {
                if (states.get(i).getState() == PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM) {
                    final PlaybackStateCompat failure = states.get(i - 1);
                    assertEquals(PlaybackStateCompat.STATE_CONNECTING, failure.getState());
                    // Gap between the two update times, e.g. a failure at 10_000 ms and a retry at
                    // 15_200 ms give 5_200, inside 5000–5999.
                    final long wait = states.get(i).getLastPositionUpdateTime() - failure.getLastPositionUpdateTime();
                    assertTrue("retried after " + wait, wait >= 5000 && wait < 6000);
                    // Keeps the update time of the first failure only.
                    firstFailure = firstFailure < 0 ? failure.getLastPositionUpdateTime() : firstFailure;
                    restarts++;
                }
            }
            assertTrue("restarts " + restarts, restarts >= 3);
            // From the first failure to the final ERROR, e.g. 12_000 to 75_000 gives 63_000,
            // inside 60–90 s.
            final long failedAfter = mController.getPlaybackState().getLastPositionUpdateTime() - firstFailure;
            assertTrue("failed after " + failedAfter, failedAfter >= 60_000 && failedAfter < 90_000);
        } finally {
            cut.countDown();
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    /** "artist - title" of the first item of the station's playlist, read from the stand-in. */
    private static String songOnAir() throws IOException {
        // Reads the JSON array from the playlist URL and takes the song object of its first
        // element.
        try (Reader reader = new InputStreamReader(new URL("http://radio.example/playlist").openStream(), UTF_8)) {
            final JsonObject song = JsonParser.parseReader(reader).getAsJsonArray().get(0).getAsJsonObject()
                    .getAsJsonObject("song");
            return song.get("artist").getAsString() + " - " + song.get("title").getAsString();
        }
    }

    /** The song on air in the station's playlist reaches the session metadata. */
    @Test
    public void songOnAirReachesTheSessionMetadata() throws Exception {
        // Read before play so the shown song can be compared with what was on air.
        final String before = songOnAir();
        mController.getTransportControls().play();
        assertTrue(runMainLooper(WAIT_MILLIS, () -> metadata(MediaMetadataCompat.METADATA_KEY_TITLE) != null));
        // The metadata must belong to the live item.
        assertEquals(MusicContentHelper.MEDIA_ID_LIVE, metadata(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
        final String shown = metadata(MediaMetadataCompat.METADATA_KEY_ARTIST) + " - "
                + metadata(MediaMetadataCompat.METADATA_KEY_TITLE);
        // the song may change between the two reads of the playlist
        assertTrue(shown + " / " + before, shown.equals(before) || shown.equals(songOnAir()));
    }

    private static Date sleepTime(SleepTimer timer) {
        // test() subscribes at once and records values and termination.
        final TestObserver<Date> result = timer.getSleepTime().test();
        assertTrue(runMainLooper(WAIT_MILLIS, result::isTerminated));
        // Null when the call terminated without a value, including on error.
        return result.values().isEmpty() ? null : result.values().get(0);
    }

    /** The sleep timer's commands; at its time playback pauses after the 15 s fade-out. */
    @Test
    public void sleepTimerPausesAfterTheFadeoutAndKeepsItsTime() {
        final TestScheduler fadeClock = new TestScheduler();
        // Every computation scheduler becomes fadeClock, so Rx timers on it move only with
        // advanceTimeBy.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> fadeClock);
        final TimeProvider time = UltimaProvidersFactory.getInstance(mApp).getTimeProvider();
        // The timer sends its commands to the service through mController.
        final SleepTimer timer = new SleepTimer(mController);
        mController.getTransportControls().play();
        await(PlaybackStateCompat.STATE_PLAYING);

        // Ten seconds ahead on the same time provider the service side reads.
        final Date at = new Date(time.getTimeMs() + 10_000);
        timer.scheduleSleep(at);
        assertEquals(at, sleepTime(timer));
        // a new PlayerSleepTimer (a restarted service) finds the time
        assertEquals(at, new PlayerSleepTimer(new PlaybackManager(mApp), time,
                PreferenceManager.getDefaultSharedPreferences(mApp)).getSleepTime());

        // The looper clock reaches 9 s, before the sleep time, so 20 s on fadeClock must leave
        // playback running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9_000));
        fadeClock.advanceTimeBy(20, TimeUnit.SECONDS);
        runMainLooper(200);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        // The looper clock reaches 10 s; 14 s of fade time is still short of 15 s, so playback
        // goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000));
        fadeClock.advanceTimeBy(14, TimeUnit.SECONDS);
        runMainLooper(200);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        // 2 more seconds make 16 s of fade time, past the 15 s fade-out, so playback must pause.
        fadeClock.advanceTimeBy(2, TimeUnit.SECONDS);
        await(PlaybackStateCompat.STATE_PAUSED);
        // The sleep time is cleared once it has fired.
        assertNull(sleepTime(timer));

        timer.scheduleSleep(new Date(time.getTimeMs() + 60_000));
        // Unscheduling right after scheduling leaves no sleep time.
        timer.unscheduleSleep();
        assertNull(sleepTime(timer));

        // The exception may come from the call or from the queued work the idle runs; both happen
        // inside the lambda, so either counts.
        assertThrows(UnknownCommandException.class, () -> {
            PlayerCommandRouter.sendCommand(mController, PlayerCommandRouter.TARGET_SLEEP_TIMER, "wake_up", null, null);
            shadowOf(Looper.getMainLooper()).idle();
        });
        assertThrows(NoRequiredParameters.class, () -> {
            // A null date must raise NoRequiredParameters.
            timer.scheduleSleep(null);
            shadowOf(Looper.getMainLooper()).idle();
        });
    }

    /** PackageValidator lets this app browse (and not an unknown one); the root lists live. */
    @Test
    public void browserRootListsTheLiveItemForThisAppOnly() {
        // The browser's root id comes from onGetRoot for this app's own package.
        assertEquals(MusicContentHelper.MEDIA_ID_ROOT, mBrowser.getRoot());
        // Called directly with an unknown package and uid 4242, onGetRoot returns null, refusing
        // to browse.
        assertNull(mHost.getMusicService().onGetRoot("com.example.other", 4242, null));
        final List<MediaBrowserCompat.MediaItem> children = new ArrayList<>();
        mBrowser.subscribe(mBrowser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) {
                children.addAll(items);
            }
        });
        // Children arrive through the callback after the looper runs.
        assertTrue(runMainLooper(WAIT_MILLIS, () -> !children.isEmpty()));
        assertEquals(1, children.size());
        assertEquals(MusicContentHelper.MEDIA_ID_LIVE, children.get(0).getMediaId());
        assertTrue(children.get(0).isPlayable());

        // the played-songs node is answered, with no items
        final List<String> loaded = new ArrayList<>();
        // Asked for the played-songs node, the service must answer; loaded records each answer as
        // parent id and item count.
        mBrowser.subscribe(MusicContentHelper.MEDIA_ID_PLAYED_SONGS_LAST_HOUR, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) {
                loaded.add(parentId + " " + items.size());
            }
        });
        assertTrue(runMainLooper(WAIT_MILLIS, () -> !loaded.isEmpty()));
        // One answer with zero items, e.g. the node's id followed by " 0".
        assertEquals(MusicContentHelper.MEDIA_ID_PLAYED_SONGS_LAST_HOUR + " 0", loaded.get(0));
    }

    /** A queue of Audio items played from a media id; seek, skip to next; stop, while paused, releases the players and ends the service. */
    @Test
    public void queueOfAudiosPlaysSeeksSkipsAndStopEndsTheService() {
        // Two queue items with ids 1 and 2, both on the radio server's URLs.
        final ArrayList<Audio> audios = new ArrayList<>(Arrays.asList(
                new Audio(1, "Artist", "One", "http://radio.example/live"),
                new Audio(2, "Artist", "Two", "http://radio.example/prime")));
        final Bundle extras = new Bundle();
        extras.putParcelableArrayList(MusicBrowserService.EXTRA_MEDIA_QUEUE_AUDIOS, audios);
        // The queue travels in extras; the media id built from the first Audio says where to
        // start.
        mController.getTransportControls().playFromMediaId(MusicContentHelper.createMediaId(audios.get(0)), extras);
        await(PlaybackStateCompat.STATE_PLAYING);
        assertTrue(runMainLooper(WAIT_MILLIS, () -> "One".equals(metadata(MediaMetadataCompat.METADATA_KEY_TITLE))));
        // The active queue item id is expected to be the first Audio's id.
        assertEquals(1, mController.getPlaybackState().getActiveQueueItemId());
        // A second item follows, so skipping to next must be offered.
        assertTrue(Utils.hasFlag(mController.getPlaybackState().getActions(), PlaybackStateCompat.ACTION_SKIP_TO_NEXT));

        mController.getTransportControls().seekTo(2_000);
        // Gives the seek 500 ms to take effect before pausing.
        runMainLooper(500);
        mController.getTransportControls().pause();
        await(PlaybackStateCompat.STATE_PAUSED);
        // Paused after the seek, the position must be at least the 2 s sought to.
        assertTrue("position " + mController.getPlaybackState().getPosition(),
                mController.getPlaybackState().getPosition() >= 2_000);

        mController.getTransportControls().skipToNext();
        await(PlaybackStateCompat.STATE_PLAYING);
        // Skipping makes the second Audio, id 2, the active item.
        assertEquals(2, mController.getPlaybackState().getActiveQueueItemId());
        assertTrue(runMainLooper(WAIT_MILLIS, () -> "Two".equals(metadata(MediaMetadataCompat.METADATA_KEY_TITLE))));

        // stopped while paused, every player is released
        mController.getTransportControls().pause();
        // The stop is sent from PAUSED, the case under test.
        await(PlaybackStateCompat.STATE_PAUSED);
        mController.getTransportControls().stop();
        await(PlaybackStateCompat.STATE_NONE);
        // Every ExoPlayerImpl "Init" log line has a matching "Release" by count.
        assertEquals(exoPlayerLogs("Init"), exoPlayerLogs("Release"));
        // Stopping must end the service through stopSelf.
        assertTrue(service().isStoppedBySelf());
    }

    private static long exoPlayerLogs(String event) {
        // ShadowLog keeps the log lines of the whole test, so the count covers every player it
        // made.
        return ShadowLog.getLogsForTag("ExoPlayerImpl").stream().filter(log -> log.msg.startsWith(event)).count();
    }

    /** Serves each connection the next response (the last one again and again), then closes it. */
    private static int station(byte[]... responses) throws IOException {
        // Port 0 lets the system choose a free port, returned for the item's URL.
        final ServerSocket server = new ServerSocket(0);
        final Thread station = new Thread(() -> {
            // Connection i gets responses[min(i, length − 1)]; with two responses the first
            // connection gets the first and all later ones the second.
            for (int i = 0; !server.isClosed(); i++) {
                // try-with-resources closes each socket after the write, so every answer ends
                // there.
                try (Socket socket = server.accept()) {
                    socket.getInputStream().read(new byte[8192]);
                    socket.getOutputStream().write(responses[Math.min(i, responses.length - 1)]);
                } catch (IOException e) {
                    // Ends the thread on the first I/O error.
                    return;
                }
            }
        });
        // Daemon, so the thread blocked in accept cannot keep the JVM running.
        station.setDaemon(true);
        station.start();
        return server.getLocalPort();
    }

    /** With repeat off, an item that failed to play is prepared again when play is pressed. */
    @Test
    public void playAfterAnErrorPreparesTheItemAgain() throws Exception {
        // A valid HTTP answer whose body is not WAV, so the first attempt to play fails.
        final byte[] notAudio = "HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\n\r\nnot audio at all".getBytes(US_ASCII);
        final ArrayList<Audio> audios = new ArrayList<>(Arrays.asList(
                new Audio(1, "Artist", "One", "http://127.0.0.1:" + station(notAudio, silentWav(176_444)))));
        final Bundle extras = new Bundle();
        extras.putParcelableArrayList(MusicBrowserService.EXTRA_MEDIA_QUEUE_AUDIOS, audios);
        // Repeat is off before playing, the case the test covers.
        mController.getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_NONE);
        mController.getTransportControls().playFromMediaId(MusicContentHelper.createMediaId(audios.get(0)), extras);
        // The first connection's answer must end in ERROR.
        await(PlaybackStateCompat.STATE_ERROR);

        // Play after the error must prepare the item again, reconnect and get the silent WAV.
        mController.getTransportControls().play();
        await(PlaybackStateCompat.STATE_PLAYING);
        // The same item is played again, not another one.
        assertEquals(1, mController.getPlaybackState().getActiveQueueItemId());
    }

    /** "Becoming noisy" pauses; losing audio focus pauses until it is regained. */
    @Test
    public void becomingNoisyAndAudioFocusLossPause() {
        mController.getTransportControls().play();
        await(PlaybackStateCompat.STATE_PLAYING);
        // The system broadcast sent when audio output becomes noisy, which must pause.
        mApp.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        await(PlaybackStateCompat.STATE_PAUSED);

        mController.getTransportControls().play();
        await(PlaybackStateCompat.STATE_PLAYING);
        // The listener of the last focus request the shadow AudioManager recorded, the one made
        // when play resumed.
        final AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(mApp.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // The system's focus change is played by calling the listener directly.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        await(PlaybackStateCompat.STATE_PAUSED);
        // Regaining focus must resume playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        await(PlaybackStateCompat.STATE_PLAYING);
    }
}
