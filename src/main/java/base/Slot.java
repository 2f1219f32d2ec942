/*
 * Abstract slot covering start to end whose subclasses apply themselves to a SlotTarget; the
 * constructor does not check start against end.
 */
package base;

import slots.SlotTarget;

public abstract class Slot {
        public final int start, end;

        public Slot(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public abstract void apply(SlotTarget target);
    }
