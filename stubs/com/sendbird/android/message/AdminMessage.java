// Stands in for the Sendbird chat SDK's AdminMessage: a message from the service, with no sender.
package com.sendbird.android.message;

public class AdminMessage extends BaseMessage {
    public AdminMessage(long messageId, String channelUrl, String message, String customType, String data, long createdAt) {
        super(messageId, channelUrl, null, message, customType, data, createdAt);
    }
}
