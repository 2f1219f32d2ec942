package app.sbox.leanback.trezorx.database;

import android.content.Context;

import app.util.e_2;

import dao.PlayDataDao;

import app.player.internal.w_2;
import app.player.internal.y_2;

public abstract class PlayDatabaase extends y_2 {

    public abstract PlayDataDao playDao();

    public static final DatabaseProvider provider;
    public static volatile PlayDatabaase instance;

    public static final class DatabaseProvider {
        public DatabaseProvider(e_2 marker) {
        }

        public final PlayDatabaase getDatabase(Context context) {
            // Once the volatile instance is set, callers return here without taking the lock.
            PlayDatabaase in = instance;
            if (in != null)
                return in;

            synchronized (this) {
                // Built from the application context so the stored singleton does not keep the
                // caller's Activity alive.
                PlayDatabaase db = (PlayDatabaase) w_2.a(context.getApplicationContext(),
                                    PlayDatabaase.class, "playDatabase").b();

                PlayDatabaase.instance = db;
                return db;
            }
        }
    }

    static {
        provider = new DatabaseProvider(null);
    }
}
