package app.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import androidx.test.core.app.ApplicationProvider;

import codec.ContentDecoder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** EpgRepository reads now/next back from the updater's cache file */
@RunWith(RobolectricTestRunner.class)
public class EpgRepositoryTest {

    private static JSONObject prog(String title, long start, long end) throws Exception {
        return new JSONObject().put("title", title).put("startUtcMs", start).put("endUtcMs", end).put("channelId", "7");
    }

    @Test
    public void readsNowAndNextFromTheCacheFile() throws Exception {
        Context ctx = ApplicationProvider.getApplicationContext();
        ContentsManager cm = ContentsManager.getInstance();
        cm.setServerConfig(new JSONObject().put("fileName", "epgtest"));
        ChannelCatalog.getInstance().getChannelsById().put("7", new JSONObject().put("id", "7").put("epgId", "e7"));
        EpgRepository repo = EpgRepository.getInstance();
        repo.setEpgConfig(new JSONObject());
        repo.setEpgCache(new JSONObject());

        // The same directory choice as the updater: external Documents when mounted, else filesDir.
        File ext = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) : null;
        String base = ext != null ? ext.getAbsolutePath() : ctx.getFilesDir().getAbsolutePath();
        File file = new File(base + "/Server/epgtest/epg/e7");
        file.getParentFile().mkdirs();

        long now = System.currentTimeMillis();
        long h = 3600_000L;
        JSONArray progs = new JSONArray()
                .put(prog("Earlier", now - 2 * h, now - h))
                .put(prog("Now", now - h / 2, now + h / 2))
                .put(prog("Next", now + h / 2, now + 3 * h / 2));
        Files.write(file.toPath(), ContentDecoder.encode(new JSONObject().put("progs", progs).put("chId", "7").toString()));

        ArrayList<JSONObject> after = repo.getProgramsAfter("7", now);
        assertEquals(2, after.size());
        assertEquals("Now", after.get(0).getString("title"));
        assertEquals("Next", after.get(1).getString("title"));
        // The programmes are cached now, so a later time filters the same list.
        assertTrue(repo.getEpgCache().has("7"));
        assertEquals(1, repo.getProgramsAfter("7", now + h).size());

        // A second channel with the same epgId reads the same file, and its programmes name it.
        ChannelCatalog.getInstance().getChannelsById().put("8", new JSONObject().put("id", "8").put("epgId", "e7"));
        ArrayList<JSONObject> shared = repo.getProgramsAfter("8", now);
        assertEquals("Now", shared.get(0).getString("title"));
        assertEquals("8", shared.get(0).getString("channelId"));
    }
}
