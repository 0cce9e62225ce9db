/*
 * Client side of the player's sleep timer. Each method packs a command name, plus a date under the
 * shared field key when scheduling, and sends it through PlayerCommandRouter on the given media
 * controller to the sleep timer target. Scheduling and unscheduling pass no receiver and get no
 * reply. Reading the time wraps a ResultReceiver in a Maybe that emits the date or completes
 * empty.
 */
package ru.vellanix.apps.ultima.player.sleeptimer;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaControllerCompat;

import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;

import java.util.Date;

import ru.vellanix.apps.ultima.player.PlayerCommandRouter;

import static ru.vellanix.apps.ultima.player.sleeptimer.SleepTimerCommandInterperter.FIELD_DATE;
import static ru.vellanix.apps.ultima.player.sleeptimer.SleepTimerCommandInterperter.GET_SLEEP_TIME;
import static ru.vellanix.apps.ultima.player.sleeptimer.SleepTimerCommandInterperter.SCHEDULE_SLEEP;
import static ru.vellanix.apps.ultima.player.sleeptimer.SleepTimerCommandInterperter.UNSCHEDULE_SLEEP;
import static ru.vellanix.core.util.Assertions.throwIfNull;

public final class SleepTimer {

    private final MediaControllerCompat mMediaController;

    public SleepTimer(MediaControllerCompat mediaController) {
        throwIfNull(mediaController);
        mMediaController = mediaController;
    }

    public Maybe<Date> getSleepTime() {
        // Nothing is sent until subscription, and each subscriber sends its own query with its own
        // receiver.
        return Maybe.create(emitter -> {
            SleepTimeResultReceiver receiver = new SleepTimeResultReceiver(emitter);
            PlayerCommandRouter.sendCommand(mMediaController, PlayerCommandRouter.TARGET_SLEEP_TIMER, GET_SLEEP_TIME, null, receiver);
        });
    }

    public void scheduleSleep(Date date) {
        Bundle params = new Bundle();
        params.putSerializable(FIELD_DATE, date);
        PlayerCommandRouter.sendCommand(mMediaController, PlayerCommandRouter.TARGET_SLEEP_TIMER, SCHEDULE_SLEEP, params, null);
    }

    public void unscheduleSleep() {
        PlayerCommandRouter.sendCommand(mMediaController, PlayerCommandRouter.TARGET_SLEEP_TIMER, UNSCHEDULE_SLEEP, null, null);
    }

    private static class SleepTimeResultReceiver extends ResultReceiver {

        private final MaybeEmitter<Date> mDateEmitter;

        public SleepTimeResultReceiver(MaybeEmitter<Date> dateEmitter) {
            // A null handler means the result is delivered on whichever thread calls send.
            super(null);
            throwIfNull(dateEmitter);
            mDateEmitter = dateEmitter;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            Date date = (Date) resultData.getSerializable(FIELD_DATE);
            // Once the subscriber has disposed, a late reply is dropped instead of being emitted.
            if (mDateEmitter.isDisposed()) {
                return;
            }
            // A missing date completes empty, since a Maybe cannot emit null.
            if (date != null) {
                mDateEmitter.onSuccess(date);
            } else {
                mDateEmitter.onComplete();
            }

        }
    }
}
