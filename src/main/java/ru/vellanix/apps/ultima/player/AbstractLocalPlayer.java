/*
 * Base for local players that bundles the platform plumbing around playback. It holds CPU and
 * Wi-Fi locks through a LockHelper and shares audio focus through an AudioFocusHelper. It also
 * listens for two broadcasts: connectivity loss and audio becoming noisy. Subclasses call the
 * protected register/request and unregister/clear pairs around playback and react through three
 * abstract hooks: noisy audio, focus change and network disconnect. Boolean flags make receiver
 * registration idempotent, so repeated or unmatched register and unregister calls do nothing
 * instead of throwing from Context.
 */
package ru.vellanix.apps.ultima.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;

import io.reactivex.disposables.Disposable;

import ru.vellanix.apps.ultima.utils.SafeLog;

public abstract class AbstractLocalPlayer {

    /**
     * Volume scales for subclasses: full volume and 30% of it while ducking.
     */
    protected static final float VOLUME_NORMAL = 1.0f;
    protected static final float VOLUME_DUCK = 0.3f;

    private final Context mContext;
    private final LockHelper mLockHelper;

    private final IntentFilter mNetworkStateChangeIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    private boolean mNetworkStateChangeReceiverRegistered;

    @SuppressWarnings("Convert2Lambda")
    private final BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a loss of connectivity is reported. Reconnection, a missing ConnectivityManager
            // or a null active network info with a connected result never reach the hook.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    // A null active network means no default network, so it counts as
                    // disconnected.
                    boolean connected = networkInfo != null && networkInfo.isConnected();
                    if (!connected) {
                        onNetworkDisconnect();
                    }
                }
            }
        }
    };

    private final AudioFocusHelper mAudioFocusHelper;

    private final IntentFilter mAudioNoisyIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    private boolean mAudioNoisyReceiverRegistered;

    @SuppressWarnings("Convert2Lambda")
    private final BroadcastReceiver mAudioNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                onAudioBecomingNoisy();
            }
        }
    };

    /**
     * Subscription to focus changes. It is created at most once per request cycle and is null
     * while not subscribed.
     */
    private Disposable mFocusDisposable;

    protected AbstractLocalPlayer(
            @NonNull Context context,
            @NonNull String logTag,
            @NonNull AudioFocusHelper audioFocusHelper) {

        mContext = context;
        mAudioFocusHelper = audioFocusHelper;
        // Each player gets its own lock holder, tagged with the player's log tag.
        mLockHelper = new LockHelper(context, logTag);
    }

    protected final void acquireCpuWakeLock() {

        mLockHelper.acquireCpuWakeLock();
    }

    protected final void acquireWifiLock() {

        mLockHelper.acquireWifiLock();
    }

    protected final void clearAudioFocus() {

        // Read before clearing, because clearing may already reset the helper's state to no focus.
        int oldState = mAudioFocusHelper.getAudioFocusState();
        // The helper abandons system focus only when no other caller still holds it.
        mAudioFocusHelper.clearAudioFocus(this);
        // stop listening for focus changes only if focus was held before clearing
        if (mFocusDisposable != null && oldState != AudioFocusHelper.AUDIO_FOCUS_NO_FOCUS) {
            mFocusDisposable.dispose();
            mFocusDisposable = null;
        }
    }

    protected final int getAudioFocusState() {

        return mAudioFocusHelper.getAudioFocusState();
    }

    protected final Context getContext() {

        return mContext;
    }

    protected abstract void onAudioBecomingNoisy();

    protected abstract void onAudioFocusChanged(int focusChange);

    protected abstract void onNetworkDisconnect();

    /**
     * The flag guards against registering the same receiver twice.
     */
    protected final void registerAudioNoisyReceiver() {

        if (!mAudioNoisyReceiverRegistered) {
            mContext.registerReceiver(mAudioNoisyReceiver, mAudioNoisyIntentFilter);
            mAudioNoisyReceiverRegistered = true;
        }
    }

    protected final void registerNetworkStateReceiver() {

        if (!mNetworkStateChangeReceiverRegistered) {
            mContext.registerReceiver(mNetworkStateReceiver, mNetworkStateChangeIntentFilter);
            mNetworkStateChangeReceiverRegistered = true;
        }
    }

    protected final void releaseCpuWakeLock() {

        mLockHelper.releaseCpuWakeLock();
    }

    protected final void releaseWifiLock() {

        mLockHelper.releaseWifiLock();
    }

    protected final void requestAudioFocus() {

        // Registers this player as a focus caller even if the request is denied. The state then
        // stays unchanged and a later change event can still arrive.
        mAudioFocusHelper.requestAudioFocus(this);
        // Subscribes only once, so repeated requests do not deliver each focus change several
        // times. Errors from the stream are logged rather than crashing.
        if (mFocusDisposable == null) {
            mFocusDisposable = mAudioFocusHelper.audioFocusChanges().subscribe(
                    this::onAudioFocusChanged
                    , SafeLog::log
            );
        }
    }

    protected final void unregisterAudioNoisyReceiver() {

        // Skipped when not registered, since Context.unregisterReceiver throws for an unknown
        // receiver.
        if (mAudioNoisyReceiverRegistered) {
            mContext.unregisterReceiver(mAudioNoisyReceiver);
            mAudioNoisyReceiverRegistered = false;
        }
    }

    protected final void unregisterNetworkStateReceiver() {

        if (mNetworkStateChangeReceiverRegistered) {
            mContext.unregisterReceiver(mNetworkStateReceiver);
            mNetworkStateChangeReceiverRegistered = false;
        }
    }
}
