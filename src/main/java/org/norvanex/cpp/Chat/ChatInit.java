/*
 * Builds the chat providers from a JSON configuration string and installs them in the shared
 * ChatApi. Only a main provider is created, from ChatApi's stored activity and the parsed sendbird
 * settings; the sub slot stays null.
 */
package org.norvanex.cpp.Chat;

import org.norvanex.cpp.Chat.Provider.SendbirdProvider;

public class ChatInit {
    public static void execute(String json) {
        ChatInitParams params = ChatInitParams.createFromJson(json);

        IChatApi main = createMainProvider(params);

        IChatApi sub = createSubProvider(params);

        ChatApi.getInstance().initialize(main, sub);
    }

    private static IChatApi createMainProvider(ChatInitParams params) {
        return SendbirdProvider.create(
            ChatApi.getInstance().getActivity(),
            params.sendbird);
    }

    private static IChatApi createSubProvider(ChatInitParams params) {
        return null;
    }
}
