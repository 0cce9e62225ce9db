package ru.vellanix.apps.ultima.player.rpc;

/**
 * Thrown for a command the interpreter does not know.
 */
public class UnknownCommandException extends IllegalArgumentException {

    public UnknownCommandException(String command) {
        // The command name goes into the message so the failing call can be found.
        super("unknown command: " + command);
    }

}
