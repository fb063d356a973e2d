// Stands in for the Sendbird chat SDK's BaseChannel.
package com.sendbird.android.channel;

public abstract class BaseChannel {
    private final String url;
    String name;

    BaseChannel(String url, String name) {
        this.url = url;
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }
}
