/*
 * Room access to the favourites table: insert replacing on conflict, delete returning the row
 * count, and the full list ordered by favouriteTimestamp, newest first.
 */
package ru.vellanix.apps.ultima.providers.favorites;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
interface FavouritePlaylistItemsDao {

    /**
     * Saving a song again replaces its row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(FavouritePlaylistItem track);

    /**
     * The number of rows deleted.
     */
    @Delete
    int delete(FavouritePlaylistItem track);

    /**
     * The list is sorted newest first, which is the order FavouritesProvider promises.
     */
    @Query("SELECT * FROM FavouritePlaylistItem ORDER BY favouriteTimestamp DESC")
    List<FavouritePlaylistItem> getFavouritePlaylistItems();

}
