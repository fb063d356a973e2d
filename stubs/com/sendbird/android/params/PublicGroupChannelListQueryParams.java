// Stands in for the Sendbird chat SDK's PublicGroupChannelListQueryParams.
package com.sendbird.android.params;

import com.sendbird.android.channel.query.MembershipFilter;

public class PublicGroupChannelListQueryParams {
    private boolean includeEmpty;
    private MembershipFilter membershipFilter = MembershipFilter.ALL;
    private String channelNameContainsFilter;
    private int limit = 20;

    public boolean getIncludeEmpty() {
        return includeEmpty;
    }

    public void setIncludeEmpty(boolean includeEmpty) {
        this.includeEmpty = includeEmpty;
    }

    /**
     * The membership filter has no getter, so nothing outside this class reads it, unlike
     * Sendbird, which filters by it.
     */
    public void setMembershipFilter(MembershipFilter membershipFilter) {
        this.membershipFilter = membershipFilter;
    }

    public String getChannelNameContainsFilter() {
        return channelNameContainsFilter;
    }

    public void setChannelNameContainsFilter(String channelNameContainsFilter) {
        this.channelNameContainsFilter = channelNameContainsFilter;
    }

    public int getLimit() {
        return limit;
    }
}
