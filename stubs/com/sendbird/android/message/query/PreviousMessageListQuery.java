// Stands in for the Sendbird chat SDK's PreviousMessageListQuery: pages backwards through one channel's messages.
package com.sendbird.android.message.query;

import com.sendbird.android.channel.ChatServer;
import com.sendbird.android.handler.BaseMessagesHandler;
import com.sendbird.android.message.BaseMessage;
import com.sendbird.android.params.PreviousMessageListQueryParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PreviousMessageListQuery {
    private final String channelUrl;
    private final PreviousMessageListQueryParams params;
    private long beforeMessageId = Long.MAX_VALUE;

    public PreviousMessageListQuery(String channelUrl, PreviousMessageListQueryParams params) {
        this.channelUrl = channelUrl;
        this.params = params;
    }

    /** The first call answers the newest page, each further call the page before it, oldest first unless reversed. */
    public void load(BaseMessagesHandler handler) {
        ChatServer.answer(() -> {
            List<BaseMessage> older = new ArrayList<>();
            for (BaseMessage message : ChatServer.messages(ChatServer.me(), channelUrl)) {
                if (message.getMessageId() < beforeMessageId) older.add(message);
            }
            List<BaseMessage> page = new ArrayList<>(older.subList(Math.max(0, older.size() - params.getLimit()), older.size()));
            if (!page.isEmpty()) beforeMessageId = page.get(0).getMessageId();
            if (params.getReverse()) Collections.reverse(page);
            return page;
        }, handler::onResult);
    }
}
