/*
 * Holds one user's chat SDK session. connect stores the credentials and starts the SDK connection.
 * reconnect reuses the stored credentials, while disconnect and clear end the session. The
 * connected flag is set from the SDK callbacks, or reset at once by clear.
 */
package org.cocos2dx.cpp.Chat;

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

    public boolean isConnected() {
        return _isConnected;
    }

    private boolean _isConnected;

    public void clear() {
        // Emptying the credentials makes reconnect do nothing until connect is called again.
        currentUserId = "";
        currentAccessToken = "";
        _isConnected = false;
        SendbirdChat.disconnect(new DisconnectHandler() {
            @Override
            public void onDisconnected() {

            }
        });
    }

    public void connect(String userId, String accessToken, final ConnectHandler handler) {
        // Credentials are stored before the state check, so even a call that is skipped updates
        // what reconnect will use.
        currentUserId = userId;
        currentAccessToken = accessToken;

        // While an attempt is still pending, this returns without starting another and without
        // ever calling handler.
        if (SendbirdChat.getConnectionState() == ConnectionState.CONNECTING)
            return;

        SendbirdChat.connect(userId, accessToken, new ConnectHandler() {
            @Override
            public void onConnected(User user, SendbirdException e) {
                // A null exception means success; any error leaves the flag false.
                _isConnected = e == null;

                ChatApi.log("ConnectionManager -> onConnected() ");

                if (handler != null) {
                    handler.onConnected(user, e);
                }
            }
        });
    }

    public void disconnect(final DisconnectHandler handler) {
        SendbirdChat.disconnect(new DisconnectHandler() {
            @Override
            public void onDisconnected() {
                _isConnected = false;
                if (handler != null) {
                    handler.onDisconnected();
                }
            }
        });
    }

    public void reconnect(ConnectHandler handler) {
        // With nothing stored, for example after clear, there is nothing to reconnect with.
        if (TextUtils.isEmpty(currentUserId) || TextUtils.isEmpty(currentAccessToken)) {
            return;
        }

        connect(currentUserId, currentAccessToken, handler);
    }
}
