/*
 * Keeps a collection's lifecycle state and bridges global connection and channel events into
 * overridable hooks. Each instance draws two unique handler IDs from a shared counter.
 * registerEventHandler uses them to register a connection handler with SocketManager and a channel
 * handler with EventController, and dispose marks the collection DISPOSED and removes both by the
 * same IDs. Incoming events are narrowed to group channels, tagged with a CollectionEventSource
 * and routed to empty hook methods that subclasses override; onReconnected is the only hook they
 * must implement. The lifecycle field is read and written only under lifecycleLock.
 */
package com.sendbird.android;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import com.sendbird.android.handlers.CollectionEventSource;
import com.sendbird.android.log.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Super class for MessageCollection and ChannelCollection
 */
abstract class BaseCollection {

    /**
     * Source of the per-instance suffix that keeps handler IDs unique.
     */
    static final AtomicLong HANDLER_ID_SEQUENCE = new AtomicLong();
    /**
     * Unique identifier for the handlers.
     */
    private final String CONNECTION_HANDLER_ID = "COLLECTION_CONNECTION_HANDLER_ID" + HANDLER_ID_SEQUENCE.incrementAndGet();
    /**
     * Second draw from the shared counter, so the two IDs of one instance differ from each other
     * and from every other instance's IDs. The first collection built in a process, with none
     * built concurrently, gets suffixes 1 and 2.
     */
    private final String CHANNEL_HANDLER_ID = "COLLECTION_CHANNEL_HANDLER_ID" + HANDLER_ID_SEQUENCE.incrementAndGet();

    /**
     * Starts at CREATED and changes only through setCollectionLifecycle; only INITIALIZED counts
     * as live.
     */
    private CollectionLifecycle collectionLifecycle = CollectionLifecycle.CREATED;
    /**
     * Guards every read and write of collectionLifecycle made through the getter and setter below.
     */
    protected final Object lifecycleLock = new Object();

    /**
     * Logs the current state on each call and returns true for INITIALIZED only, so CREATED,
     * INITIALIZED_CACHE and DISPOSED all read as not live.
     */
    protected boolean isLive() {
        Logger.i("BaseCollection lifecycle: %s", getCollectionLifecycle());
        return (getCollectionLifecycle() == CollectionLifecycle.INITIALIZED);
    }

    /**
     * Throws only when isLive is false, so an INITIALIZED collection passes without any exception.
     */
    protected void throwIfNotLive() throws SendBirdException {
        if (!isLive()) {
            // Disposed maps to error code 800600 and the two pre-initialization states to 800100.
            // A state not listed here passes without throwing even when not live.
            switch (getCollectionLifecycle()) {
                case DISPOSED:
                    // Throw disposed related exception
                    throw new SendBirdException("Collection has been disposed.", 800600);
                case INITIALIZED_CACHE:
                case CREATED:
                    // Throw not initialized related exception
                    throw new SendBirdException("Collection has not been initialized.", 800100);
            }
        }
    }

    /**
     * Disposes the collection.
     * <p>
     * If an instance of this collection is disposed, ConnectionHandler and ChannelEventHandler
     * will be unregistered. Besides, it will be impossible to receive a callback or to use methods
     * from the disposed instance.
     */
    public void dispose() {
        // The state is set before the handlers are removed, so isLive and isDisposed already
        // report disposal while removal is under way.
        setCollectionLifecycle(CollectionLifecycle.DISPOSED);
        unregisterEventHandler();
    }

    protected boolean isDisposed() {
        return (getCollectionLifecycle() == CollectionLifecycle.DISPOSED);
    }

    protected void setCollectionLifecycle(CollectionLifecycle collectionLifecycle) {
        synchronized (lifecycleLock) {
            this.collectionLifecycle = collectionLifecycle;
        }
    }

    protected CollectionLifecycle getCollectionLifecycle() {
        synchronized (lifecycleLock) {
            return this.collectionLifecycle;
        }
    }

