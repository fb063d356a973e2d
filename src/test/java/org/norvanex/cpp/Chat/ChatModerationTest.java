/*
 * Covers moderation jobs in a public channel that the connected player created and so operates:
 * member roles, mutes, bans, and the player's block list. Each job is run with idle() and checked
 * through its native callback and, where possible, through ChatServer as the other user. The last
 * two tests show failures that are reported only as native errors and change nothing.
 */
package org.norvanex.cpp.Chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sendbird.android.channel.ChatServer;
import com.sendbird.android.channel.Role;
import com.sendbird.android.exception.SendbirdException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ChatModerationTest extends ChatTestCase {

    /** ann's public channel, which bob has joined. */
    private String tavernOfAnn() throws Exception {
        connectAnn();
        chat.createPublicChannel("Tavern");
        idle();
        String url = json("onChannelCreated", 0).getString("channelId");
        ChatServer.join("bob", url);
        idle();
        return url;
    }

    /**
     * Lists the members payload as "userId role" strings, in payload order.
     */
    private static List<String> members(String json) throws Exception {
        JSONArray members = new JSONObject(json).getJSONArray("members");
        List<String> list = new ArrayList<>();
        for (int i = 0; i < members.length(); i++) {
            list.add(members.getJSONObject(i).getString("userId") + " " + members.getJSONObject(i).getString("role"));
        }
        return list;
    }

    @Test
    public void addModeratorAndRemoveModeratorChangeTheRoleAndGetMembersListsOperatorsFirst() throws Exception {
        String url = tavernOfAnn();
        chat.getMembers(url);
        idle();
        assertEquals(url, last("onGetMembers").get(0));
        // The creator is listed as OPERATOR and the joined user as NONE.
        assertEquals(List.of("ann OPERATOR", "bob NONE"), members(last("onGetMembers").get(1)));
        chat.addModerator(url, "bob");
        idle();
        assertEquals(List.of(url, "bob"), last("onUserModed"));
        // addModerator gives the second member the OPERATOR role on the server.
        assertEquals(Role.OPERATOR, ChatServer.channel(url).getMembers().get(1).getRole());
        chat.removeModerator(url, "bob");
        idle();
        assertEquals(List.of(url, "bob"), last("onUserUnmoded"));
        // updateMembers sends a fresh onGetMembers, in which the former moderator is back to NONE.
        chat.updateMembers(url);
        idle();
        assertEquals(List.of("ann OPERATOR", "bob NONE"), members(last("onGetMembers").get(1)));
    }

    @Test
    public void muteUserMutesAMemberListedByGetMutedMembersAndUnmuteUserEndsIt() throws Exception {
        String url = tavernOfAnn();
        chat.getMembers(url);
        // getMembers and muteUser are both queued before a single idle().
        chat.muteUser(url, "bob", "spam", 60);
        idle();
        assertEquals(List.of(url, "bob"), last("onUserMuted"));
        chat.getMutedMembers(url);
        idle();
        assertEquals(List.of("bob NONE"), members(last("onGetMutedMembers").get(1)));
        chat.unmuteUser(url, "bob");
        idle();
        assertEquals(List.of(url, "bob"), last("onUserUnmuted"));
        // The test fails if this send throws, so it shows the user may post again after the
        // unmute.
        ChatServer.sendUserMessage("bob", url, text("back"));
    }

    @Test
    public void banUserRemovesThePlayerForADayAndUnbanUserLetsHimBack() throws Exception {
        String url = tavernOfAnn();
        chat.banUser(url, "bob");
        idle();
        assertEquals(List.of(url, "bob"), last("onUserBanned"));
        // A ban also removes the user from the channel, leaving one member.
        assertEquals(1, ChatServer.channel(url).getMemberCount());
        // Joining while banned must throw with the ban code; reaching the next line means the join
        // went through.
        try {
            ChatServer.join("bob", url);
            throw new AssertionError("bob joined while banned");
        } catch (SendbirdException e) {
            assertEquals(ChatServer.ERR_BANNED, e.getCode());
        }
        chat.unbanUser(url, "bob");
        idle();
        assertEquals(List.of(url, "bob"), last("onUserUnbanned"));
        ChatServer.join("bob", url);
    }

    @Test
    public void blacklistAddsListsAndRemovesBlockedPlayers() throws Exception {
        connectAnn();
        chat.addToBlacklist("bob");
        idle();
        assertEquals(List.of("bob"), last("onAddedToBlacklist"));
        chat.getBlacklist();
        idle();
        JSONObject blocked = json("onGetBlacklist", 0).getJSONArray("users").getJSONObject(0);
        // The block list payload holds each user's id and nickname under users.
        assertEquals("bob Bob", blocked.getString("userId") + " " + blocked.getString("nickname"));
        chat.removeFromBlacklist("bob");
        idle();
        assertEquals(List.of("bob"), last("onRemovedFromBlacklist"));
        assertTrue(ChatServer.blockedUsers("ann").isEmpty());
    }

    @Test
    public void aFailedBlockOrUnblockIsNotReportedAsDone() throws Exception {
        connectAnn();
        // The block request fails, so nothing is blocked and only a native error comes out, with
        // no onAddedToBlacklist.
        ChatServer.failNextRequest(ChatServer.ERR_CONNECTION_REQUIRED);
        chat.addToBlacklist("bob");
        idle();
        assertTrue(ChatServer.blockedUsers("ann").isEmpty());
        assertEquals(List.of("nativeError"), names());
        // The block is set on the server directly, so the test can see that the failed unblock
        // leaves it in place.
        ChatServer.block("ann", "bob");
        ChatServer.failNextRequest(ChatServer.ERR_CONNECTION_REQUIRED);
        chat.removeFromBlacklist("bob");
        idle();
        assertEquals(1, ChatServer.blockedUsers("ann").size());
        assertEquals(List.of("nativeError", "nativeError"), names());
    }

    @Test
    public void anSdkErrorOnAModerationJobIsLogged() throws Exception {
        String url = tavernOfAnn();
        // banUser is queued before the player leaves but runs at idle(), after the leave. It
        // therefore fails with code 900020, and no ban is reported.
        chat.banUser(url, "bob");
        ChatServer.leave("ann", url);
        idle();
        assertTrue(last("nativeError").get(0).contains("banUser() failed! 900020"));
        assertEquals(List.of(), calls("onUserBanned"));
    }
}
