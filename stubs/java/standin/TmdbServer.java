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
 * key gets TMDB's 401. Recommendations for movie N are the ids N+1 .. N+PAGES*PER_PAGE, PER_PAGE a
 * page.
 */
public final class TmdbServer {
    static final int PAGES = 3;
    static final int PER_PAGE = 10;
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
        long movieId;
        try {
            movieId = Long.parseLong(parts[parts.length - 2]);
        } catch (NumberFormatException e) {
            send(exchange, 404, error(34, "The resource you requested could not be found."));
            return;
        }
        try {
            JSONArray results = new JSONArray();
            if (page >= 1 && page <= PAGES) {
                for (int i = 0; i < PER_PAGE; i++) {
                    long id = movieId + (long) (page - 1) * PER_PAGE + i + 1;
                    results.put(new JSONObject().put("id", id).put("title", "Movie " + id).put("media_type", "movie"));
                }
            }
            send(exchange, 200, new JSONObject().put("page", page).put("results", results)
                    .put("total_pages", PAGES).put("total_results", PAGES * PER_PAGE));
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
