/*
 * Bridges Sendbird SDK events to the game's ChatApi. subscribe registers one connection handler,
 * one group channel handler and one user event handler under fixed identifiers, and unsubscribe
 * removes them by those same identifiers. Most forwarded callbacks first copy what they need from
 * the event. They then post a Runnable through Cocos2dxHelper.runOnGLThread, so the ChatApi
 * notification runs on the Cocos2d-x GL thread. Channels and messages reach ChatApi as JSON
 * strings built by ChatUtils.
 */
package org.norvanex.cpp.Chat;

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
     * These three identifiers are the keys that subscribe registers under and unsubscribe removes
     * by, so changing one here keeps both ends matched.
     */
    private static final String CONNECTION_HANDLER_ID = "send_bird_connection_handler";
    private static final String CHANNEL_HANDLER_ID    = "send_bird_channel_handler";
    private static final String USER_HANDLER_ID       = "send_bird_user_handler";

    /**
     * Delegates to unsubscribe, since this class keeps no other state to reset.
     */
    public void clear( ) {
        unsubscribe( );
    }

    /**
     * Removes each handler by its identifier, so later SDK events stop reaching ChatApi. Runnables
     * already queued on the GL thread are not cancelled here.
     */
    public void unsubscribe( ) {
        SendbirdChat.removeConnectionHandler( CONNECTION_HANDLER_ID );
        SendbirdChat.removeChannelHandler( CHANNEL_HANDLER_ID );
        SendbirdChat.removeUserEventHandler( USER_HANDLER_ID );
    }

    /**
     * Registers all three handlers. Pair each call with unsubscribe or clear to detach them again.
     */
    public void subscribe( ) {
        SendbirdChat.addConnectionHandler( CONNECTION_HANDLER_ID, new ConnectionHandler( ) {
            @Override
            public void onConnected( String userId ) {
                // Queuing onto the GL thread keeps each ChatApi notification on the game loop's
                // thread, whatever thread the SDK calls back on.
                Cocos2dxHelper.runOnGLThread( new Runnable( ) {
                    @Override
                    public void run( ) {
                        ChatApi.log( "[ChatApi] --- onConnected ---" );
                        ChatApi.onConnect( );
                    }
                } );
            }

            @Override
            public void onDisconnected( String userId ) {
                Cocos2dxHelper.runOnGLThread( new Runnable( ) {
                    @Override
                    public void run( ) {
                        ChatApi.log( "[ChatApi] --- onDisconnected ---" );
                        ChatApi.onDisconnect( );
                    }
                } );
            }

            // A reconnect attempt gets its own onReconnect notification, separate from a first
            // connect.
            @Override
            public void onReconnectStarted( ) {
                Cocos2dxHelper.runOnGLThread( new Runnable( ) {
                    @Override
                    public void run( ) {
                        ChatApi.log( "[ChatApi] --- onReconnect ---" );
                        ChatApi.onReconnect( );
                    }
                } );
            }

            // A successful reconnect goes through the same onConnect call as a first connection.
            // ChatApi therefore sees onReconnect followed by onConnect, with no distinct
            // reconnected event.
            @Override
            public void onReconnectSucceeded( ) {
                Cocos2dxHelper.runOnGLThread( new Runnable( ) {
                    @Override
                    public void run( ) {
                        ChatApi.log( "[ChatApi] --- onConnected ---" );
                        ChatApi.onConnect( );
                    }
                } );
            }

            // A failed reconnect is reported as a plain onDisconnect, so only the log line tells
            // it apart from an ordinary disconnect.
            @Override
            public void onReconnectFailed( ) {
                Cocos2dxHelper.runOnGLThread( new Runnable( ) {
                    @Override
                    public void run( ) {
                        ChatApi.log( "[ChatApi] --- onReconnectFailed ---" );
                        ChatApi.onDisconnect( );
                    }
                } );
            }
        } );


        SendbirdChat.addChannelHandler( CHANNEL_HANDLER_ID, new GroupChannelHandler( ) {

            @Override
            public void onMessageReceived( BaseChannel baseChannel, BaseMessage baseMessage ) {
                // The id is turned into text on the SDK thread. The message object itself is
                // captured and read again inside the runnable on the GL thread.
                String msgId = String.valueOf( baseMessage.getMessageId( ) );
                Cocos2dxHelper.runOnGLThread( new Runnable( ) {
                    @Override
                    public void run( ) {
                        ChatApi.log( "[ChatListener] -> onMessageReceived()  |  channelUrl:  " + baseMessage.getChannelUrl( ) + " | msgId: " + msgId );

                        // The message is parsed to JSON on the GL thread, and ChatApi receives its
                        // string form together with the channel URL.
                        final String json = ChatUtils.parseMessage( baseMessage ).toString( );
                        ChatApi.onMessageReceived( baseMessage.getChannelUrl( ), json );
                    }
                } );
            }

            // Edited messages are re-parsed in full and sent through ChatApi.onMessageReceived. An
            // update therefore reaches the game in the same form as a new message.
            @Override
            public void onMessageUpdated( BaseChannel channel, BaseMessage message ) {
                Cocos2dxHelper.runOnGLThread( new Runnable( ) {
                    @Override
                    public void run( ) {
                        ChatApi.log( "[ChatListener] -> onMessageUpdated()  |  channelUrl:  " + message.getChannelUrl( ) + " | msg: " + message.getMessage() );

                        final String json = ChatUtils.parseMessage( message ).toString( );
                        ChatApi.onMessageReceived( message.getChannelUrl( ), json );
                    }
                } );
            }

            @Override
            public void onMessageDeleted( BaseChannel baseChannel, long messageId ) {
                // A deletion event carries no message object, so only the URL and the id are kept.
                // The id goes out as a decimal string, e.g. 4521 becomes "4521".
                final String url = baseChannel.getUrl( );
                final String msgId = String.valueOf( messageId );
                Cocos2dxHelper.runOnGLThread( new Runnable( ) {
                    @Override
                    public void run( ) {
                        ChatApi.log( "[ChatListener] -> onMessageDeleted()  |  channelUrl:  " + url + " | messageId: " + msgId );
                        ChatApi.onMessageRemoved( url, msgId );
                    }
                } );
            }

            // Mentions, freeze and unfreeze, metadata changes, invitations and unbans are only
            // logged here and never forwarded to ChatApi.
            @Override
            public void onMentionReceived( BaseChannel baseChannel, BaseMessage baseMessage ) {
                ChatApi.log( "[ChatListener] onMentionReceived()" );
            }

            @Override
            public void onChannelChanged( BaseChannel baseChannel ) {
                final String url = baseChannel.getUrl( );
                final String channelName = baseChannel.getName( );

                // The channel is refetched by URL and the fetched copy is parsed, rather than
                // using baseChannel directly. If the fetch fails, the change is dropped silently
                // and ChatApi never hears of it.
                GroupChannel.getChannel( url, new GroupChannelCallbackHandler( ) {
                    @Override
                    public void onResult( GroupChannel groupChannel, SendbirdException e ) {
                        if ( e != null ) {
                            return;
                        }
                        // Parsing happens in the fetch callback, and only the finished string is
                        // handed to the GL thread.
                        final String channel_json = ChatUtils.parseChannel( groupChannel ).toString( );

                        Cocos2dxHelper.runOnGLThread( new Runnable( ) {
                            @Override
                            public void run( ) {
                                ChatApi.log( "[ChatListener] -> onChannelChanged()  |  channelUrl:  " + url + " | channelName: " + channelName );
                                ChatApi.onChannelChanged( channel_json );
                            }
                        } );
                    }
                } );
            }

            @Override
            public void onChannelDeleted( String url, ChannelType channelType ) {
                Cocos2dxHelper.runOnGLThread( new Runnable( ) {
                    @Override
                    public void run( ) {
                        ChatApi.log( "[ChatListener] -> onChannelDeleted()  |  channelUrl:  " + url );
                        ChatApi.onChannelDeleted( url );
                    }
                } );
            }

            @Override
            public void onChannelFrozen( BaseChannel baseChannel ) {
                ChatApi.log( "[ChatListener] onChannelFrozen()" );
            }

            @Override
            public void onChannelUnfrozen( BaseChannel baseChannel ) {
                ChatApi.log( "[ChatListener] onChannelUnfrozen()" );
            }

            @Override
            public void onMetaDataCreated( BaseChannel baseChannel, Map<String, String> map ) {
                ChatApi.log( "[ChatListener] onMetaDataCreated()" );
            }

            @Override
            public void onMetaDataUpdated( BaseChannel baseChannel, Map<String, String> map ) {
                ChatApi.log( "[ChatListener] onMetaDataUpdated()" );
            }

            @Override
            public void onMetaDataDeleted( BaseChannel baseChannel, List<String> list ) {
                ChatApi.log( "[ChatListener] onMetaDataDeleted()" );
            }

            // Hidden channels are forwarded by URL alone. This callback logs once here and again
            // inside the runnable on the GL thread.
            @Override
            public void onChannelHidden(GroupChannel channel) {
                ChatApi.log( "[ChatListener] onChannelHidden()" );
                String url = channel.getUrl();
                Cocos2dxHelper.runOnGLThread( new Runnable( ) {
                    @Override
                    public void run( ) {
                        ChatApi.log( "ChatListener -> onChannelHidden()  |  channelUrl:  " + url );
                        ChatApi.onChannelHidden( url );
                    }
                } );
            }

            @Override
            public void onUserReceivedInvitation( GroupChannel groupChannel, User inviter, List<User> invitees ) {
                ChatApi.log( "[ChatListener] onUserReceivedInvitation()" );
            }

            @Override
            public void onUserDeclinedInvitation( GroupChannel groupChannel, User inviter, User invitee ) {
                ChatApi.log( "[ChatListener] onUserDeclinedInvitation()" );
            }

            // Joins by other members are only logged. When the joining user is the current user,
            // the channel is parsed to JSON before posting and passed to
            // ChatApi.onJoinedToChannel.
            @Override
            public void onUserJoined( GroupChannel groupChannel, User user ) {
                ChatApi.log( "[ChatListener] onUserJoined()" );
                if ( isCurrentUser( user ) ) {
                    final String json = ChatUtils.parseChannel( groupChannel ).toString( );

                    Cocos2dxHelper.runOnGLThread( new Runnable( ) {
                        @Override
                        public void run( ) {
                            ChatApi.onJoinedToChannel( json );
                        }
                    } );
                }
            }

            // Only the current user's own departure is forwarded, as ChatApi.onChannelLeft with
            // the channel URL.
            @Override
            public void onUserLeft( GroupChannel groupChannel, User user ) {
                ChatApi.log( "[ChatListener] onUserLeft()" );
                if ( isCurrentUser( user ) ) {
                    final String channelURL = groupChannel.getUrl( );

                    Cocos2dxHelper.runOnGLThread( new Runnable( ) {
                        @Override
                        public void run( ) {
                            ChatApi.onChannelLeft( channelURL );
                        }
                    } );
                }
            }

            // For the current user, getMutedInfo runs on the ChatApi instance straight from the
            // SDK callback, without runOnGLThread. Mute and unmute both trigger this same refresh.
            @Override
            public void onUserMuted( BaseChannel baseChannel, RestrictedUser user ) {
                ChatApi.log( "[ChatListener] onUserMuted()" );
                if ( isCurrentUser( user ) ) {
                    ChatApi.getInstance( ).getMutedInfo( baseChannel.getUrl( ) );
                }
            }

            @Override
            public void onUserUnmuted( BaseChannel baseChannel, User user ) {
                ChatApi.log( "[ChatListener] onUserUnmuted()" );
                if ( isCurrentUser( user ) ) {
                    ChatApi.getInstance( ).getMutedInfo( baseChannel.getUrl( ) );
                }
            }

            // A ban of the current user goes through onChannelLeft, so the game receives it
            // exactly as if the user had left.
            @Override
            public void onUserBanned( BaseChannel baseChannel, RestrictedUser user ) {
                ChatApi.log( "[ChatListener] onUserBanned()" );
                if ( isCurrentUser( user ) ) {
                    final String channelURL = baseChannel.getUrl( );

                    Cocos2dxHelper.runOnGLThread( new Runnable( ) {
                        @Override
                        public void run( ) {
                            ChatApi.onChannelLeft( channelURL );
                        }
                    } );
                }
            }

            @Override
            public void onUserUnbanned( BaseChannel baseChannel, User user ) {
                ChatApi.log( "[ChatListener] onUserUnbanned()" );
            }

            // Returns true only when both the given user and SendbirdChat.getCurrentUser() are
            // non-null and their user IDs are equal. For example, with no current user every event
            // counts as someone else's, so nothing guarded by this check is forwarded.
            private boolean isCurrentUser( User user ) {
                if ( user != null && SendbirdChat.getCurrentUser( ) != null ) {
                    return user.getUserId( ).equals( SendbirdChat.getCurrentUser( ).getUserId( ) );
                }
                return false;
            }
        } );

        // Both user event callbacks have empty bodies, so friend discovery and unread count
        // changes are received and dropped.
        SendbirdChat.addUserEventHandler( USER_HANDLER_ID, new UserEventHandler( ) {
            @Override
            public void onFriendsDiscovered( List<User> list ) {

            }

            @Override
            public void onTotalUnreadMessageCountChanged( int unreadCount, Map<String, Integer> unreadCountByCustomType ) {

            }
        } );
    }

}
