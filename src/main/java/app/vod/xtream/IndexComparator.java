/*
 * Compares two JSON objects by their long "num" values. Every mode value takes the same path, so
 * NUM_ASC and any new instance behave alike.
 */
package app.vod.xtream;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * Sorts descending by "num".
 */
public final class IndexComparator implements Comparator<Object> {


    public static final IndexComparator NUM_ASC;
    public final int mode;

    @Override
    public int compare(final Object lhs, final Object rhs){
        switch (mode) {
            case 0:
            default: {
                final JSONObject left = (JSONObject) lhs;
                final JSONObject right = (JSONObject) rhs;
                try {
                    long l_ = left.getLong("num");
                    long r_ = right.getLong("num");
                    // Right larger gives 1, so 7 sorts ahead of 3; if either "num" is missing or
                    // not numeric, the catch falls through to 0.
                    return r_ > l_ ? 1 : r_ < l_ ? -1 : 0;
                } catch (Exception e) {
                }
                return 0;
            }
        }
    }


    static {
        NUM_ASC = new IndexComparator(0);
    }
    public IndexComparator(int mode) {
        this.mode = mode;
    }

}
