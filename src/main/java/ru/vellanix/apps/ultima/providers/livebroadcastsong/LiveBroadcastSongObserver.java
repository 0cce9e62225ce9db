package ru.vellanix.apps.ultima.providers.livebroadcastsong;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;

import ru.vellanix.apps.ultima.utils.SafeLog;
import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.util.throwables.Impossibru;

/**
 * Client side of LiveBroadcastSongService: binds it, registers a Messenger and turns the song
 * metadata it sends into a Flowable.
 */
public final class LiveBroadcastSongObserver {

    /**
     * Emitted when the service has no song, since a Flowable cannot carry null; compare it by
     * identity.
     */
    public static final MediaMetadataCompat NO_METADATA = new MediaMetadataCompat.Builder().build();

    /**
     * Key under which the service puts the metadata. The service must use the same key.
     */
    private static final String EXTRA_MEDIA_METADATA = "ru.geedeonradio.MEDIA_METADATA";

    private LiveBroadcastSongObserver() {
        throw new Impossibru();
    }

    /**
     * Each subscription binds the service and registers with it; cancelling unregisters and
     * unbinds. With dispatchCurrent the current song comes first and every change follows, until
     * cancelled. Without it nothing is received: the flowable completes as soon as it has
     * registered (which, with forceUpdate, asks the service for a fresh song), so a subscription
     * that is never cancelled holds no binding.
     */
    public static Flowable<MediaMetadataCompat> asFlowable(Context context, boolean dispatchCurrent, boolean forceUpdate) {
        Assertions.throwIfNull(context);
        final Context appContext = context.getApplicationContext();
        // These flags travel in arg1 of the register message. With both options set, the service
        // receives FLAG_DISPATCH_CURRENT | FLAG_FORCE_UPDATE.
        final int flags = (dispatchCurrent ? LiveBroadcastSongService.FLAG_DISPATCH_CURRENT : 0)
                | (forceUpdate ? LiveBroadcastSongService.FLAG_FORCE_UPDATE : 0);
        return Flowable.create(emitter -> {
            // The Handler runs on the main looper, so songs are emitted on the main thread
            // whatever thread subscribed.
            final Messenger client = new Messenger(new Handler(Looper.getMainLooper(), message -> {
                if (message.what == LiveBroadcastSongService.MESSAGE_DISPATCH_SONG_CHANGED) {
                    // Each subscription has its own Messenger, so the service sends every
                    // subscriber its own copy.
                    emitter.onNext(readMetadata(message));
                    return true;
                }
                // Any other message type is ignored.
                return false;
            }));
            final SongServiceConnection connection = new SongServiceConnection(emitter, client, flags, dispatchCurrent);
            final Intent intent = new Intent(appContext, LiveBroadcastSongService.class);
            // BIND_AUTO_CREATE starts the service if it is not already running.
            if (appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                // Unregisters and unbinds on cancel or completion; runs at once if already finished.
                emitter.setCancellable(() -> {
                    connection.unregister();
                    appContext.unbindService(connection);
                });
            } else {
                // No cancellable is set on this path, so nothing is unregistered or unbound here.
                emitter.onError(new IllegalStateException("LiveBroadcastSongService cannot be bound"));
            }
        }, BackpressureStrategy.LATEST);
    }

    private static MediaMetadataCompat readMetadata(Message message) {
        final Bundle data = message.getData();
        // Without the class loader, the Bundle cannot unparcel MediaMetadataCompat that arrived
        // from the service.
        data.setClassLoader(MediaMetadataCompat.class.getClassLoader());
        final MediaMetadataCompat metadata = data.getParcelable(EXTRA_MEDIA_METADATA);
        // RxJava rejects null values in onNext, so a missing song becomes NO_METADATA.
        return metadata == null ? NO_METADATA : metadata;
    }

    private static void send(Messenger service, int what, Messenger replyTo, int flags) {
        final Message message = Message.obtain(null, what);
        message.replyTo = replyTo;
        message.arg1 = flags;
        try {
            // Ownership of the message passes to the Messenger on send.
            service.send(message);
        } catch (RemoteException e) {
            // A failed send is only logged. A service that dies is reconnected by the system,
            // which registers the client again.
            SafeLog.log(e);
        }
    }

    /**
     * Registers the client each time the service connects; a service that restarts is connected
     * again by the system and gets the registration again.
     */
    private static final class SongServiceConnection implements ServiceConnection {

        private final FlowableEmitter<MediaMetadataCompat> mEmitter;
        private final Messenger mClient;
        private final int mFlags;
        private final boolean mKeepRegistered;
        /**
         * Written in the connection callbacks on the main thread, but read in unregister, which
         * can run on the thread that cancels.
         */
        private volatile Messenger mService;

        SongServiceConnection(FlowableEmitter<MediaMetadataCompat> emitter, Messenger client, int flags, boolean keepRegistered) {
            mEmitter = emitter;
            mClient = client;
            mFlags = flags;
            mKeepRegistered = keepRegistered;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            final Messenger service = new Messenger(binder);
            mService = service;
            send(service, LiveBroadcastSongService.MESSAGE_REGISTER_CLIENT, mClient, mFlags);
            // Completing runs the cancellable at once: unregister, then unbind. The registration
            // lasts just long enough to deliver its flags, such as a force update.
            if (!mKeepRegistered) {
                mEmitter.onComplete();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding is kept. The system reconnects later, and onServiceConnected registers
            // again.
            mService = null;
        }

        void unregister() {
            final Messenger service = mService;
            // Cleared before sending, so a second call sends nothing.
            mService = null;
            if (service != null) {
                // An unregister message carries no flags.
                send(service, LiveBroadcastSongService.MESSAGE_UNREGISTER_CLIENT, mClient, 0);
            }
        }
    }

}
