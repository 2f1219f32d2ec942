package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import app.channels.ContentsManager;
import app.sbox.leanback.trezorx.MainActivity;
import app.sbox.leanback.trezorx.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StubServers;

/** A locked channel plays only after the PIN, as PlayerActivity asks the gate before playing live contents. */
@RunWith(RobolectricTestRunner.class)
public class PinCodeGateTest {
    @Test
    public void lockedChannelNeedsThePin() throws Exception {
        StubServers.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ContentsManager contents = ContentsManager.getInstance();
        contents.setServerConfig(new JSONObject().put("fileName", "testportal"));
        JSONObject channel = new JSONObject("{\"type\":\"itv\",\"id\":\"7\",\"name\":\"Late Show\"}");
        contents.addLock(channel);

        List<Boolean> results = new ArrayList<>();
        PinCodeDialogFragment.PinCodeGate.requestForContents(activity.getSupportFragmentManager(), results::add, channel);
        shadowOf(Looper.getMainLooper()).idle();
        PinCodeDialogFragment dialog = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PinCodeDialogFragment) dialog = (PinCodeDialogFragment) f;
        }
        assertNotNull(dialog);
        int[] digits = {R.id.btn9, R.id.btn9, R.id.btn9, R.id.btn9, R.id.btn0, R.id.btn0, R.id.btn0, R.id.btn0};
        for (int i = 0; i < 4; i++) dialog.requireView().findViewById(digits[i]).performClick();
        assertTrue(results.isEmpty());
        for (int i = 4; i < 8; i++) dialog.requireView().findViewById(digits[i]).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), results);
    }
}
