/*
 * Static helpers for player controls: a thumb drawable tinted with the theme accent, playback
 * position extrapolated from a PlaybackStateCompat, a test of whether a state counts as playing,
 * and clock-style time formatting. stringForTime reuses a single static Formatter and buffer.
 */
package ru.vellanix.apps.ultima.player;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.Formatter;
import java.util.Locale;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.utils.Compat;

public final class ControllerUtility {

    private static final StringBuilder FORMAT_BUILDER = new StringBuilder();
    /**
     * Shared by every stringForTime call. Calls must not overlap across threads, because the
     * buffer is reset and refilled per call.
     */
    private static final Formatter FORMATTER = new Formatter(FORMAT_BUILDER, Locale.getDefault());

    private ControllerUtility() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    @NonNull
    static Drawable createTintedThumbDrawable(@NonNull final Context context) {

        // Wrapping lets the tint apply through DrawableCompat on all API levels.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.timeline_thumb));
        DrawableCompat.setTint(drawable, Compat.getColorFromAttribute(context, R.attr.colorAccent));
        return drawable;
    }

    public static long getPlaybackPosition(final PlaybackStateCompat playbackState) {

        // A null state yields 0.
        long position = 0;
        if (playbackState != null) {
            position = playbackState.getPosition();
            if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                // Only a playing state advances the position. For example, 10000 ms stored, 1500
                // ms since the last update and speed 2.0 give 13000.
                final int timeDelta = (int) (SystemClock.elapsedRealtime() - playbackState.getLastPositionUpdateTime());
                position += timeDelta * playbackState.getPlaybackSpeed();
            }
        }
        return position;
    }

    public static boolean isPlayingState(@PlaybackStateCompat.State final int state) {

        // Transitional states such as buffering, connecting, seeking and skipping count as
        // playing. Paused, stopped, none and error do not.
        switch (state) {
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_CONNECTING:
            case PlaybackStateCompat.STATE_FAST_FORWARDING:
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
            case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
            case PlaybackStateCompat.STATE_REWINDING:
                return true;
        }
        return false;
    }

    public static boolean isPlayingState(final PlaybackStateCompat playbackState) {

        // A null state is treated as STATE_NONE, which is not playing.
        final int state = playbackState == null ? PlaybackStateCompat.STATE_NONE : playbackState.getState();
        return isPlayingState(state);
    }

    public static String stringForTime(int timeMs) {
        if (timeMs < 0) {
            // Negative times show a placeholder instead of a clock value.
            return "-- : --"; //$NON-NLS-1$
        }

        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        FORMAT_BUILDER.setLength(0);
        // Hours appear only when nonzero. 3725000 ms gives 3725 s, that is 1 hour, 2 minutes and 5
        // seconds, so "1:02:05". 65000 ms gives "01:05".
        return hours > 0 ? FORMATTER.format("%d:%02d:%02d", hours, minutes, seconds).toString() : FORMATTER.format("%02d:%02d", minutes, seconds).toString(); //$NON-NLS-2$
    }
}
