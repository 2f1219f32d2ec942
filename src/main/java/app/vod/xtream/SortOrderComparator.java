package app.vod.xtream;

import java.util.Comparator;

import org.json.JSONObject;

import ranking.RankedName;

import stats.SampleList;

import timeline.Playlist;

/**
 * Each mode expects its own element type, and compare throws ClassCastException for any other.
 */
public final class SortOrderComparator implements Comparator<Object> {

    public static final SortOrderComparator LM_ORDER;
    public static final SortOrderComparator NAME_ORDER;
    public static final SortOrderComparator COUNT_ORDER;
    public static final SortOrderComparator ENTRY_ORDER;
    public static final SortOrderComparator SCORE_ORDER;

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
                    // Larger "lm" first. A missing or non-numeric value compares equal.
                    return b > a ? 1 : b < a ? -1 : 0;
                } catch (Exception e) {
                }
                return 0;
            }
            case 1: {
                final JSONObject left = (JSONObject) lhs;
                final JSONObject right = (JSONObject) rhs;
                try {
                    var al = left.getString("name");
                    var bl = right.getString("name");
                    // Case-sensitive name order, so "Z" sorts before "a".
                    return al.compareTo(bl);
                } catch (Exception e) {
                }
                return 0;
            }
            case 2: {
                var la = (RankedName) lhs;
                var lb = (RankedName) rhs;
                var c = Integer.compare(la.rank, lb.rank);
                // Lower rank first, and ties are broken by name.
                return c == 0 ? la.name.compareTo(lb.name) : c;
            }
            case 3: {
                var entrya = (Playlist.Item) lhs;
                var entryb = (Playlist.Item) rhs;
                var aa = entrya.source;
                var ab = entryb.source;
                // Ordered by the order field of each item's source, smallest first.
                return Integer.compare(aa.order, ab.order);
            }
            default: {
                var a4 = (SampleList.Sample) lhs;
                var b4 = (SampleList.Sample) rhs;
                // Reading the field initializes the sample class.
                Comparator<SampleList.Sample> order = SampleList.SAMPLE_ORDER;
                // Ascending by index.
                return a4.index - b4.index;
            }
        }
    }

    static {
        LM_ORDER = new SortOrderComparator(0);
        NAME_ORDER = new SortOrderComparator(1);
        COUNT_ORDER = new SortOrderComparator(2);
        ENTRY_ORDER = new SortOrderComparator(3);
        SCORE_ORDER = new SortOrderComparator(4);
    }

    public SortOrderComparator(int mode) {
        this.mode = mode;
    }

}
