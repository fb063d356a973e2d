// Stands in for the Sendbird chat SDK's UserMessageUpdateParams: a null field is left as it was.
package com.sendbird.android.params;

public class UserMessageUpdateParams {
    private String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
