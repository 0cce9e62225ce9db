package ru.vellanix.core.time;

/**
 * The current time in milliseconds since the epoch.
 */
public interface TimeProvider {

    /**
     * ServerTimeProvider's answer may differ from System.currentTimeMillis.
     */
    long getTimeMs();

}
