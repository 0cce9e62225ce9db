/*
 * Encodes commands sent through a MediaControllerCompat as "target ! command" strings, and on the
 * receiving side splits them back and forwards the command part to the interpreter for its target.
 * Only the sleep-timer target is known; other targets and strings without the divider throw
 * IllegalArgumentException.
 */
package ru.vellanix.apps.ultima.player;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaControllerCompat;

import java.util.regex.Pattern;

import ru.vellanix.apps.ultima.player.rpc.CommandInterperter;
import ru.vellanix.core.util.Assertions;

public final class PlayerCommandRouter {

    /**
     * Sender and receiver must use this same string; the spaces are part of it.
     */
    private static final String DIVIDER = " ! ";
    private static final Pattern DIVIDER_PATTERN = Pattern.compile(DIVIDER);

    public static final String TARGET_SLEEP_TIMER = "SleepTimer";

    private CommandInterperter mSleepTimerInterpreter;

    /**
     * Example: ("SleepTimer", "set") gives "SleepTimer ! set"; throws when either argument is
     * null.
     */
    private static String getCommand(final String target, final String command) {
        Assertions.throwIfNull(target, command);
        final StringBuilder sb = new StringBuilder();
        sb.append(target);
        sb.append(DIVIDER);
        sb.append(command);
        return sb.toString();
    }

    public static void sendCommand(final MediaControllerCompat mediaController, final String target, final String command, final Bundle extras, ResultReceiver responseCallback) {
        Assertions.throwIfNull(mediaController, target, command);
        // A ResultReceiver with no Handler stands in when the caller gives none.
        if (responseCallback == null) responseCallback = new ResultReceiver(null);
        mediaController.sendCommand(getCommand(target, command), extras, responseCallback);
    }

    public PlayerCommandRouter(final CommandInterperter sleepTimerInterpreter) {
        super();
        Assertions.throwIfNull(sleepTimerInterpreter);
        mSleepTimerInterpreter = sleepTimerInterpreter;
    }

    /**
     * Splits at the first divider only (limit 2), so the command part may contain more dividers.
     * Example: "SleepTimer ! set ! 30" gives target "SleepTimer" and command "set ! 30".
     */
    public void onCommand(final String command, final Bundle extras, ResultReceiver responseCallback) {
        Assertions.throwIfNull(command);
        // Parse command.
        final String[] args = DIVIDER_PATTERN.split(command, 2);
        if (args.length < 2) throw new IllegalArgumentException("wrong command format");
        final String target = args[0];
        final String targetCommand = args[1];
        // Process command.
        switch (target) {
            case TARGET_SLEEP_TIMER:
                mSleepTimerInterpreter.onCommand(targetCommand, extras, responseCallback);
                break;
            default:
                throw new IllegalArgumentException("unknown command");
        }
    }

}
