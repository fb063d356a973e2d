// Stands in for the Sendbird chat SDK's MemberListQueryParams.
package com.sendbird.android.params;

import com.sendbird.android.user.query.MemberListQuery;
import com.sendbird.android.user.query.MutedMemberFilter;

/**
 * order starts as null here, while the SDK defaults it to nickname-alphabetical ordering.
 */
public class MemberListQueryParams {
    private int limit = 20;
    private MemberListQuery.Order order;
    private MutedMemberFilter mutedMemberFilter = MutedMemberFilter.ALL;

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public MemberListQuery.Order getOrder() {
        return order;
    }

    public void setOrder(MemberListQuery.Order order) {
        this.order = order;
    }

    public MutedMemberFilter getMutedMemberFilter() {
        return mutedMemberFilter;
    }

    public void setMutedMemberFilter(MutedMemberFilter mutedMemberFilter) {
        this.mutedMemberFilter = mutedMemberFilter;
    }
}
