/*
 * Turns a Throwable into a tree of plain fields: message, class name, stack trace, cause and
 * suppressed exceptions. The shared set records each throwable already converted, so a cause chain
 * or suppressed list that loops back ends there instead of recursing forever.
 */
package diagnostics;

import java.util.LinkedList;
import java.util.Set;

public class ThrowableInfo {
    public final String className;
    public final StackTraceElement[] stackTrace;
    public final ThrowableInfo[] suppressed;
    public final ThrowableInfo cause;
    public final String message;

    public ThrowableInfo(Throwable th, Set<Throwable> set) {
        // The throwable is added before its cause and suppressed entries are visited. So if A's
        // cause is B and B's cause is A, B.cause becomes null.
        set.add(th);
        this.message = th.getMessage();
        // The cause is converted before the suppressed list, so a throwable reachable both ways is
        // recorded under the cause.
        this.cause = th.getCause() == null || set.contains(th.getCause()) ? null : new ThrowableInfo(th.getCause(), set);
        this.className = th.getClass().getName();
        Throwable[] suppressed = th.getSuppressed();
        LinkedList linkedList = new LinkedList();
        for (Throwable th2 : suppressed) {
            if (!set.contains(th2)) {
                linkedList.add(new ThrowableInfo(th2, set));
            }
        }
        this.suppressed = (ThrowableInfo[]) linkedList.toArray(new ThrowableInfo[0]);
        StackTraceElement[] stackTrace = th.getStackTrace();
        // A new array is filled entry by entry, so the stored trace is a separate array from the
        // one getStackTrace returned; the elements themselves are shared.
        this.stackTrace = new StackTraceElement[stackTrace.length];
        for (int i = 0; i < stackTrace.length; i++) {
            this.stackTrace[i] = stackTrace[i];
        }
    }
}
