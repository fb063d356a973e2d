/*
 * Keeps the last user id and access token passed to connect, plus a connected flag set from the
 * SDK callbacks, so reconnect can repeat the last connect without the caller supplying credentials
 * again. clear wipes the credentials and the flag before disconnecting, and after that reconnect
 * does nothing until connect is called.
 */
package org.norvanex.cpp.Chat;

import android.text.TextUtils;

import com.sendbird.android.ConnectionState;
import com.sendbird.android.SendbirdChat;
import com.sendbird.android.exception.SendbirdException;
import com.sendbird.android.handler.ConnectHandler;
import com.sendbird.android.handler.DisconnectHandler;
import com.sendbird.android.user.User;

public class ConnectionManager {

    private String currentUserId;
    private String currentAccessToken;
    /**
     * Set only in SDK callbacks and in clear, so it trails the real state while a connect or
     * disconnect is still running.
     */
    private boolean _isConnected;

    // getter
    public boolean isConnected() { return _isConnected; }

    public ConnectionManager() {
    }

    public void clear() {
        currentUserId = "";
        currentAccessToken = "";
        _isConnected = false;
        SendbirdChat.disconnect(new DisconnectHandler() {
            @Override
            public void onDisconnected() {
            }
        });
    }

    public void connect(String userId, String accessToken, ConnectHandler handler) {
        this.currentUserId = userId;
        this.currentAccessToken = accessToken;
        // The credentials are stored before this check, so a call dropped while connecting still
        // updates what reconnect will use. The handler is not called in that case.
        if (SendbirdChat.getConnectionState() == ConnectionState.CONNECTING) return;

        SendbirdChat.connect(userId, accessToken, new ConnectHandler() {
            @Override
            public void onConnected(User user, SendbirdException e) {
                // An error leaves the flag false but is still passed on to the handler.
                _isConnected = e == null;
                ChatApi.log("ConnectionManager -> onConnected() ");
                if (handler != null)
                    handler.onConnected(user, e);
            }
        });
    }

    public void disconnect(DisconnectHandler handler) {
        SendbirdChat.disconnect(new DisconnectHandler() {
            @Override
            public void onDisconnected() {
                _isConnected = false;
                if (handler != null)
                    handler.onDisconnected();
            }
        });
    }

    public void reconnect(ConnectHandler handler) {
        // TextUtils.isEmpty treats null as empty, so before the first connect or after clear this
        // does nothing and the handler is never called.
        if (!TextUtils.isEmpty(currentUserId) && !TextUtils.isEmpty(currentAccessToken))
            this.connect(currentUserId, currentAccessToken, handler);
    }

}
