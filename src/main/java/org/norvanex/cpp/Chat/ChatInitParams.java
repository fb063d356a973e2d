/*
 * Holds chat settings parsed by Gson, which fills fields by JSON key, such as "sendbird" then
 * "appId".
 */
package org.norvanex.cpp.Chat;

import com.google.gson.Gson;

public class ChatInitParams {
    public static class Sendbird {
        public String appId;
    }

    public Sendbird sendbird;

    public static ChatInitParams createFromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, ChatInitParams.class);
    }
}
