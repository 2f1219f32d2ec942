/*
 * Helper that builds a JSONObject holding one key and value.
 */
package handlers;

import org.json.JSONObject;

public final class JsonObjectsKt {
    public static JSONObject jsonOf(String key, String value) {
        try {
            JSONObject obj = new JSONObject();
            obj.put(key, value);
            return obj;
        } catch (Throwable error) {
            // A JSONException from put escapes unchecked, so callers need no throws clause;
            // rethrow never actually returns.
            throw rethrow(error);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }
}
