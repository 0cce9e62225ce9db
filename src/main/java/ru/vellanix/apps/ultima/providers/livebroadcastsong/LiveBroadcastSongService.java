/*
 * Bound service that shares the live song with clients over Messenger IPC. createModel wires the
 * model to onTrackChanged, which posts each change to the service's own handler as a
 * MESSAGE_DISPATCH_SONG_CHANGED message. The handler keeps the list of client messengers and the
 * last metadata, and forwards each change to every client. Clients register by sending their
 * replyTo messenger with flags in arg1, and unregister the same way.
 */
package ru.vellanix.apps.ultima.providers.livebroadcastsong;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;

import com.google.gson.Gson;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.vellanix.apps.ultima.model.util.GsonFactory;
import ru.vellanix.apps.ultima.providers.ProvidersFactory;
import ru.vellanix.apps.ultima.providers.RadioPlaylistProvider;
import ru.vellanix.apps.ultima.providers.UltimaProvidersFactory;
import ru.vellanix.apps.ultima.utils.SafeLog;
import ru.vellanix.apps.ultima.utils.Utils;
import ru.vellanix.core.time.TimeProvider;
import ru.vellanix.core.util.Assertions;

public final class LiveBroadcastSongService extends Service {

    public static final int MESSAGE_REGISTER_CLIENT = 1;
    public static final int MESSAGE_UNREGISTER_CLIENT = 2;
    public static final int MESSAGE_UNREGISTER_ALL_CLIENTS = 3;
    public static final int MESSAGE_DISPATCH_SONG_CHANGED = 4;

    private static final String TAG = "LiveSongService";

    @Retention(RetentionPolicy.SOURCE)
    public @interface RegisterFlags {
    }

    /**
     * Flags are read from arg1 as bits. arg1 = 3 sets both, which sends the cached metadata and
     * forces a reload.
     */
    public static final int FLAG_DISPATCH_CURRENT = 1;
    public static final int FLAG_FORCE_UPDATE = 1 << 1;

    /**
     * Built in a field initializer, so the handler binds to the looper of the thread that
     * constructs the service.
     */
    private final Handler mHandler = new ServiceHandler(this);
    private final Messenger mMessenger = new Messenger(mHandler);

    private LiveBroadcastSongModel mLiveBroadcastSongModel;

    private LiveBroadcastSongModel createModel() {
        final ProvidersFactory factory = UltimaProvidersFactory.getInstance(this);
        final RadioPlaylistProvider playlistProvider = factory.getRadioPlaylistProvider();
        final TimeProvider timeProvider = factory.getTimeProvider();
        final Gson gson = GsonFactory.create();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final LiveBroadcastSongRepository repository = new LiveBroadcastSongRepository(preferences, gson);
        // The model's constructor may already call onTrackChanged with a restored song. That call
        // only queues a message to the handler, so the model field is not read before it is
        // assigned.
        return new LiveBroadcastSongModel(playlistProvider, timeProvider, repository, this::onTrackChanged);
    }

    private void forceUpdate() {
        mLiveBroadcastSongModel.forceUpdate();
    }

    private static void log(final String message) {
    }

    private void onTrackChanged(Song track) {
        // A null track is sent with no obj, so the handler caches and broadcasts null metadata.
        if (track == null) {
            // Send empty meta
            mHandler.sendEmptyMessage(MESSAGE_DISPATCH_SONG_CHANGED);
        } else {
            // Send meta
            final MediaMetadataCompat metadata = track.toMediaMetadataBuilder().build();
            mHandler.obtainMessage(MESSAGE_DISPATCH_SONG_CHANGED, metadata).sendToTarget();
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Every bind returns the same messenger, so all clients talk to one handler.
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log("create service");
        mLiveBroadcastSongModel = createModel();
        mLiveBroadcastSongModel.start();
    }

    @Override
    public void onDestroy() {
        log("destroy service");
        // Queued rather than run at once, so it is handled after any messages already waiting.
        mHandler.sendEmptyMessage(MESSAGE_UNREGISTER_ALL_CLIENTS);
        mLiveBroadcastSongModel.stop();
        super.onDestroy();
    }

    private static final class ServiceHandler extends Handler {

        private final List<Messenger> mMessengers = new ArrayList<>();
        /**
         * Held weakly so the handler does not keep the service reachable. forceUpdate does nothing
         * once the service is gone.
         */
        private final WeakReference<LiveBroadcastSongService> mOwner;
        private MediaMetadataCompat mLastMediaMetadata;

        public ServiceHandler(final LiveBroadcastSongService owner) {
            Assertions.throwIfNull(owner);
            mOwner = new WeakReference<>(owner);
        }

        private static void forceUpdate(final WeakReference<LiveBroadcastSongService> ref) {
            final LiveBroadcastSongService service = ref.get();
            if (service != null) {
                service.forceUpdate();
            }
        }

        /**
         * Returns false when the client's process is gone.
         */
        private static boolean sendData(final Messenger messenger, final Bundle data) {
            // Each client gets its own Message, but all of them share the same Bundle.
            final Message message = Message.obtain();
            message.what = MESSAGE_DISPATCH_SONG_CHANGED;
            message.setData(data);
            try {
                messenger.send(message);
                return true;
            } catch (final RemoteException e) {
                SafeLog.log(e);
                return false;
            }
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message.what == MESSAGE_REGISTER_CLIENT) {
                if (message.replyTo == null) {
                    // Do nothing
                } else {
                    // A messenger that registers twice is kept only once, but its flags are
                    // applied on each register.
                    if (!mMessengers.contains(message.replyTo)) {
                        mMessengers.add(message.replyTo);
                    }
                    final long flags = message.arg1;
                    if (Utils.hasFlag(flags, FLAG_DISPATCH_CURRENT)) {
                        final Bundle data = new Bundle();
                        // The class loader lets the parcelable be read back as
                        // MediaMetadataCompat.
                        data.setClassLoader(MediaMetadataCompat.class.getClassLoader());
                        data.putParcelable("ru.geedeonradio.MEDIA_METADATA", mLastMediaMetadata);
                        // The cached value is null before the first change. If this send fails,
                        // the client stays registered until a later broadcast to it fails.
                        sendData(message.replyTo, data);
                    }
                    if (Utils.hasFlag(flags, FLAG_FORCE_UPDATE)) {
                        forceUpdate(mOwner);
                    }
                }
            } else if (message.what == MESSAGE_UNREGISTER_CLIENT) {
                if (message.replyTo == null) {
                    // Do nothing.
                } else {
                    mMessengers.remove(message.replyTo);
                }
            } else if (message.what == MESSAGE_UNREGISTER_ALL_CLIENTS) {
                mMessengers.clear();
            } else if (message.what == MESSAGE_DISPATCH_SONG_CHANGED) {
                // obj is null for an empty song, and that null replaces the cache.
                mLastMediaMetadata = ((MediaMetadataCompat) message.obj);
                final Bundle data = new Bundle();
                data.setClassLoader(MediaMetadataCompat.class.getClassLoader());
                data.putParcelable("ru.geedeonradio.MEDIA_METADATA", mLastMediaMetadata);
                // A client whose process died without unregistering is dropped.
                for (final Iterator<Messenger> it = mMessengers.iterator(); it.hasNext(); ) {
                    if (!sendData(it.next(), data)) {
                        it.remove();
                    }
                }
            } else {
                // Do nothing
            }
        }
    }
}
