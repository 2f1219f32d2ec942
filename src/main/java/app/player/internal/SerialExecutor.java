/*
 * Runs submitted tasks one at a time, in submission order, on the wrapped executor. execute queues
 * a wrapper and starts it only when no task is active. Each wrapper calls scheduleNext in a
 * finally block, so the next task starts even if one throws, and active returns to null once the
 * queue drains.
 */
package app.player.internal;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {

    public final Executor delegate;

    public final ArrayDeque<Runnable> tasks = new ArrayDeque();

    public Runnable active;

    public SerialExecutor(Executor e) {
        this.delegate = e;
    }

    @Override
    public synchronized void execute(final Runnable r) {
        this.tasks.offer(new Runnable() {

            @Override
            public void run() {
                try {
                    r.run();
                } finally {
                    SerialExecutor.this.scheduleNext();
                }
            }
        });
        if (this.active == null) {
            this.scheduleNext();
        }
    }

    public synchronized void scheduleNext() {
        Runnable r = (Runnable) this.tasks.poll();
        this.active = r;
        if (r != null) {
            this.delegate.execute(r);
        }
    }
}
