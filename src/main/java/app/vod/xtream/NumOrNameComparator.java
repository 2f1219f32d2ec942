/*
 * Orders JSON objects either by "num" as a long with the larger first (mode 0) or by "name" for
 * every other mode. Any exception from a missing key ends in 0, so such entries compare equal to
 * everything.
 */
package app.vod.xtream;

import java.util.Comparator;

import org.json.JSONObject;

public final class NumOrNameComparator implements Comparator<Object> {

    public static final NumOrNameComparator NUM_ORDER;
    public static final NumOrNameComparator NAME_ORDER;

    static {
        NUM_ORDER = new NumOrNameComparator(0);
        NAME_ORDER = new NumOrNameComparator(1);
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
                    return r_ > l_ ? 1 : r_ < l_ ? -1 : 0;
                default:
                    String l = lhs.getString("name");
                    String r = rhs.getString("name");
                    // String.compareTo is case-sensitive and goes by UTF-16 code units, so "Zed"
                    // sorts before "apple".
                    return l.compareTo(r);
            }
        } catch (Exception e) {
        }
        return 0;
    }

    public NumOrNameComparator(int mode) {
        this.mode = mode;
    }

}
