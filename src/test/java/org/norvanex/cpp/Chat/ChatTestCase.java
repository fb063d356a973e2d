/*
 * Chat tests replace ChatApi's native callbacks with ShadowChatApi, which records every call in
 * one static list as its name followed by its string arguments. Before each test the fixture
 * resets the chat server, empties that list, registers two users, launches the activity and keeps
 * the ChatApi instance. A test calls connectAnn to start the chat, drives the server through
 * ChatServer or the helpers, and then reads the record through names, calls, last and json. The
 * list is static and shared by every test, so it has to be cleared per test. connectAnn clears it
 * again so that assertions see only what follows the connection.
 */
package org.norvanex.cpp.Chat;

import static org.junit.Assert.assertFalse;

import com.sendbird.android.channel.ChatServer;
import com.sendbird.android.channel.GroupChannel;
import com.sendbird.android.exception.SendbirdException;
import com.sendbird.android.params.GroupChannelCreateParams;
import com.sendbird.android.params.UserMessageCreateParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.norvanex.cpp.AppActivityTestCase;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** AppActivity launched, users ann (the player) and bob on the chat server; natives recorded. */
@Config(shadows = ChatTestCase.ShadowChatApi.class)
public abstract class ChatTestCase extends AppActivityTestCase {

    @Implements(ChatApi.class)
    public static class ShadowChatApi {
        /**
         * Each entry holds the native's name first and its arguments after it. For example,
         * onMessageSent(url, message) is stored as [onMessageSent, url, message]. The list lives
         * for the whole run, not per test.
         */
        static final List<List<String>> calls = new ArrayList<>();

        /**
         * List.of copies the varargs into an immutable list and throws NullPointerException on a
         * null element, so a native called with a null argument fails here instead of being
         * recorded.
         */
        static void add(String... call) { calls.add(List.of(call)); }

        @Implementation protected static void onConnect() { add("onConnect"); }
        @Implementation protected static void onDisconnect() { add("onDisconnect"); }
        @Implementation protected static void onConnectError(String error) { add("onConnectError", error); }
        @Implementation protected static void onChannelsFound(String name, String channels) { add("onChannelsFound", name, channels); }
        @Implementation protected static void onChannelCreated(String channel) { add("onChannelCreated", channel); }
        @Implementation protected static void onChannelChanged(String channel) { add("onChannelChanged", channel); }
        @Implementation protected static void onChannelHidden(String url) { add("onChannelHidden", url); }
        @Implementation protected static void onChannelDeleted(String url) { add("onChannelDeleted", url); }
        @Implementation protected static void onGetChannelList(String channels) { add("onGetChannelList", channels); }
        @Implementation protected static void onJoinedToChannel(String channel) { add("onJoinedToChannel", channel); }
        @Implementation protected static void onChannelLeft(String url) { add("onChannelLeft", url); }
        @Implementation protected static void onMessagesLoaded(String url, String messages) { add("onMessagesLoaded", url, messages); }
        @Implementation protected static void onMessageReceived(String url, String message) { add("onMessageReceived", url, message); }
        @Implementation protected static void onMessageUpdated(String url, String message) { add("onMessageUpdated", url, message); }
        @Implementation protected static void onMessageSent(String url, String message) { add("onMessageSent", url, message); }
        @Implementation protected static void onMessageRemoved(String url, String messageId) { add("onMessageRemoved", url, messageId); }
        @Implementation protected static void onReportSent(String category) { add("onReportSent", category); }
        @Implementation protected static void onReportSentFailed() { add("onReportSentFailed"); }
        @Implementation protected static void onMessageSentError(String url, String code, String error) { add("onMessageSentError", url, code, error); }
        @Implementation protected static void messageSentTelemetry(String interval, String duration, String url) { add("messageSentTelemetry", interval, duration, url); }
        @Implementation protected static void onAddedToBlacklist(String userId) { add("onAddedToBlacklist", userId); }
        @Implementation protected static void onRemovedFromBlacklist(String userId) { add("onRemovedFromBlacklist", userId); }
        @Implementation protected static void onGetBlacklist(String users) { add("onGetBlacklist", users); }
        @Implementation protected static void onInviteMembers(String url, String json) { add("onInviteMembers", url, json); }
        @Implementation protected static void onGetMembers(String url, String json) { add("onGetMembers", url, json); }
        @Implementation protected static void onGetMutedInfo(String url, String json) { add("onGetMutedInfo", url, json); }
        @Implementation protected static void onGetMutedMembers(String url, String json) { add("onGetMutedMembers", url, json); }
        @Implementation protected static void onUserMuted(String url, String userId) { add("onUserMuted", url, userId); }
        @Implementation protected static void onUserUnmuted(String url, String userId) { add("onUserUnmuted", url, userId); }
        @Implementation protected static void onUserBanned(String url, String userId) { add("onUserBanned", url, userId); }
        @Implementation protected static void onUserUnbanned(String url, String userId) { add("onUserUnbanned", url, userId); }
        @Implementation protected static void onUserModed(String url, String userId) { add("onUserModed", url, userId); }
        @Implementation protected static void onUserUnmoded(String url, String userId) { add("onUserUnmoded", url, userId); }
        @Implementation protected static void setMainUser(String user) { add("setMainUser", user); }
        @Implementation protected static void onHideWhisperChannel(String url) { add("onHideWhisperChannel", url); }
        @Implementation protected static void nativeError(String text) { add("nativeError", text); }
        @Implementation protected static void nativeLog(String text) { add("nativeLog", text); }
    }

