/*
 * Orders JSON objects by their "startUtcMs" long value in ascending order. Every mode value
 * reaches the same branch, so mode does not change the ordering. When either object lacks a
 * readable startUtcMs, compare returns 0 and the two count as equal.
 */
package app.addons;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * Casts both arguments to JSONObject; any other type throws ClassCastException.
 */
public final class JsonComparator implements Comparator {
    public static final JsonComparator BY_START_TIME = new JsonComparator(0);
    public final int mode;

    public JsonComparator(int mode) { this.mode = mode; }

    @Override public int compare(Object lhs, Object rhs) {
        int result = 0;
        switch(mode) {
            case 0:
            default:
                JSONObject left = (JSONObject) lhs;
                JSONObject right = (JSONObject) rhs;
                try {
                    long l = left.getLong("startUtcMs");
                    long r = right.getLong("startUtcMs");
                    if(l > r)
                        result = 1;
                    else if(l < r)
                        result = -1;
                } catch (Exception err) { }
                return result;
        }
    }
}
