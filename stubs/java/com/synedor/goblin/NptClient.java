// Stand-in for the peer-to-peer streaming SDK's NPT client (com.synedor.goblin), which can't be
// had: holds the relay settings and runs a GoblinNptNative, whose events reach the listener.
package com.synedor.goblin;

public final class NptClient {

    public interface Listener {
        default void onConnectionChanged(boolean connected) {
        }

        default void onReady(String peerId, String peerKey, String localAddress) {
        }

        default void onConnected(String localPeerId, String localAddress, String remotePeerId, String remoteAddress) {
        }

        default void onFailure(String message) {
        }
    }

    public final Listener listener;
    public boolean started;
    public boolean secureConnection = true;
    public String serverHost = "localhost";
    public int serverPort = 1234;
    public String peerId = "";
    public String peerKey = "";
    public GoblinNptNative nativeClient;

    public NptClient(Listener listener) {
        this.listener = listener;
    }

    public void connect() {
        if (nativeClient != null) return;
        GoblinNptNative goblinNative = new GoblinNptNative(secureConnection, serverHost, serverPort);
        goblinNative.listeners.add(new NptNativeListener(goblinNative, this));
        goblinNative.handle.set(goblinNative._create(goblinNative.secure, goblinNative.host, goblinNative.port));
        nativeClient = goblinNative;
    }

    public void stop() {
        started = false;
        GoblinNptNative n = nativeClient;
        nativeClient = null;
        if (n != null) n.release();
        listener.onConnectionChanged(false);
    }
}
