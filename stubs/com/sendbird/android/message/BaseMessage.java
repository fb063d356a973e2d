// Stands in for the Sendbird chat SDK's BaseMessage: a message kept by the in-memory ChatServer.
package com.sendbird.android.message;

import com.sendbird.android.channel.ChatServer;
import com.sendbird.android.handler.BaseMessageHandler;
import com.sendbird.android.params.MessageRetrievalParams;
import com.sendbird.android.user.User;

public abstract class BaseMessage {
    private final long messageId;
    private final String channelUrl;
    private final User sender;
    private final String message;
    private final String customType;
    private final String data;
    private final long createdAt;

    protected BaseMessage(long messageId, String channelUrl, User sender, String message, String customType, String data, long createdAt) {
        this.messageId = messageId;
        this.channelUrl = channelUrl;
        this.sender = sender;
        this.message = message;
        this.customType = customType;
        this.data = data;
        this.createdAt = createdAt;
    }

    /** Answers the message, or null when the channel holds no message with that id. */
    public static void getMessage(MessageRetrievalParams params, BaseMessageHandler handler) {
        ChatServer.answer(() -> ChatServer.message(ChatServer.me(), params.getChannelUrl(), params.getMessageId()), handler::onResult);
    }

    public long getMessageId() {
        return messageId;
    }

    public String getChannelUrl() {
        return channelUrl;
    }

    public User getSender() {
        return sender;
    }

    public String getMessage() {
        return message;
    }

    public String getCustomType() {
        return customType;
    }

    public String getData() {
        return data;
    }

    public long getCreatedAt() {
        return createdAt;
    }
}
