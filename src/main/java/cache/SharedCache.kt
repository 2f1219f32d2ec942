package cache

import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide cache; the watchdog clears it on result 1003.
 */
object SharedCache {
    @JvmField
    val entries: MutableMap<String, Any> = ConcurrentHashMap()
}
