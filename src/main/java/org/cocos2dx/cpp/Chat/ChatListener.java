/*
 * Bridges Sendbird chat events to the game's ChatApi. subscribe registers a connection handler, a
 * group-channel handler and a user-event handler under fixed ids, and unsubscribe (also reached
 * through clear) removes them by the same ids. Callbacks that forward to ChatApi mostly copy what
 * they need from the SDK objects, then hop onto the cocos2d-x GL thread with runOnGLThread, so
 * game-side code runs on the render thread. Membership and restriction events are filtered through
 * isCurrentUser, and many other callbacks only log. The only state is the three ids shared by
 * subscribe and unsubscribe.
 */
package org.cocos2dx.cpp.Chat;

import com.sendbird.android.SendbirdChat;
import com.sendbird.android.channel.BaseChannel;
import com.sendbird.android.channel.ChannelType;
import com.sendbird.android.channel.GroupChannel;
import com.sendbird.android.exception.SendbirdException;
import com.sendbird.android.handler.ConnectionHandler;
import com.sendbird.android.handler.GroupChannelCallbackHandler;
import com.sendbird.android.handler.GroupChannelHandler;
import com.sendbird.android.handler.UserEventHandler;
import com.sendbird.android.message.BaseMessage;
import com.sendbird.android.user.RestrictedUser;
import com.sendbird.android.user.User;

import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;

public class ChatListener {

    /**
     * Fixed handler keys; unsubscribe removes handlers by these same strings, so they must match
     * what subscribe registered.
     */
    private static final String CONNECTION_HANDLER_ID = "send_bird_connection_handler";
    private static final String CHANNEL_HANDLER_ID = "send_bird_channel_handler";
    private static final String USER_HANDLER_ID = "send_bird_user_handler";

    /**
     * Clearing amounts to unsubscribing, since the class holds no other state to reset.
     */
    public void clear() {
        unsubscribe();
    }

    /**
     * After these three removals no SDK event reaches ChatApi through this class until subscribe
     * runs again.
     */
    public void unsubscribe() {
        SendbirdChat.removeConnectionHandler(CONNECTION_HANDLER_ID);
        SendbirdChat.removeChannelHandler(CHANNEL_HANDLER_ID);
        SendbirdChat.removeUserEventHandler(USER_HANDLER_ID);
    }

    /**
     * Each add uses its constant id, which is what lets unsubscribe find and remove it later.
     */
    public void subscribe() {

        // Connection callbacks only report a state change; the String argument the SDK passes is
        // ignored.
        SendbirdChat.addConnectionHandler(CONNECTION_HANDLER_ID, new ConnectionHandler() {
            @Override
            public void onConnected(String s) {
                // Deferred with runOnGLThread so ChatApi's game-side handling runs on the
                // cocos2d-x GL thread, not on the SDK callback thread.
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.log("[ChatApi] --- onConnected ---");
                        ChatApi.onConnect();
                    }
                });
            }

