package storage

import org.json.JSONArray
import org.json.JSONObject

/**
 * Lenient JSON readers: a missing key, JSON null or a value of the wrong type gives the default.
 */
class JsonUtils {
    companion object {
        // The same readers, for callers that hold them as an object.
        @JvmField
        val reader = this

        @JvmStatic
        fun getString(src: JSONObject, key: String, def: String?): String? {
            return try {
                if (!src.isNull(key)) src.getString(key) else def
            } catch (e: Exception) {
                def
            }
        }

        @JvmStatic
        fun getInt(src: JSONObject, key: String, def: Int): Int {
            return try {
                src.getInt(key)
            } catch (e: Exception) {
                def
            }
        }

        @JvmStatic
        fun getObject(src: JSONObject, key: String): JSONObject? {
            return try {
                if (!src.isNull(key)) src.getJSONObject(key) else null
            } catch (e: Exception) {
                null
            }
        }

        @JvmStatic
        fun getArray(src: JSONObject, key: String): JSONArray? {
            return try {
                if (!src.isNull(key)) src.getJSONArray(key) else null
            } catch (e: Exception) {
                null
            }
        }
    }
}
