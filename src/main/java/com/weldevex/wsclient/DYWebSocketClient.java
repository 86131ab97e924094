/*
 * Opens one websocket through the com.neovisionaries library and relays its connect, text,
 * disconnect and connect-error callbacks to a single DYWebSocketListener. connectAsynchronously
 * must run first, since sendMessage and disconnect do nothing while no socket exists. Callbacks
 * run on the library's threads, not the caller's.
 */
package com.weldevex.wsclient;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.weldevex.dylogger.DYLogger;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * A websocket connection whose events are handed to a DYWebSocketListener, on the socket's own
 * threads.
 */
public class DYWebSocketClient {

    /**
     * Ten seconds for the connection to be established before the library gives up and
     * onConnectError reports it.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private final DYWebSocketListener mListener;
    private WebSocket mWebSocket;

    public DYWebSocketClient(DYWebSocketListener listener) {
        mListener = listener;
    }

    /**
     * Each call builds a new socket and replaces mWebSocket; an earlier socket is not disconnected
     * here.
     */
    public void connectAsynchronously(String url) {
        try {
            mWebSocket = new WebSocketFactory().setConnectionTimeout(CONNECT_TIMEOUT_MS).createSocket(url);
            // The adapter is added before connecting so no callback of the handshake can be
            // missed.
            mWebSocket.addListener(new WebSocketAdapter() {
                @Override
                public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
                    mListener.webSocketOnConnected();
                }

                @Override
                public void onTextMessage(WebSocket websocket, String text) {
                    mListener.webSocketOnTextMessage(text);
                }

                @Override
                public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                                           WebSocketFrame clientCloseFrame, boolean closedByServer) {
                    mListener.webSocketOnDisconnected();
                }

                @Override
                public void onConnectError(WebSocket websocket, WebSocketException exception) {
                    DYLogger.w("websocket connect error: ", exception);
                    mListener.webSocketOnConnectError();
                }
            });
            // Returns at once; the outcome arrives later as onConnected or onConnectError.
            mWebSocket.connectAsynchronously();
        } catch (IOException | IllegalArgumentException e) {
            DYLogger.w("websocket not created for ", url, ": ", e);
            mListener.webSocketOnConnectError();
        }
    }

    public void sendMessage(String message) {
        if (mWebSocket != null) {
            mWebSocket.sendText(message);
        }
    }

    public void disconnect() {
        if (mWebSocket != null) {
            mWebSocket.disconnect();
        }
    }
}
