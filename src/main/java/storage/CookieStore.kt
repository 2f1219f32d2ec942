/*
 * Holds cookies in a shared map that parseSetCookies fills from Set-Cookie values and
 * buildCookieHeader joins into one header string.
 */
package storage

object CookieStore {
    var mCookieMap = HashMap<String, String>()

    fun buildCookieHeader(): String? {
        var cookieHeader: String? = null
        // An empty map returns null, not an empty string.
        if (mCookieMap.size != 0) {
            for (key in mCookieMap.keys) {
                if (cookieHeader === null) cookieHeader = ""
                else cookieHeader += "; "
                cookieHeader += "" + key + "=" + mCookieMap[key]
            }
        }
        return cookieHeader
    }

    fun parseSetCookies(setCookies: List<String>) {
        if (setCookies.size == 0) return
        for (header in setCookies) {
            // Attributes after the first semicolon are dropped, so "id=a=b; Path=/" gives key "id"
            // and value "a=b".
            val pair = header.split(";")[0]
            val split = pair.split("=")
            val key = split[0]
            // Rejoin the remaining parts; a separator goes before every part after the first
            var value = ""
            for (i in 1 until split.size) {
                if (i > 1) value += "="
                value += split[i]
            }
            // An empty value leaves any stored entry for that key unchanged.
            if (value.isNotEmpty()) mCookieMap[key] = value
        }
    }
}
