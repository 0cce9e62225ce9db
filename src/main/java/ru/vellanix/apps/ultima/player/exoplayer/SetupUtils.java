/*
 * Builds the ExoPlayer pieces that ExoAudioPlayer uses: data source factories, a media source
 * chosen by the URI's content type, an adaptive track selector, a load control with fixed buffer
 * sizes, and one bandwidth meter for the whole process. The bandwidth meter ties them together:
 * the same instance is given to the data sources, which report transfers to it, and to the player
 * builder. All members are static, and the class cannot be instantiated.
 */
package ru.vellanix.apps.ultima.player.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.AdvancedHlsMediaSource;
import com.google.android.exoplayer2.source.hls.DefaultHlsDataSourceFactory;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.util.concurrent.atomic.AtomicReference;

import ru.vellanix.core.util.throwables.Impossibru;

final class SetupUtils {

    /**
     * Buffer targets in milliseconds for createLoadControl: keep between 15 s and 45 s buffered,
     * start playback after 1 s, and resume after a rebuffer once 7 s are buffered.
     */
    private static final int DEFAULT_MIN_BUFFER_MS = 15_000;
    private static final int DEFAULT_MAX_BUFFER_MS = 45_000;
    private static final int DEFAULT_BUFFER_FOR_PLAYBACK_MS = 1_000;
    private static final int DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 7_000;

    private static final int MAX_INITIAL_BITRATE = 128_000;
    /**
     * Given to the adaptive track selection as the minimum buffered duration before it switches to
     * a higher quality.
     */
    private static final int MIN_DURATION_FOR_QUALITY_INCREASE_MS = 8_000;

    private static final int LIVE_TIME_SHIFT_MS = 30_000;

    /**
     * Holds the single lazily created bandwidth meter, which getBandwidthMeter fills.
     */
    private static final AtomicReference<DefaultBandwidthMeter> BANDWIDTH_METER_REF = new AtomicReference<>();

    private SetupUtils() {
        // Throws, so the helper cannot be instantiated even through reflection.
        throw new Impossibru();
    }

    private static DataSource.Factory buildDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter, String userAgent) {
        // bandwidthMeter may be null when useBandwidthMeter is false; the same meter, or null, is
        // also given to the HTTP factory that serves network URIs.
        return new DefaultDataSourceFactory(context.getApplicationContext(),
            bandwidthMeter,
            buildHttpDataSourceFactory(bandwidthMeter, userAgent));
    }

    static DataSource.Factory buildDataSourceFactory(Context context, boolean useBandwidthMeter, String userAgent) {
        return buildDataSourceFactory(context, (useBandwidthMeter ? getBandwidthMeter() : null), userAgent);
    }

    static HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter, String userAgent) {
        return new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter);
    }

    static MediaSource buildMediaSource(Uri uri, DataSource.Factory dataSourceFactory, Handler mainHandler) {
        // The content type is inferred from the URI; for example, a path ending in .m3u8 gives
        // TYPE_HLS. HLS gets an AdvancedHlsMediaSource, TYPE_OTHER gets a progressive source with
        // the default extractors, and any other type, such as DASH, throws IllegalStateException.
        int type = Util.inferContentType(uri);
        switch (type) {
            case C.TYPE_HLS:
                DefaultHlsDataSourceFactory hlsDataSourceFactory = new DefaultHlsDataSourceFactory(dataSourceFactory);
                return new AdvancedHlsMediaSource(uri,
                    hlsDataSourceFactory,
                    DefaultLoadErrorHandlingPolicy.DEFAULT_MIN_LOADABLE_RETRY_COUNT,
                    LIVE_TIME_SHIFT_MS,
                    mainHandler,
                    null);
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(uri));
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    static MappingTrackSelector buildTrackSelector() {
        // Quality rises only after 8000 ms of buffer. The library defaults apply for decreasing
        // and retaining quality, and tracks are picked against 0.75 of the measured bandwidth.
        AdaptiveTrackSelection.Factory trackSelectionFactory =
            new AdaptiveTrackSelection.Factory(MIN_DURATION_FOR_QUALITY_INCREASE_MS,
                AdaptiveTrackSelection.DEFAULT_MAX_DURATION_FOR_QUALITY_DECREASE_MS,
                AdaptiveTrackSelection.DEFAULT_MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS, 0.75f);
        return new DefaultTrackSelector(trackSelectionFactory);
    }

    static LoadControl createLoadControl() {
        // The allocator trims its memory on reset and uses the default segment size.
        return new DefaultLoadControl.Builder().setAllocator(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE)).setBufferDurationsMs(
            DEFAULT_MIN_BUFFER_MS,
            DEFAULT_MAX_BUFFER_MS,
            DEFAULT_BUFFER_FOR_PLAYBACK_MS,
            DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS).build();
    }

    static DefaultBandwidthMeter getBandwidthMeter() {
        // Double-checked locking: the lock-free read covers the common case, and the re-check
        // inside the lock makes two first callers share one meter.
        DefaultBandwidthMeter bandwidthMeter = BANDWIDTH_METER_REF.get();
        if (bandwidthMeter == null) {
            synchronized (BANDWIDTH_METER_REF) {
                bandwidthMeter = BANDWIDTH_METER_REF.get();
                if (bandwidthMeter == null) {
                    bandwidthMeter = new DefaultBandwidthMeter();
                    BANDWIDTH_METER_REF.set(bandwidthMeter);
                }
            }
        }
        return bandwidthMeter;
    }
}
