package dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.sbox.leanback.trezorx.database.PlayData;

import java.util.ArrayList;
import java.util.List;

/**
 * PlayDataDao on playDataTable, in the form Room generates for a DAO; PlayDatabaase_Impl creates it.
 */
public final class PlayDataDao_Impl implements PlayDataDao {

    private final RoomDatabase __db;
    private final EntityInsertionAdapter<PlayData> __insertionAdapterOfPlayData;
    private final EntityDeletionOrUpdateAdapter<PlayData> __updateAdapterOfPlayData;

    public PlayDataDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfPlayData = new EntityInsertionAdapter<PlayData>(__db) {
            @Override
            protected String createQuery() {
                return "INSERT OR ABORT INTO `playDataTable` (`id`,`serverId`,`type`,`mediaId`,`value`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, PlayData entity) {
                stmt.bindLong(1, entity.rowId);
                bindText(stmt, 2, entity.serverId);
                bindText(stmt, 3, entity.type);
                bindText(stmt, 4, entity.mediaId);
                bindText(stmt, 5, entity.value);
            }
        };
        this.__updateAdapterOfPlayData = new EntityDeletionOrUpdateAdapter<PlayData>(__db) {
            @Override
            protected String createQuery() {
                return "UPDATE OR ABORT `playDataTable` SET `id` = ?,`serverId` = ?,`type` = ?,`mediaId` = ?,`value` = ? WHERE `id` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, PlayData entity) {
                stmt.bindLong(1, entity.rowId);
                bindText(stmt, 2, entity.serverId);
                bindText(stmt, 3, entity.type);
                bindText(stmt, 4, entity.mediaId);
                bindText(stmt, 5, entity.value);
                stmt.bindLong(6, entity.rowId);
            }
        };
    }

    private static void bindText(SupportSQLiteStatement stmt, int index, String value) {
        if (value == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindString(index, value);
        }
    }

    @Override
    public long insert(PlayData data) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            long _result = __insertionAdapterOfPlayData.insertAndReturnId(data);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(PlayData data) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __updateAdapterOfPlayData.handle(data);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<PlayData> findByServerAndType(String serverId, String type) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM playDataTable WHERE serverId = ? AND type = ?", 2);
        if (serverId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, serverId);
        }
        if (type == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, type);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfMediaId = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaId");
            final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
            final List<PlayData> _result = new ArrayList<PlayData>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                _result.add(new PlayData(
                        _cursor.getLong(_cursorIndexOfId),
                        _cursor.getString(_cursorIndexOfServerId),
                        _cursor.getString(_cursorIndexOfType),
                        _cursor.getString(_cursorIndexOfMediaId),
                        _cursor.getString(_cursorIndexOfValue)));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
