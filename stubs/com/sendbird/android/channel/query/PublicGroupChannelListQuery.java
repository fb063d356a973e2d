// Stands in for the Sendbird chat SDK's PublicGroupChannelListQuery: pages through the public channels.
package com.sendbird.android.channel.query;

import com.sendbird.android.channel.ChatServer;
import com.sendbird.android.channel.GroupChannel;
import com.sendbird.android.handler.GroupChannelsCallbackHandler;
import com.sendbird.android.params.PublicGroupChannelListQueryParams;

import java.util.List;

/**
 * Unlike the SDK's query, it has no hasNext or isLoading, and it pages by a plain offset.
 */
public class PublicGroupChannelListQuery {
    private final PublicGroupChannelListQueryParams params;
    private int offset;

    public PublicGroupChannelListQuery(PublicGroupChannelListQueryParams params) {
        this.params = params;
    }

    public void next(GroupChannelsCallbackHandler handler) {
        ChatServer.answer(() -> {
            ChatServer.me();
            List<GroupChannel> page = ChatServer.page(ChatServer.publicChannels(params), offset, params.getLimit());
            offset += page.size();
            return page;
        }, handler::onResult);
    }
}
