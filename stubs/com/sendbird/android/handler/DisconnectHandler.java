// Stands in for the Sendbird chat SDK's DisconnectHandler callback.
package com.sendbird.android.handler;

public interface DisconnectHandler {
    void onDisconnected();
}
