// Stands in for the Sendbird chat SDK's GroupChannel: one group channel of the in-memory ChatServer, always
// current, seen by the connected user; its requests go to ChatServer as that user.
package com.sendbird.android.channel;

import com.sendbird.android.channel.query.GroupChannelListQuery;
import com.sendbird.android.channel.query.PublicGroupChannelListQuery;
import com.sendbird.android.handler.CompletionHandler;
import com.sendbird.android.handler.GroupChannelCallbackHandler;
import com.sendbird.android.handler.MyMutedInfoHandler;
import com.sendbird.android.handler.UserMessageHandler;
import com.sendbird.android.message.BaseMessage;
import com.sendbird.android.message.query.PreviousMessageListQuery;
import com.sendbird.android.params.GroupChannelCreateParams;
import com.sendbird.android.params.GroupChannelListQueryParams;
import com.sendbird.android.params.GroupChannelUpdateParams;
import com.sendbird.android.params.MemberListQueryParams;
import com.sendbird.android.params.PreviousMessageListQueryParams;
import com.sendbird.android.params.PublicGroupChannelListQueryParams;
import com.sendbird.android.params.UserMessageCreateParams;
import com.sendbird.android.params.UserMessageUpdateParams;
import com.sendbird.android.user.Member;
import com.sendbird.android.user.MutedState;
import com.sendbird.android.user.User;
import com.sendbird.android.user.query.MemberListQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Getters read this object's own sets, maps and message list as they stand, using
 * ChatServer.current() for the connected user, rather than a cached snapshot as the SDK's channel
 * keeps. Requests go through ChatServer.answer or ChatServer.complete, with ChatServer.me() as the
 * acting user.
 */
public class GroupChannel extends BaseChannel {
    final String customType;
    final boolean isPublic;
    final boolean isDistinct;
    final long createdAt;
    final User creator;
    final Set<String> memberIds = new LinkedHashSet<>();
    final Set<String> operatorIds = new LinkedHashSet<>();
    final Map<String, ChatServer.Restriction> muted = new HashMap<>();
    final Map<String, ChatServer.Restriction> banned = new HashMap<>();
    /** Who hid the channel, and whether a new message shows it to them again. */
    final Map<String, Boolean> hiddenFor = new HashMap<>();
    final Map<String, Long> readUpTo = new HashMap<>();
    final Map<String, Long> visibleAfter = new HashMap<>();
    final List<BaseMessage> messages = new ArrayList<>();

    GroupChannel(String url, String name, String customType, boolean isPublic, boolean isDistinct, long createdAt, User creator) {
        super(url, name);
        this.customType = customType;
        this.isPublic = isPublic;
        this.isDistinct = isDistinct;
        this.createdAt = createdAt;
        this.creator = creator;
    }

    public static GroupChannelListQuery createMyGroupChannelListQuery(GroupChannelListQueryParams params) {
        return new GroupChannelListQuery(params);
    }

    public static PublicGroupChannelListQuery createPublicGroupChannelListQuery(PublicGroupChannelListQueryParams params) {
        return new PublicGroupChannelListQuery(params);
    }

    public static void createChannel(GroupChannelCreateParams params, GroupChannelCallbackHandler handler) {
        ChatServer.answer(() -> ChatServer.createChannel(ChatServer.me(), params), handler::onResult);
    }

    public static void getChannel(String channelUrl, GroupChannelCallbackHandler handler) {
        ChatServer.answer(() -> {
            ChatServer.me();
            return ChatServer.find(channelUrl);
        }, handler::onResult);
    }

    public String getCustomType() {
        return customType;
    }

    /** No call here sets channel data, so every channel has the server's default, an empty string. */
    public String getData() {
        return "";
    }

    public List<Member> getMembers() {
        List<Member> members = new ArrayList<>();
        for (String userId : memberIds) {
            members.add(new Member(ChatServer.known(userId), operatorIds.contains(userId) ? Role.OPERATOR : Role.NONE));
        }
        return members;
    }

    public int getMemberCount() {
        return memberIds.size();
    }

    /** Messages after the connected user's last read one. */
    public int getUnreadMessageCount() {
        String userId = ChatServer.current();
        if (userId == null || !memberIds.contains(userId)) return 0;
        long readUpToId = readUpTo.getOrDefault(userId, 0L);
        int count = 0;
        for (BaseMessage message : messages) {
            if (message.getMessageId() > readUpToId) count++;
        }
        return count;
    }

    public BaseMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public MutedState getMyMutedState() {
        return ChatServer.active(muted, ChatServer.current()) != null ? MutedState.MUTED : MutedState.UNMUTED;
    }

    public Role getMyRole() {
        return operatorIds.contains(ChatServer.current()) ? Role.OPERATOR : Role.NONE;
    }

    public User getCreator() {
        return creator;
    }

    public ChannelType getChannelType() {
        return ChannelType.GROUP;
    }

