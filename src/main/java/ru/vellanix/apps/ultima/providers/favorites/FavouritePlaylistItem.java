/*
 * Room entity for one favourite track, keyed by played-song id, holding its air time, the time it
 * was favourited, artist and title.
 */
package ru.vellanix.apps.ultima.providers.favorites;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import lombok.AllArgsConstructor;
import lombok.Data;

@Entity
@Data
@AllArgsConstructor
final class FavouritePlaylistItem {

    @PrimaryKey
    private long playedSongId;
    private long airTimestamp;
    private long favouriteTimestamp;
    private String artist;
    private String title;

    public FavouritePlaylistItem() {
    }
}
