/*
 * Passes each TransferListener callback on to an optional delegate, and also writes a debug log
 * line with the URI each time a transfer starts. It adds no other behaviour, so the delegate sees
 * the same calls in the same order it would get directly.
 */
package ru.vellanix.apps.ultima.player.exoplayer;

import android.util.Log;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

final class LoggingTransferListener implements TransferListener {

    private static final String TAG = "TransferListener";

    /**
     * May be null; then every callback does nothing except the start log.
     */
    private TransferListener mDelegateListener;

    public LoggingTransferListener(TransferListener delegateListener) {
        mDelegateListener = delegateListener;
    }

    @Override
    public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        if (mDelegateListener != null) {
            mDelegateListener.onTransferInitializing(source, dataSpec, isNetwork);
        }
    }

    @Override
    public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
        if (mDelegateListener != null) {
            mDelegateListener.onBytesTransferred(source, dataSpec, isNetwork, bytesTransferred);
        }

    }

    @Override
    public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        if (mDelegateListener != null) {
            mDelegateListener.onTransferEnd(source, dataSpec, isNetwork);
        }
    }

    @Override
    public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        if (mDelegateListener != null) {
            mDelegateListener.onTransferStart(source, dataSpec, isNetwork);
        }

        // Logged after the delegate has been called, using the URI of the DataSpec.
        Log.d(TAG, "transferStart " + dataSpec.uri);
    }
}
