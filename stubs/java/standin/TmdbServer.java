package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Replacement for the TMDB recommendations API (/3/movie/{id}/recommendations?api_key=&page=) that
 * MovieDataLoader calls at the host of the setting sbox.tmdb.url. The key must be the made-up key
 * of the setting sbox.tmdb.key, which the native stand-in hands out as system.tmdbApiKey; any other
 * key gets TMDB's 401. The recommendations of a movie come from the made-up data file
 * stubs/data/tmdb.json (setting sbox.tmdb.data overrides the path), pageSize a page; a movie the
 * file does not hold gets TMDB's 404.
 */
public final class TmdbServer {
    public static final String DEFAULT_KEY = "stub-tmdb-key";

    private TmdbServer() {
    }

    public static String key() {
        return System.getProperty("sbox.tmdb.key", DEFAULT_KEY);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
        String apiKey = "";
        int page = 1;
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            if (eq < 0) continue;
            String name = part.substring(0, eq), value = part.substring(eq + 1);
            if (name.equals("api_key")) apiKey = value;
            if (name.equals("page")) {
                try { page = Integer.parseInt(value); } catch (NumberFormatException ignored) { }
            }
        }
        String[] parts = path.split("/");
        // .../3/movie/{id}/recommendations
        if (parts.length < 4 || !parts[parts.length - 1].equals("recommendations")) {
            send(exchange, 404, error(34, "The resource you requested could not be found."));
            return;
        }
        if (!apiKey.equals(key())) {
            send(exchange, 401, error(7, "Invalid API key: You must be granted a valid key."));
            return;
        }
        try {
            JSONObject data = StubServers.readData("tmdb");
            JSONArray all = data.getJSONObject("recommendations").optJSONArray(parts[parts.length - 2]);
            if (all == null) {
                send(exchange, 404, error(34, "The resource you requested could not be found."));
                return;
            }
            int size = data.getInt("pageSize");
            send(exchange, 200, new JSONObject().put("page", page).put("results", AddonStubs.page(all, page, size))
                    .put("total_pages", Math.max(1, (all.length() + size - 1) / size)).put("total_results", all.length()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("success", false).put("status_code", code).put("status_message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
