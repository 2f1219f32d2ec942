// Stand-in for the peer-to-peer streaming SDK (com.synedor.goblin), which can't be had: passes a
// GoblinNptNative's events on to its NptClient's listener while that native is the client's own.
package com.synedor.goblin;

public final class NptNativeListener implements GoblinNptNative.Listener {
    private final GoblinNptNative nativeClient;
    private final NptClient client;

    public NptNativeListener(GoblinNptNative nativeClient, NptClient client) {
        this.nativeClient = nativeClient;
        this.client = client;
    }

    private boolean current() {
        return client.nativeClient == null || client.nativeClient == nativeClient;
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        if (current()) client.listener.onConnectionChanged(connected);
    }

    @Override
    public void onReady(String peerId, String peerKey, String localAddress) {
        if (current()) client.listener.onReady(peerId, peerKey, localAddress);
    }

    @Override
    public void onConnected(String localPeerId, String localAddress, String remotePeerId, String remoteAddress) {
        if (current()) client.listener.onConnected(localPeerId, localAddress, remotePeerId, remoteAddress);
    }

    @Override
    public void onFailure(String message) {
        if (current()) client.listener.onFailure(message);
    }
}
