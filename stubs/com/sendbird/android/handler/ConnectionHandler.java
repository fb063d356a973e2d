// Stands in for the Sendbird chat SDK's ConnectionHandler: hears the connected user's connection events.
package com.sendbird.android.handler;

public interface ConnectionHandler {
    void onConnected(String userId);

    void onDisconnected(String userId);

    void onReconnectStarted();

    void onReconnectSucceeded();

    void onReconnectFailed();
}
