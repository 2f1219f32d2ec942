/*
 * Compares JSON objects by their "num" field in one of three ways picked by mode. Mode 0 puts the
 * larger long first, mode 1 returns the long difference narrowed to int, and mode 2 or any other
 * mode puts the smaller int first. There is one shared instance per mode. A missing or non-numeric
 * "num" on either side makes the pair compare equal.
 */
package app.vod.xtream;

import java.util.Comparator;

import org.json.JSONObject;

public final class ItemComparator implements Comparator<Object> {

    public static final ItemComparator NUM_ASC;
    public static final ItemComparator NUM_DIFF;
    public static final ItemComparator INT_ASC;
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
                    // Right larger gives 1, so 9 sorts before 4.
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
                    // The sign of the difference gives ascending order: 3 and 8 give -5, so 3
                    // comes first.
                    return (int) (l_ - r_);
                } catch (Exception e) {
                }
                return 0;
            }
            case 2:
            default: {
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
        }
    }



    static {
        NUM_ASC = new ItemComparator(0);
        NUM_DIFF = new ItemComparator(1);
        INT_ASC = new ItemComparator(2);
    }
    public ItemComparator(int mode) {
        this.mode = mode;
    }

}
