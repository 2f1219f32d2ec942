// Stand-in for the peer-to-peer streaming SDK's NAT-traversal client (com.synedor.goblin), whose
// native library can't be had. Where the replacement servers run (setting sbox.stubs.url) it
// registers with the relay's replacement (standin.GoblinServer, npt.register), which hands out the
// peer id, key and local address (onReady); else it only tries the relay server's address. The
// connection state is reported, and since no traversal protocol is behind it, every request then
// ends in onFailure.
package com.synedor.goblin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONException;
import org.json.JSONObject;

public final class GoblinNptNative {

    public interface Listener {
        void onConnectionChanged(boolean connected);

        void onReady(String peerId, String peerKey, String localAddress);

        void onConnected(String localPeerId, String localAddress, String remotePeerId, String remoteAddress);

        void onFailure(String message);
    }

    private static final AtomicLong nextHandle = new AtomicLong(1);

    public final boolean secure;
    public final String host;
    public final int port;
    public final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    public final AtomicLong handle = new AtomicLong(0);
    private volatile Socket socket;

    public GoblinNptNative(boolean secure, String host, int port) {
        this.secure = secure;
        this.host = host;
        this.port = port;
    }

    /** Starts the client in the background and returns its handle. */
    public long _create(boolean secure, String host, int port) {
        long id = nextHandle.getAndIncrement();
        Thread t = new Thread(() -> {
            String relay = System.getProperty("sbox.stubs.url");
            if (relay != null) {
                register(relay + "/goblin/npt.register");
                return;
            }
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(host, port), 5000);
                socket = s;
                for (Listener l : listeners) l.onConnectionChanged(true);
                for (Listener l : listeners) l.onFailure("NAT traversal is not available");
            } catch (IOException e) {
                try { s.close(); } catch (IOException ignored) { }
                for (Listener l : listeners) l.onConnectionChanged(false);
                for (Listener l : listeners) l.onFailure(String.valueOf(e.getMessage()));
            }
        }, "npt-" + id);
        t.setDaemon(true);
        t.start();
        return id;
    }

    /** Registers with the relay's replacement, which answers this peer's id, key and local address. */
    private void register(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setDoOutput(true);
            c.setConnectTimeout(5000);
            try (OutputStream out = c.getOutputStream()) {
                out.write(new JSONObject().put("secure", secure).toString().getBytes(StandardCharsets.UTF_8));
            }
            JSONObject peer;
            try (InputStream in = c.getInputStream()) {
                peer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            for (Listener l : listeners) l.onConnectionChanged(true);
            for (Listener l : listeners) {
                l.onReady(peer.getString("peer_id"), peer.getString("peer_key"), peer.getString("local_address"));
            }
            for (Listener l : listeners) l.onFailure("NAT traversal is not available");
        } catch (IOException | JSONException e) {
            for (Listener l : listeners) l.onConnectionChanged(false);
            for (Listener l : listeners) l.onFailure(String.valueOf(e.getMessage()));
        }
    }

    public void close() {
        handle.set(0);
        Socket s = socket;
        socket = null;
        if (s != null) {
            try { s.close(); } catch (IOException ignored) { }
        }
    }

    public void release() {
        close();
        listeners.clear();
    }
}
