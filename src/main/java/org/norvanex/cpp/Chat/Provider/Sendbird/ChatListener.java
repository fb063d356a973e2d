/*
 * Subscribes to Sendbird connection, group channel and user events under three fixed handler ids
 * and relays them to ChatApi's static callbacks. Each relayed event is posted with
 * Cocos2dxHelper.runOnGLThread so that ChatApi runs on the game's GL thread, and its payload is
 * first flattened to a JSON string by ChatUtils. Some events are only logged, and some start a
 * follow-up request through ChatApi.getInstance() instead of a callback. unsubscribe removes the
 * handlers by the same ids, so the two methods must share them.
 */
package org.norvanex.cpp.Chat.Provider.Sendbird;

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

import org.norvanex.cpp.Chat.ChatApi;
import org.norvanex.cpp.Chat.ChatUtils;
import org.cocos2dx.lib.Cocos2dxHelper;

public class ChatListener {
	private static final String CONNECTION_HANDLER_ID = "send_bird_connection_handler";
	private static final String CHANNEL_HANDLER_ID = "send_bird_channel_handler";
	private static final String USER_HANDLER_ID = "send_bird_user_handler";

	//constructor
	public ChatListener() {
	}

	/**
	 * Only unsubscribes, since the class holds no other state.
	 */
	public void clear() {
		unsubscribe();
	}

	public void unsubscribe() {
		SendbirdChat.removeConnectionHandler(CONNECTION_HANDLER_ID);
		SendbirdChat.removeChannelHandler(CHANNEL_HANDLER_ID);
		SendbirdChat.removeUserEventHandler(USER_HANDLER_ID);
	}

