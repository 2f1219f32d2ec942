/*
 * Sorts JSON objects either by "lm" with the larger value first (mode 0) or by "name" in
 * String.compareTo order (mode 1 and any other mode), with one shared instance per ordering. A
 * missing or unreadable key on either side makes the pair equal instead of throwing.
 */
package app.vod.xtream;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * Both modes compare JSONObjects, and compare throws ClassCastException for any other type.
 */
public final class SortOrderComparator implements Comparator<Object> {

    public static final SortOrderComparator LM_ORDER;
    public static final SortOrderComparator NAME_ORDER;

    public final int mode;

    @Override
    public int compare(final Object lhs, final Object rhs){

        switch (mode) {
            case 0: {
                final JSONObject left = (JSONObject) lhs;
                final JSONObject right = (JSONObject) rhs;
                try {
                    var a = left.getLong("lm");
                    var b = right.getLong("lm");
                    // Right larger gives 1, so an "lm" of 500 sorts before 120.
                    return b > a ? 1 : b < a ? -1 : 0;
                } catch (Exception e) {
                }
                return 0;
            }
            case 1:
            default: {
                final JSONObject left = (JSONObject) lhs;
                final JSONObject right = (JSONObject) rhs;
                try {
                    var al = left.getString("name");
                    var bl = right.getString("name");
                    // Case-sensitive: "B" sorts before "a" because uppercase letters have lower
                    // code units.
                    return al.compareTo(bl);
                } catch (Exception e) {
                }
                return 0;
            }
        }
    }

    static {
        LM_ORDER = new SortOrderComparator(0);
        NAME_ORDER = new SortOrderComparator(1);
    }

    public SortOrderComparator(int mode) {
        this.mode = mode;
    }

}
