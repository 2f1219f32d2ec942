package app.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.room.Room;
import androidx.test.core.app.ApplicationProvider;

import app.sbox.leanback.trezorx.database.PlayData;
import app.sbox.leanback.trezorx.database.PlayDatabaase;

import dao.PlayDataDao;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Play data round-trips through Room. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayDataStoreTest {

    @Test
    public void playDataRoundTripsThroughRoom() {
        PlayDatabaase db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), PlayDatabaase.class)
                .allowMainThreadQueries().build();
        try {
            PlayDataDao dao = db.playDao();
            PlayData data = new PlayData(0L, "srv1", "xtmovie", "m42", "{\"p\":1200,\"d\":5400}");
            data.rowId = dao.insert(data);
            assertTrue(data.rowId > 0);
            dao.insert(new PlayData(0L, "srv2", "xtmovie", "m42", "{}"));

            List<PlayData> found = dao.findByServerAndType("srv1", "xtmovie");
            assertEquals(1, found.size());
            assertEquals("m42", found.get(0).mediaId);
            assertEquals("{\"p\":1200,\"d\":5400}", found.get(0).value);

            data.value = "{\"p\":3000,\"d\":5400}";
            dao.update(data);
            found = dao.findByServerAndType("srv1", "xtmovie");
            assertEquals(1, found.size());
            assertEquals(data.rowId, found.get(0).rowId);
            assertEquals("{\"p\":3000,\"d\":5400}", found.get(0).value);
            assertEquals(0, dao.findByServerAndType("srv1", "xtseries").size());
        } finally {
            db.close();
        }
    }
}
