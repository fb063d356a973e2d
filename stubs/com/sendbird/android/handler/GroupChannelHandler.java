// Stands in for the Sendbird chat SDK's GroupChannelHandler: hears the events of the connected user's channels.
package com.sendbird.android.handler;

import com.sendbird.android.channel.BaseChannel;
import com.sendbird.android.channel.ChannelType;
import com.sendbird.android.channel.GroupChannel;
import com.sendbird.android.message.BaseMessage;
import com.sendbird.android.user.RestrictedUser;
import com.sendbird.android.user.User;

import java.util.List;
import java.util.Map;

public abstract class GroupChannelHandler {
    public abstract void onMessageReceived(BaseChannel channel, BaseMessage message);

    public void onMessageUpdated(BaseChannel channel, BaseMessage message) {
    }

    public void onMessageDeleted(BaseChannel channel, long messageId) {
    }

    public void onMentionReceived(BaseChannel channel, BaseMessage message) {
    }

    public void onChannelChanged(BaseChannel channel) {
    }

    public void onChannelDeleted(String channelUrl, ChannelType channelType) {
    }

    public void onChannelFrozen(BaseChannel channel) {
    }

    public void onChannelUnfrozen(BaseChannel channel) {
    }

    public void onMetaDataCreated(BaseChannel channel, Map<String, String> metaDataMap) {
    }

    public void onMetaDataUpdated(BaseChannel channel, Map<String, String> metaDataMap) {
    }

    public void onMetaDataDeleted(BaseChannel channel, List<String> keys) {
    }

    public void onChannelHidden(GroupChannel channel) {
    }

    public void onUserReceivedInvitation(GroupChannel channel, User inviter, List<User> invitees) {
    }

    public void onUserDeclinedInvitation(GroupChannel channel, User inviter, User invitee) {
    }

    public void onUserJoined(GroupChannel channel, User user) {
    }

    public void onUserLeft(GroupChannel channel, User user) {
    }

    public void onUserMuted(BaseChannel channel, RestrictedUser restrictedUser) {
    }

    public void onUserUnmuted(BaseChannel channel, User user) {
    }

    public void onUserBanned(BaseChannel channel, RestrictedUser restrictedUser) {
    }

    public void onUserUnbanned(BaseChannel channel, User user) {
    }
}
