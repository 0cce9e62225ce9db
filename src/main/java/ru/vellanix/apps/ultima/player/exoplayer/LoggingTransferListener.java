package ru.vellanix.apps.ultima.player.exoplayer;

import android.util.Log;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

/**
 * Forwards every callback to an optional delegate, which may be null, and logs the URI of each
 * transfer start.
 */
final class LoggingTransferListener<T> implements TransferListener<T> {

    private static final String TAG = "TransferListener";

    private TransferListener<T> mDelegateListener;

    public LoggingTransferListener(TransferListener<T> delegateListener) {
        mDelegateListener = delegateListener;
    }

    @Override
    public void onBytesTransferred(T source, int bytesTransferred) {
        if (mDelegateListener != null) {
            mDelegateListener.onBytesTransferred(source, bytesTransferred);
        }

    }

    @Override
    public void onTransferEnd(T source) {
        if (mDelegateListener != null) {
            mDelegateListener.onTransferEnd(source);
        }
    }

    @Override
    public void onTransferStart(T source, DataSpec dataSpec) {
        if (mDelegateListener != null) {
            mDelegateListener.onTransferStart(source, dataSpec);
        }

        // Logged after the delegate call, so a throwing delegate skips the log.
        Log.d(TAG, "transferStart " + dataSpec.uri);
    }
}
