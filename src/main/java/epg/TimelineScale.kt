package epg

import java.util.concurrent.TimeUnit

/** Horizontal scale of the guide: pixels per hour, set by ProgramGuide from its dimensions. */
object TimelineScale {
    @JvmStatic
    var pixelsPerHour: Int = 0

    /** Pixel position of a time (or pixel length of a duration). */
    @JvmStatic
    fun toPixels(millis: Long): Int = (millis * pixelsPerHour / TimeUnit.HOURS.toMillis(1)).toInt()

    @JvmStatic
    fun toMillis(pixels: Int): Long = if (pixelsPerHour == 0) 0 else pixels * TimeUnit.HOURS.toMillis(1) / pixelsPerHour
}