    /**
     * Assigned in launchWithTwoUsers only after launch, and reassigned for every test.
     */
    protected ChatApi chat;

    /**
     * The server is reset and the record emptied before anything else, so nothing left by an
     * earlier test can show up. Both users are added before launch, so they already exist whatever
     * the launch starts.
     */
    @Before
    public void launchWithTwoUsers() {
        ChatServer.reset();
        ShadowChatApi.calls.clear();
        // ann carries metadata whose memberInfo value is itself a JSON string, while bob gets null
        // metadata, so both cases are on the server.
        ChatServer.addUser("ann", "Ann", Map.of("memberInfo", "{\"level\":3}"));
        ChatServer.addUser("bob", "Bob", null);
        launch();
        chat = ChatApi.getInstance();
    }

    /** As the C++ side starts the chat: init from JSON, then connect; the calls so far are forgotten. */
    protected void connectAnn() {
        // The init JSON gives only an appId under the "sendbird" key. Each step is followed by
        // idle so that work it posts has run before the next step begins.
        ChatInit.execute("{\"sendbird\":{\"appId\":\"APP-ID\"}}");
        idle();
        chat.connect("ann", "token");
        idle();
        // Clearing here drops every callback caused by init and connect, so names() starts empty
        // for the test's own actions.
        ShadowChatApi.calls.clear();
    }

    /** The natives called, in order, without the log lines. */
    protected static List<String> names() {
        // Keeps only the first element of each entry and drops nativeLog, while nativeError stays.
        // For example, [onConnect], [nativeLog, x], [onChannelCreated, {...}] gives [onConnect,
        // onChannelCreated].
        return ShadowChatApi.calls.stream().map(call -> call.get(0)).filter(name -> !name.equals("nativeLog"))
                .collect(Collectors.toList());
    }

    /** The arguments of each call of that native. */
    protected static List<List<String>> calls(String name) {
        // Returns the argument lists in call order, each a subList view of its immutable entry.
        // The result is empty when the native was never called, and nativeLog can be asked for
        // here even though names() hides it.
        return ShadowChatApi.calls.stream().filter(call -> call.get(0).equals(name))
                .map(call -> call.subList(1, call.size())).collect(Collectors.toList());
    }

    /**
     * Fails the test, listing every native called so far, when the name never occurred. Otherwise
     * it returns the arguments of the most recent call only.
     */
    protected static List<String> last(String name) {
        List<List<String>> calls = calls(name);
        assertFalse(name + " was not called: " + names(), calls.isEmpty());
        return calls.get(calls.size() - 1);
    }

    /**
     * argument counts from the first argument after the name, so json("onChannelCreated", 0)
     * parses the channel string. A non-object string throws JSONException, and an index past the
     * arguments throws IndexOutOfBoundsException.
     */
    protected static JSONObject json(String name, int argument) throws JSONException {
        return new JSONObject(last(name).get(argument));
    }

    /**
     * Params carrying only the message text, ready to hand to a send call.
     */
    protected static UserMessageCreateParams text(String message) {
        UserMessageCreateParams params = new UserMessageCreateParams();
        params.setMessage(message);
        return params;
    }

    /** bob makes a channel with these members besides him, and operates it when it is public. */
    protected static GroupChannel bobCreates(String name, String customType, boolean isPublic, String... userIds) throws SendbirdException {
        GroupChannelCreateParams params = new GroupChannelCreateParams();
        params.setName(name);
        params.setCustomType(customType);
        params.setPublic(isPublic);
        params.setUserIds(List.of(userIds));
        // A private channel gets no operator list from this helper. An empty userIds gives an
        // empty member list, and a null id makes List.of throw.
        if (isPublic) params.setOperatorUserIds(List.of("bob"));
        return ChatServer.createChannel("bob", params);
    }
}
