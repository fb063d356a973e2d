/*
 * Converts Sendbird channel, member, user, message and mute data into org.json objects, and adds
 * or removes a "hidden" key inside message data strings. The list methods put an array under one
 * top-level key and return it as a string. Each array element comes from the matching
 * single-object parser, which in turn nests parseMembers, parseUser, parseUserMetaData and
 * parseConnectionStatus. The JSONObject builders catch and discard exceptions, so a failure
 * part-way returns an object holding only the fields written before it. Timestamps and durations
 * are divided by 1000 with integer division, so 1699 becomes 1.
 */
package org.norvanex.cpp.Chat;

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

    //<editor-fold desc="CHANNEL UTILS">

    public static String parseChannelList(List<GroupChannel> channelList){
        // The result is {"channels":[...]} with one entry per channel in list order, and an empty
        // list gives {"channels":[]}.
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        for (GroupChannel channel : channelList) {
            jsonArray.put(parseChannel(channel));
        }
        try{
            jsonObject.putOpt("channels", jsonArray);
        }
        catch (Exception e) {
        }
        return jsonObject.toString();
    }

    /**
     * "channelId" carries the channel URL, which is the key that GroupChannel.getChannel in
     * ChatListener uses to look a channel up. In org.json, put with a null value removes the key
     * and putOpt skips nulls, so a channel with no name, custom type or data simply lacks those
     * keys.
     */
    public static JSONObject parseChannel(GroupChannel channel) {
        JSONObject jsonChannel = new JSONObject();
        try {
            jsonChannel.put("channelId", channel.getUrl());
            jsonChannel.put("channelName", channel.getName());
            jsonChannel.put("channelType", channel.getCustomType());
            jsonChannel.putOpt("members", parseMembers(channel.getMembers()));    // memberList
            jsonChannel.put("memberCount", channel.getMemberCount());       // memberCount
            jsonChannel.put("unreadMessageCount", channel.getUnreadMessageCount());
            // With no last message the timestamp is 0 rather than absent: a createdAt of 1700
            // gives 1, and no message gives 0.
            long lastMessageTs = channel.getLastMessage() != null ? channel.getLastMessage().getCreatedAt()/1000L : 0L;
            jsonChannel.putOpt("lastMessageTs", lastMessageTs);
            // Only MUTED counts as true, and every other muted state becomes false.
            jsonChannel.putOpt("isMuted", channel.getMyMutedState() == MutedState.MUTED);
            jsonChannel.putOpt("myRole", channel.getMyRole().toString());
            jsonChannel.putOpt("data", channel.getData());
            // A channel without a creator gets an empty string here rather than a missing key.
            jsonChannel.putOpt("creatorUserId", channel.getCreator() != null ? channel.getCreator().getUserId():"");
        }
        catch (Exception e) {
        }

        return jsonChannel;
    }
    //</editor-fold>

    //<editor-fold desc="MEMBER UTILS">

    public static JSONArray parseMembers(List<Member> members) {
        JSONArray jsonMembers = new JSONArray();
        for (Member member : members) {
            jsonMembers.put(parseMember(member));
        }
        return jsonMembers;
    }

    /**
     * Member is a User, so parseUserMetaData takes it directly. The fields are the same as in
     * parseUser plus "role".
     */
    public static JSONObject parseMember(Member member) {
        JSONObject jsonMember = new JSONObject();
        try {
            jsonMember.putOpt("userId", member.getUserId());
            jsonMember.putOpt("nickname", member.getNickname());
            jsonMember.putOpt("connectionStatus", parseConnectionStatus(member.getConnectionStatus()));
            jsonMember.putOpt("lastSeenAt", member.getLastSeenAt()/1000L);
            jsonMember.putOpt("metaData", parseUserMetaData(member));
            jsonMember.putOpt("role", member.getRole().toString());
        }
        catch (Exception e) {
        }

        return jsonMember;
    }

    /**
     * Returns {"members":[...]} as a string.
     */
    public static String getMemberList(List<Member> members) {
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.putOpt("members", parseMembers(members));
        }
        catch (Exception e) {
        }
        return jsObj.toString();
    }

    //</editor-fold>

    //<editor-fold desc="USER UTILS">

    public static String getUserList(List<User> users) {
        JSONObject jsObj = new JSONObject();
        JSONArray jsUsers = new JSONArray();

        try {
            for (User user : users) {
                jsUsers.put(parseUser(user));
            }
            jsObj.putOpt("users", jsUsers);
        }
        catch (Exception e) {
        }

        return jsObj.toString();
    }

    /**
     * Copies the ids unchanged into {"uids":[...]} without looking anything up.
     */
    public static String getUidsList(String[] uids) {
        JSONObject jsObj = new JSONObject();
        JSONArray jsUids = new JSONArray();

        try {
            for (String uid : uids) {
                jsUids.put(uid);
            }
            jsObj.putOpt("uids", jsUids);
        }
        catch (Exception e) {
        }

        return jsObj.toString();
    }

    /**
     * A null user gives a fixed placeholder: userId "admin", status "online", lastSeenAt 0 and
     * empty metadata strings. parseMessage passes the sender through here, so a message with no
     * sender shows this placeholder.
     */
    public static JSONObject parseUser(User user) {
        JSONObject jsonObject = new JSONObject();

        try {
            if(user != null) {
                jsonObject.put("userId", user.getUserId());
                jsonObject.put("nickname", user.getNickname());
                jsonObject.put("connectionStatus", parseConnectionStatus(user.getConnectionStatus()));
                jsonObject.putOpt("lastSeenAt", user.getLastSeenAt()/1000L);
                jsonObject.put("metaData", parseUserMetaData(user));
            }
            else {
                jsonObject.put("userId", "admin");
                jsonObject.put("nickname", "Administration");
                jsonObject.put("connectionStatus", "online");
                jsonObject.putOpt("lastSeenAt", 0);
                jsonObject.put("metaData", parseUserMetaData(null));
            }
        }
        catch (Exception e) {
        }

        return jsonObject;
    }

    /**
     * Reads only the "memberInfo" and "titles" metadata keys and passes their raw strings through
     * unparsed. A missing key or a null user gives "", so both keys are written.
     */
    public static JSONObject parseUserMetaData(User user) {
        String memberInfoRaw = user != null ? user.getMetaData("memberInfo") : null;
        String titles = user != null ? user.getMetaData("titles") : null;

        JSONObject result = new JSONObject();
        try {
            result.put("memberInfo", memberInfoRaw == null ? "" : memberInfoRaw);
            result.put("titles", titles == null ? "" : titles);
        }
        catch (Exception e) {
        }

        return result;
    }

    /**
     * Any status other than ONLINE or OFFLINE maps to "non_available".
     */
    public static String parseConnectionStatus(User.ConnectionStatus connectionStatus) {
        switch (connectionStatus) {
            case ONLINE: return "online";
            case OFFLINE: return "offline";
        }
        return "non_available";
    }

    //</editor-fold>

    //<editor-fold desc="MESSAGE UTILS">

    public static String parseMessages(List<BaseMessage> messages) {
        JSONObject jsObj = new JSONObject();
        JSONArray jsMessages = new JSONArray();

        try {
            for (BaseMessage msg : messages) {
                jsMessages.put(parseMessage(msg));
            }
            jsObj.putOpt("messages", jsMessages);
        }
        catch (Exception e) {
        }
        return jsObj.toString();
    }

    public static JSONObject parseMessage(BaseMessage message) {
        // return "admin" when admin message
        String messageCustomType = message.getCustomType();
        // Only admin messages with a null or empty custom type are relabelled. A custom type set
        // on any message, admin or not, is kept.
        if (message instanceof AdminMessage && (messageCustomType == null || messageCustomType.isEmpty())) {
            messageCustomType = "admin";
        }

        JSONObject jsObj = new JSONObject();
        try {
            // The id is written as a decimal string, so 123456789 becomes "123456789".
            jsObj.put("messageId", String.valueOf(message.getMessageId()));
            jsObj.put("message", message.getMessage());
            jsObj.put("messageTs", message.getCreatedAt()/1000L);
            jsObj.put("messageType", messageCustomType);
            jsObj.put("channelId", message.getChannelUrl());
            jsObj.put("sender", parseUser(message.getSender()));
            // A null data value removes the key, as put does for nulls.
            jsObj.put("data", message.getData());
        }
        catch (Exception e) {
        }

        return jsObj;
    }

    //</editor-fold>

    //<editor-fold desc="MUTE UTILS">

    public static JSONObject parseMuteInfo(boolean isMuted, String description, long startAt, long endAt, long remainingDuration) {
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("isMuted", isMuted);
            jsObj.put("description", description);
            jsObj.put("startTs", startAt/1000L);
            jsObj.put("endTs", endAt/1000L);
            jsObj.put("remainingDuration", remainingDuration/1000L);
        }
        catch (Exception e) {
        }
        return jsObj;
    }
    //</editor-fold>

    //<editor-fold desc="OTHER">

    public static String addHiddenFlag(String customData) {
        try {
            JSONObject rawObj = customData.isEmpty() ? new JSONObject() : new JSONObject(customData);
            rawObj.put("hidden", true);
            customData = rawObj.toString();
        }
        catch (Exception e) {
        }
        return customData;
    }

    /**
     * Does the reverse of addHiddenFlag: an object with a and hidden gives {"a":1}. An empty input
     * gives "{}" rather than "", a missing key changes nothing, and input that cannot be parsed
     * comes back unchanged.
     */
    public static String removeHiddenFlag(String customData) {
        try {
            JSONObject rawObj = customData.isEmpty() ? new JSONObject() : new JSONObject(customData);
            rawObj.remove("hidden");
            customData = rawObj.toString();
        }
        catch (Exception e) {
        }
        return customData;
    }
    //</editor-fold>

}
