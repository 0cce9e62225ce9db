/*
 * Wraps one HlsMediaSource as the only child of a composite source and forwards the work to it.
 * The constructor sets the child up through its MediaItem and a load error policy. Preparing this
 * source prepares the child, and each timeline the child reports is published unchanged as this
 * source's timeline. Periods are created and released by the child. The event handler and listener
 * are attached to this outer source, and only when both are given.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.CompositeMediaSource;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.TransferListener;

/**
 * HLS source with a minimum retry count for failed loads and a live time shift: a live stream
 * plays the given time behind its live edge, at normal speed.
 */
public final class AdvancedHlsMediaSource extends CompositeMediaSource<Void> {

    private final HlsMediaSource mSource;

    public AdvancedHlsMediaSource(Uri uri,
                                  HlsDataSourceFactory dataSourceFactory,
                                  int minLoadableRetryCount,
                                  long liveTimeShiftMs,
                                  @Nullable Handler eventHandler,
                                  @Nullable MediaSourceEventListener eventListener) {
        // The live target offset is the time shift. With the minimum and maximum live speed both
        // set to 1, the player has no speed range to move toward that offset.
        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(uri)
                .setLiveTargetOffsetMs(liveTimeShiftMs)
                .setLiveMinPlaybackSpeed(1f)
                .setLiveMaxPlaybackSpeed(1f)
                .build();
        // The int given to DefaultLoadErrorHandlingPolicy is its minimum loadable retry count.
        // That count applies to every load the child makes.
        mSource = new HlsMediaSource.Factory(dataSourceFactory)
                .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(minLoadableRetryCount))
                .createMediaSource(mediaItem);
        // Both must be non-null; if either is missing, no listener is added and no error is
        // raised.
        if (eventHandler != null && eventListener != null) {
            addEventListener(eventHandler, eventListener);
        }
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        // The super call must come first, because it sets up the state that prepareChildSource
        // relies on.
        super.prepareSourceInternal(mediaTransferListener);
        // The id is null because there is a single child, which matches the Void type parameter.
        prepareChildSource(null, mSource);
    }

    @Override
    protected void onChildSourceInfoRefreshed(Void id, MediaSource mediaSource, Timeline timeline) {
        // The child's timeline already carries the live offset from the media item, so it is
        // passed on as it is.
        refreshSourceInfo(timeline);
    }

    @Override
    public MediaItem getMediaItem() {
        return mSource.getMediaItem();
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        // The period id is not translated because there is one child; releasePeriod must hand
        // these periods back to that same child.
        return mSource.createPeriod(id, allocator, startPositionUs);
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        mSource.releasePeriod(mediaPeriod);
    }

}
