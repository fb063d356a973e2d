// Stands in for the Sendbird chat SDK's BlockedUserListQuery: pages through the users the connected user blocked.
package com.sendbird.android.user.query;

import com.sendbird.android.channel.ChatServer;
import com.sendbird.android.handler.UsersHandler;
import com.sendbird.android.params.BlockedUserListQueryParams;
import com.sendbird.android.user.User;

import java.util.List;

public class BlockedUserListQuery {
    private final BlockedUserListQueryParams params;
    private int offset;

    public BlockedUserListQuery(BlockedUserListQueryParams params) {
        this.params = params;
    }

    public void next(UsersHandler handler) {
        ChatServer.answer(() -> {
            List<User> page = ChatServer.page(ChatServer.blockedUsers(ChatServer.me()), offset, params.getLimit());
            offset += page.size();
            return page;
        }, handler::onResult);
    }
}
