package ru.vellanix.apps.ultima.player.exoplayer;

import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;

import ru.vellanix.core.util.throwables.Impossibru;

/**
 * Helpers for ExoPlayer ID3 metadata. The class is never instantiated.
 */
final class ExoUtils {

    /**
     * Frame ids of the ID3 title: TIT2 (ID3v2.3/2.4) and TT2 (ID3v2.2).
     */
    private static final String ID3_TITLE = "TIT2";
    private static final String ID3_V22_TITLE = "TT2";

    private ExoUtils() {
        throw new Impossibru();
    }

    /**
     * Whether the frame carries the title of the stream or track.
     */
    static boolean isId3Title(TextInformationFrame frame) {
        // The constant is on the left of equals, so a frame with a null id gives false instead of
        // throwing.
        return ID3_TITLE.equals(frame.id) || ID3_V22_TITLE.equals(frame.id);
    }

}
