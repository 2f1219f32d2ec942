/*
 * Shared runnable whose run does nothing; use INSTANCE instead of allocating.
 */
package handlers;

public final class NoOpRunnable implements Runnable {
    public static final NoOpRunnable INSTANCE = new NoOpRunnable();

    @Override
    public final void run(){
    }
}
