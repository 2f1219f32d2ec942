package app.sbox.leanback.trezorx;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.splash.SplashFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsTheSplash() throws Exception {
        StubServers.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setClassName("app.sbox.leanback.trezorx", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        assertTrue(shown instanceof SplashFragment);
        assertNotNull(shown.getView());
        assertTrue(shown.getView().isShown());
    }
}
