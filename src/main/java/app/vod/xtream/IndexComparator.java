package app.vod.xtream;

import com.google.android.exoplayer2.ui.q_2;

import java.util.Comparator;

import org.json.JSONObject;

import tables.IdTable;

/**
 * Modes 0 and 2 sort descending. Mode 1 sorts ascending, with -1 placed first.
 */
public final class IndexComparator implements Comparator<Object> {


    public static final IndexComparator NUM_ASC;
    public static final IndexComparator INDEX_ORDER;
    public static final IndexComparator TITLE_ORDER;
    public final int mode;

    @Override
    public int compare(final Object lhs, final Object rhs){
        switch (mode) {
            case 0: {
                final JSONObject left = (JSONObject) lhs;
                final JSONObject right = (JSONObject) rhs;
                try {
                    long l_ = left.getLong("num");
                    long r_ = right.getLong("num");
                    // Largest "num" first. A missing or non-numeric value compares equal.
                    return r_ > l_ ? 1 : r_ < l_ ? -1 : 0;
                } catch (Exception e) {
                }
                return 0;
            }
            case 1: {
                final Integer left = (Integer) lhs;
                final Integer right = (Integer) rhs;
                int[] dbIds = IdTable.IDS;
                // -1 sorts before every other value.
                if (left.intValue() == -1) {
                    if (right.intValue() != -1) {
                        return -1;
                    }
                    return 0;
                }
                if (right.intValue() == -1) {
                    return 1;
                }
                // Neither side is -1 here, so plain ascending order applies: -5 against 3 gives
                // -8.
                return left.intValue() - right.intValue();
            }
            default: {
                var a = (q_2.c_2) lhs;
                var b = (q_2.c_2) rhs;
                // Every key is descending: larger a first, then c, then d in reverse natural
                // order.
                int r = Integer.compare(b.a, a.a);
                if (r == 0) {
                    r = b.c.compareTo(a.c);
                    if (r == 0) {
                        r = b.d.compareTo(a.d);
                    }
                }
                return r;
            }
        }
    }


    static {
        NUM_ASC = new IndexComparator(0);
        INDEX_ORDER = new IndexComparator(1);
        TITLE_ORDER = new IndexComparator(2);
    }
    public IndexComparator(int mode) {
        this.mode = mode;
    }

}
