// Stands in for the Sendbird chat SDK's GroupChannelUpdateParams.
package com.sendbird.android.params;

public class GroupChannelUpdateParams {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
