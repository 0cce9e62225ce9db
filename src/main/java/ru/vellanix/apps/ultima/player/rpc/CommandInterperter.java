package ru.vellanix.apps.ultima.player.rpc;

import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * Executes the commands of one target that arrive as media session commands.
 */
public interface CommandInterperter {

    /**
     * Any result is sent back to the caller through cb.
     */
    void onCommand(String command, Bundle params, ResultReceiver cb);

}
