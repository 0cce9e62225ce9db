/*
 * Room database implementation holding the single FavouritePlaylistItem table at schema version 1.
 * createOpenHelper wires a RoomOpenHelper delegate that creates, drops and validates that table
 * and forwards create and open events to registered callbacks. The resulting helper comes from the
 * configured factory. createInvalidationTracker registers the same table so observers learn of
 * changes, and clearAllTables empties it. favouritePlaylistItemsDao lazily builds one shared DAO
 * bound to this database.
 */
package ru.vellanix.apps.ultima.providers.favorites;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FavouritesDatabase_Impl extends FavouritesDatabase {
    // volatile so that the unsynchronized first check in favouritePlaylistItemsDao sees a DAO
    // fully constructed by another thread.
    private volatile FavouritePlaylistItemsDao _favouritePlaylistItemsDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Delegate(1) carries the schema version; the two hash strings after the delegate let
        // RoomOpenHelper compare the stored schema identity with this one when the database is
        // opened.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Column types, NOT NULL flags and the key here must agree with the expected
                // TableInfo in validateMigration, or the comparison there fails.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `FavouritePlaylistItem` (`playedSongId` INTEGER NOT NULL, `airTimestamp` INTEGER NOT NULL, `favouriteTimestamp` INTEGER NOT NULL, `artist` TEXT, `title` TEXT, PRIMARY KEY(`playedSongId`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Records the schema identity hash in the master table so later opens can compare
                // it; INSERT OR REPLACE keeps a single row under the fixed id.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '40d1502223917690bc5c4e654efbf8d7')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Only the favourites table is dropped; RoomOpenHelper follows this with
                // createAllTables when it recreates the schema.
                _db.execSQL("DROP TABLE IF EXISTS `FavouritePlaylistItem`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                // mCallbacks can be null when no callbacks were added to the builder, so the loop
                // is guarded.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase is set before the invalidation tracker is initialized and the
                // callbacks run, because both use the open database.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
                // Column arguments are name, type, notNull and primary-key position: playedSongId
                // is the first and only key column, and the others have position 0.
                final HashMap<String, TableInfo.Column> _columnsFavouritePlaylistItem = new HashMap<String, TableInfo.Column>(5);
                _columnsFavouritePlaylistItem.put("playedSongId", new TableInfo.Column("playedSongId", "INTEGER", true, 1));
                _columnsFavouritePlaylistItem.put("airTimestamp", new TableInfo.Column("airTimestamp", "INTEGER", true, 0));
                _columnsFavouritePlaylistItem.put("favouriteTimestamp", new TableInfo.Column("favouriteTimestamp", "INTEGER", true, 0));
                _columnsFavouritePlaylistItem.put("artist", new TableInfo.Column("artist", "TEXT", false, 0));
                _columnsFavouritePlaylistItem.put("title", new TableInfo.Column("title", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysFavouritePlaylistItem = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesFavouritePlaylistItem = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoFavouritePlaylistItem = new TableInfo("FavouritePlaylistItem", _columnsFavouritePlaylistItem, _foreignKeysFavouritePlaylistItem, _indicesFavouritePlaylistItem);
                // Reads the actual table schema from SQLite and compares it with the expected one;
                // a migration that left artist as NOT NULL, for example, makes them differ and
                // throws.
                final TableInfo _existingFavouritePlaylistItem = TableInfo.read(_db, "FavouritePlaylistItem");
                if (! _infoFavouritePlaylistItem.equals(_existingFavouritePlaylistItem)) {
                    throw new IllegalStateException("Migration didn't properly handle FavouritePlaylistItem(ru.vellanix.apps.ultima.providers.favorites.FavouritePlaylistItem).\n"
                            + " Expected:\n" + _infoFavouritePlaylistItem + "\n"
                            + " Found:\n" + _existingFavouritePlaylistItem);
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Removes full-text-search sync triggers before a migration runs.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }
        }, "40d1502223917690bc5c4e654efbf8d7", "b8bee83cee0903b8e7f10a4c877d6f2c");
        // The database file name comes from the builder configuration, and the factory decides
        // which SQLite helper is used.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // There are no shadow tables or views, so both maps are empty and only
        // FavouritePlaylistItem is tracked.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "FavouritePlaylistItem");
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, because the delete, checkpoint and VACUUM below
        // block on disk I/O.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `FavouritePlaylistItem`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // A full WAL checkpoint after the transaction ends moves the deletions out of the
            // write-ahead log; VACUUM then shrinks the file, but only outside a transaction,
            // because SQLite rejects VACUUM inside one.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    FavouritePlaylistItemsDao favouritePlaylistItemsDao() {
        // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
        // check inside synchronized stops two threads from each creating one.
        if (_favouritePlaylistItemsDao != null) {
            return _favouritePlaylistItemsDao;
        } else {
            synchronized(this) {
                if(_favouritePlaylistItemsDao == null) {
                    _favouritePlaylistItemsDao = new FavouritePlaylistItemsDao_Impl(this);
                }
                return _favouritePlaylistItemsDao;
            }
        }
    }
}
