package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Replacement for the channel lists of the live-TV casts and for their stream host (StubServers path
 * /cast/; the setting sbox.cast.url points the casts' stream addresses here). GET NAME.json answers the
 * list NAME of the made-up data file stubs/data/cast.json (pluto and samsung: regions with their
 * channels; plex: regions and channels apart), 404 for another name; any other GET is a channel
 * stream (plu-ID.m3u8, stvp-ID, plex-ID.m3u8, url_alt addresses): local media, a one-segment HLS
 * playlist and its segment.
 */
final class CastServer {
    private CastServer() {
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String rest = AddonStubs.rest(exchange, "cast");
            if (!rest.endsWith(".json")) {
                AddonStubs.media(exchange, rest);
                return;
            }
            JSONObject data = AddonStubs.data("cast");
            String name = rest.substring(0, rest.length() - 5);
            if (data.has(name)) {
                AddonStubs.json(exchange, data.getJSONObject(name));
            } else {
                AddonStubs.send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (JSONException e) {
            AddonStubs.send(exchange, 400, "text/plain", new byte[0]);
        }
    }
}
