// Stands in for the Sendbird chat SDK's SendbirdChat: the client of the in-memory ChatServer
// (com.sendbird.android.channel.ChatServer). Connecting makes or finds the user by id; callbacks run on the main looper.
package com.sendbird.android;

import com.sendbird.android.channel.ChatServer;
import com.sendbird.android.exception.SendbirdException;
import com.sendbird.android.handler.CompletionHandler;
import com.sendbird.android.handler.ConnectHandler;
import com.sendbird.android.handler.ConnectionHandler;
import com.sendbird.android.handler.DisconnectHandler;
import com.sendbird.android.handler.GroupChannelHandler;
import com.sendbird.android.handler.InitResultHandler;
import com.sendbird.android.handler.UserEventHandler;
import com.sendbird.android.handler.UserHandler;
import com.sendbird.android.params.BlockedUserListQueryParams;
import com.sendbird.android.params.InitParams;
import com.sendbird.android.user.User;
import com.sendbird.android.user.query.BlockedUserListQuery;

import java.util.ArrayList;

public final class SendbirdChat {
    private static InitParams initParams;
    private static ConnectionState connectionState = ConnectionState.CLOSED;
    private static User currentUser;

    private SendbirdChat() {
    }

    /** Fails for an empty app id, or as the next request after ChatServer.failNextRequest. */
    public static void init(InitParams params, InitResultHandler handler) {
        ChatServer.answer(() -> {
            if (params.getAppId() == null || params.getAppId().isEmpty()) throw new SendbirdException("Invalid app id.", ChatServer.ERR_NOT_INITIALIZED);
            return initParams = params;
        }, (result, e) -> {
            if (e == null) handler.onInitSucceed();
            else handler.onInitFailed(e);
        });
    }

    /** The connection handlers hear onConnected before the caller's handler runs. */
    public static void connect(String userId, String accessToken, ConnectHandler handler) {
        connectionState = ConnectionState.CONNECTING;
        // accessToken is ignored here; Sendbird checks it against the user's access or session
        // token when the app requires one.
        ChatServer.answer(() -> {
            if (initParams == null) throw new SendbirdException("SendbirdChat is not initialized.", ChatServer.ERR_NOT_INITIALIZED);
            return ChatServer.user(userId);
        }, (user, e) -> {
            currentUser = user;
            connectionState = user != null ? ConnectionState.OPEN : ConnectionState.CLOSED;
            if (user != null) {
                for (ConnectionHandler connectionHandler : new ArrayList<>(ChatServer.connectionHandlers.values())) {
                    connectionHandler.onConnected(userId);
                }
            }
            handler.onConnected(user, e);
        });
    }

    public static void disconnect(DisconnectHandler handler) {
        String userId = currentUser != null ? currentUser.getUserId() : null;
        currentUser = null;
        connectionState = ConnectionState.CLOSED;
        ChatServer.post(() -> {
            if (userId != null) {
                for (ConnectionHandler connectionHandler : new ArrayList<>(ChatServer.connectionHandlers.values())) {
                    connectionHandler.onDisconnected(userId);
                }
            }
            if (handler != null) handler.onDisconnected();
        });
    }

    public static ConnectionState getConnectionState() {
        return connectionState;
    }

    public static User getCurrentUser() {
        return currentUser;
    }

    public static void addConnectionHandler(String identifier, ConnectionHandler handler) {
        ChatServer.connectionHandlers.put(identifier, handler);
    }

    public static ConnectionHandler removeConnectionHandler(String identifier) {
        return ChatServer.connectionHandlers.remove(identifier);
    }

    public static void addChannelHandler(String identifier, GroupChannelHandler handler) {
        ChatServer.channelHandlers.put(identifier, handler);
    }

    public static GroupChannelHandler removeChannelHandler(String identifier) {
        return ChatServer.channelHandlers.remove(identifier);
    }

    public static void addUserEventHandler(String identifier, UserEventHandler handler) {
        ChatServer.userEventHandlers.put(identifier, handler);
    }

    public static UserEventHandler removeUserEventHandler(String identifier) {
        return ChatServer.userEventHandlers.remove(identifier);
    }

    public static BlockedUserListQuery createBlockedUserListQuery(BlockedUserListQueryParams params) {
        return new BlockedUserListQuery(params);
    }

    public static void blockUser(String userId, UserHandler handler) {
        ChatServer.answer(() -> ChatServer.block(ChatServer.me(), userId), handler::onResult);
    }

    public static void unblockUser(String userId, CompletionHandler handler) {
        ChatServer.complete(() -> ChatServer.unblock(ChatServer.me(), userId), handler);
    }
}
