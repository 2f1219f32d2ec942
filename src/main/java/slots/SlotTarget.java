package slots;

/** What a base.Slot is applied to; each Slot subclass decides what it does with its target. */
public interface SlotTarget {
}
