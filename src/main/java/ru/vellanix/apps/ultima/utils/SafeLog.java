package ru.vellanix.apps.ultima.utils;

import android.util.Log;

import ru.vellanix.core.util.throwables.Impossibru;

/**
 * Logs errors that are handled by being reported only; logging itself never throws.
 */
public final class SafeLog {

    private static final String TAG = "Ultima";

    private SafeLog() {
        throw new Impossibru();
    }

    public static void log(Throwable throwable) {
        try {
            // String.valueOf turns a null throwable into the message "null" instead of throwing.
            Log.e(TAG, String.valueOf(throwable), throwable);
        } catch (Throwable ignored) {
            // A failing logger must not take its caller down.
        }
    }

}
