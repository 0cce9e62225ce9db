/*
 * Pauses playback with a fade-out at a chosen wall-clock time, and keeps that time in
 * SharedPreferences so that a new instance can arm it again. scheduleSleep posts a delayed SLEEP
 * message on the handler and stores the time only after the post succeeds. When the message
 * arrives it reaches sleep(), which clears the stored time and asks PlaybackManager to fade out.
 * The shared state is the preferences entry plus at most one pending SLEEP message; release()
 * drops the message but keeps the entry.
 */
package ru.vellanix.apps.ultima.player;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Date;

import ru.vellanix.apps.ultima.utils.Utils;
import ru.vellanix.core.time.TimeProvider;
import ru.vellanix.core.util.Assertions;

public class PlayerSleepTimer {

    private static final String TAG = Utils.tag(PlayerSleepTimer.class);
    private static final String TIME = TAG + ".sleepTime";

    /**
     * Sentinel meaning that no sleep is scheduled; loadSleepTime returns it when the key is
     * absent.
     */
    private static final long NO_TIME = -1L;

    private static final int FADEOUT_TIME_MS = 15000;

    private static final int SLEEP = 0;

    private final Handler mHandler;
    private final PlaybackManager mPlaybackManager;
    private final TimeProvider mTimeProvider;
    private final SharedPreferences mPreferences;

    public PlayerSleepTimer(PlaybackManager playbackManager, TimeProvider timeProvider, SharedPreferences preferences) {
        Assertions.throwIfNull(playbackManager, timeProvider, preferences);
        // Handler() binds to the looper of the constructing thread, so SLEEP is handled on that
        // thread.
        mHandler = new TimerHandler(this);

        mPreferences = preferences;
        mPlaybackManager = playbackManager;
        mTimeProvider = timeProvider;

        // Arms a time saved by an earlier instance again. For example, a stored time ten minutes
        // ahead posts SLEEP with a delay of about 600000 ms, while a time already past is removed.
        long sleepTime = loadSleepTime();
        if (sleepTime != NO_TIME) {
            if (!schedule(sleepTime)) {
                // оставить не имеет смысла
                clearSleepTime();
            }
        }
    }

    private void clearSleepTime() {
        mPreferences.edit().remove(TIME).apply();
    }

    private long loadSleepTime() {
        return mPreferences.getLong(TIME, NO_TIME);
    }

    private void saveSleepTime(long time) {
        mPreferences.edit().putLong(TIME, time).apply();
    }

    /**
     * Posts SLEEP after a delay of time minus now. Removing any pending SLEEP first keeps at most
     * one in the queue. A time equal to now still counts and fires at once; a past time changes
     * nothing and returns false.
     */
    private boolean schedule(long time) {
        // Нет смысла запускать таймер на будущее которое уже прошло
        long timeFromNow = time - mTimeProvider.getTimeMs();
        if (timeFromNow >= 0) {
            mHandler.removeMessages(SLEEP);
            mHandler.sendEmptyMessageDelayed(SLEEP, timeFromNow);
            return true;
        }

        return false;
    }

    private void sleep() {
        clearSleepTime();
        mPlaybackManager.pauseWithFadeout(FADEOUT_TIME_MS);
    }

    public Date getSleepTime() {
        long sleepTime = loadSleepTime();

        // A stored time that has already passed reads as null but is not cleared here.
        if (sleepTime != NO_TIME && sleepTime >= mTimeProvider.getTimeMs()) {
            return new Date(sleepTime);
        }

        return null;
    }

    public void release() {
        // Only the pending message goes; the stored time stays, so a later instance schedules it
        // again.
        mHandler.removeMessages(SLEEP);
    }

    public void scheduleSleep(Date date) {
        Assertions.throwIfNull(date);

        // A past date returns false before anything is removed, so the earlier pending SLEEP and
        // the stored time are left as they were.
        if (schedule(date.getTime())) {
            saveSleepTime(date.getTime());
        }
    }

    public void unscheduleSleep() {
        mHandler.removeMessages(SLEEP);
        clearSleepTime();
    }

    private static class TimerHandler extends Handler {

        /**
         * Weak link, so a queued SLEEP message does not keep the timer reachable; if the timer has
         * been collected, the message is ignored.
         */
        private final WeakReference<PlayerSleepTimer> mParent;

        public TimerHandler(WeakReference<PlayerSleepTimer> parent) {
            mParent = parent;
        }

        public TimerHandler(PlayerSleepTimer parent) {
            Assertions.throwIfNull(parent);
            mParent = new WeakReference<>(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SLEEP:
                    PlayerSleepTimer parent = mParent.get();
                    if (parent != null) {
                        parent.sleep();
                    }
                    break;
            }
        }
    }
}
