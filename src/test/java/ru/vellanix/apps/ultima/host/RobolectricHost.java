package ru.vellanix.apps.ultima.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioTrack;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.ISessionManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import ru.vellanix.apps.ultima.player.MusicBrowserService;
import ru.vellanix.apps.ultima.providers.livebroadcastsong.LiveBroadcastSongService;
import stubs.Billing;
import stubs.ItunesSearch;
import stubs.RadioStation;

/**
 * Does the host's part for tests and the start: starts the
 * radio and iTunes stand-ins, bridges media-session commands to the session, registers the billing
 * stand-in and creates the app's two services with their binders registered. Call {@link #setUp()}
 * first in a test, before the main looper runs; tests that play audio list
 * {@link RealTimeAudioTrack} in {@code @Config(shadows = ...)}.
 */
public final class RobolectricHost {

    /**
     * The default ports of http and https URLs.
     */
    public static final int RADIO_PORT = 80;
    public static final int ITUNES_PORT = 443;

    /**
     * A system property is shared by the whole JVM, so a second start never tries to bind the
     * ports again.
     */
    private static final String STAND_INS_STARTED = "ultima.host.standins";

    private final ServiceController<MusicBrowserService> mMusicService;
    private final ServiceController<LiveBroadcastSongService> mLiveSongService;
    private final Billing mBilling;

    private RobolectricHost(ServiceController<MusicBrowserService> musicService,
                            ServiceController<LiveBroadcastSongService> liveSongService, Billing billing) {
        mMusicService = musicService;
        mLiveSongService = liveSongService;
        mBilling = billing;
    }

