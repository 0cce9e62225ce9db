/*
 * Stores, deletes and lists favourite tracks in the FavouritePlaylistItem table of a Room
 * database. The constructor builds two statement adapters once and reuses them: the insertion
 * adapter binds all five columns, the deletion adapter binds only the primary key. Writes run
 * inside a database transaction that is ended in a finally block. Reads map each cursor row back
 * to a new entity, newest favourite first.
 */
package ru.vellanix.apps.ultima.providers.favorites;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FavouritePlaylistItemsDao_Impl implements FavouritePlaylistItemsDao {
    // Database these queries run against; it also supplies the transaction calls used by insert
    // and delete.
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<FavouritePlaylistItem> __insertionAdapterOfFavouritePlaylistItem;

    private final EntityDeletionOrUpdateAdapter<FavouritePlaylistItem> __deletionAdapterOfFavouritePlaylistItem;

    public FavouritePlaylistItemsDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfFavouritePlaylistItem = new EntityInsertionAdapter<FavouritePlaylistItem>(__db) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE means adding a track whose playedSongId already exists
                // overwrites that row, for example refreshing its favouriteTimestamp, instead of
                // failing on the primary key.
                return "INSERT OR REPLACE INTO `FavouritePlaylistItem`(`playedSongId`,`airTimestamp`,`favouriteTimestamp`,`artist`,`title`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, FavouritePlaylistItem value) {
                // Placeholders are 1-based and follow the column order in the query above, so
                // reordering the columns there requires reordering these binds.
                stmt.bindLong(1, value.getPlayedSongId());
                stmt.bindLong(2, value.getAirTimestamp());
                stmt.bindLong(3, value.getFavouriteTimestamp());
                // A null artist or title is bound as SQL NULL, matching the nullable TEXT columns,
                // so bindString is not given null.
                if (value.getArtist() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getArtist());
                }
                if (value.getTitle() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getTitle());
                }
            }
        };
        this.__deletionAdapterOfFavouritePlaylistItem = new EntityDeletionOrUpdateAdapter<FavouritePlaylistItem>(__db) {
            @Override
            public String createQuery() {
                // Only the key is matched, so an entity whose other fields differ still deletes
                // the stored row with the same playedSongId.
                return "DELETE FROM `FavouritePlaylistItem` WHERE `playedSongId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, FavouritePlaylistItem value) {
                stmt.bindLong(1, value.getPlayedSongId());
            }
        };
    }

    @Override
    public void insert(final FavouritePlaylistItem track) {
        __db.assertNotSuspendingTransaction();
        // The transaction commits only if setTransactionSuccessful is reached; an exception from
        // insert skips it, and endTransaction in finally then rolls the insert back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfFavouritePlaylistItem.insert(track);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int delete(final FavouritePlaylistItem track) {
        __db.assertNotSuspendingTransaction();
        int _total = 0;
        __db.beginTransaction();
        try {
            // handle returns the number of rows the delete affected, so the result is 0 when no
            // row had that playedSongId and 1 otherwise, because the key is unique.
            _total +=__deletionAdapterOfFavouritePlaylistItem.handle(track);
            __db.setTransactionSuccessful();
            // Returning here still runs endTransaction in finally, which commits because
            // setTransactionSuccessful has already been called.
            return _total;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<FavouritePlaylistItem> getFavouritePlaylistItems() {
        final String _sql = "SELECT * FROM FavouritePlaylistItem ORDER BY favouriteTimestamp DESC";
        // The query takes no bind arguments, hence 0 parameters; the statement is released back to
        // Room's pool in the finally block.
        final  RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // The cursor must be closed and the statement released on every path, including
        // exceptions, which the finally block guarantees.
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            // Column indices are looked up once before the loop; a missing column makes
            // getColumnIndexOrThrow throw instead of reading the wrong column.
            final int _cursorIndexOfPlayedSongId = CursorUtil.getColumnIndexOrThrow(_cursor, "playedSongId");
            final int _cursorIndexOfAirTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "airTimestamp");
            final int _cursorIndexOfFavouriteTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "favouriteTimestamp");
            final int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            // Sized from the row count; an empty table yields an empty list, not null.
            final List<FavouritePlaylistItem> _result = new ArrayList<FavouritePlaylistItem>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final FavouritePlaylistItem _item;
                _item = new FavouritePlaylistItem();
                final long _tmpPlayedSongId;
                _tmpPlayedSongId = _cursor.getLong(_cursorIndexOfPlayedSongId);
                _item.setPlayedSongId(_tmpPlayedSongId);
                final long _tmpAirTimestamp;
                _tmpAirTimestamp = _cursor.getLong(_cursorIndexOfAirTimestamp);
                _item.setAirTimestamp(_tmpAirTimestamp);
                final long _tmpFavouriteTimestamp;
                _tmpFavouriteTimestamp = _cursor.getLong(_cursorIndexOfFavouriteTimestamp);
                _item.setFavouriteTimestamp(_tmpFavouriteTimestamp);
                final String _tmpArtist;
                // getString returns null for a NULL column, so artist and title can come back
                // null.
                _tmpArtist = _cursor.getString(_cursorIndexOfArtist);
                _item.setArtist(_tmpArtist);
                final String _tmpTitle;
                _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                _item.setTitle(_tmpTitle);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
