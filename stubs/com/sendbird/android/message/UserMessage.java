// Stands in for the Sendbird chat SDK's UserMessage: a message a user sent.
package com.sendbird.android.message;

import com.sendbird.android.user.User;

public class UserMessage extends BaseMessage {
    public UserMessage(long messageId, String channelUrl, User sender, String message, String customType, String data, long createdAt) {
        super(messageId, channelUrl, sender, message, customType, data, createdAt);
    }
}
