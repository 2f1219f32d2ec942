package app.vod.xtream;

import com.google.android.exoplayer2.ui.q_2;

import java.util.Comparator;

import org.json.JSONObject;

import scoring.ScoredEntry;

/**
 * In modes 0 to 2, a missing or non-numeric "num" makes the pair compare equal.
 */
public final class ItemComparator implements Comparator<Object> {

    public static final ItemComparator NUM_ASC;
    public static final ItemComparator NUM_DIFF;
    public static final ItemComparator INT_ASC;
    public static final ItemComparator RANK_ORDER;
    public static final ItemComparator TITLE_ORDER;
    public final int mode;

    @Override
    public int compare(final Object lhs, final Object rhs) {
        switch (mode) {
            case 0: {
                final JSONObject left = (JSONObject) lhs;
                final JSONObject right = (JSONObject) rhs;
                try {
                    long l_ = left.getLong("num");
                    long r_ = right.getLong("num");
                    // Largest "num" first.
                    return r_ > l_ ? 1 : r_ < l_ ? -1 : 0;
                } catch (Exception e) {
                }
                return 0;
            }
            case 1: {
                final JSONObject left = (JSONObject) lhs;
                final JSONObject right = (JSONObject) rhs;
                try {
                    long l_ = left.getLong("num");
                    long r_ = right.getLong("num");
                    // Returns the raw difference, so a positive result means left has the larger
                    // "num".
                    return (int) (l_ - r_);
                } catch (Exception e) {
                }
                return 0;
            }
            case 2: {
                final JSONObject left = (JSONObject) lhs;
                final JSONObject right = (JSONObject) rhs;
                try {
                    int l = left.getInt("num");
                    int r = right.getInt("num");
                    return l > r ? 1 : l < r ? -1 : 0;
                } catch (Exception e) {
                }
                return 0;
            }
            case 3: {
                final ScoredEntry left = (ScoredEntry) lhs;
                // Higher score first.
                return ((ScoredEntry) rhs).score - left.score;
            }
            default: {
                var a = (q_2.c_2) lhs;
                var b = (q_2.c_2) rhs;
                // Larger b first. Ties fall to c, then to d, both ascending.
                int r = Integer.compare(b.b, a.b);
                if (r == 0) {
                    r = a.c.compareTo(b.c);
                    if (r == 0) {
                        r = a.d.compareTo(b.d);
                    }
                }
                return r;
            }
        }
    }



    static {
        NUM_ASC = new ItemComparator(0);
        NUM_DIFF = new ItemComparator(1);
        INT_ASC = new ItemComparator(2);
        RANK_ORDER = new ItemComparator(3);
        TITLE_ORDER = new ItemComparator(4);
    }
    public ItemComparator(int mode) {
        this.mode = mode;
    }

}
