/*
 * Drives the chat object's channel jobs against ChatServer, through which the tests also act as a
 * second user and read back the stored channels. Every job is asynchronous: a test queues it,
 * calls idle() to let it finish, and reads the native callbacks it produced through names(),
 * calls(), last() and json(). Setup connects the main player with connectAnn(), and
 * bobCreates(...) makes channels owned by the other user.
 */
package org.norvanex.cpp.Chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sendbird.android.channel.ChatServer;
import com.sendbird.android.channel.GroupChannel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ChatChannelsTest extends ChatTestCase {

    /**
     * Collects the channelName of each entry in a payload shaped as {"channels":[...]}; this is
     * separate from the no-argument names(), which lists callback names.
     */
    private static List<String> names(String json) throws Exception {
        JSONArray channels = new JSONObject(json).getJSONArray("channels");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < channels.length(); i++) names.add(channels.getJSONObject(i).getString("channelName"));
        return names;
    }

    @Test
    public void createPublicChannelMakesThePlayerItsOperator() throws Exception {
        connectAnn();
        chat.createPublicChannel("Tavern");
        idle();
        JSONObject channel = json("onChannelCreated", 0);
        // The creator gets the OPERATOR role and is stored on the server as the channel's first
        // member.
        assertEquals("Tavern publicGroup OPERATOR ann", channel.getString("channelName") + " "
                + channel.getString("channelType") + " " + channel.getString("myRole") + " " + channel.getString("creatorUserId"));
        assertEquals("ann", ChatServer.channel(channel.getString("channelId")).getMembers().get(0).getUserId());
    }

    @Test
    public void createWhisperChannelNamesItAfterBothPlayers() throws Exception {
        connectAnn();
        chat.createWhisperChannel("bob");
        idle();
        JSONObject channel = json("onChannelCreated", 0);
        // The whisper is named from both user ids joined by an underscore, the creator's first,
        // and here it has both users as members.
        assertEquals("ann_bob whisper 2", channel.getString("channelName") + " " + channel.getString("channelType")
                + " " + channel.getInt("memberCount"));
    }

    @Test
    public void creatingChannelsBeforeConnectIsOnlyLogged() {
        // The SDK is initialised but no user is connected, so both create calls fail and reach
        // native only as errors.
        ChatInit.execute("{\"sendbird\":{\"appId\":\"APP-ID\"}}");
        idle();
        chat.createPublicChannel("Tavern");
        chat.createWhisperChannel("bob");
        idle();
        assertEquals(List.of("nativeError", "nativeError"), names());
        // The latest error is the whisper one, carrying SDK code 800101.
        assertTrue(last("nativeError").get(0).contains("createWhisperChannel() failed! 800101"));
    }

    @Test
    public void getChannelListHidesWhispersLeftByTheOtherPlayer() throws Exception {
        connectAnn();
        bobCreates("Camp", "privateGroup", false, "ann");
        GroupChannel whisper = bobCreates("ann_bob", "whisper", false, "ann");
        // The whisper becomes hidden when the other user leaves it; the private channel with the
        // same two members stays listed.
        ChatServer.leave("bob", whisper.getUrl());
        chat.getChannelList();
        idle();
        assertEquals(List.of(whisper.getUrl()), last("onHideWhisperChannel"));
        assertEquals(List.of("Camp"), names(last("onGetChannelList").get(0)));
        // A repeat call lists nothing, so the first call's result is not sent again.
        chat.getChannelList();
        idle();
        assertEquals(List.of(), names(last("onGetChannelList").get(0)));
    }

    @Test
    public void getMainChannelsSendsTheMainChannelsThenTheLatestOthers() throws Exception {
        connectAnn();
        bobCreates("Realm", "realmGroup", false, "ann");
        bobCreates("Camp", "privateGroup", false, "ann");
        chat.getMainChannels();
        idle();
        // There are two list callbacks: the first holds only the realm channel, and the second
        // holds the remaining channels.
        List<List<String>> lists = calls("onGetChannelList");
        assertEquals(List.of("Realm"), names(lists.get(0).get(0)));
        assertEquals(List.of("Camp"), names(lists.get(1).get(0)));
    }

    @Test
    public void findChannelByNameFindsPublicChannelsNotJoinedAndRetriesABusyServer() throws Exception {
        connectAnn();
        // The connected player is not a member of this channel, so the search has to reach
        // channels that have not been joined.
        bobCreates("Tavern of the North", "publicGroup", true);
        // The first search request fails with code 500901. The job logs one error and tries again,
        // and the result of that retry is what gets reported.
        ChatServer.failNextRequest(500901);
        chat.findChannelByName("Tavern");
        idle();
        assertEquals("Tavern", last("onChannelsFound").get(0));
        // A partial name matches: the query comes back as the first argument and the channels
        // found as the second.
        assertEquals(List.of("Tavern of the North"), names(last("onChannelsFound").get(1)));
        assertEquals(1, calls("nativeError").size());
    }

    @Test
    public void joinChannelJoinsAPublicChannelAndLeaveChannelLeavesIt() throws Exception {
        connectAnn();
        String url = bobCreates("Tavern", "publicGroup", true).getUrl();
        chat.joinChannel(url);
        idle();
        assertEquals(url, json("onJoinedToChannel", 0).getString("channelId"));
        // Joining makes two members on the server, and leaving brings the count back to one.
        assertEquals(2, ChatServer.channel(url).getMemberCount());
        chat.leaveChannel(url);
        idle();
        assertEquals(List.of(url), last("onChannelLeft"));
        assertEquals(1, ChatServer.channel(url).getMemberCount());
    }

    @Test
    public void joinChannelWithAnUnknownUrlLogsTheSdkError() {
        connectAnn();
        // The URL names no channel, so the SDK code 400201 is logged and no join is reported.
        chat.joinChannel("sendbird_group_channel_404");
        idle();
        assertTrue(last("nativeError").get(0).contains("joinChannel() failed! 400201"));
        assertEquals(List.of(), calls("onJoinedToChannel"));
    }

    @Test
    public void aLoadedChannelCanBeInvitedToRenamedSelectedHiddenAndDeleted() throws Exception {
        connectAnn();
        chat.createPublicChannel("Tavern");
        idle();
        String url = json("onChannelCreated", 0).getString("channelId");
        chat.inviteMembers(url, new String[] {"bob"});
        idle();
        // Inviting reports the channel and the invited ids as a JSON object under uids.
        assertEquals(List.of(url, "{\"uids\":[\"bob\"]}"), last("onInviteMembers"));
        assertEquals(2, ChatServer.channel(url).getMemberCount());
        chat.renameChannel(url, "Inn");
        idle();
        assertEquals("Inn", json("onChannelChanged", 0).getString("channelName"));
        // selectChannel and hideChannel are queued together, and only the hide gives a callback.
        chat.selectChannel(url);
        chat.hideChannel(url);
        idle();
        assertEquals(List.of(url), last("onChannelHidden"));
        chat.getChannelList();
        idle();
        assertEquals(List.of(), names(last("onGetChannelList").get(0)));
        // addPlayerChannel is called before deleting; it is the same step that lets markAsRead
        // reach a channel the client has not loaded. After the delete the server no longer has the
        // channel.
        chat.addPlayerChannel(url);
        idle();
        chat.deleteChannel(url);
        idle();
        assertEquals(List.of(url), last("onChannelDeleted"));
        assertNull(ChatServer.channel(url));
    }

    @Test
    public void addPlayerChannelLetsMarkAsReadReachAChannelNotLoaded() throws Exception {
        connectAnn();
        String url = bobCreates("Camp", "privateGroup", false, "ann").getUrl();
        ChatServer.sendUserMessage("bob", url, text("news"));
        chat.markAsRead(url);
        idle();
        // Before addPlayerChannel, markAsRead on this channel leaves the one unread message in
        // place.
        assertEquals(1, ChatServer.channel(url).getUnreadMessageCount());
        chat.addPlayerChannel(url);
        idle();
        chat.markAsRead(url);
        idle();
        assertEquals(0, ChatServer.channel(url).getUnreadMessageCount());
    }

    @Test
    public void jobsOnAChannelNotLoadedAreOnlyLogged() throws Exception {
        connectAnn();
        String url = bobCreates("Camp", "privateGroup", false, "ann").getUrl();
        chat.renameChannel(url, "Inn");
        idle();
        // The job finds no loaded channel and only writes a native log line. Because names() stays
        // empty, nativeLog is not among the names it returns.
        assertTrue(last("nativeLog").get(0).contains("renameChannel() Error | Channel is null"));
        assertEquals(List.of(), names());
    }

    @Test
    public void anSdkErrorOnAChannelJobIsLogged() throws Exception {
        connectAnn();
        chat.createPublicChannel("Tavern");
        idle();
        String url = json("onChannelCreated", 0).getString("channelId");
        // The injected code is the one that gets logged, and no deletion is reported.
        ChatServer.failNextRequest(ChatServer.ERR_NOT_AUTHORIZED);
        chat.deleteChannel(url);
        idle();
        assertTrue(last("nativeError").get(0).contains("deleteChannel() failed! 400108"));
        assertEquals(List.of(), calls("onChannelDeleted"));
    }
}
