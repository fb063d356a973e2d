// Stands in for the Sendbird chat SDK's GroupChannelListQueryParams (the connected user's channels).
package com.sendbird.android.params;

import com.sendbird.android.channel.query.GroupChannelListQueryOrder;

import java.util.List;

public class GroupChannelListQueryParams {
    private boolean includeEmpty;
    private List<String> customTypesFilter;
    private int limit = 20;
    private GroupChannelListQueryOrder order = GroupChannelListQueryOrder.LATEST_LAST_MESSAGE;

    public boolean getIncludeEmpty() {
        return includeEmpty;
    }

    public void setIncludeEmpty(boolean includeEmpty) {
        this.includeEmpty = includeEmpty;
    }

    public List<String> getCustomTypesFilter() {
        return customTypesFilter;
    }

    public void setCustomTypesFilter(List<String> customTypesFilter) {
        this.customTypesFilter = customTypesFilter;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * The order has no getter, so nothing outside this class reads it, while Sendbird sorts the
     * list by it.
     */
    public void setOrder(GroupChannelListQueryOrder order) {
        this.order = order;
    }
}
