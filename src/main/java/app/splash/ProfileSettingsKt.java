/*
 * Resets the shared PlaylistController instance and returns that same instance.
 */
package app.splash;

import app.channels.PlaylistController;

public final class ProfileSettingsKt {
    public static final PlaylistController buildSettings(PlaylistController.Companion companion) {
        companion.getInstance().reset();
        return companion.getInstance();
    }
}
