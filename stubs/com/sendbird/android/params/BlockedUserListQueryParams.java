// Stands in for the Sendbird chat SDK's BlockedUserListQueryParams.
package com.sendbird.android.params;

public class BlockedUserListQueryParams {
    private int limit = 20;

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
