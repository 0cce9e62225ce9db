package ru.vellanix.core.time;

import java.util.Date;

/**
 * The app's clock: device time corrected by the offset to the last server time seen in an HTTP
 * Date header.
 */
public final class ServerTimeProvider implements TimeProvider {

    private static final ServerTimeProvider INSTANCE = new ServerTimeProvider();

    private volatile long mOffsetMs = 0;

    private ServerTimeProvider() {
    }

    public static ServerTimeProvider getInstance() {
        return INSTANCE;
    }

    public void onServerDate(Date serverDate) {
        // A server time of 1,010,000 ms against a device time of 1,000,000 ms gives an offset of
        // +10,000. HTTP dates carry whole seconds only.
        mOffsetMs = serverDate.getTime() - System.currentTimeMillis();
    }

    @Override
    public long getTimeMs() {
        return System.currentTimeMillis() + mOffsetMs;
    }

}