    /** Stand-ins, session bridge, billing, then LiveBroadcastSongService and MusicBrowserService. */
    public static RobolectricHost setUp() {
        final Application app = RuntimeEnvironment.getApplication();
        // The bridge goes in before any service exists: it only wraps sessions created after it.
        startStandIns();
        installSessionBridge(app);
        final Billing billing = registerBilling(app);
        // first: MusicBrowserService binds it while it is created
        final ServiceController<LiveBroadcastSongService> liveSongService =
                createService(LiveBroadcastSongService.class, new Intent());
        return new RobolectricHost(
                createService(MusicBrowserService.class, new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)),
                liveSongService, billing);
    }

    public MusicBrowserService getMusicService() {
        return mMusicService.get();
    }

    public LiveBroadcastSongService getLiveSongService() {
        return mLiveSongService.get();
    }

    /** The billing stand-in: a test may give the user a purchase with {@link Billing#addPurchase}. */
    public Billing getBilling() {
        return mBilling;
    }

    /** Destroys both services. */
    public void tearDown() {
        mMusicService.destroy();
        mLiveSongService.destroy();
    }

    /** Starts the radio station on port 80 and the iTunes search on port 443, once per JVM. */
    public static synchronized void startStandIns() {
        // Synchronized with the check, so two callers cannot both start the servers on the same
        // ports.
        if (System.getProperty(STAND_INS_STARTED) == null) {
            try {
                RadioStation.start(RADIO_PORT);
                ItunesSearch.start(ITUNES_PORT);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Set only after both servers started; after a failure the next call tries both again.
            System.setProperty(STAND_INS_STARTED, "true");
        }
    }

    /**
     * Creates the service (its intent gets the service's component) and registers its binder for
     * bindService, as the system would on the first bind.
     */
    public static <T extends Service> ServiceController<T> createService(Class<T> service, Intent intent) {
        final Application app = RuntimeEnvironment.getApplication();
        final ComponentName component = new ComponentName(app, service);
        // The caller's intent is changed too, and that same intent is the key the binder is
        // registered under.
        intent.setComponent(component);
        final ServiceController<T> controller = Robolectric.buildService(service, intent).create();
        // Per intent: the plain form sets one binder for every bind, whatever the component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, controller.get().onBind(intent));
        return controller;
    }

    /** Answers the Play billing intent with a new billing stand-in. */
    public static Billing registerBilling(Application app) {
        final Billing billing = new Billing();
        final ComponentName component = new ComponentName(Billing.PACKAGE, Billing.class.getName());
        // Bound by action and package; the package manager entries below let the service also be
        // resolved.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(Billing.BIND_ACTION).setPackage(Billing.PACKAGE), component, billing);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(Billing.BIND_ACTION));
        return billing;
    }

    /**
     * Plays the system's part for the sessions created from now on (Robolectric's session service
     * drops it): each controller call {@code xxx(pkg, args...)} goes to the session's own
     * {@code ISessionCallback.onXxx(pkg, pid, uid, args...)}; what the session sets (metadata,
     * playback state, extras, ...) goes to the controllers' callbacks and, as Robolectric's
     * MediaController answers its getters itself, to the shadows of the controllers that listen.
     * Must run before a service makes its session.
     */
    public static void installSessionBridge(Context context) {
        final MediaSessionManager manager = context.getSystemService(MediaSessionManager.class);
        // The manager's connection to the session service, replaced in place through reflection.
        final Object sessions = ReflectionHelpers.getField(manager, "mService");
        // Already a bridge proxy: installing again would wrap the bridge in a second one.
        if (Proxy.isProxyClass(sessions.getClass()) && Proxy.getInvocationHandler(sessions) instanceof Bridge) {
            return;
        }
        // Every call is forwarded; only createSession's result is wrapped, with its second
        // argument as the session's callback.
        ReflectionHelpers.setField(manager, "mService", proxy(ISessionManager.class, (method, args) -> {
            final Object result = call(sessions, method, args);
            return method.getName().equals("createSession")
                    ? session((ISession) result, (ISessionCallback) args[1]) : result;
        }));
    }

    private static ISession session(ISession original, ISessionCallback callback) throws RemoteException {
        // Keys are setter names without "set": setMetadata stores "Metadata",
        // setLaunchPendingIntent stores "LaunchPendingIntent".
        final Map<String, Object> state = Collections.synchronizedMap(new HashMap<>());
        // Copy-on-write, so callbacks may register from another thread while a set is being
        // broadcast.
        final List<ISessionControllerCallback> listeners = new CopyOnWriteArrayList<>();
        final ISessionController controller = controller(original.getController(), callback, state, listeners);
        return proxy(ISession.class, (method, args) -> {
            final String name = method.getName();
            if (name.equals("getController")) {
                return controller;
            }
            // Listeners hear of the end first; the call still goes on to the original session
            // below.
            if (name.equals("destroySession")) {
                for (ISessionControllerCallback listener : listeners) {
                    listener.onSessionDestroyed();
                }
            } else if (name.startsWith("set") && args != null) {
                state.put(name.substring(3), args[0]);
                for (ISessionControllerCallback listener : listeners) {
                    // Shadows are updated before the callbacks run, so a callback that reads its
                    // controller sees the new value.
                    mirror(listener, state);
                }
                // Matched by name, for example setMetadata to onMetadataChanged; a setter with no
                // such callback only updates the state.
                for (Method onChanged : ISessionControllerCallback.class.getMethods()) {
                    if (onChanged.getName().equals("on" + name.substring(3) + "Changed")) {
                        for (ISessionControllerCallback listener : listeners) {
                            call(listener, onChanged, new Object[]{args[0]});
                        }
                    }
                }
            }
            // The original session still gets every call, including those handled above.
            return call(original, method, args);
        });
    }

    private static ISessionController controller(ISessionController original, ISessionCallback callback,
                                                 Map<String, Object> state, List<ISessionControllerCallback> listeners) {
        // attachInterface makes queryLocalInterface return the proxy, so in-process code gets the
        // bridge back instead of a remote stub.
        final Binder binder = new Binder();
        final ISessionController controller = proxy(ISessionController.class, (method, args) -> {
            final String name = method.getName();
            if (name.equals("asBinder")) {
                return binder;
            } else if (name.equals("registerCallback")) {
                // registerCallback's callback is its second argument; the new listener gets the
                // current state at once.
                listeners.add((ISessionControllerCallback) args[1]);
                mirror((ISessionControllerCallback) args[1], state);
            } else if (name.equals("unregisterCallback")) {
                listeners.remove(args[0]);
            } else if (name.equals("sendMediaButton")) {
                callback.onMediaButtonFromController((String) args[0], Process.myPid(), Process.myUid(),
                        new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]));
                return true;
            }
            // For example play becomes onPlay, playFromMediaId becomes onPlayFromMediaId,
            // sendCommand becomes onCommand, and skipToQueueItem becomes onSkipToTrack.
            final String target = name.equals("skipToQueueItem") ? "onSkipToTrack"
                    : "on" + Character.toUpperCase(name.charAt(name.startsWith("send") ? 4 : 0))
                    + name.substring(name.startsWith("send") ? 5 : 1);
            for (Method onXxx : ISessionCallback.class.getMethods()) {
                // The callback takes pid and uid after the package, so it has two parameters more:
                // play(pkg) maps to onPlay(pkg, pid, uid).
                if (args != null && onXxx.getName().equals(target) && onXxx.getParameterCount() == args.length + 2) {
                    final Object[] callArgs = new Object[args.length + 2];
                    callArgs[0] = args[0];
                    callArgs[1] = Process.myPid();
                    callArgs[2] = Process.myUid();
                    // The remaining arguments follow pid and uid in their order.
                    System.arraycopy(args, 1, callArgs, 3, args.length - 1);
                    return call(callback, onXxx, callArgs);
                }
            }
            // Calls without arguments or without a matching callback, such as getters, go to the
            // original controller.
            return call(original, method, args);
        });
        binder.attachInterface(controller, ISessionController.class.getName());
        return controller;
    }

    /** Gives the shadow of the listener's MediaController the session's state. */
    @SuppressWarnings("unchecked")
    private static void mirror(ISessionControllerCallback listener, Map<String, Object> state) {
        // The callback holds its controller weakly; a collected controller is skipped.
        final MediaController controller =
                ((WeakReference<MediaController>) ReflectionHelpers.getField(listener, "mController")).get();
        if (controller != null) {
            final ShadowMediaController shadow = shadowOf(controller);
            // Keys never set give null, which clears that value in the shadow.
            shadow.setMetadata((MediaMetadata) state.get("Metadata"));
            shadow.setPlaybackState((PlaybackState) state.get("PlaybackState"));
            shadow.setExtras((Bundle) state.get("Extras"));
            shadow.setSessionActivity((PendingIntent) state.get("LaunchPendingIntent"));
        }
    }

    /** An invocation handler of the bridge's proxies. */
    private interface Bridge extends InvocationHandler {
        /**
         * Drops the proxy argument, so handlers are two-argument lambdas and installSessionBridge
         * can recognise its own proxies.
         */
        Object invoke(Method method, Object[] args) throws Throwable;

        @Override
        default Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            return invoke(method, args);
        }
    }

    private static <T> T proxy(Class<T> type, Bridge bridge) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, bridge));
    }

    private static Object call(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwrapped, so the caller sees the target's own exception, for example
            // RemoteException.
            throw e.getCause();
        }
    }

    /**
     * Runs the main looper until the condition holds or the timeout passes: each round moves the
     * fake clock 10 ms and sleeps 10 ms, so background threads (ExoPlayer, Rx, HTTP) get on too.
     * Returns whether the condition holds.
     */
    public static boolean runMainLooper(long timeoutMillis, BooleanSupplier condition) {
        // The timeout is wall time; a condition that already holds returns true without running
        // the looper.
        final long end = System.nanoTime() + timeoutMillis * 1_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() >= end) {
                return false;
            }
            // The fake clock moves 10 ms per round, no faster than the wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the condition answers for the wait.
                Thread.currentThread().interrupt();
                return condition.getAsBoolean();
            }
        }
        return true;
    }

    /** Runs the main looper for the given time. */
    public static void runMainLooper(long millis) {
        // The condition never holds, so this always runs the full time.
        runMainLooper(millis, () -> false);
    }

    /**
     * An AudioTrack that plays in real time: while playing, its head moves with the wall clock and
     * stops where the written data ends; a write takes only what fits the buffer.
     */
    @Implements(AudioTrack.class)
    public static class RealTimeAudioTrack extends ShadowAudioTrack {

        @RealObject
        private AudioTrack mTrack;
        private long mWrittenFrames;
        private long mHeadFrames;
        private long mLastNanos;
        private boolean mPlaying;

        private synchronized long head() {
            final long now = System.nanoTime();
            // Frames played since mLastNanos: at 22,050 Hz, 10 ms gives 10,000,000 × 22,050 / 1e9
            // = 220 frames.
            final long frames = mPlaying ? (now - mLastNanos) * mTrack.getSampleRate() / 1_000_000_000L : 0;
            if (!mPlaying || mHeadFrames + frames >= mWrittenFrames) {
                // Stopped, or out of written data: the head stops at the end and the time it could
                // not play is dropped.
                mHeadFrames = Math.min(mHeadFrames + frames, mWrittenFrames);
                mLastNanos = now;
            } else {
                mHeadFrames += frames;
                // Moves by the time of whole frames, 220 frames being 9,977,324 ns, so the
                // remainder is kept and mLastNanos stays the time of mHeadFrames.
                mLastNanos += frames * 1_000_000_000L / mTrack.getSampleRate();
            }
            return mHeadFrames;
        }

        private synchronized int room(int bytes) {
            final int frameSize = mTrack.getFormat().getFrameSizeInBytes();
            // Free frames are the buffer size less those written and not yet played.
            final long free = mTrack.getBufferSizeInFrames() - (mWrittenFrames - head());
            // Whole frames only, and never negative: with 2-byte frames, 1,001 bytes and 300 free
            // frames accept 600 bytes.
            return (int) Math.max(0, Math.min(bytes / frameSize, free)) * frameSize;
        }

        private synchronized int written(int bytes) {
            if (bytes > 0) {
                // Negative results are error codes: they pass through and count no frames.
                mWrittenFrames += bytes / mTrack.getFormat().getFrameSizeInBytes();
            }
            return bytes;
        }

        @Implementation
        protected synchronized void native_start() {
            // The head is settled first, so time before the start is not counted as played.
            head();
            mPlaying = true;
        }

        @Implementation
        protected synchronized void native_pause() {
            // Settles the position up to the pause before the head stops moving.
            head();
            mPlaying = false;
        }

        /** Like the real one, a stopped track still plays what was written. */
        @Implementation
        protected void native_stop() {
            head();
        }

        @Override
        @Implementation
        protected synchronized void flush() {
            super.flush();
            // mLastNanos stays; the next head() call sets it, as nothing is written.
            mWrittenFrames = 0;
            mHeadFrames = 0;
        }

        @Override
        @Implementation
        protected int getPlaybackHeadPosition() {
            // Cast to int like the real API: at 22,050 Hz it wraps after about 27 hours of play.
            return (int) head();
        }

        @Implementation
        protected synchronized int native_get_timestamp(long[] frameAndNanos) {
            frameAndNanos[0] = head();
            // The time at which the head was at that frame, kept consistent by head().
            frameAndNanos[1] = mLastNanos;
            return AudioTrack.SUCCESS;
        }

        @Override
        @Implementation
        protected int native_write_byte(byte[] data, int offset, int bytes, int format, boolean blocking) {
            return written(super.native_write_byte(data, offset, room(bytes), format, blocking));
        }

        @Override
        @Implementation
        protected int native_write_native_bytes(ByteBuffer data, int position, int bytes, int format, boolean blocking) {
            return written(super.native_write_native_bytes(data, position, room(bytes), format, blocking));
        }
    }
}
