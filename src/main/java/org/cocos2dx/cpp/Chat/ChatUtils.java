/*
 * Converts chat SDK objects (channels, members, users, messages and mute details) into JSON for
 * the game side. The public string builders loop over a list, hand each element to a per-item
 * parser, and wrap the resulting array under one key such as "channels", "users" or "messages".
 * Channel parsing nests member parsing, and member, user and message parsing nest user metadata
 * parsing. Most builders catch and ignore every exception, so a failure yields a partly filled
 * object instead of an error.
 */
package org.cocos2dx.cpp.Chat;

import com.sendbird.android.channel.GroupChannel;
import com.sendbird.android.message.AdminMessage;
import com.sendbird.android.message.BaseMessage;
import com.sendbird.android.user.Member;
import com.sendbird.android.user.MutedState;
import com.sendbird.android.user.User;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtils {
    /**
     * Returns a string such as {"channels":[...]}; an empty list still gives {"channels":[]}
     * because putOpt only skips null values, not empty arrays.
     */
    public static String parseChannelList(List<GroupChannel> channels) {
        JSONObject result = new JSONObject();
        JSONArray array = new JSONArray();

        for (GroupChannel channel : channels) {
            array.put(parseChannel(channel));
        }

        try {
            result.putOpt("channels", array);
        } catch (Exception ex) {}

        return result.toString();
    }

    public static JSONObject parseChannel(GroupChannel channel) {
        JSONObject result = new JSONObject();

        try {
            // In Android's org.json, put with a null value removes the key, so a channel with no
            // name or custom type simply lacks that field.
            result.put("channelUrl", channel.getUrl());
            result.put("channelName", channel.getName());
            result.put("channelType", channel.getCustomType());
            result.putOpt("members", parseMembers(channel.getMembers()));
            result.put("memberCount", channel.getMemberCount());
            result.put("unreadMessageCount", channel.getUnreadMessageCount());
            // Milliseconds are integer-divided down to seconds, e.g. 1700000123456 becomes
            // 1700000123; a channel with no last message reports 0.
            result.putOpt("lastMessageTs", channel.getLastMessage() != null ? channel.getLastMessage().getCreatedAt() / 1000 : 0L);
            // Only the MUTED state maps to true; every other state maps to false.
            result.putOpt("isMuted", channel.getMyMutedState() == MutedState.MUTED);
            // putOpt ignores null, so a channel without data has no "data" key.
            result.putOpt("data", channel.getData());
        } catch (Exception ex) {}

        return result;
    }

    public static JSONArray parseMembers(List<Member> members) {
        JSONArray array = new JSONArray();

        for(Member member : members) {
            array.put(parseMember(member));
        }

        return array;
    }

    /**
     * An exception skips every put after it; role is written last, so if getRole() returned null
     * only role would be missing.
     */
    public static JSONObject parseMember(Member member) {
        JSONObject result = new JSONObject();

        try {
            result.putOpt("userId", member.getUserId());
            result.putOpt("nickname", member.getNickname());
            result.putOpt("connectionStatus", parseConnectionStatus(member.getConnectionStatus()));
            result.putOpt("lastSeenAt", member.getLastSeenAt() / 1000);
            result.putOpt("metaData", parseUserMetaData(member));
            result.putOpt("role", member.getRole().toString());
        } catch (Exception ex) {}

        return result;
    }

    public static String getMemberList(List<Member> members) {
        JSONObject result = new JSONObject();

        try {
            result.putOpt("members", parseMembers(members));
        } catch (Exception ex) {}

        return result.toString();
    }

    public static String getUserList(List<User> users) {
        JSONObject result = new JSONObject();
        JSONArray array = new JSONArray();

        try {
            for (User user: users) {
                array.put(parseUser(user));
            }

            result.putOpt("users", array);
        } catch (Exception ex) {}

        return result.toString();
    }

    /**
     * Ids are copied in order into {"uids":[...]}, with duplicates kept.
     */
    public static String getUidsList(final String[] uids) {
        JSONObject result = new JSONObject();
        JSONArray array = new JSONArray();

        try {
            for (String uid : uids) {
                array.put(uid);
            }

            result.putOpt("uids", array);
        } catch (Exception ex) {}

        return result.toString();
    }

    /**
     * A null user is treated as the administrator and gets fixed values, so the result carries the
     * same keys as a real user.
     */
    public static JSONObject parseUser(User user) {
        JSONObject result = new JSONObject();
        try {
            if (user != null) {
                result.put("userId", user.getUserId());
                result.put("nickname", user.getNickname());
                result.put("connectionStatus", parseConnectionStatus(user.getConnectionStatus()));
                result.putOpt("lastSeenAt", user.getLastSeenAt() / 1000);
                result.put("metaData", parseUserMetaData(user));
            }
            else { // administrator
                result.put("userId", "admin");
                result.put("nickname", "Administration");
                result.put("connectionStatus", "online");
                result.putOpt("lastSeenAt", 0);
                result.put("metaData", parseUserMetaData(null));
            }
        } catch (Exception ex) {}
        return result;
    }

    public static JSONObject parseUserMetaData(User aUser) {
        // A null user and a missing metadata entry both end up as empty strings, so consumers
        // always find both keys.
        String userMemberInfo = aUser != null ? aUser.getMetaData("memberInfo") : null;
        String userTitles = aUser != null ? aUser.getMetaData("titles") : null;

        JSONObject result = new JSONObject();
        try {
            result.put("memberInfo", userMemberInfo == null ? "" : userMemberInfo);
            result.put("titles", userTitles == null ? "" : userTitles);
        } catch (Exception ex) {}
        return result;
    }

    public static String parseConnectionStatus(User.ConnectionStatus status) {
        switch (status) {
            case ONLINE:
                return "online";

            case OFFLINE:
                return "offline";

            // Any status other than ONLINE or OFFLINE, including a new enum value, gets this
            // fallback text.
            default:
                return "non_available";
        }
    }

    /**
     * If anything in the loop throws, the "messages" key is never added and the result is just {}.
     */
    public static String parseMessages(List<BaseMessage> messages) {
        JSONObject result = new JSONObject();
        JSONArray array = new JSONArray();

        try {
            for (BaseMessage message: messages) {
                array.put(parseMessage(message));
            }
            result.putOpt("messages", array);
        } catch (Exception ex) {}

        return result.toString();
    }

    public static JSONObject parseMessage(BaseMessage message) {
        // Admin messages are tagged "admin" whatever their custom type; all others report their
        // custom type.
        String messageType = (message instanceof AdminMessage) ? "admin" : message.getCustomType();
        JSONObject result = new JSONObject();

        try {
            result.put("messageId", String.valueOf(message.getMessageId()));
            result.put("message", message.getMessage());
            result.put("messageTs", message.getCreatedAt() / 1000);
            result.put("messageType", messageType);
            result.put("channelUrl", message.getChannelUrl());
            result.put("sender", parseUser(message.getSender()));
            result.put("data", message.getData());
        } catch (Exception ex) {}

        return result;
    }

    /**
     * All three time values are divided by 1000 to convert milliseconds to whole seconds, e.g. a
     * remainingDuration of 90500 becomes 90.
     */
    public static JSONObject parseMuteInfo(boolean isMuted, String description, long startAt, long endAt, long remainingDuration) {
        JSONObject muteInfo = new JSONObject();

        try {
            muteInfo.put("isMuted", isMuted);
            muteInfo.put("description", description);
            muteInfo.put("startTs", startAt / 1000);
            muteInfo.put("endTs", endAt / 1000);
            muteInfo.put("remainingDuration", remainingDuration / 1000);
        } catch (Exception ex) {}

        return muteInfo;
    }
}
