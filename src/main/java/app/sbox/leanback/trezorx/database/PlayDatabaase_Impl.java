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

import app.player.internal.n_2;
import app.player.internal.t_2;
import app.player.internal.y_2;
import app.player.internal.z_2;

/**
 * Version 1 database whose only tracked table is playDataTable, with no shadow tables or views.
 */
public final class PlayDatabaase_Impl extends PlayDatabaase {

    public volatile PlayDataDao _playDataDao;

    @Override
    public t_2 c() {
        HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        return new t_2(this, _shadowTablesMap, _viewTables, "playDataTable");
    }

    @Override
    public o1.b_2 d(n_2 config) {
        final z_2 _openHelper = new z_2(config, new z_2.a_2(1) {
            @Override
            public void a(final o1.a_2 _db) {
                // Every column is NOT NULL and id autoincrements, so inserts must supply all four
                // text values.
                _db.p("CREATE TABLE IF NOT EXISTS `playDataTable` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverId` TEXT NOT NULL, `type` TEXT NOT NULL, `mediaId` TEXT NOT NULL, `value` TEXT NOT NULL)");
                _db.p("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The fixed row id with OR REPLACE keeps exactly one identity row. Its hash must
                // equal the first hash passed to the open helper below.
                _db.p("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f744721429c036e3fa418e195b5c4cf0')");
            }

            @Override
            public void b(final o1.a_2 _db) {
                // Dropping the table discards every stored row.
                _db.p("DROP TABLE IF EXISTS `playDataTable`");
                List<y_2.b_2> _callbacks = PlayDatabaase_Impl.this.g;
                if (_callbacks != null) {
                    for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
                        Objects.requireNonNull(PlayDatabaase_Impl.this.g.get(_i));
                    }
                }
            }

            @Override
            public void c(final o1.a_2 _db) {
                List<y_2.b_2> _callbacks = PlayDatabaase_Impl.this.g;
                if (_callbacks != null) {
                    for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
                        Objects.requireNonNull(PlayDatabaase_Impl.this.g.get(_i));
                    }
                }
            }

            @Override
            public void d(final o1.a_2 _db) {
                // The database is stored on this object before k and the callbacks run, so
                // anything they reach through this object finds it already set.
                PlayDatabaase_Impl.this.a = _db;
                PlayDatabaase_Impl.this.k(_db);
                List<y_2.b_2> _callbacks = PlayDatabaase_Impl.this.g;
                if (_callbacks != null) {
                    for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
                        PlayDatabaase_Impl.this.g.get(_i).a(_db);
                    }
                }
            }

            @Override
            public void e(final o1.a_2 _db) {
            }

            @Override
            public void f(final o1.a_2 _db) {
                n1.c_2.a(_db);
            }

            @Override
            public z_2.b_2 g(final o1.a_2 _db) {
                final HashMap<String, n1.d_2.a_2> _columnsPlayData = new HashMap<String, n1.d_2.a_2>(5);
                // These column entries must stay in step with the CREATE TABLE statement, or the
                // equality check below fails on every open.
                _columnsPlayData.put("id", new n1.d_2.a_2("id", "INTEGER", true, 1, null, 1));
                _columnsPlayData.put("serverId", new n1.d_2.a_2("serverId", "TEXT", true, 0, null, 1));
                _columnsPlayData.put("type", new n1.d_2.a_2("type", "TEXT", true, 0, null, 1));
                _columnsPlayData.put("mediaId", new n1.d_2.a_2("mediaId", "TEXT", true, 0, null, 1));
                _columnsPlayData.put("value", new n1.d_2.a_2("value", "TEXT", true, 0, null, 1));
                final HashSet<n1.d_2.b_2> _foreignKeysPlayData = new HashSet<n1.d_2.b_2>(0);
                final HashSet<n1.d_2.d_3> _indicesPlayData = new HashSet<n1.d_2.d_3>(0);
                final n1.d_2 _infoPlayData = new n1.d_2("playDataTable", _columnsPlayData, _foreignKeysPlayData, _indicesPlayData);
                final n1.d_2 _existingPlayData = n1.d_2.a(_db, "playDataTable");
                // On a mismatch, the open helper gets a failed result carrying the expected and
                // found table descriptions side by side.
                if (!_infoPlayData.equals(_existingPlayData)) {
                    return new z_2.b_2(false, "playDataTable(app.sbox.leanback.trezorx.database.PlayData).\n"
                            + " Expected:\n" + _infoPlayData + "\n"
                            + " Found:\n" + _existingPlayData);
                }
                return new z_2.b_2(true, null);
            }
        }, "f744721429c036e3fa418e195b5c4cf0", "f2d253be1373f6e6cd394390512e218f");
        final Context _context = config.b;
        final String _name = config.c;
        // Checked before any helper is built, so a missing context fails here rather than inside
        // the SQLite layer.
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        final o1.b_2.b_3 _sqliteConfig = new o1.b_2.b_3(_context, _name, _openHelper, false);
        final o1.b_2 _helper = config.a.a(_sqliteConfig);
        return _helper;
    }

    @Override
    public List<m1.b_2> e(Map<Class<? extends m1.a_2>, m1.a_2> _autoMigrationSpecsMap) {
        // No automatic migrations are registered.
        return Arrays.asList(new m1.b_2[0]);
    }

    @Override
    public Set<Class<? extends m1.a_2>> f() {
        final Set<Class<? extends m1.a_2>> _autoMigrationSpecsSet = new HashSet<Class<? extends m1.a_2>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    public Map<Class<?>, List<Class<?>>> g() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // The DAO is registered with an empty converter list.
        _typeConvertersMap.put(PlayDataDao.class, Collections.emptyList());
        return _typeConvertersMap;
    }

    @Override
    public PlayDataDao playDao() {
        // Double-checked lazy creation. The volatile field lets the unlocked read see a fully
        // built DAO, and the recheck under the lock stops a second instance being created.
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
