package app.splash;

/**
 * run only reads LiveControlFragment.defaultIndex and has no other effect.
 */
public final class NoOpRunnable implements Runnable {
    public static final NoOpRunnable INSTANCE = new NoOpRunnable();

    @Override // java.lang.Runnable
    public final void run() {
        int i = LiveControlFragment.defaultIndex;
    }
}
