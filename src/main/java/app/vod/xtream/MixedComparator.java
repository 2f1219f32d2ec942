/*
 * Offers four orderings behind one Comparator picked by mode: "lm" as a long with the larger
 * first, "num" as an int ascending, "num" as an int descending, and slow-motion segments. Callers
 * pick one of the four shared instances. Mode 3 and any unknown mode cast both arguments to
 * SlowMotionData.Segment, so mixing JSON objects and segments in one sort throws
 * ClassCastException.
 */
package app.vod.xtream;

import com.google.android.exoplayer2.metadata.mp4.SlowMotionData;
import com.google.common.collect.ComparisonChain;

import java.util.Comparator;

import org.json.JSONObject;


/**
 * Modes 0 to 2 read JSON keys and treat a missing or non-numeric key as equal. Mode 3 orders
 * ExoPlayer slow-motion segments.
 */
public final class MixedComparator implements Comparator<Object> {
    public static final MixedComparator LM_ASC;
    public static final MixedComparator NUM_ASC;
    public static final MixedComparator NUM_DESC;
    public static final MixedComparator SEGMENT_ORDER;
    public final int mode;

    @Override
    public int compare(final Object lhs, final Object rhs) {
        switch (mode) {
            case 0: {
                final JSONObject left = (JSONObject) lhs;
                final JSONObject right = (JSONObject) rhs;
                try {
                    long l_ = left.getLong("lm");
                    long r_ = right.getLong("lm");
                    // Right larger gives 1, so a larger "lm" such as 200 sorts ahead of 100.
                    return r_ > l_ ? 1 : r_ < l_ ? -1 : 0;
                } catch (Exception e) {
                }
                return 0;
            }
            case 1: {
                final JSONObject left = (JSONObject) lhs;
                final JSONObject right = (JSONObject) rhs;
                try {
                    int l = left.getInt("num");
                    int r = right.getInt("num");
                    // Left larger gives 1, so 2 sorts after 1.
                    return l > r ? 1 : l < r ? -1 : 0;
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
                    // Same test with the sides swapped, so 5 sorts before 2.
                    return r > l ? 1 : r < l ? -1 : 0;
                } catch (Exception e) {
                }
                return 0;
            }
            case 3:
            default: {
                final SlowMotionData.Segment sa = (SlowMotionData.Segment) lhs;
                final SlowMotionData.Segment sb = (SlowMotionData.Segment) rhs;
                // Segments order by start time, then by end time on a tie, then by speed divisor;
                // two segments that both start at 0 ms order by whichever ends first.
                int v = ComparisonChain.start().compare(sa.startTimeMs, sb.startTimeMs).compare(sa.endTimeMs, sb.endTimeMs)
                        .compare(sa.speedDivisor, sb.speedDivisor).result();
                return v;
            }
        }
    }



    static {
        LM_ASC = new MixedComparator(0);
        NUM_ASC = new MixedComparator(1);
        NUM_DESC = new MixedComparator(2);
        SEGMENT_ORDER = new MixedComparator(3);
    }
    public MixedComparator(int mode) {
        this.mode = mode;
    }


}