    /**
     * Registers EventHandler for reconnect and channel update
     */
    void registerEventHandler() {
        // Reconnect start and success go to the onReconnectStarted and onReconnected hooks, while
        // a failed reconnect is ignored.
        SocketManager.getInstance().addInternalConnectionHandler(CONNECTION_HANDLER_ID, new SendBird.ConnectionHandler() {
            @Override
            public void onReconnectStarted() {
                BaseCollection.this.onReconnectStarted();
            }

            @Override
            public void onReconnectSucceeded() {
                BaseCollection.this.onReconnected();
            }

            @Override
            public void onReconnectFailed() {
            }
        });

        // Callbacks that receive a BaseChannel drop events whose channel is not a GroupChannel,
        // because every hook takes group channels or a group channel URL.
        EventController.getInstance().addInternalChannelHandler(CHANNEL_HANDLER_ID, new SendBird.ChannelHandler() {
            @Override
            public void onMessageReceived(BaseChannel baseChannel, BaseMessage baseMessage) {
                if (baseChannel instanceof GroupChannel) {
                    BaseCollection.this.onMessageAdded(CollectionEventSource.EVENT_MESSAGE_RECEIVED, (GroupChannel) baseChannel, baseMessage);
                }
            }

            @Override
            public void onMessageDeleted(BaseChannel baseChannel, long msgId) {
                if (baseChannel instanceof GroupChannel) {
                    BaseCollection.this.onMessageDeleted(CollectionEventSource.EVENT_MESSAGE_DELETED, (GroupChannel) baseChannel, msgId);
                }
            }

            @Override
            public void onMessageUpdated(BaseChannel baseChannel, BaseMessage baseMessage) {
                if (baseChannel instanceof GroupChannel) {
                    // The single updated message is wrapped in a one-element list to fit the
                    // list-taking onMessagesUpdated hook.
                    BaseCollection.this.onMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_UPDATED, (GroupChannel) baseChannel, Collections.singletonList(baseMessage));
                }
            }

            @Override
            public void onChannelChanged(BaseChannel channel) {
                if (channel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_CHANGED, (GroupChannel) channel);
                }
            }

            @Override
            public void onUserReceivedInvitation(GroupChannel groupChannel, User invitee, List<User> inviter) {
                // Needs no type check because the callback already supplies a GroupChannel; the
                // invitation reaches the collection as a channel update.
                BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_USER_RECEIVED_INVITATION, groupChannel);
            }

