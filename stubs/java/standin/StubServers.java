package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The replacement servers on this machine (loopback only), one HTTP server with a path per server:
 * /licence for the licence server (LicenceServer), /tmdb for TMDB (TmdbServer), /apk for the update download (ApkServer). Started by the tests and by the start command;
 * start() sets the settings sbox.stubs.url that NativeSbox reads and sbox.tmdb.url that MovieDataLoader reads.
 * The secured streams' host (startSecuredHost) listens apart, at the port the add-ons play them at.
 */
public final class StubServers {
    /** The port the add-ons play a secured stream at (http3://media.example:8889/..., its host mapped to the stream host's address). */
    static final int SECURED_PORT = 8889;
    private static HttpServer server, securedHost;

    private StubServers() {
    }

    /** The path of the replacement server that answers a native function group (bmx, xt, ...). */
    static String serverOf(String group) {
        return group.equals("bmx") ? "licence" : group;
    }

    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/licence/", exchange -> reply(exchange, LicenceServer.answer(function(exchange))));
            server.createContext("/tmdb/", TmdbServer::handle);
            server.createContext("/apk/", ApkServer::handle);
            server.createContext("/xtream/", XtreamServer::handle);
            server.createContext("/youtube/", YoutubeServer::handle);
            server.createContext("/portal/", PortalServer::handle);
            server.createContext("/goblin/", GoblinServer::handle);
            server.createContext("/plugflix/", PlugflixServer::handle);
            server.createContext("/custCont/", CustContentServer::handle);
            server.createContext("/omni/", OmniServer::handle);
            server.createContext("/cast/", CastServer::handle);
            server.createContext("/doh/", DohServer::handle);
            server.start();
            System.setProperty("sbox.stubs.url", "http://127.0.0.1:" + server.getAddress().getPort());
            System.setProperty("sbox.tmdb.url", System.getProperty("sbox.stubs.url") + "/tmdb");
            System.setProperty("sbox.youtube.url", System.getProperty("sbox.stubs.url") + "/youtube");
            System.setProperty("sbox.youtube.api.url", System.getProperty("sbox.stubs.url") + "/youtube");
            System.setProperty("sbox.cast.url", System.getProperty("sbox.stubs.url") + "/cast");
            System.setProperty("sbox.doh.url", System.getProperty("sbox.stubs.url") + "/doh/dns-query");
        }
        return System.getProperty("sbox.stubs.url");
    }

    /**
     * The secured streams' host on this machine (loopback, SECURED_PORT), started with the first
     * secured redirect: each add-on server's local media at the same path (SERVER/media/NAME), read
     * by the Cronet stand-in over plain HTTP where Cronet speaks HTTP/3.
     */
    static synchronized void startSecuredHost() throws IOException {
        if (securedHost != null) return;
        securedHost = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), SECURED_PORT), 0);
        securedHost.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.matches("/[^/]+/media/[^/]+")) AddonStubs.media(exchange, path.substring(path.lastIndexOf('/') + 1));
            else AddonStubs.send(exchange, 404, "text/plain", new byte[0]);
        });
        securedHost.start();
    }

    private static String function(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * A replacement server's data file: the file of the setting sbox.NAME.data, by default
     * stubs/data/NAME.json, else the class-path resource /NAME.json.
     */
    static JSONObject readData(String name) throws IOException, org.json.JSONException {
        java.io.File file = new java.io.File(System.getProperty("sbox." + name + ".data", "stubs/data/" + name + ".json"));
        if (file.exists()) {
            return new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        try (InputStream in = StubServers.class.getResourceAsStream("/" + name + ".json")) {
            if (in == null) throw new IOException("no " + file);
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void reply(HttpExchange exchange, JSONObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
