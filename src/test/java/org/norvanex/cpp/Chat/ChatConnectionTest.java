/*
 * Covers chat setup and the connection. ChatInit.execute takes a JSON config holding the appId,
 * connect signs a user in, and disconnect and clear end the session. Tests run the queued work
 * with idle() and check the native callbacks in the order they came. The last test keeps the
 * player connected while other users act through ChatServer, and checks which of those events
 * reach native, including that none are passed on while the activity is paused.
 */
package org.norvanex.cpp.Chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sendbird.android.SendbirdChat;
import com.sendbird.android.channel.ChatServer;
import com.sendbird.android.channel.GroupChannel;
import com.sendbird.android.params.GroupChannelUpdateParams;
import com.sendbird.android.params.UserMessageUpdateParams;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class ChatConnectionTest extends ChatTestCase {

    @Test
    public void connectSetsTheMainUserThenConnectsOnceAndDisconnectReportsIt() throws Exception {
        ChatInit.execute("{\"sendbird\":{\"appId\":\"APP-ID\"}}");
        idle();
        chat.connect("ann", "token");
        // A second connect for the same user is dropped, so only one setMainUser and one onConnect
        // come out.
        chat.connect("ann", "token");
        idle();
        assertEquals(List.of("setMainUser", "onConnect"), names());
        JSONObject user = json("setMainUser", 0);
        // setMainUser carries the user as JSON, with the memberInfo metadata passed through as a
        // string.
        assertEquals("ann Ann online {\"level\":3}", user.getString("userId") + " " + user.getString("nickname") + " "
                + user.getString("connectionStatus") + " " + user.getJSONObject("metaData").getString("memberInfo"));

        chat.disconnect();
        idle();
        assertTrue(names().contains("onDisconnect"));
        assertNull(SendbirdChat.getCurrentUser());
    }

    @Test
    public void anSdkErrorOnConnectReachesNativeWithItsCode() {
        ChatInit.execute("{\"sendbird\":{\"appId\":\"APP-ID\"}}");
        idle();
        // The failing request makes connect report a native error first, then onConnectError with
        // the SDK code as a string.
        ChatServer.failNextRequest(ChatServer.ERR_NOT_AUTHORIZED);
        chat.connect("ann", "bad-token");
        idle();
        assertEquals(List.of("nativeError", "onConnectError"), names());
        assertEquals(List.of("400108"), last("onConnectError"));
    }

    @Test
    public void aFailedConnectLeavesTheConnectionManagerDisconnected() {
        ConnectionManager manager = new ConnectionManager();
        ChatServer.failNextRequest(ChatServer.ERR_NOT_AUTHORIZED);
        // The manager is used on its own with a null third argument; after a failed connect it
        // must not count as connected.
        manager.connect("ann", "bad-token", null);
        idle();
        assertFalse(manager.isConnected());
    }

    @Test
    public void aFailedSdkInitIsReportedAsAnError() {
        // The failure hits the SDK init, and its code is logged as an init error.
        ChatServer.failNextRequest(ChatServer.ERR_NOT_INITIALIZED);
        ChatInit.execute("{\"sendbird\":{\"appId\":\"APP-ID\"}}");
        idle();
        assertTrue(last("nativeError").get(0).contains("init failed! 800100"));
    }

    @Test
    public void anEmptyUserIdIsOnlyLogged() {
        ChatInit.execute("{\"sendbird\":{\"appId\":\"APP-ID\"}}");
        idle();
        // An empty user id is rejected with one native error, and no user is signed in.
        chat.connect("", "token");
        idle();
        assertEquals(List.of("nativeError"), names());
        assertNull(SendbirdChat.getCurrentUser());
    }

    @Test
    public void callsBeforeInitOrWithAnEmptyAppIdDoNothing() {
        // Before any init, connect does nothing at all, not even raise an error.
        chat.connect("ann", "token");
        idle();
        assertEquals(List.of(), names());

        // An empty appId is reported once; the connect that follows adds no callback and signs no
        // one in.
        ChatInit.execute("{\"sendbird\":{\"appId\":\"\"}}");
        chat.connect("ann", "token");
        idle();
        assertTrue(last("nativeError").get(0).contains("Empty appId"));
        assertEquals(List.of("nativeError"), names());
        assertNull(SendbirdChat.getCurrentUser());
    }

    @Test
    public void clearLogsOutAndStopsTheEvents() throws Exception {
        connectAnn();
        GroupChannel channel = bobCreates("Tavern", "privateGroup", false, "ann");
        // After clear, messages from others no longer reach native and the user is signed out.
        chat.clear();
        idle();
        ChatServer.sendUserMessage("bob", channel.getUrl(), text("anyone?"));
        idle();
        assertNull(SendbirdChat.getCurrentUser());
        assertEquals(List.of(), names());
    }

    @Test
    public void otherUsersActionsReachNativeWhileResumed() throws Exception {
        connectAnn();
        GroupChannel group = bobCreates("Tavern", "publicGroup", true);
        String url = group.getUrl();
        // Being invited by another user is reported as a join.
        ChatServer.invite("bob", url, List.of("ann"));
        idle();
        assertEquals(url, json("onJoinedToChannel", 0).getString("channelId"));

        long id = ChatServer.sendUserMessage("bob", url, text("hello")).getMessageId();
        idle();
        assertEquals("hello bob", json("onMessageReceived", 1).getString("message") + " "
                + json("onMessageReceived", 1).getJSONObject("sender").getString("userId"));
        UserMessageUpdateParams edit = new UserMessageUpdateParams();
        edit.setData("{\"sticker\":7}");
        // An edit by the sender is passed on as another onMessageReceived carrying the new data.
        ChatServer.updateUserMessage("bob", url, id, edit);
        idle();
        assertEquals("{\"sticker\":7}", json("onMessageReceived", 1).getString("data"));
        ChatServer.deleteMessage("bob", url, id);
        idle();
        // A deletion reports the channel URL and the message id as text.
        assertEquals(List.of(url, String.valueOf(id)), last("onMessageRemoved"));
        // While paused, a message from another user is not passed on. After resume the count stays
        // at two: the first message and its edit.
        controller.pause();
        ChatServer.sendUserMessage("bob", url, text("unheard"));
        idle();
        controller.resume();
        assertEquals(2, calls("onMessageReceived").size());
        // An admin message is reported with both messageType and sender id set to admin.
        ChatServer.sendAdminMessage(url, "maintenance");
        idle();
        assertEquals("admin admin", json("onMessageReceived", 1).getString("messageType") + " "
                + json("onMessageReceived", 1).getJSONObject("sender").getString("userId"));

        GroupChannelUpdateParams rename = new GroupChannelUpdateParams();
        rename.setName("Inn");
        ChatServer.update("bob", url, rename);
        idle();
        assertEquals("Inn", json("onChannelChanged", 0).getString("channelName"));

        // Being muted reports the channel together with a JSON object whose isMuted is true.
        ChatServer.mute("bob", url, "ann", "calm down", 60);
        idle();
        assertEquals(url, last("onGetMutedInfo").get(0));
        assertTrue(json("onGetMutedInfo", 1).getBoolean("isMuted"));
        ChatServer.hide("ann", url, false, true);
        idle();
        assertEquals(List.of(url), last("onChannelHidden"));
        // A ban is reported as leaving the channel, and no second join is reported.
        ChatServer.ban("bob", url, "ann", "", 60);
        idle();
        assertEquals(List.of(url), last("onChannelLeft"));
        assertEquals(1, calls("onJoinedToChannel").size());

        GroupChannel other = bobCreates("Camp", "privateGroup", false, "ann");
        ChatServer.leave("ann", other.getUrl());
        idle();
        assertEquals(List.of(other.getUrl()), last("onChannelLeft"));
        GroupChannel third = bobCreates("Hut", "privateGroup", false, "ann");
        ChatServer.delete("bob", third.getUrl());
        idle();
        assertEquals(List.of(third.getUrl()), last("onChannelDeleted"));
    }
}