	public void subscribe() {
		SendbirdChat.addConnectionHandler(CONNECTION_HANDLER_ID, new ConnectionHandler() {
			@Override
			public void onConnected(String userId) {
				Cocos2dxHelper.runOnGLThread(new Runnable()
				{
					@Override
					public void run() {
						ChatApi.log("[ChatApi] --- onConnected ---");
						// A first connection and a successful reconnect both go to
						// ChatApi.onConnect, so the receiver gets the same call for each.
						ChatApi.onConnect();
					}
				});
			}

			@Override
			public void onDisconnected(String userId) {
				Cocos2dxHelper.runOnGLThread(new Runnable()
				{
					@Override
					public void run() {
						ChatApi.log("[ChatApi] --- onDisconnected ---");
						ChatApi.onDisconnect();
					}
				});
			}

			@Override
			public void onReconnectStarted() {

				Cocos2dxHelper.runOnGLThread(new Runnable()
				{
					@Override
					public void run() {
						ChatApi.log("[ChatApi] --- onReconnect ---");
						// Sent when reconnection begins; its outcome arrives later as either
						// onConnect or onDisconnect.
						ChatApi.onReconnect();
					}
				});
			}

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

			@Override
			public void onReconnectFailed() {
				Cocos2dxHelper.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						ChatApi.log("[ChatApi] --- onReconnectFailed ---");
						// A failed reconnect is reported as an ordinary disconnect.
						ChatApi.onDisconnect();
					}
				});
			}
		});

		SendbirdChat.addChannelHandler(CHANNEL_HANDLER_ID, new GroupChannelHandler() {
			@Override
			public void onMessageReceived(BaseChannel baseChannel, BaseMessage baseMessage) {
				String msgId = String.valueOf(baseMessage.getMessageId());
				// Runs on the SDK callback thread, so the channel is registered before the posted
				// delivery below runs.
				ChatApi.getInstance().addPlayerChannel(baseMessage.getChannelUrl());

				Cocos2dxHelper.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						ChatApi.log("[ChatListener] -> onMessageReceived()  |  channelUrl:  " + baseMessage.getChannelUrl() + " | msgId: " + msgId);
						String content = ChatUtils.parseMessage(baseMessage).toString();
						ChatApi.onMessageReceived(baseMessage.getChannelUrl(), content);
					}
				});
			}

			@Override
			public void onMessageUpdated(BaseChannel baseChannel, BaseMessage baseMessage) {
				Cocos2dxHelper.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						ChatApi.log("[ChatListener] -> onMessageUpdated()  |  channelUrl:  " + baseMessage.getChannelUrl() + " | msg: " + baseMessage.getMessage());
						String content = ChatUtils.parseMessage(baseMessage).toString();
						// An edited message goes out as a received message with the same JSON
						// shape and an existing messageId.
						ChatApi.onMessageReceived(baseMessage.getChannelUrl(), content);
					}
				});
			}

			@Override
			public void onMessageDeleted(BaseChannel baseChannel, long messageId) {
				String msgId = String.valueOf(messageId);
				String url = baseChannel.getUrl();
				Cocos2dxHelper.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						ChatApi.log("[ChatListener] -> onMessageDeleted()  |  channelUrl:  " + url + " | messageId: " + msgId);
						// The callback gives only the id, so only the URL and the id are relayed.
						ChatApi.onMessageRemoved(url, msgId);
					}
				});
			}

			@Override
			public void onMentionReceived(BaseChannel baseChannel, BaseMessage baseMessage) {
				ChatApi.log("[ChatListener] onMentionReceived()");
			}

			@Override
			public void onChannelChanged(BaseChannel baseChannel) {
				String url = baseChannel.getUrl();
				String channelName = baseChannel.getName();
				// The callback supplies only a BaseChannel, so the full GroupChannel is fetched by
				// URL before parsing. On a fetch error nothing is relayed, and the name read above
				// is used only in the log.
				GroupChannel.getChannel(url, new GroupChannelCallbackHandler() {
					@Override
					public void onResult(GroupChannel channel, SendbirdException e) {
						if (e != null)
							return;

						ChatApi.getInstance().addPlayerChannel(url);
						// Parsed on the fetch callback thread; only the finished string crosses to
						// the GL thread.
						String channelData = ChatUtils.parseChannel(channel).toString();

						Cocos2dxHelper.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								ChatApi.log("[ChatListener] -> onChannelChanged()  |  channelUrl:  " + url + " | channelName: " + channelName);
								ChatApi.onChannelChanged(channelData);
							}
						});
					}
				});
			}

			@Override
			public void onChannelDeleted(String channelUrl, ChannelType channelType) {
				Cocos2dxHelper.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						ChatApi.log("[ChatListener] -> onChannelDeleted()  |  channelUrl:  " + channelUrl);
						ChatApi.onChannelDeleted(channelUrl);
					}
				});
			}

			// Freeze changes and the metadata events below are only logged and never reach the
			// game side.
			@Override
			public void onChannelFrozen(BaseChannel baseChannel) {
				ChatApi.log("[ChatListener] onChannelFrozen()");
			}

			@Override
			public void onChannelUnfrozen(BaseChannel baseChannel) {
				ChatApi.log("[ChatListener] onChannelUnfrozen()");
			}

			@Override
			public void onMetaDataCreated(BaseChannel baseChannel, Map<String, String> map) {
				ChatApi.log("[ChatListener] onMetaDataCreated()");
			}

			@Override
			public void onMetaDataUpdated(BaseChannel baseChannel, Map<String, String> map) {
				ChatApi.log("[ChatListener] onMetaDataUpdated()");
			}

			@Override
			public void onMetaDataDeleted(BaseChannel baseChannel, List<String> list) {
				ChatApi.log("[ChatListener] onMetaDataDeleted()");
			}

			@Override
			public void onChannelHidden(GroupChannel channel) {
				ChatApi.log("[ChatListener] onChannelHidden()");
				String url = channel.getUrl();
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
			public void onUserJoined(GroupChannel channel, User user) {
				ChatApi.log("[ChatListener] onUserJoined()");

				// A join by another user is only logged. For the current user the channel is
				// registered and sent in full.
				if (isCurrentUser(user)) {
					ChatApi.getInstance().addPlayerChannel(channel.getUrl());
					final String curChannel = ChatUtils.parseChannel(channel).toString();
					Cocos2dxHelper.runOnGLThread(new Runnable()
					{
						@Override
						public void run() {
							ChatApi.onJoinedToChannel(curChannel);
						}
					});
				}
			}

			@Override
			public void onUserLeft(GroupChannel channel, User user) {
				ChatApi.log("[ChatListener] onUserLeft()");
				if (isCurrentUser(user)) {
					final String channelURL = channel.getUrl();
					Cocos2dxHelper.runOnGLThread(new Runnable()
					{
						@Override
						public void run() {
							// Leaving here and being banned below both produce onChannelLeft.
							ChatApi.onChannelLeft(channelURL);
						}
					});
				}
			}

			@Override
			public void onUserMuted(BaseChannel channel, RestrictedUser user) {
				ChatApi.log("[ChatListener] onUserMuted()");
				if (isCurrentUser(user)) {
					// Rather than relaying the event, this asks ChatApi for fresh mute info on the
					// channel; unmute does the same, so both share one path.
					ChatApi.getInstance().getMutedInfo(channel.getUrl());
				}
			}

			@Override
			public void onUserUnmuted(BaseChannel channel, User user) {
				ChatApi.log("[ChatListener] onUserUnmuted()");
				if (isCurrentUser(user)) {
					ChatApi.getInstance().getMutedInfo(channel.getUrl());
				}
			}

			@Override
			public void onUserBanned(BaseChannel channel, RestrictedUser user) {
				ChatApi.log("[ChatListener] onUserBanned()");
				if (isCurrentUser(user)) {
					final String channelURL = channel.getUrl();
					Cocos2dxHelper.runOnGLThread(new Runnable()
					{
						@Override
						public void run() {
							ChatApi.onChannelLeft(channelURL);
						}
					});
				}
			}

			@Override
			public void onUserUnbanned(BaseChannel channel, User user) {
				// An unban is only logged.
				ChatApi.log("[ChatListener] onUserUnbanned()");
			}

			// Compares user ids, and returns false when the target or the signed-in user is null.
			private boolean isCurrentUser(User targetUser) {
				if(targetUser == null || SendbirdChat.getCurrentUser() == null)
					return false;

				return targetUser.getUserId().equals(SendbirdChat.getCurrentUser().getUserId());
			}
		});

		// Both user event callbacks ignore their events.
		SendbirdChat.addUserEventHandler(USER_HANDLER_ID, new UserEventHandler() {
			@Override
			public void onFriendsDiscovered(List<User> list) {
			}

			@Override
			public void onTotalUnreadMessageCountChanged(int totalCount, Map<String, Integer> totalCountByCustomType) {

			}
		});
	}
}
