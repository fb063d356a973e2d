// Stands in for the Sendbird chat SDK's UserMessageUpdateParams: a null field is left as it was.
package com.sendbird.android.params;

public class UserMessageUpdateParams {
    private String message;
    private String customType;
    private String data;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCustomType() {
        return customType;
    }

    public void setCustomType(String customType) {
        this.customType = customType;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
