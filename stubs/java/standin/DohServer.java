package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the public DNS-over-HTTPS resolver the app asks (RFC 8484 at StubServers path
 * /doh/dns-query; the setting sbox.doh.url points there). A query comes as GET ?dns=base64url or as a
 * POST body; names under sbox.test answer with this machine's loopback address (A records; AAAA gets
 * no answer), every other name NXDOMAIN. The names asked are kept in asked().
 */
public final class DohServer {
    static final String DOMAIN = ".sbox.test";
    private static final Set<String> ASKED = Collections.synchronizedSet(new LinkedHashSet<>());

    private DohServer() {
    }

    /** The names asked so far. */
    public static Set<String> asked() {
        return ASKED;
    }

    static void handle(HttpExchange exchange) throws IOException {
        byte[] query;
        String raw = exchange.getRequestURI().getRawQuery();
        if ("POST".equals(exchange.getRequestMethod())) {
            query = exchange.getRequestBody().readAllBytes();
        } else if (raw != null && raw.startsWith("dns=")) {
            query = Base64.getUrlDecoder().decode(URLDecoder.decode(raw.substring(4).split("&")[0], StandardCharsets.UTF_8));
        } else {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] answer = answer(query);
        exchange.getResponseHeaders().set("Content-Type", "application/dns-message");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static byte[] answer(byte[] query) {
        // The question: labels from offset 12, then type and class.
        StringBuilder name = new StringBuilder();
        int at = 12;
        while (query[at] != 0) {
            int length = query[at] & 0xff;
            if (name.length() > 0) name.append('.');
            name.append(new String(query, at + 1, length, StandardCharsets.US_ASCII));
            at += length + 1;
        }
        int questionEnd = at + 5;
        int type = ((query[at + 1] & 0xff) << 8) | (query[at + 2] & 0xff);
        String host = name.toString().toLowerCase();
        ASKED.add(host);
        boolean known = host.endsWith(DOMAIN);
        byte[] address = InetAddress.getLoopbackAddress().getAddress();
        boolean withAnswer = known && type == 1 && address.length == 4;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(query[0]);
        out.write(query[1]);
        out.write(0x81);
        out.write(known ? 0x80 : 0x83); // recursion available; rcode 0, or 3 (NXDOMAIN)
        out.write(0);
        out.write(1);
        out.write(0);
        out.write(withAnswer ? 1 : 0);
        out.write(new byte[4], 0, 4);
        out.write(query, 12, questionEnd - 12);
        if (withAnswer) {
            out.write(new byte[]{(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4}, 0, 12);
            out.write(address, 0, 4);
        }
        return out.toByteArray();
    }
}
