// Stands in for the Sendbird chat SDK's GroupChannelListQuery: pages through the connected user's channels.
package com.sendbird.android.channel.query;

import com.sendbird.android.channel.ChatServer;
import com.sendbird.android.channel.GroupChannel;
import com.sendbird.android.handler.GroupChannelsCallbackHandler;
import com.sendbird.android.params.GroupChannelListQueryParams;

import java.util.List;

/**
 * Unlike the SDK's query, it has no hasNext and no guard against calls while one is loading.
 */
public class GroupChannelListQuery {
    private final GroupChannelListQueryParams params;
    private int offset;

    public GroupChannelListQuery(GroupChannelListQueryParams params) {
        this.params = params;
    }

    /** Each call answers the page after the last one; past the end, an empty list. */
    public void next(GroupChannelsCallbackHandler handler) {
        ChatServer.answer(() -> {
            List<GroupChannel> page = ChatServer.page(ChatServer.myChannels(ChatServer.me(), params), offset, params.getLimit());
            offset += page.size();
            return page;
        }, handler::onResult);
    }
}
