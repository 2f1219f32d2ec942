package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * What the add-on replacement servers (PlugflixServer, CustContentServer, OmniServer, CastServer)
 * share: their data files with "{base}" standing for this machine's server address, paging and
 * search over a list, a cookie-checked redirect to local media (at a host name the DoH stand-in
 * resolves to this machine), and the local media itself (a one-segment HLS playlist NAME.m3u8
 * and its segment NAME.mp4: the Xtream replacement's silent WAV as fragmented MP4, see segment()).
 */
final class AddonStubs {
    private AddonStubs() {
    }

    /** The data file NAME.json with {base} replaced by the servers' address. */
    static JSONObject data(String name) throws IOException, JSONException {
        return new JSONObject(StubServers.readData(name).toString().replace("{base}", NativeSbox.baseUrl()));
    }

    /** The request path after /SERVER/. */
    static String rest(HttpExchange exchange, String server) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(path.indexOf("/" + server + "/") + server.length() + 2);
    }

    /** Items whose "title" or "name" holds the query (ignoring case); all when the query is empty. */
    static JSONArray search(JSONArray items, String query) throws JSONException {
        String q = query.toLowerCase(Locale.ROOT);
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.optString("title", item.optString("name")).toLowerCase(Locale.ROOT).contains(q)) out.put(item);
        }
        return out;
    }

    /** Page PAGE (from 1) of SIZE items. */
    static JSONArray page(JSONArray items, int page, int size) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * size; i >= 0 && i < Math.min(items.length(), page * size); i++) out.put(items.get(i));
        return out;
    }

    /**
     * Redirects to media/ID.m3u8 of the same server (host media.sbox.test) when the request carries
     * Cookie cot_pc=COOKIE, else 403; the secured streams' host (StubServers.startSecuredHost) then
     * serves that media too.
     */
    static void securedRedirect(HttpExchange exchange, String server, String id, String cookie) throws IOException {
        String sent = exchange.getRequestHeaders().getFirst("Cookie");
        if (sent == null || !sent.contains("cot_pc=" + cookie)) {
            send(exchange, 403, "text/plain", new byte[0]);
            return;
        }
        StubServers.startSecuredHost();
        // A name the DoH stand-in (DohServer) resolves to this machine, as the add-ons look the stream host up there.
        String local = NativeSbox.baseUrl().replace("://127.0.0.1:", "://media" + DohServer.DOMAIN + ":");
        exchange.getResponseHeaders().set("Location", local + "/" + server + "/media/" + id + ".m3u8");
        send(exchange, 302, "text/plain", new byte[0]);
    }

    /**
     * The local media FILE: NAME.mp4 is a segment (segment()), sent at play rate as the Xtream
     * replacement sends its WAV; anything else a VOD playlist of NAME.mp4.
     */
    static void media(HttpExchange exchange, String file) throws IOException {
        if (file.endsWith(".mp4")) {
            XtreamServer.stream(exchange, "audio/mp4", segment());
            return;
        }
        String name = file.endsWith(".m3u8") ? file.substring(0, file.length() - 5) : file;
        String m3u8 = "#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n"
                + "#EXTINF:2.0,\n" + name + ".mp4\n#EXT-X-ENDLIST\n";
        send(exchange, 200, "application/vnd.apple.mpegurl", m3u8.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The Xtream replacement's WAV (XtreamServer.wav) as one fragmented-MP4 HLS segment: its PCM
     * samples in a 'sowt' (16-bit little-endian PCM) track, a fifth of a second a sample. ExoPlayer's
     * HLS reads raw PCM from fragmented MP4 and plays it without a decoder, as it plays the WAV.
     */
    static byte[] segment() {
        ByteBuffer wav = ByteBuffer.wrap(XtreamServer.wav()).order(ByteOrder.LITTLE_ENDIAN);
        short channels = wav.getShort(22), bits = wav.getShort(34);
        int rate = wav.getInt(24), frame = channels * bits / 8, chunk = rate / 5 * frame, size = wav.getInt(40);
        byte[] matrix = fields(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        byte[] entry = box("sowt", new byte[6], (short) 1, 0, 0, channels, bits, 0, rate << 16);
        byte[] stbl = box("stbl", box("stsd", 0, 1, entry), box("stts", 0, 0), box("stsc", 0, 0), box("stsz", 0, 0, 0), box("stco", 0, 0));
        byte[] trak = box("trak", box("tkhd", 7, 0, 0, 1, 0, 0, 0, 0, 0, (short) 0x100, (short) 0, matrix, 0, 0),
                box("mdia", box("mdhd", 0, 0, 0, rate, 0, (short) 0x55c4, (short) 0), box("hdlr", 0, 0, "soun", 0, 0, 0, (byte) 0),
                        box("minf", stbl)));
        byte[] moov = box("moov", box("mvhd", 0, 0, 0, rate, 0, 0x10000, (short) 0x100, (short) 0, 0, 0, matrix, new byte[24], 2),
                trak, box("mvex", box("trex", 0, 1, 1, 0, 0, 0)));
        java.io.ByteArrayOutputStream samples = new java.io.ByteArrayOutputStream();
        for (int at = 0; at < size; at += chunk) samples.writeBytes(fields(Math.min(chunk, size - at) / frame, Math.min(chunk, size - at)));
        int count = samples.size() / 8, offset = 0;
        byte[] moof = null;
        for (int pass = 0; pass < 2; pass++, offset = moof.length + 8) {
            moof = box("moof", box("mfhd", 0, 1), box("traf", box("tfhd", 0x20000, 1), box("tfdt", 0x1000000, 0, 0),
                    box("trun", 0x301, count, offset, samples.toByteArray())));
        }
        return fields(box("ftyp", "iso6", 0, "iso6", "mp41"), moov, moof,
                box("mdat", java.util.Arrays.copyOfRange(wav.array(), 44, 44 + size)));
    }

    /** An MP4 box TYPE of the fields (big-endian). */
    private static byte[] box(String type, Object... fields) {
        byte[] body = fields(fields);
        return ByteBuffer.allocate(8 + body.length).putInt(8 + body.length).put(type.getBytes(StandardCharsets.US_ASCII)).put(body).array();
    }

    /** Integers (4 bytes), shorts, bytes, byte arrays and four-letter strings, big-endian, one after another. */
    private static byte[] fields(Object... fields) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (Object f : fields) {
            if (f instanceof Integer) out.writeBytes(ByteBuffer.allocate(4).putInt((Integer) f).array());
            else if (f instanceof Short) out.writeBytes(ByteBuffer.allocate(2).putShort((Short) f).array());
            else if (f instanceof Byte) out.write((Byte) f);
            else if (f instanceof String) out.writeBytes(((String) f).getBytes(StandardCharsets.US_ASCII));
            else out.writeBytes((byte[]) f);
        }
        return out.toByteArray();
    }

    static void json(HttpExchange exchange, Object body) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
