package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the work of libsecurexNative, the secure peer server (stubs/native/securexNative.c
 * hands each SecurexNative call here). start serves the stream directory's HLS files (hls/NAME) to
 * peers as /live/NAME over HTTP on this machine (loopback, a free port); add accepts the caller the
 * relay connected on a local port, reset drops the callers, count answers how many are accepted,
 * stop ends the serving. Every call answers 0 on success, except add and count (the number of
 * callers).
 */
public final class SecurexPeerServer {
    private static HttpServer server;
    private static final Set<Integer> callers = ConcurrentHashMap.newKeySet();

    private SecurexPeerServer() {
    }

    public static synchronized int start(String[] args, String serverName) {
        stop();
        File hls = new File(args[0], "hls");
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            return -1;
        }
        server.createContext("/live/", exchange -> {
            File file = new File(hls, exchange.getRequestURI().getPath().substring("/live/".length()));
            if (!file.isFile() || !file.getParentFile().equals(hls)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] bytes = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return 0;
    }

    public static synchronized int stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        callers.clear();
        return 0;
    }

    public static int add(int port) {
        callers.add(port);
        return callers.size();
    }

    public static int reset() {
        callers.clear();
        return 0;
    }

    public static int count() {
        return callers.size();
    }

    /** The port peers reach the stream on, or 0 while not serving. */
    public static synchronized int port() {
        return server == null ? 0 : server.getAddress().getPort();
    }
}
