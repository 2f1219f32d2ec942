package app.sbox.leanback.trezorx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StubServers;

/**
 * The start: runs the app as a TV user does, under Robolectric as its host. It starts the replacement
 * servers, launches the manifest's launcher activity at TV size, lets the app run for -Dseconds, presses
 * the remote keys of -Dkeys (KeyEvent names without KEYCODE_, e.g. "DPAD_DOWN DPAD_CENTER 1 BACK"), then
 * writes the screen to target/screen.png and prints the visible texts. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class StartTv {
    @Test
    public void start() throws Exception {
        StubServers.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setClassName("app.sbox.leanback.trezorx", MainActivity.class.getName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        run(Double.parseDouble(System.getProperty("seconds", "5")));
        for (String key : System.getProperty("keys", "").trim().split("[\\s,]+")) {
            if (key.isEmpty()) continue;
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + key);
            Remote.press(activity, code);
            run(Double.parseDouble(System.getProperty("pause", "1")));
            View focused = Remote.topWindow(activity).findFocus();
            System.out.println("KEY " + key + " -> focus " + (focused == null || focused.getId() == View.NO_ID ? focused
                    : activity.getResources().getResourceEntryName(focused.getId())));
        }
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        List<String> texts = new ArrayList<>();
        for (View window : Remote.windows(activity)) {
            canvas.save();
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
            collectTexts(window, texts);
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREEN target/screen.png " + root.getWidth() + "x" + root.getHeight());
        for (String text : texts) System.out.println("TEXT " + text);
    }

    /** Lets the app's own code run on its loopers (and its background threads in real time). */
    private static void run(double seconds) throws InterruptedException {
        for (long waited = 0; waited < seconds * 1000; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }
}
