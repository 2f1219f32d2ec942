package app.sbox.leanback.trezorx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Test helper: a remote key pressed on the top window, as on a device (StartTv and the job tests press through it). */
public final class Remote {
    /** Presses keyCode (down, then up) on the top window of activity. */
    public static void press(Activity activity, int keyCode) {
        View top = topWindow(activity);
        // a key press takes the window out of touch mode, as ViewRootImpl does on a device
        ReflectionHelpers.callInstanceMethod(top.getViewRootImpl(), "ensureTouchModeLocally", ClassParameter.from(boolean.class, false));
        // Robolectric's Activity.getCurrentFocus answers only what a test set; on a device it is the window's focus
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
        boolean handled = top.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, keyCode, 0));
        int direction = direction(keyCode);
        View focused = top.findFocus();
        if (!handled && direction != 0) {
            // what the window's ViewRootImpl does with an unhandled arrow key, before its key up: move
            // the focus, or with no focus yet, give it to the window's default view
            View next = focused == null ? null : focused.focusSearch(direction);
            if (focused == null) top.restoreDefaultFocus();
            else if (next != null) next.requestFocus(direction);
        }
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
        top.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0));
    }

    private static int direction(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: return View.FOCUS_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return View.FOCUS_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: return View.FOCUS_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return View.FOCUS_RIGHT;
            default: return 0;
        }
    }

    /** The activity's window first, then the windows above it (dialogs), in order. */
    public static List<View> windows(Activity activity) {
        List<View> out = new ArrayList<>();
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View view = global.getRootView(name);
            if (view != null && view.isShown()) out.add(view);
        }
        if (out.isEmpty()) out.add(activity.getWindow().getDecorView());
        return out;
    }

    public static View topWindow(Activity activity) {
        List<View> windows = windows(activity);
        return windows.get(windows.size() - 1);
    }
}
