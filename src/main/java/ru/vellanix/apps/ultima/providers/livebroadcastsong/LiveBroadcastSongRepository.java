/*
 * Stores the last live song as Gson JSON and the last request time as a long in SharedPreferences.
 * Both keys are prefixed with the class's simple name. Writes use apply, which commits to disk
 * asynchronously.
 */
package ru.vellanix.apps.ultima.providers.livebroadcastsong;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

import ru.vellanix.core.util.Assertions;

final class LiveBroadcastSongRepository {

    /**
     * Returned by getLastRequestTimeMs when no time has been saved.
     */
    static final long UNKNOWN_VALUE = Long.MIN_VALUE;
    private static final String TAG = LiveBroadcastSongRepository.class.getSimpleName();

    private static final String PREFERENCE_SONG = TAG + ".song";
    private static final String PREFERENCE_LAST_REQUEST_TIME = TAG + ".time";

    private final SharedPreferences mPreferences;
    private final Gson mGson;

    public LiveBroadcastSongRepository(final SharedPreferences preferences,
                                       final Gson gson) {
        Assertions.throwIfNull(preferences, gson);
        mPreferences = preferences;
        mGson = gson;
    }

    public long getLastRequestTimeMs() {
        return mPreferences.getLong(PREFERENCE_LAST_REQUEST_TIME, UNKNOWN_VALUE);
    }

    public Song getSong() {
        final String json = mPreferences.getString(PREFERENCE_SONG, null);
        // Missing, empty or unparsable JSON all give null, so a corrupt entry does not stop the
        // model.
        if (!TextUtils.isEmpty(json)) {
            try {
                return mGson.fromJson(json, Song.class);
            } catch (final Throwable ignored) {
                // Return null
            }
        }
        return null;
    }

    public void saveLastRequestTimeMs(final long ms) {
        mPreferences.edit()
                .putLong(PREFERENCE_LAST_REQUEST_TIME, ms)
                .apply();
    }

    public void saveSong(final Song song) {
        final SharedPreferences.Editor editor = mPreferences.edit();
        // Saving null removes the key, so a later getSong returns null.
        if (song == null) {
            editor.remove(PREFERENCE_SONG);
        } else {
            final String json = mGson.toJson(song);
            editor.putString(PREFERENCE_SONG, json);
        }
        editor.apply();
    }
}
