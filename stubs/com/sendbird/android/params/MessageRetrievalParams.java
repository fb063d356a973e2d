// Stands in for the Sendbird chat SDK's MessageRetrievalParams.
package com.sendbird.android.params;

import com.sendbird.android.channel.ChannelType;

public class MessageRetrievalParams {
    private final String channelUrl;
    private final ChannelType channelType;
    private final long messageId;

    /**
     * The channel type is kept but never read; lookups go by channel URL alone.
     */
    public MessageRetrievalParams(String channelUrl, ChannelType channelType, long messageId) {
        this.channelUrl = channelUrl;
        this.channelType = channelType;
        this.messageId = messageId;
    }

    public String getChannelUrl() {
        return channelUrl;
    }

    public long getMessageId() {
        return messageId;
    }
}
