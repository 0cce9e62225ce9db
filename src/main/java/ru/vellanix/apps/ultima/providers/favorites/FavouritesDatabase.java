/*
 * A Room database with one entity at schema version 1 and no exported schema; Room implements the
 * DAO getter.
 */
package ru.vellanix.apps.ultima.providers.favorites;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * The Room database of favourites.
 */
@Database(entities = {FavouritePlaylistItem.class}, version = 1, exportSchema = false)
abstract class FavouritesDatabase extends RoomDatabase {

    abstract FavouritePlaylistItemsDao favouritePlaylistItemsDao();

}
