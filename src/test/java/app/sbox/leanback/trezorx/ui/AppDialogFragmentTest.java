package app.sbox.leanback.trezorx.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import app.channels.ContentsManager;
import app.sbox.leanback.trezorx.AppDialogActivity;
import app.sbox.leanback.trezorx.MainActivity;
import app.sbox.leanback.trezorx.R;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ApkServer;
import standin.StubServers;

/**
 * The update offer behind the device check: the licence server's replacement refuses the check, so each test
 * starts AppDialogActivity with a latestApp of its own, the way CheckDevCoroutine does (extra "jsonObj").
 */
@RunWith(RobolectricTestRunner.class)
public class AppDialogFragmentTest {

    private static Intent offerIntent(JSONObject latestApp) {
        // CheckDevCoroutine opens the offer only for a version newer than the app's.
        assertTrue(ContentsManager.getInstance().compareVersions("1.7.7", latestApp.optString("version")) < 0);
        return new Intent().setClassName("app.sbox.leanback.trezorx", AppDialogActivity.class.getName())
                .putExtra("jsonObj", latestApp.toString());
    }

    private static AppDialogFragment offerOf(AppDialogActivity activity) {
        return (AppDialogFragment) activity.getFragmentManager().findFragmentByTag("leanBackGuidedStepFragment");
    }

    /** Clicks Update and runs the main looper until the download task has finished. */
    private static void download(AppDialogFragment offer) throws Exception {
        offer.onGuidedActionClicked(offer.findActionById(AppDialogFragment.ACTION_UPDATE));
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end
                && (offer.downloadTask == null || offer.downloadTask.getStatus() != AsyncTask.Status.FINISHED)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(offer.downloadTask);
        assertEquals(AsyncTask.Status.FINISHED, offer.downloadTask.getStatus());
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        String stubs = StubServers.start();
        JSONObject latestApp = new JSONObject().put("version", "1.8.0").put("url", stubs + "/apk/" + ApkServer.NAME);
        AppDialogActivity activity = Robolectric.buildActivity(AppDialogActivity.class, offerIntent(latestApp)).setup().get();
        AppDialogFragment offer = offerOf(activity);
        assertNotNull(offer);
        assertEquals(activity.getString(R.string.msg_app_update, "1.8.0"), offer.getGuidanceStylist().getDescriptionView().getText().toString());
        assertNotNull(offer.findActionById(AppDialogFragment.ACTION_CANCEL));

        download(offer);

        File apk = new File(activity.getExternalFilesDir(null) != null ? activity.getExternalFilesDir(null) : activity.getFilesDir(), "update.apk");
        assertArrayEquals(ApkServer.content(), Files.readAllBytes(apk.toPath()));
        assertEquals(100, offer.progressBar.getProgress());
        assertEquals("100 %", offer.progressText.getText().toString());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("app.sbox.leanback.trezorx.provider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void downloadWithoutItsLengthIsKeptAndInstalled() throws Exception {
        // A host that sends the file chunked, without Content-Length.
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(ApkServer.content());
            }
        });
        host.start();
        try {
            JSONObject latestApp = new JSONObject().put("version", "1.8.0")
                    .put("url", "http://127.0.0.1:" + host.getAddress().getPort() + "/" + ApkServer.NAME);
            AppDialogActivity activity = Robolectric.buildActivity(AppDialogActivity.class, offerIntent(latestApp)).setup().get();
            AppDialogFragment offer = offerOf(activity);

            download(offer);

            File apk = new File(activity.getExternalFilesDir(null) != null ? activity.getExternalFilesDir(null) : activity.getFilesDir(), "update.apk");
            assertArrayEquals(ApkServer.content(), Files.readAllBytes(apk.toPath()));
            Intent install = shadowOf(activity).getNextStartedActivity();
            assertNotNull(install);
            assertEquals("application/vnd.android.package-archive", install.getType());
        } finally {
            host.stop(0);
        }
    }

    @Test
    public void failedDownloadIsShown() throws Exception {
        String stubs = StubServers.start();
        JSONObject latestApp = new JSONObject().put("version", "1.7.10").put("url", stubs + "/apk/missing.apk");
        AppDialogActivity activity = Robolectric.buildActivity(AppDialogActivity.class, offerIntent(latestApp)).setup().get();
        AppDialogFragment offer = offerOf(activity);

        download(offer);

        assertEquals("Download Fail!!", offer.statusText.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void mandatoryUpdateBackLeavesTheApp() throws Exception {
        StubServers.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setClassName("app.sbox.leanback.trezorx", MainActivity.class.getName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        JSONObject latestApp = new JSONObject().put("version", "2.0").put("mustUpdate", true).put("url", "");
        AppDialogActivity activity = Robolectric.buildActivity(AppDialogActivity.class, offerIntent(latestApp)).setup().get();
        assertTrue(activity.mustUpdate);
        // A mandatory offer has no Cancel.
        assertNull(offerOf(activity).findActionById(AppDialogFragment.ACTION_CANCEL));

        assertFalse(main.isFinishing());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertTrue(main.isFinishing());
    }
}
