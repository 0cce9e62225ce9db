package ru.vellanix.apps.ultima.player.rpc;

/**
 * Thrown when a command arrives without a parameter it needs.
 */
public class NoRequiredParameters extends IllegalArgumentException {

    public NoRequiredParameters(String command) {
        // The command name goes into the message so the failing call can be found.
        super("required parameters missing: " + command);
    }

}
