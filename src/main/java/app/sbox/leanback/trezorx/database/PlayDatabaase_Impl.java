/*
 * Concrete Room database behind PlayDatabaase: it defines the playDataTable schema, creates and
 * validates it on open, and hands out one lazily created PlayDataDao_Impl. createOpenHelper wraps
 * a RoomOpenHelper delegate whose callbacks run on create, open and migration. onOpen stores the
 * opened database and starts the invalidation tracker for playDataTable. The identity hash written
 * into room_master_table is the same one passed to RoomOpenHelper, which compares the two when an
 * existing file is opened.
 */
package app.sbox.leanback.trezorx.database;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import dao.PlayDataDao;
import dao.PlayDataDao_Impl;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

public final class PlayDatabaase_Impl extends PlayDatabaase {

    /**
     * Cached DAO, created on the first playDao call; volatile so the unlocked read in playDao sees
     * a fully published instance.
     */
    public volatile PlayDataDao _playDataDao;

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        // Only playDataTable is tracked; there are no shadow tables or views to map.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "playDataTable");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The 1 is the schema version; no migrations are supplied (see getAutoMigrations).
        final RoomOpenHelper _openHelper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(final SupportSQLiteDatabase _db) {
                // Column names, types and NOT NULL flags must stay in step with the TableInfo
                // built in onValidateSchema, or validation fails on the next open.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `playDataTable` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverId` TEXT NOT NULL, `type` TEXT NOT NULL, `mediaId` TEXT NOT NULL, `value` TEXT NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The fixed id 42 with INSERT OR REPLACE keeps exactly one identity row, however
                // often the tables are created.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f744721429c036e3fa418e195b5c4cf0')");
            }

            @Override
            public void dropAllTables(final SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `playDataTable`");
                List<? extends RoomDatabase.Callback> _callbacks = PlayDatabaase_Impl.this.mCallbacks;
                if (_callbacks != null) {
                    for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
                        // Each registered callback is only null-checked on drop; none of its
                        // methods is called here or in onCreate.
                        Objects.requireNonNull(PlayDatabaase_Impl.this.mCallbacks.get(_i));
                    }
                }
            }

            @Override
            public void onCreate(final SupportSQLiteDatabase _db) {
                List<? extends RoomDatabase.Callback> _callbacks = PlayDatabaase_Impl.this.mCallbacks;
                if (_callbacks != null) {
                    for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
                        Objects.requireNonNull(PlayDatabaase_Impl.this.mCallbacks.get(_i));
                    }
                }
            }

            @Override
            public void onOpen(final SupportSQLiteDatabase _db) {
                // The opened handle is stored first, then the invalidation tracker is attached to
                // it, and only after that are the registered callbacks told the database is open.
                PlayDatabaase_Impl.this.mDatabase = _db;
                PlayDatabaase_Impl.this.internalInitInvalidationTracker(_db);
                List<? extends RoomDatabase.Callback> _callbacks = PlayDatabaase_Impl.this.mCallbacks;
                if (_callbacks != null) {
                    for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
                        PlayDatabaase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(final SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPostMigrate(final SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsPlayData = new HashMap<String, TableInfo.Column>(5);
                // Arguments are name, SQL type, notNull, primary-key position (1 for id, 0 for
                // every other column), default value and created-from source.
                _columnsPlayData.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsPlayData.put("serverId", new TableInfo.Column("serverId", "TEXT", true, 0, null, 1));
                _columnsPlayData.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
                _columnsPlayData.put("mediaId", new TableInfo.Column("mediaId", "TEXT", true, 0, null, 1));
                _columnsPlayData.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPlayData = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesPlayData = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoPlayData = new TableInfo("playDataTable", _columnsPlayData, _foreignKeysPlayData, _indicesPlayData);
                final TableInfo _existingPlayData = TableInfo.read(_db, "playDataTable");
                // If the expected table and the one read from disk differ, for example because a
                // column became nullable, the result is a failure whose message prints both
                // layouts.
                if (!_infoPlayData.equals(_existingPlayData)) {
                    return new RoomOpenHelper.ValidationResult(false, "playDataTable(app.sbox.leanback.trezorx.database.PlayData).\n"
                            + " Expected:\n" + _infoPlayData + "\n"
                            + " Found:\n" + _existingPlayData);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "f744721429c036e3fa418e195b5c4cf0", "f2d253be1373f6e6cd394390512e218f");
        final Context _context = config.context;
        final String _name = config.name;
        // A null context stops here with IllegalArgumentException, before any SQLite configuration
        // is built.
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = new SupportSQLiteOpenHelper.Configuration(_context, _name, _openHelper, false, false);
        // The factory from the configuration builds the actual helper; the file is opened when a
        // readable or writable database is first requested.
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public void clearAllTables() {
        // Empties playDataTable, as Room generates it for every database.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The delete is kept only if setTransactionSuccessful runs before endTransaction in
            // the finally block.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `playDataTable`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the transaction ends, a full WAL checkpoint and then VACUUM reclaim the space
            // of the deleted rows. VACUUM is skipped while an outer transaction is still open,
            // because SQLite refuses to run it inside one.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> _autoMigrationSpecsMap) {
        // There are no auto-migrations for this single-version schema.
        return Arrays.asList(new Migration[0]);
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // The DAO needs no type converters, so its entry maps to an empty list.
        _typeConvertersMap.put(PlayDataDao.class, Collections.emptyList());
        return _typeConvertersMap;
    }

    @Override
    public PlayDataDao playDao() {
        // The fast path returns the cached DAO without locking; the second check under the lock
        // stops concurrent first callers from creating two instances.
        if (_playDataDao != null) {
            return _playDataDao;
        } else {
            synchronized(this) {
                if(_playDataDao == null) {
                    _playDataDao = new PlayDataDao_Impl(this);
                }
                return _playDataDao;
            }
        }
    }
}
