package app.splash;

/**
 * run only reads LiveControlFragment.DEFAULT_THEME and has no other effect.
 */
public final class NoOpRunnable implements Runnable {
    public static final NoOpRunnable INSTANCE = new NoOpRunnable();

    @Override // java.lang.Runnable
    public final void run() {
        int i = LiveControlFragment.DEFAULT_THEME;
    }
}
