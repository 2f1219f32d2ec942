/*
 * Compares JSON objects by "num": mode 0 reads longs and puts the larger first, while any other
 * mode reads ints and puts the smaller first. The casts happen before the try, so non-JSON
 * arguments throw, whereas a missing or non-numeric key yields 0.
 */
package app.vod.xtream;

import java.util.Comparator;

import org.json.JSONObject;

public final class NumAscComparator implements Comparator<Object> {
    public static final NumAscComparator LONG_ASC;
    public static final NumAscComparator INT_ASC;

    static {
        LONG_ASC = new NumAscComparator(0);
        INT_ASC = new NumAscComparator(1);
    }
    public final int mode;

    @Override
    public int compare(final Object first, final Object second){
        final JSONObject lhs = (JSONObject) first;
        final JSONObject rhs = (JSONObject) second;
        try {
            switch (mode) {
                case 0:
                    long l_ = lhs.getLong("num");
                    long r_ = rhs.getLong("num");
                    // Right larger gives 1, so 10 precedes 2.
                    return r_ > l_ ? 1 : r_ < l_ ? -1 : 0;
                default:
                    int l = lhs.getInt("num");
                    int r = rhs.getInt("num");
                    return l > r ? 1 : l < r ? -1 : 0;
            }
        } catch (Exception e) {
        }
        return 0;
    }


    public NumAscComparator(int mode) {
        this.mode = mode;
    }

}
