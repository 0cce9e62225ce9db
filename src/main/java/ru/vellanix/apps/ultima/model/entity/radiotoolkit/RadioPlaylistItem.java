/*
 * One played entry of a station playlist: a played-song id, the time it was played and the song.
 * Lombok's @Data generates a constructor for the final fields, getters, equals, hashCode and
 * toString.
 */
package ru.vellanix.apps.ultima.model.entity.radiotoolkit;

import androidx.core.util.ObjectsCompat;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import lombok.Data;

@Data
public final class RadioPlaylistItem {

    @SerializedName("playedSongId")
    private final long playedSongId;
    private final Date timestamp;
    private final Song song;

    /**
     * Matching ids count as the same song even if the songs differ. Otherwise the songs are
     * compared null-safely. another must be non-null.
     */
    public boolean hasSameSong(RadioPlaylistItem another) {

        if (playedSongId == another.playedSongId)
            return true;
        else
            return ObjectsCompat.equals(song, another.song);
    }
}
