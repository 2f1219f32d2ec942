package text

/** Cleans up an event label for display: surrounding and repeated blanks are removed. */
object LabelFormatter {
    @JvmStatic
    fun format(label: String): String = label.trim().replace(Regex("\\s+"), " ")
}
