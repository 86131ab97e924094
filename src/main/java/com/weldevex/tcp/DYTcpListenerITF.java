/*
 * Callbacks a connection makes: one per received text message, plus open and close.
 */
package com.weldevex.tcp;

/**
 * Receives what a connection to the mobile connector reports.
 */
public interface DYTcpListenerITF {

    void callbackMessageReceiver(String message);

    void connectionOpened();

    void connectionClosed();
}
