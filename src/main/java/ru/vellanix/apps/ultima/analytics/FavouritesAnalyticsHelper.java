package ru.vellanix.apps.ultima.analytics;

import android.util.Log;

import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;

/**
 * Reports favourite additions and removals. No analytics service is connected, so they go to the
 * log.
 */
public class FavouritesAnalyticsHelper {

    private static final String TAG = "FavouritesAnalytics";

    public void reportAddToFavorites(RadioPlaylistItem item) {
        // The item must not be null, because getSong is called on it.
        Log.i(TAG, "added to favourites: " + item.getSong());
    }

    public void reportRemoveFromFavorites(RadioPlaylistItem item) {
        Log.i(TAG, "removed from favourites: " + item.getSong());
    }

}
