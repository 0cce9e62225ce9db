package ru.vellanix.apps.ultima.analytics;

import android.util.Log;

/**
 * Reports listening events. No analytics service is connected, so they go to the log.
 */
public class AnalyticsHelper {

    private static final String TAG = "Analytics";

    /**
     * Reported while the live stream plays, with the playback position in ms.
     */
    public void reportLivePlaying(long positionMs) {
        // Each call writes one log line. Nothing is batched or sent anywhere.
        Log.i(TAG, "live playing, position " + positionMs + " ms");
    }

}
