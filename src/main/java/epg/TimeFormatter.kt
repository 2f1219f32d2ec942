package epg

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Clock time of a programme, e.g. "20:30". */
object TimeFormatter {
    @JvmStatic
    fun format(millis: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(millis))
}
