// Stands in for the Sendbird chat server, which can't be had here: holds users, group channels, members,
// messages, operators, mutes, bans, blocks and reports in memory. The SDK stand-ins send it the connected user's
// requests; it answers them and tells the connected user's handlers what changed, all on the main looper.
// A test acts as another user through the public methods that take an acting user id, and reads state through
// channel(), messages(), members(), blockedUsers() and reports(); reset() empties it.
package com.sendbird.android.channel;

import android.os.Handler;
import android.os.Looper;

import com.sendbird.android.SendbirdChat;
import com.sendbird.android.exception.SendbirdException;
import com.sendbird.android.handler.CompletionHandler;
import com.sendbird.android.handler.ConnectionHandler;
import com.sendbird.android.handler.GroupChannelHandler;
import com.sendbird.android.handler.UserEventHandler;
import com.sendbird.android.message.AdminMessage;
import com.sendbird.android.message.BaseMessage;
import com.sendbird.android.message.UserMessage;
import com.sendbird.android.params.GroupChannelCreateParams;
import com.sendbird.android.params.GroupChannelListQueryParams;
import com.sendbird.android.params.GroupChannelUpdateParams;
import com.sendbird.android.params.MemberListQueryParams;
import com.sendbird.android.params.PublicGroupChannelListQueryParams;
import com.sendbird.android.params.UserMessageCreateParams;
import com.sendbird.android.params.UserMessageUpdateParams;
import com.sendbird.android.user.Member;
import com.sendbird.android.user.RestrictedUser;
import com.sendbird.android.user.User;
import com.sendbird.android.user.query.MemberListQuery;
import com.sendbird.android.user.query.MutedMemberFilter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class ChatServer {
    public static final int ERR_INVALID_PARAMETER = 400100;
    public static final int ERR_NOT_AUTHORIZED = 400108;
    public static final int ERR_NOT_FOUND = 400201;
    public static final int ERR_NOT_INITIALIZED = 800100;
    public static final int ERR_CONNECTION_REQUIRED = 800101;
    public static final int ERR_NOT_MEMBER = 900020;
    public static final int ERR_MUTED = 900041;
    public static final int ERR_BANNED = 900050;

    /** Registered through SendbirdChat; they hear the connected user's events. */
    public static final Map<String, ConnectionHandler> connectionHandlers = new LinkedHashMap<>();
    public static final Map<String, GroupChannelHandler> channelHandlers = new LinkedHashMap<>();
    public static final Map<String, UserEventHandler> userEventHandlers = new LinkedHashMap<>();

    private static final Map<String, User> users = new HashMap<>();
    private static final Map<String, Long> lastSeen = new HashMap<>();
    private static final Map<String, GroupChannel> channels = new LinkedHashMap<>();
    private static final Map<String, Set<String>> blocked = new HashMap<>();
    private static final List<Report> reports = new ArrayList<>();
    private static long clock;
    private static long lastMessageId;
    private static int channelCount;
    private static int failNextCode;

    public interface Call<T> {
        T run() throws SendbirdException;
    }

    public interface Action {
        void run() throws SendbirdException;
    }

    public static final class Report {
        public final String reporterId;
        public final String channelUrl;
        public final long messageId;
        public final ReportCategory category;
        public final String description;

        Report(String reporterId, String channelUrl, long messageId, ReportCategory category, String description) {
            this.reporterId = reporterId;
            this.channelUrl = channelUrl;
            this.messageId = messageId;
            this.category = category;
            this.description = description;
        }
    }

    /** A mute or ban; endAt -1 means it has no end. */
    static final class Restriction {
        final String description;
        final long startAt;
        final long endAt;

        Restriction(String description, long startAt, int seconds) {
            this.description = description == null ? "" : description;
            this.startAt = startAt;
            this.endAt = seconds > 0 ? startAt + seconds * 1000L : -1;
        }
    }

    private ChatServer() {
    }

    // Test-facing: state.

    /** Forgets every user, channel, block, report and handler, and disconnects the client. */
    public static void reset() {
        SendbirdChat.disconnect(null);
        connectionHandlers.clear();
        channelHandlers.clear();
        userEventHandlers.clear();
        users.clear();
        lastSeen.clear();
        channels.clear();
        blocked.clear();
        reports.clear();
        failNextCode = 0;
    }

    /** The next request, whoever makes it, fails with this code. */
    public static void failNextRequest(int code) {
        failNextCode = code;
    }

    public static User addUser(String userId, String nickname, Map<String, String> metaData) {
        User user = new User(userId, nickname == null ? "" : nickname, new HashMap<>(metaData == null ? Map.of() : metaData));
        users.put(userId, user);
        return user;
    }

    public static GroupChannel channel(String channelUrl) {
        return channels.get(channelUrl);
    }

    public static List<Report> reports() {
        return new ArrayList<>(reports);
    }

    // Plumbing for the SDK stand-ins: every answer and event is posted to the main looper.

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static <T> void answer(Call<T> call, BiConsumer<T, SendbirdException> deliver) {
        T result = null;
        SendbirdException error = null;
        try {
            if (failNextCode != 0) {
                int code = failNextCode;
                failNextCode = 0;
                throw new SendbirdException("Request failed.", code);
            }
            result = call.run();
        } catch (SendbirdException e) {
            error = e;
        }
        T answered = result;
        SendbirdException failed = error;
        post(() -> deliver.accept(answered, failed));
    }

    public static void complete(Action action, CompletionHandler handler) {
        answer(() -> {
            action.run();
            return null;
        }, (result, e) -> {
            if (handler != null) handler.onResult(e);
        });
    }

    /** The connected user's id. */
    public static String me() throws SendbirdException {
        String userId = current();
        if (userId == null) throw new SendbirdException("Connection is required.", ERR_CONNECTION_REQUIRED);
        return userId;
    }

    static String current() {
        User user = SendbirdChat.getCurrentUser();
        return user != null ? user.getUserId() : null;
    }

    /** Finds or makes the user, and marks them seen now: a user was last seen at their last request. */
    public static User user(String userId) throws SendbirdException {
        User user = account(userId);
        lastSeen.put(userId, now());
        return user;
    }

    public static long lastSeenAt(String userId) {
        return lastSeen.getOrDefault(userId, 0L);
    }

    public static <T> List<T> page(List<T> all, int offset, int limit) {
        return new ArrayList<>(all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size())));
    }

    static User account(String userId) throws SendbirdException {
        if (userId == null || userId.isEmpty()) throw new SendbirdException("Invalid user id.", ERR_INVALID_PARAMETER);
        return known(userId);
    }

    static User known(String userId) {
        return users.computeIfAbsent(userId, id -> new User(id, "", new HashMap<>()));
    }

    static GroupChannel find(String channelUrl) throws SendbirdException {
        GroupChannel channel = channels.get(channelUrl);
        if (channel == null) throw new SendbirdException("Channel not found: " + channelUrl, ERR_NOT_FOUND);
        return channel;
    }

    static Restriction active(Map<String, Restriction> restrictions, String userId) {
        Restriction restriction = restrictions.get(userId);
        if (restriction != null && restriction.endAt >= 0 && restriction.endAt <= System.currentTimeMillis()) {
            restrictions.remove(userId);
            return null;
        }
        return restriction;
    }

    private static long now() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    private static GroupChannel asMember(String actorId, String channelUrl) throws SendbirdException {
        GroupChannel channel = find(channelUrl);
        user(actorId);
        if (!channel.memberIds.contains(actorId)) throw new SendbirdException("Not a member of " + channelUrl, ERR_NOT_MEMBER);
        return channel;
    }

    private static GroupChannel asOperator(String actorId, String channelUrl) throws SendbirdException {
        GroupChannel channel = asMember(actorId, channelUrl);
        if (!channel.operatorIds.contains(actorId)) throw new SendbirdException("Not an operator of " + channelUrl, ERR_NOT_AUTHORIZED);
        return channel;
    }

    /** Operators manage a channel that has them; any member manages one that has none. */
    private static GroupChannel asManager(String actorId, String channelUrl) throws SendbirdException {
        GroupChannel channel = find(channelUrl);
        return channel.operatorIds.isEmpty() ? asMember(actorId, channelUrl) : asOperator(actorId, channelUrl);
    }

    private static long lastMessageId(GroupChannel channel) {
        BaseMessage last = channel.getLastMessage();
        return last != null ? last.getMessageId() : 0;
    }

    private static boolean heard(GroupChannel channel) {
        return channel.memberIds.contains(current());
    }

    private static void tell(boolean heard, Consumer<GroupChannelHandler> event) {
        if (!heard) return;
        post(() -> {
            for (GroupChannelHandler handler : new ArrayList<>(channelHandlers.values())) event.accept(handler);
        });
    }

    private static void tellUnreadCount() {
        String userId = current();
        int total = 0;
        Map<String, Integer> byCustomType = new HashMap<>();
        for (GroupChannel channel : channels.values()) {
            if (!channel.memberIds.contains(userId)) continue;
            total += channel.getUnreadMessageCount();
            byCustomType.merge(channel.customType, channel.getUnreadMessageCount(), Integer::sum);
        }
        int totalCount = total;
        post(() -> {
            for (UserEventHandler handler : new ArrayList<>(userEventHandlers.values())) {
                handler.onTotalUnreadMessageCountChanged(totalCount, byCustomType);
            }
        });
    }

    private static String orEmpty(String text) {
        return text == null ? "" : text;
    }

    // Requests, made as the acting user.

    /** A distinct private channel with the same members is answered instead of a new one. */
    public static GroupChannel createChannel(String actorId, GroupChannelCreateParams params) throws SendbirdException {
        Set<String> memberIds = new LinkedHashSet<>();
        memberIds.add(user(actorId).getUserId());
        if (params.getUserIds() != null) memberIds.addAll(params.getUserIds());
        if (params.getOperatorUserIds() != null) memberIds.addAll(params.getOperatorUserIds());
        boolean distinct = params.isDistinct() && !params.isPublic();
        for (GroupChannel channel : channels.values()) {
            if (distinct && channel.isDistinct && channel.memberIds.equals(memberIds)) return channel;
        }
        GroupChannel channel = new GroupChannel("sendbird_group_channel_" + ++channelCount, orEmpty(params.getName()),
                orEmpty(params.getCustomType()), params.isPublic(), distinct, now(), account(actorId));
        for (String userId : memberIds) {
            account(userId);
            channel.memberIds.add(userId);
        }
        if (params.getOperatorUserIds() != null) channel.operatorIds.addAll(params.getOperatorUserIds());
        channels.put(channel.getUrl(), channel);
        return channel;
    }

    /** Public channels only; the others take members by invitation. */
    public static void join(String actorId, String channelUrl) throws SendbirdException {
        GroupChannel channel = find(channelUrl);
        User user = user(actorId);
        if (!channel.isPublic) throw new SendbirdException("Only public channels can be joined.", ERR_NOT_AUTHORIZED);
        if (active(channel.banned, actorId) != null) throw new SendbirdException("Banned from " + channelUrl, ERR_BANNED);
        channel.hiddenFor.remove(actorId);
        if (!channel.memberIds.add(actorId)) return;
        channel.readUpTo.put(actorId, lastMessageId(channel));
        tell(heard(channel), handler -> handler.onUserJoined(channel, user));
    }

    public static void leave(String actorId, String channelUrl) throws SendbirdException {
        GroupChannel channel = asMember(actorId, channelUrl);
        boolean heard = heard(channel);
        channel.memberIds.remove(actorId);
        channel.operatorIds.remove(actorId);
        channel.hiddenFor.remove(actorId);
        User user = account(actorId);
        tell(heard, handler -> handler.onUserLeft(channel, user));
    }

    /** Invitees join at once. */
    public static void invite(String actorId, String channelUrl, List<String> userIds) throws SendbirdException {
        GroupChannel channel = asMember(actorId, channelUrl);
        for (String userId : userIds) {
            if (active(channel.banned, userId) != null) throw new SendbirdException(userId + " is banned from " + channelUrl, ERR_BANNED);
        }
        List<User> invitees = new ArrayList<>();
        for (String userId : userIds) {
            User invitee = account(userId);
            if (!channel.memberIds.add(userId)) continue;
            channel.readUpTo.put(userId, lastMessageId(channel));
            invitees.add(invitee);
        }
        User inviter = account(actorId);
        tell(heard(channel) && !invitees.isEmpty(), handler -> handler.onUserReceivedInvitation(channel, inviter, invitees));
        for (User invitee : invitees) tell(heard(channel), handler -> handler.onUserJoined(channel, invitee));
    }

    /** Hidden from the acting user's channel list; allowAutoUnhide shows it again on a new message. */
    public static void hide(String actorId, String channelUrl, boolean hidePreviousMessages, boolean allowAutoUnhide) throws SendbirdException {
        GroupChannel channel = asMember(actorId, channelUrl);
        channel.hiddenFor.put(actorId, allowAutoUnhide);
        if (hidePreviousMessages) {
            channel.visibleAfter.put(actorId, lastMessageId(channel));
            channel.readUpTo.put(actorId, lastMessageId(channel));
        }
        tell(actorId.equals(current()), handler -> handler.onChannelHidden(channel));
    }

    public static GroupChannel update(String actorId, String channelUrl, GroupChannelUpdateParams params) throws SendbirdException {
        GroupChannel channel = asManager(actorId, channelUrl);
        // Only the name is taken from params here; Sendbird's channel update also applies cover,
        // custom type and data.
        if (params.getName() != null) channel.name = params.getName();
        tell(heard(channel), handler -> handler.onChannelChanged(channel));
        return channel;
    }

    public static void delete(String actorId, String channelUrl) throws SendbirdException {
        GroupChannel channel = asManager(actorId, channelUrl);
        boolean heard = heard(channel);
        channels.remove(channelUrl);
        tell(heard, handler -> handler.onChannelDeleted(channelUrl, ChannelType.GROUP));
    }

    public static void markAsRead(String actorId, String channelUrl) throws SendbirdException {
        GroupChannel channel = asMember(actorId, channelUrl);
        channel.readUpTo.put(actorId, lastMessageId(channel));
        if (actorId.equals(current())) tellUnreadCount();
    }

    public static void addOperators(String actorId, String channelUrl, List<String> userIds) throws SendbirdException {
        GroupChannel channel = asOperator(actorId, channelUrl);
        if (!channel.memberIds.containsAll(userIds)) throw new SendbirdException("Operators must be members.", ERR_NOT_MEMBER);
        channel.operatorIds.addAll(userIds);
    }

    public static void removeOperators(String actorId, String channelUrl, List<String> userIds) throws SendbirdException {
        asOperator(actorId, channelUrl).operatorIds.removeAll(userIds);
    }

    /** seconds 0 or less: no end. */
    public static void mute(String actorId, String channelUrl, String userId, String description, int seconds) throws SendbirdException {
        GroupChannel channel = asOperator(actorId, channelUrl);
        if (!channel.memberIds.contains(userId)) throw new SendbirdException(userId + " is not a member.", ERR_NOT_MEMBER);
        channel.muted.put(userId, new Restriction(description, now(), seconds));
        RestrictedUser user = new RestrictedUser(account(userId));
        tell(heard(channel), handler -> handler.onUserMuted(channel, user));
    }

    public static void unmute(String actorId, String channelUrl, String userId) throws SendbirdException {
        GroupChannel channel = asOperator(actorId, channelUrl);
        User user = account(userId);
        if (channel.muted.remove(userId) != null) tell(heard(channel), handler -> handler.onUserUnmuted(channel, user));
    }

    /** The banned user leaves the channel and can't join or be invited while the ban lasts. */
    public static void ban(String actorId, String channelUrl, String userId, String description, int seconds) throws SendbirdException {
        GroupChannel channel = asOperator(actorId, channelUrl);
        RestrictedUser user = new RestrictedUser(account(userId));
        boolean heard = heard(channel);
        channel.banned.put(userId, new Restriction(description, now(), seconds));
        channel.memberIds.remove(userId);
        channel.operatorIds.remove(userId);
        tell(heard, handler -> handler.onUserBanned(channel, user));
    }

    public static void unban(String actorId, String channelUrl, String userId) throws SendbirdException {
        GroupChannel channel = asOperator(actorId, channelUrl);
        User user = account(userId);
        if (channel.banned.remove(userId) != null) tell(heard(channel), handler -> handler.onUserUnbanned(channel, user));
    }

    static Restriction myMute(String actorId, String channelUrl) throws SendbirdException {
        return active(asMember(actorId, channelUrl).muted, actorId);
    }

    public static UserMessage sendUserMessage(String actorId, String channelUrl, UserMessageCreateParams params) throws SendbirdException {
        GroupChannel channel = asMember(actorId, channelUrl);
        if (active(channel.muted, actorId) != null) throw new SendbirdException("Muted in " + channelUrl, ERR_MUTED);
        UserMessage message = new UserMessage(++lastMessageId, channelUrl, account(actorId), orEmpty(params.getMessage()),
                orEmpty(params.getCustomType()), orEmpty(params.getData()), now());
        add(channel, actorId, message, params.getMentionedUserIds());
        return message;
    }

    public static AdminMessage sendAdminMessage(String channelUrl, String text) throws SendbirdException {
        GroupChannel channel = find(channelUrl);
        AdminMessage message = new AdminMessage(++lastMessageId, channelUrl, text, "", "", now());
        add(channel, null, message, null);
        return message;
    }

    /** Sending reads the channel up to the new message; the connected user hears others' messages unless blocked. */
    private static void add(GroupChannel channel, String senderId, BaseMessage message, List<String> mentionedUserIds) {
        channel.messages.add(message);
        if (senderId != null) channel.readUpTo.put(senderId, message.getMessageId());
        channel.hiddenFor.values().removeIf(allowAutoUnhide -> allowAutoUnhide);
        String userId = current();
        if (!heard(channel) || userId.equals(senderId) || senderId != null && blocked.getOrDefault(userId, Set.of()).contains(senderId)) return;
        tell(true, handler -> handler.onMessageReceived(channel, message));
        if (mentionedUserIds != null && mentionedUserIds.contains(userId)) tell(true, handler -> handler.onMentionReceived(channel, message));
        tellUnreadCount();
    }

    /** Only the sender updates a message; a null field in params is kept. */
    public static UserMessage updateUserMessage(String actorId, String channelUrl, long messageId, UserMessageUpdateParams params) throws SendbirdException {
        GroupChannel channel = asMember(actorId, channelUrl);
        BaseMessage old = message(actorId, channelUrl, messageId);
        if (old == null) throw new SendbirdException("Message not found: " + messageId, ERR_NOT_FOUND);
        if (!(old instanceof UserMessage) || !old.getSender().getUserId().equals(actorId)) {
            throw new SendbirdException("Only the sender updates a message.", ERR_NOT_AUTHORIZED);
        }
        // Only data is taken from params here; Sendbird's message update also changes the message
        // text and custom type.
        UserMessage message = new UserMessage(messageId, channelUrl, old.getSender(),
                old.getMessage(), old.getCustomType(),
                params.getData() != null ? params.getData() : old.getData(), old.getCreatedAt());
        channel.messages.set(channel.messages.indexOf(old), message);
        tell(heard(channel) && !actorId.equals(current()), handler -> handler.onMessageUpdated(channel, message));
        return message;
    }

    /** The sender or an operator deletes a message. */
    public static void deleteMessage(String actorId, String channelUrl, long messageId) throws SendbirdException {
        GroupChannel channel = asMember(actorId, channelUrl);
        BaseMessage message = message(actorId, channelUrl, messageId);
        if (message == null) throw new SendbirdException("Message not found: " + messageId, ERR_NOT_FOUND);
        boolean sender = message.getSender() != null && message.getSender().getUserId().equals(actorId);
        if (!sender && !channel.operatorIds.contains(actorId)) throw new SendbirdException("Not allowed to delete.", ERR_NOT_AUTHORIZED);
        channel.messages.remove(message);
        tell(heard(channel) && !actorId.equals(current()), handler -> handler.onMessageDeleted(channel, messageId));
    }

    public static void report(String actorId, String channelUrl, long messageId, ReportCategory category, String description) throws SendbirdException {
        if (message(actorId, channelUrl, messageId) == null) throw new SendbirdException("Message not found: " + messageId, ERR_NOT_FOUND);
        reports.add(new Report(actorId, channelUrl, messageId, category, description));
    }

    public static User block(String actorId, String userId) throws SendbirdException {
        user(actorId);
        User user = account(userId);
        blocked.computeIfAbsent(actorId, id -> new LinkedHashSet<>()).add(userId);
        return user;
    }

    public static void unblock(String actorId, String userId) throws SendbirdException {
        user(actorId);
        account(userId);
        blocked.getOrDefault(actorId, new LinkedHashSet<>()).remove(userId);
    }

    // Reads, as the SDK's queries see them.

    /** The user's channels they have not hidden, by custom type, latest activity first. */
    public static List<GroupChannel> myChannels(String userId, GroupChannelListQueryParams params) {
        List<GroupChannel> list = new ArrayList<>();
        for (GroupChannel channel : channels.values()) {
            if (channel.memberIds.contains(userId) && !channel.hiddenFor.containsKey(userId)
                    && (params.getCustomTypesFilter() == null || params.getCustomTypesFilter().contains(channel.customType))
                    && (params.getIncludeEmpty() || !channel.messages.isEmpty())) {
                list.add(channel);
            }
        }
        list.sort(Comparator.comparingLong(GroupChannel::lastActivity).reversed());
        return list;
    }

    /** Public channels, joined or not, whose name contains the filter, oldest first. */
    public static List<GroupChannel> publicChannels(PublicGroupChannelListQueryParams params) {
        String nameFilter = params.getChannelNameContainsFilter();
        List<GroupChannel> list = new ArrayList<>();
        for (GroupChannel channel : channels.values()) {
            if (channel.isPublic && (nameFilter == null || channel.getName().contains(nameFilter))
                    && (params.getIncludeEmpty() || !channel.messages.isEmpty())) {
                list.add(channel);
            }
        }
        return list;
    }

    /** Members (or only the muted ones), by nickname then id; operators first when the order says so. */
    public static List<Member> members(String userId, String channelUrl, MemberListQueryParams params) throws SendbirdException {
        GroupChannel channel = asMember(userId, channelUrl);
        List<Member> list = new ArrayList<>();
        for (Member member : channel.getMembers()) {
            if (params.getMutedMemberFilter() == MutedMemberFilter.ALL || active(channel.muted, member.getUserId()) != null) list.add(member);
        }
        Comparator<Member> order = Comparator.comparing((Member member) -> member.getNickname().toLowerCase()).thenComparing(Member::getUserId);
        if (params.getOrder() == MemberListQuery.Order.OPERATOR_THEN_MEMBER_ALPHABETICAL) {
            order = Comparator.comparing((Member member) -> member.getRole() != Role.OPERATOR).thenComparing(order);
        }
        list.sort(order);
        return list;
    }

    /** The channel's messages the user may see, oldest first. */
    public static List<BaseMessage> messages(String userId, String channelUrl) throws SendbirdException {
        GroupChannel channel = asMember(userId, channelUrl);
        long after = channel.visibleAfter.getOrDefault(userId, 0L);
        List<BaseMessage> list = new ArrayList<>();
        for (BaseMessage message : channel.messages) {
            if (message.getMessageId() > after) list.add(message);
        }
        return list;
    }

    /** The message, or null when the channel holds none with that id. */
    public static BaseMessage message(String userId, String channelUrl, long messageId) throws SendbirdException {
        for (BaseMessage message : messages(userId, channelUrl)) {
            if (message.getMessageId() == messageId) return message;
        }
        return null;
    }

    public static List<User> blockedUsers(String userId) throws SendbirdException {
        List<User> list = new ArrayList<>();
        for (String blockedId : blocked.getOrDefault(userId, Set.of())) list.add(account(blockedId));
        return list;
    }
}
