// Stands in for the Sendbird chat SDK's User: a user of the in-memory ChatServer; online while connected here.
package com.sendbird.android.user;

import com.sendbird.android.SendbirdChat;
import com.sendbird.android.channel.ChatServer;

import java.util.Map;

public class User {
    public enum ConnectionStatus { ONLINE, OFFLINE }

    private final String userId;
    private final String nickname;
    private final Map<String, String> metaData;

    public User(String userId, String nickname, Map<String, String> metaData) {
        this.userId = userId;
        this.nickname = nickname;
        this.metaData = metaData;
    }

    protected User(User user) {
        this(user.userId, user.nickname, user.metaData);
    }

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * Only the connected user counts as online in this stub, unlike Sendbird, which reports each
     * user's status as the server gave it.
     */
    public ConnectionStatus getConnectionStatus() {
        User current = SendbirdChat.getCurrentUser();
        return current != null && current.userId.equals(userId) ? ConnectionStatus.ONLINE : ConnectionStatus.OFFLINE;
    }

    public long getLastSeenAt() {
        return getConnectionStatus() == ConnectionStatus.ONLINE ? 0 : ChatServer.lastSeenAt(userId);
    }

    public String getMetaData(String key) {
        return metaData.get(key);
    }
}
