package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Replacement for the update download host: GET /apk/update.apk answers a small made-up file of
 * SIZE bytes (not a real APK) with its Content-Length, as the app's download reads it for the
 * progress; any other name gets 404, which the app shows as a failed download.
 */
public final class ApkServer {
    public static final String NAME = "update.apk";
    public static final int SIZE = 10_000;

    private ApkServer() {
    }

    /** The bytes served: "PK" and then a counting pattern. */
    public static byte[] content() {
        byte[] bytes = new byte[SIZE];
        bytes[0] = 'P';
        bytes[1] = 'K';
        for (int i = 2; i < SIZE; i++) bytes[i] = (byte) i;
        return bytes;
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!exchange.getRequestMethod().equals("GET") || !path.equals("/apk/" + NAME)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = content();
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