            @Override
            public void onDisconnected(String s) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.log("[ChatApi] --- onDisconnected ---");
                        ChatApi.onDisconnect();
                    }
                });
            }

            // Only signals that reconnection began; the outcome arrives later through
            // onReconnectSucceeded or onReconnectFailed.
            @Override
            public void onReconnectStarted() {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.log("[ChatApi] --- onReconnect ---");
                        ChatApi.onReconnect();
                    }
                });
            }

            // A successful reconnect is reported exactly like a fresh connect, through onConnect
            // with the same log text, so the game sees one event for both.
            @Override
            public void onReconnectSucceeded() {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.log("[ChatApi] --- onConnected ---");
                        ChatApi.onConnect();
                    }
                });
            }

            // A failed reconnect is reported as a plain disconnect; the game gets no separate
            // failure event.
            @Override
            public void onReconnectFailed() {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.log("[ChatApi] --- onReconnectFailed ---");
                        ChatApi.onDisconnect();
                    }
                });
            }

        });

        SendbirdChat.addChannelHandler(CHANNEL_HANDLER_ID, new GroupChannelHandler() {
            @Override
            public void onMessageReceived(BaseChannel baseChannel, BaseMessage baseMessage) {
                // The id is turned into a string before queuing, but baseMessage itself is still
                // captured and read later on the GL thread.
                final String msgId = String.valueOf(baseMessage.getMessageId());
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.log("[ChatListener] -> onMessageReceived()  |  channelUrl:  " + baseMessage.getChannelUrl() +
                                " | msgId: "+
                                msgId);
                        // ChatUtils.parseMessage produces the JSON payload that is handed to
                        // ChatApi together with the channel URL.
                        final String channelJSONMsg = ChatUtils.parseMessage(baseMessage).toString();
                        ChatApi.onMessageReceived(baseMessage.getChannelUrl(), channelJSONMsg);
                    }
                });
            }

            // Mentions, freezes, metadata changes and invitations are only logged here and are not
            // forwarded to ChatApi.
            @Override
            public void onMentionReceived(BaseChannel baseChannel, BaseMessage baseMessage) {
                ChatApi.log("[ChatListener] onMentionReceived()");
            }

            @Override
            public void onChannelChanged(BaseChannel baseChannel) {
                // The name comes from the event's channel and is used only for logging; the JSON
                // sent on comes from the fresh fetch below.
                final String url = baseChannel.getUrl();
                final String channelName = baseChannel.getName();
                // Refetches the channel by URL so the JSON reflects the server's copy; if the
                // fetch fails (e is non-null) the change is dropped and the game is not told.
                GroupChannel.getChannel(url, new GroupChannelCallbackHandler() {
                    @Override
                    public void onResult(GroupChannel groupChannel, SendbirdException e) {
                        if (e != null) {
                            return;
                        }
                        // Serialized on the fetch callback thread before the hop, so only a string
                        // crosses to the GL thread.
                        final String channelJSON = ChatUtils.parseChannel(groupChannel).toString();
                        Cocos2dxHelper.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                ChatApi.log("[ChatListener] -> onChannelChanged()  |  channelUrl:  " + url +
                                        " | channelName: "+
                                        channelName);
                                ChatApi.onChannelChanged(channelJSON);
                            }
                        });
                    }
                });
            }

            @Override
            public void onChannelFrozen(BaseChannel baseChannel) {
                ChatApi.log("[ChatListener] onChannelFrozen()");
            }

            @Override
            public void onChannelUnfrozen(BaseChannel baseChannel) {
                ChatApi.log("[ChatListener] onChannelUnfrozen()");
            }

            @Override
            public void onMetaDataCreated(BaseChannel baseChannel, Map map) {
                ChatApi.log("[ChatListener] onMetaDataCreated()");
            }

            @Override
            public void onMetaDataUpdated(BaseChannel baseChannel, Map map) {
                ChatApi.log("[ChatListener] onMetaDataUpdated()");
            }

            @Override
            public void onMetaDataDeleted(BaseChannel baseChannel, List<String> list) {
                ChatApi.log("[ChatListener] onMetaDataDeleted()");
            }

            @Override
            public void onMessageUpdated(BaseChannel baseChannel, BaseMessage baseMessage) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.log("[ChatListener] -> onMessageUpdated()  |  channelUrl:  " + baseMessage.getChannelUrl() +
                                " | msg: "+
                                baseMessage.getMessage());
                        // Edits reuse ChatApi.onMessageReceived with the same JSON shape, so the
                        // game treats an updated message as a re-received one under the same
                        // channel URL.
                        final String channelJSONMsg = ChatUtils.parseMessage(baseMessage).toString();
                        ChatApi.onMessageReceived(baseMessage.getChannelUrl(), channelJSONMsg);
                    }
                });
            }

            @Override
            public void onMessageDeleted(BaseChannel baseChannel, long messageId) {
                // URL and id are copied to strings before queuing, so the runnable does not read
                // the channel object later.
                final String url = baseChannel.getUrl();
                final String msgId = String.valueOf(messageId);
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.log("[ChatListener] -> onMessageDeleted()  |  channelUrl:  " + url +
                                " | messageId: "+
                                msgId);
                        ChatApi.onMessageRemoved(url, msgId);
                    }
                });
            }

            // Deletion arrives with only a URL and a channel type; the type is not passed on.
            @Override
            public void onChannelDeleted(final String url, final ChannelType channelType) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.log("[ChatListener] -> onChannelDeleted()  |  channelUrl:  " + url);
                        ChatApi.onChannelDeleted(url);
                    }
                });
            }

            @Override
            public void onChannelHidden(GroupChannel groupChannel) {
                ChatApi.log("[ChatListener] onChannelHidden()");
                // Hidden channels are logged twice, once here on the callback thread and once on
                // the GL thread.
                final String url = groupChannel.getUrl();
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.log("ChatListener -> onChannelHidden()  |  channelUrl:  " + url);
                        ChatApi.onChannelHidden(url);
                    }
                });
            }

            @Override
            public void onUserReceivedInvitation(GroupChannel groupChannel, User inviter, List<User> invitees) {
                ChatApi.log("[ChatListener] onUserReceivedInvitation()");
            }

            @Override
            public void onUserDeclinedInvitation(GroupChannel groupChannel, User inviter, User invitee) {
                ChatApi.log("[ChatListener] onUserDeclinedInvitation()");
            }

            @Override
            public void onUserJoined(GroupChannel groupChannel, User user) {
                ChatApi.log("[ChatListener] onUserJoined()");

                // Only the current user's own join is forwarded; another player joining produces
                // just the log line above.
                if (isCurrentUser(user)) {
                    // The channel is serialized before the hop, so the GL thread only sees the
                    // JSON string.
                    final String channelJSON = ChatUtils.parseChannel(groupChannel).toString();
                    Cocos2dxHelper.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            ChatApi.onJoinedToChannel(channelJSON);
                        }
                    });
                }
            }

            @Override
            public void onUserLeft(GroupChannel groupChannel, User user) {
                ChatApi.log("[ChatListener] onUserLeft()");

                // Leaving is forwarded with just the URL, and only when the current user is the
                // one who left.
                if (isCurrentUser(user)) {
                    final String channelURL = groupChannel.getUrl();
                    Cocos2dxHelper.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            ChatApi.onChannelLeft(channelURL);
                        }
                    });
                }
            }

            @Override
            public void onUserMuted(BaseChannel baseChannel, RestrictedUser restrictedUser) {
                ChatApi.log("[ChatListener] onUserMuted()");

                // For the current user, mute and unmute both make ChatApi.getMutedInfo query the
                // channel instead of passing the event data on; unlike most callbacks, this call
                // is made directly, without runOnGLThread.
                if (isCurrentUser(restrictedUser)) {
                    ChatApi.getMutedInfo(baseChannel.getUrl());
                }
            }

            @Override
            public void onUserUnmuted(BaseChannel baseChannel, User user) {
                ChatApi.log("[ChatListener] onUserUnmuted()");

                if (isCurrentUser(user)) {
                    ChatApi.getMutedInfo(baseChannel.getUrl());
                }
            }

            @Override
            public void onUserBanned(BaseChannel baseChannel, RestrictedUser restrictedUser) {
                ChatApi.log("[ChatListener] onUserBanned()");

                // A ban of the current user is reported as leaving the channel, through the same
                // onChannelLeft call that onUserLeft uses.
                if (isCurrentUser(restrictedUser)) {
                    final String channelURL = baseChannel.getUrl();
                    Cocos2dxHelper.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            ChatApi.onChannelLeft(channelURL);
                        }
                    });
                }
            }

            @Override
            public void onUserUnbanned(BaseChannel baseChannel, User user) {
                ChatApi.log("[ChatListener] onUserUnbanned()");
            }

            // Compares user ids with the SDK's current user; it returns false when either is null,
            // for example when getCurrentUser() returns null because no user is connected.
            private boolean isCurrentUser(User user) {
                if(user == null || SendbirdChat.getCurrentUser() == null)
                    return false;
                return user.getUserId().equals(SendbirdChat.getCurrentUser().getUserId());
            }
        });

        // Registered under USER_HANDLER_ID so that removeUserEventHandler in unsubscribe has a
        // matching entry.
        SendbirdChat.addUserEventHandler(USER_HANDLER_ID, new UserEventHandler() {
            @Override
            public void onFriendsDiscovered(List<User> list) {
            }

            @Override
            public void onTotalUnreadMessageCountChanged(int i, Map<String, Integer> map) {
            }
        });
    }
}
