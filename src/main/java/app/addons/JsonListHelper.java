package app.addons;

import java.util.ArrayList;

import org.json.JSONObject;

public final class JsonListHelper {

    /** Stores a new list under the given name and returns it, so it can be filled afterwards. */
    public static <T> ArrayList<T> putNewList(JSONObject object, String name) {

        ArrayList<T> list = new ArrayList<>();

        // org.json's put declares a checked JSONException; it is rethrown as is, not wrapped.
        try { object.put(name, list); }

        catch (Throwable $) { throw sneakyThrow($); }

        return list;

    }

    /**
     * The cast is erased, so the original throwable propagates unchanged without being declared.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