            @Override
            public void onDeliveryReceiptUpdated(GroupChannel channel) {
                // Delivery and read receipt updates each carry their own source tag, but both go
                // through onChannelUpdated.
                BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_DELIVERY_RECEIPT_UPDATED, channel);
            }

            @Override
            public void onReadReceiptUpdated(GroupChannel channel) {
                BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_READ_RECEIPT_UPDATED, channel);
            }

            @Override
            public void onChannelMemberCountChanged(List<GroupChannel> groupChannelList) {
                // Member count changes arrive batched and go to the list hook onChannelsUpdated
                // rather than once per channel.
                BaseCollection.this.onChannelsUpdated(CollectionEventSource.EVENT_CHANNEL_MEMBER_COUNT_CHANGED, groupChannelList);
            }

            @Override
            public void onUserMuted(BaseChannel channel, User user) {
                if (channel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_USER_MUTED, (GroupChannel) channel);
                }
            }

            @Override
            public void onUserUnmuted(BaseChannel channel, User user) {
                if (channel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_USER_UNMUTED, (GroupChannel) channel);
                }
            }

            @Override
            public void onChannelFrozen(BaseChannel baseChannel) {
                if (baseChannel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_FROZEN, (GroupChannel) baseChannel);
                }
            }

            @Override
            public void onChannelUnfrozen(BaseChannel baseChannel) {
                if (baseChannel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_UNFROZEN, (GroupChannel) baseChannel);
                }
            }

            @Override
            public void onChannelHidden(GroupChannel groupChannel) {
                // A hidden channel is reported as updated, not deleted.
                BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_HIDDEN, groupChannel);
            }

            @Override
            public void onOperatorUpdated(BaseChannel channel) {
                if (channel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_OPERATOR_UPDATED, (GroupChannel) channel);
                }
            }

            @Override
            public void onTypingStatusUpdated(GroupChannel channel) {
                // Typing status changes also refresh the whole channel through onChannelUpdated.
                BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_TYPING_STATUS_UPDATED, channel);
            }

            @Override
            public void onUserLeft(GroupChannel groupChannel, User user) {
                // If the current user's member state is NONE and the channel is not public, the
                // channel goes to onChannelDeleted; otherwise it goes to onChannelUpdated. The
                // same split is used for bans and declined invitations.
                if (groupChannel.getMyMemberState() == Member.MemberState.NONE && !groupChannel.isPublic()) {
                    BaseCollection.this.onChannelDeleted(CollectionEventSource.EVENT_USER_LEFT, groupChannel);
                } else {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_USER_LEFT, groupChannel);
                }
            }

            @Override
            public void onUserBanned(BaseChannel channel, User user) {
                if (channel instanceof GroupChannel) {
                    GroupChannel groupChannel = ((GroupChannel) channel);
                    // Ban events first narrow to GroupChannel, then apply the same
                    // NONE-and-not-public test as onUserLeft.
                    if (groupChannel.getMyMemberState() == Member.MemberState.NONE && !groupChannel.isPublic()) {
                        BaseCollection.this.onChannelDeleted(CollectionEventSource.EVENT_USER_BANNED, groupChannel);
                    } else {
                        BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_USER_BANNED, groupChannel);
                    }
                }
            }

            @Override
            public void onUserUnbanned(BaseChannel channel, User user) {
                if (channel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_USER_UNBANNED, (GroupChannel) channel);
                }
            }

            @Override
            public void onUserDeclinedInvitation(GroupChannel groupChannel, User invitee, User inviter) {
                // Same deletion test as onUserLeft, tagged EVENT_USER_DECLINED_INVITATION.
                if (groupChannel.getMyMemberState() == Member.MemberState.NONE && !groupChannel.isPublic()) {
                    BaseCollection.this.onChannelDeleted(CollectionEventSource.EVENT_USER_DECLINED_INVITATION, groupChannel);
                } else {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_USER_DECLINED_INVITATION, groupChannel);
                }
            }

            @Override
            public void onUserJoined(GroupChannel groupChannel, User user) {
                // Joins are always updates, with no member-state test, unlike leaves.
                BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_USER_JOINED, groupChannel);
            }

            @Override
            public void onChannelDeleted(String channelUrl, BaseChannel.ChannelType channelType) {
                // Only the URL and type are given for a deletion, so the check uses the channel
                // type and calls the URL overload of onChannelDeleted.
                if (channelType == BaseChannel.ChannelType.GROUP) {
                    BaseCollection.this.onChannelDeleted(CollectionEventSource.EVENT_CHANNEL_DELETED, channelUrl);
                }
            }

            @Override
            public void onMentionReceived(BaseChannel baseChannel, BaseMessage baseMessage) {
                if (baseChannel instanceof GroupChannel) {
                    // A mention is reported as a channel update, not a message add, and the
                    // message argument is not passed on.
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_MENTION, (GroupChannel) baseChannel);
                }
            }

            @Override
            public void onMetaDataCreated(BaseChannel channel, Map<String, String> metaDataMap) {
                if (channel instanceof GroupChannel) {
                    // The six metadata and meta-counter callbacks all ignore the changed keys and
                    // values and report only a channel update with their own source tag.
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_METADATA_CREATED, (GroupChannel) channel);
                }
            }

            @Override
            public void onMetaDataUpdated(BaseChannel channel, Map<String, String> metaDataMap) {
                if (channel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_METADATA_UPDATED, (GroupChannel) channel);
                }
            }

            @Override
            public void onMetaDataDeleted(BaseChannel channel, List<String> keyList) {
                if (channel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_METADATA_DELETED, (GroupChannel) channel);
                }
            }

            @Override
            public void onMetaCountersCreated(BaseChannel channel, Map<String, Integer> metaCounterMap) {
                if (channel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_METACOUNTER_CREATED, (GroupChannel) channel);
                }
            }

            @Override
            public void onMetaCountersUpdated(BaseChannel channel, Map<String, Integer> metaCounterMap) {
                if (channel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_METACOUNTER_UPDATED, (GroupChannel) channel);
                }
            }

            @Override
            public void onMetaCountersDeleted(BaseChannel channel, List<String> keyList) {
                if (channel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_METACOUNTER_DELETED, (GroupChannel) channel);
                }
            }
        });
    }

    /**
     * Unregisters EventHandler for reconnect and channel update
     */
    void unregisterEventHandler() {
        // Removal uses the same IDs as registration, so only this instance's two handlers are
        // removed.
        SocketManager.getInstance().removeInternalConnectionHandler(CONNECTION_HANDLER_ID);
        EventController.getInstance().removeInternalChannelHandler(CHANNEL_HANDLER_ID);
    }

    /**
     * For asynchronously sending UI events, do not invoke user callbacks.
     * This should be run in MainThread.
     */
    @UiThread
    protected void onMessageAdded(@NonNull CollectionEventSource source, @NonNull GroupChannel channel, @NonNull BaseMessage message) {
    }

    /**
     * Like the other hooks here, an empty default, so an event that a subclass does not override
     * is dropped. It receives only the message ID.
     */
    @UiThread
    protected void onMessageDeleted(@NonNull CollectionEventSource source, @NonNull GroupChannel channel, long msgId) {
    }

    @UiThread
    protected void onMessagesUpdated(@NonNull CollectionEventSource source, @NonNull GroupChannel channel, @NonNull List<BaseMessage> messages) {
    }

    @UiThread
    protected void onChannelUpdated(@NonNull CollectionEventSource source, @NonNull GroupChannel channel) {
    }

    @UiThread
    protected void onChannelsUpdated(@NonNull CollectionEventSource source, @NonNull List<GroupChannel> channels) {
    }

    /**
     * URL-only overload, used for channel deletion events; the GroupChannel overload below serves
     * leave, ban and decline events.
     */
    @UiThread
    protected void onChannelDeleted(@NonNull CollectionEventSource source, @NonNull String channelUrl) {
    }

    @UiThread
    protected void onChannelDeleted(@NonNull CollectionEventSource source, @NonNull GroupChannel channel) {
    }

    /**
     * Not marked for the UI thread, unlike the event hooks; it is called from the connection
     * handler's onReconnectStarted.
     */
    protected void onReconnectStarted() {
    }

    /**
     * The one hook every subclass must implement; it is called when the connection handler reports
     * a successful reconnect.
     */
    protected abstract void onReconnected();

    /**
     * Kinds of change a subclass can apply to one message or channel, with NONE for no change.
     */
    enum UpdateAction {
        /**
         * Insert a message or channel
         */
        ADD,
        /**
         * Delete a message or channel
         */
        DELETE,
        /**
         * Update a message or channel
         */
        UPDATE,
        /**
         * No action
         */
        NONE
    }
}