    public void hide(CompletionHandler handler) {
        hide(false, true, handler);
    }

    public void hide(boolean hidePreviousMessages, boolean allowAutoUnhide, CompletionHandler handler) {
        ChatServer.complete(() -> ChatServer.hide(ChatServer.me(), getUrl(), hidePreviousMessages, allowAutoUnhide), handler);
    }

    public void updateChannel(GroupChannelUpdateParams params, GroupChannelCallbackHandler handler) {
        ChatServer.answer(() -> ChatServer.update(ChatServer.me(), getUrl(), params), handler::onResult);
    }

    /**
     * Only calls ChatServer.me() and looks the channel up again, reloading nothing, unlike the
     * SDK, which fetches the channel from the server and updates this object.
     */
    public void refresh(CompletionHandler handler) {
        ChatServer.complete(() -> {
            ChatServer.me();
            ChatServer.find(getUrl());
        }, handler);
    }

    public MemberListQuery createMemberListQuery(MemberListQueryParams params) {
        return new MemberListQuery(getUrl(), params);
    }

    public void join(CompletionHandler handler) {
        ChatServer.complete(() -> ChatServer.join(ChatServer.me(), getUrl()), handler);
    }

    public void invite(List<String> userIds, CompletionHandler handler) {
        ChatServer.complete(() -> ChatServer.invite(ChatServer.me(), getUrl(), userIds), handler);
    }

    public void leave(CompletionHandler handler) {
        ChatServer.complete(() -> ChatServer.leave(ChatServer.me(), getUrl()), handler);
    }

    public void delete(CompletionHandler handler) {
        ChatServer.complete(() -> ChatServer.delete(ChatServer.me(), getUrl()), handler);
    }

    public void markAsRead(CompletionHandler handler) {
        ChatServer.complete(() -> ChatServer.markAsRead(ChatServer.me(), getUrl()), handler);
    }

    public PreviousMessageListQuery createPreviousMessageListQuery(PreviousMessageListQueryParams params) {
        return new PreviousMessageListQuery(getUrl(), params);
    }

    public void sendUserMessage(UserMessageCreateParams params, UserMessageHandler handler) {
        ChatServer.answer(() -> ChatServer.sendUserMessage(ChatServer.me(), getUrl(), params), handler::onResult);
    }

    public void updateUserMessage(long messageId, UserMessageUpdateParams params, UserMessageHandler handler) {
        ChatServer.answer(() -> ChatServer.updateUserMessage(ChatServer.me(), getUrl(), messageId, params), handler::onResult);
    }

    public void reportMessage(BaseMessage message, ReportCategory category, String description, CompletionHandler handler) {
        ChatServer.complete(() -> ChatServer.report(ChatServer.me(), getUrl(), message.getMessageId(), category, description), handler);
    }

    public void banUser(String userId, String description, int seconds, CompletionHandler handler) {
        ChatServer.complete(() -> ChatServer.ban(ChatServer.me(), getUrl(), userId, description, seconds), handler);
    }

    public void unbanUser(String userId, CompletionHandler handler) {
        ChatServer.complete(() -> ChatServer.unban(ChatServer.me(), getUrl(), userId), handler);
    }

    public void addOperators(List<String> userIds, CompletionHandler handler) {
        ChatServer.complete(() -> ChatServer.addOperators(ChatServer.me(), getUrl(), userIds), handler);
    }

    public void removeOperators(List<String> userIds, CompletionHandler handler) {
        ChatServer.complete(() -> ChatServer.removeOperators(ChatServer.me(), getUrl(), userIds), handler);
    }

    /** Times in ms; a mute without end has endAt and remainingDuration -1. */
    public void getMyMutedInfo(MyMutedInfoHandler handler) {
        ChatServer.answer(() -> ChatServer.myMute(ChatServer.me(), getUrl()), (mute, e) -> {
            if (mute == null) {
                handler.onResult(false, "", 0, 0, 0, e);
            } else {
                long remaining = mute.endAt < 0 ? -1 : Math.max(0, mute.endAt - System.currentTimeMillis());
                handler.onResult(true, mute.description, mute.startAt, mute.endAt, remaining, null);
            }
        });
    }

    public void muteUser(String userId, String description, int seconds, CompletionHandler handler) {
        ChatServer.complete(() -> ChatServer.mute(ChatServer.me(), getUrl(), userId, description, seconds), handler);
    }

    public void unmuteUser(String userId, CompletionHandler handler) {
        ChatServer.complete(() -> ChatServer.unmute(ChatServer.me(), getUrl(), userId), handler);
    }

    /**
     * Not part of the SDK: the newest message's creation time, or the channel's own creation time
     * while it has no messages.
     */
    long lastActivity() {
        BaseMessage last = getLastMessage();
        return last != null ? last.getCreatedAt() : createdAt;
    }
}
