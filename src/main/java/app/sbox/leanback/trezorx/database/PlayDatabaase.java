/*
 * Gives the app one shared Room database named "playDatabase" that exposes the playback-data DAO.
 * getDatabase on the static provider builds it lazily with double-checked locking. It first reads
 * the volatile instance without a lock, then checks again under the provider's lock before
 * building, so concurrent first callers receive the same database.
 */
package app.sbox.leanback.trezorx.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import kotlin.jvm.internal.DefaultConstructorMarker;

import dao.PlayDataDao;


public abstract class PlayDatabaase extends RoomDatabase {

    public abstract PlayDataDao playDao();

    public static final DatabaseProvider provider;
    public static volatile PlayDatabaase instance;

    public static final class DatabaseProvider {
        public DatabaseProvider(DefaultConstructorMarker marker) {
        }

        public final PlayDatabaase getDatabase(Context context) {
            PlayDatabaase in = instance;
            if (in != null)
                return in;

            synchronized (this) {
                in = instance;
                if (in != null)
                    return in;
                // The application context is passed, so the singleton does not keep a reference to
                // a caller's Activity.
                PlayDatabaase db = (PlayDatabaase) Room.databaseBuilder(context.getApplicationContext(),
                                    PlayDatabaase.class, "playDatabase").build();

                PlayDatabaase.instance = db;
                return db;
            }
        }
    }

    static {
        // The marker argument is unused; the single provider is created once, when the class is
        // loaded.
        provider = new DatabaseProvider(null);
    }
}
