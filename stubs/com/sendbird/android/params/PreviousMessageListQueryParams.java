// Stands in for the Sendbird chat SDK's PreviousMessageListQueryParams.
package com.sendbird.android.params;

public class PreviousMessageListQueryParams {
    private int limit = 20;
    private boolean reverse;

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public boolean getReverse() {
        return reverse;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }
}
