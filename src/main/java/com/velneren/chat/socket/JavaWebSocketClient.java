/*
 * A websocket client on the Java-WebSocket library whose four callbacks do nothing. It only fixes
 * the server URI, so connecting, sending and closing come from WebSocketClient.
 */
package com.velneren.chat.socket;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * The websocket client with empty callbacks; JWebSocketClientService subclasses it to handle
 * them.
 */
public class JavaWebSocketClient extends WebSocketClient {

    /**
     * No connection is made here; it starts only when connect is called.
     */
    public JavaWebSocketClient(URI serverUri) {
        super(serverUri);
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
    }
}
