package utils

/**
 * App-wide flags set from the connector reply.
 */
object AppUtils {
    // Whether schedules ("sch_incl_live") include live channels.
    @JvmStatic
    var scheduleIncludeLive: Boolean = false
}
