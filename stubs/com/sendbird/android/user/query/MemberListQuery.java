// Stands in for the Sendbird chat SDK's MemberListQuery: pages through one channel's members.
package com.sendbird.android.user.query;

import com.sendbird.android.channel.ChatServer;
import com.sendbird.android.handler.MembersHandler;
import com.sendbird.android.params.MemberListQueryParams;
import com.sendbird.android.user.Member;

import java.util.List;

/**
 * Order has only OPERATOR_THEN_MEMBER_ALPHABETICAL here; the SDK's enum also has
 * MEMBER_NICKNAME_ALPHABETICAL.
 */
public class MemberListQuery {
    public enum Order { OPERATOR_THEN_MEMBER_ALPHABETICAL }

    private final String channelUrl;
    private final MemberListQueryParams params;
    private int offset;
    private boolean hasNext = true;

    public MemberListQuery(String channelUrl, MemberListQueryParams params) {
        this.channelUrl = channelUrl;
        this.params = params;
    }

    public boolean getHasNext() {
        return hasNext;
    }

    public void next(MembersHandler handler) {
        ChatServer.answer(() -> {
            List<Member> all = ChatServer.members(ChatServer.me(), channelUrl, params);
            List<Member> page = ChatServer.page(all, offset, params.getLimit());
            offset += page.size();
            hasNext = offset < all.size();
            return page;
        }, handler::onResult);
    }
}
