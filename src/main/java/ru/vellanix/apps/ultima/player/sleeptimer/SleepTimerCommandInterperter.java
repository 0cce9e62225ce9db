/*
 * Receiving side of the sleep timer commands: onCommand matches the command string against the
 * same names and date key that SleepTimer sends, and forwards the call to PlayerSleepTimer. Only
 * the time query uses the result receiver; scheduling and unscheduling are one-way.
 */
package ru.vellanix.apps.ultima.player.sleeptimer;

import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.Date;

import ru.vellanix.apps.ultima.player.PlayerSleepTimer;
import ru.vellanix.apps.ultima.player.rpc.CommandInterperter;
import ru.vellanix.apps.ultima.player.rpc.NoRequiredParameters;
import ru.vellanix.apps.ultima.player.rpc.UnknownCommandException;

import static ru.vellanix.core.util.Assertions.throwIfNull;

public final class SleepTimerCommandInterperter implements CommandInterperter {

    public static final String UNSCHEDULE_SLEEP = "unschedule_sleep";
    public static final String GET_SLEEP_TIME = "get_sleep_time";
    public static final String SCHEDULE_SLEEP = "schedule_sleep";

    public static final String FIELD_DATE = "date";

    private final PlayerSleepTimer mSleepTimer;

    public SleepTimerCommandInterperter(PlayerSleepTimer sleepTimer) {
        throwIfNull(sleepTimer);
        mSleepTimer = sleepTimer;
    }

    @Override
    public void onCommand(String cmd, Bundle params, ResultReceiver cb) {
        throwIfNull(cmd);
        // Any other command name throws UnknownCommandException rather than being ignored.
        switch (cmd) {
            case SCHEDULE_SLEEP:
                scheduleSleep(params);
                break;
            case UNSCHEDULE_SLEEP:
                mSleepTimer.unscheduleSleep();
                break;
            case GET_SLEEP_TIME:
                sendSleepTime(cb);
                break;
            default:
                throw new UnknownCommandException(cmd);
        }
    }

    private void sendSleepTime(ResultReceiver cb) {
        throwIfNull(cb);
        Bundle data = new Bundle();
        // The current sleep time is stored as given; the client turns a missing date into an empty
        // result.
        data.putSerializable(FIELD_DATE, mSleepTimer.getSleepTime());
        // The result code is always 0; the client reads only the bundle.
        cb.send(0, data);
    }

    private void scheduleSleep(Bundle params) {
        throwIfNull(params);
        Date date = (Date) params.getSerializable(FIELD_DATE);
        // A bundle without a date fails with NoRequiredParameters naming the schedule command.
        if (date == null) {
            throw new NoRequiredParameters(SCHEDULE_SLEEP);
        }
        mSleepTimer.scheduleSleep(date);
    }

}
