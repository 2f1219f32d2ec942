package app.channels

/**
 * Orders group names by their sort slot in orderMap ("*", "*hist", "*fav", then genre order).
 * Names without a slot go last, in their current order.
 */
class GroupNameComparator(private val orderMap: Map<String, Int>) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        return (orderMap[a] ?: Int.MAX_VALUE).compareTo(orderMap[b] ?: Int.MAX_VALUE)
    }
}

/**
 * Orders group keys the same way as GroupNameComparator; keys without a slot go last.
 */
class GroupKeyComparator(private val orderMap: Map<String, Int>) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        return (orderMap[a] ?: Int.MAX_VALUE).compareTo(orderMap[b] ?: Int.MAX_VALUE)
    }
}
