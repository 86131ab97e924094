/*
 * Callbacks a DYWebSocketClient makes, on the websocket library's threads rather than the thread
 * that called connect.
 */
package com.weldevex.wsclient;

/**
 * Receives what a DYWebSocketClient reports.
 */
public interface DYWebSocketListener {

    void webSocketOnConnected();

    void webSocketOnTextMessage(String text);

    void webSocketOnDisconnected();

    void webSocketOnConnectError();
}
