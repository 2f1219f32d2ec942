package app.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.room.Room;
import androidx.test.core.app.ApplicationProvider;

import app.sbox.leanback.trezorx.database.PlayData;
import app.sbox.leanback.trezorx.database.PlayDatabaase;

import codec.ContentDecoder;
import codec.FallbackDecoder;
import dao.PlayDataDao;
import files.FileUtils2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Play data round-trips through Room; the cache codec and file helpers round-trip their data. */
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

    @Test
    public void codecAndFilesRoundTrip() throws Exception {
        String json = "{\"progs\":[{\"title\":\"Nachrichten \u00fc\",\"startUtcMs\":1}],\"chId\":\"7\"}";
        assertEquals(json, ContentDecoder.decode(ContentDecoder.encode(json)));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(out)) {
            z.write(json.getBytes("UTF-8"));
        }
        assertEquals(json, FallbackDecoder.decode(out.toByteArray()));

        File dir = Files.createTempDirectory("fu2").toFile();
        File f = new File(dir, "Server/a/favMap.dat");
        FileUtils2.writeStringToFile(f, json);
        assertEquals(json, FileUtils2.readFileToString(f, "UTF-8"));
        FileUtils2.cleanDirectory(dir);
        assertTrue(dir.isDirectory());
        assertEquals(0, dir.list().length);
        assertTrue(FileUtils2.deleteQuietly(dir));
    }
}
