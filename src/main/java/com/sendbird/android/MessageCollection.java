/*
 * MessageCollection keeps a sorted in-memory window of one group channel's succeeded messages
 * around a starting point, fills it from the local cache and the server, keeps it current from
 * live channel events, local send results and change logs, and reports each change to one
 * MessageCollectionHandler on the UI thread. The Builder clones the params, and the constructor
 * registers the event handlers. initialize loads the cache and then the API on the worker, and
 * loadNext and loadPrevious page the window. After a reconnect, checkChanges requests change logs
 * and runs huge-gap detection, which starts the next and previous gap fills on their own workers.
 * oldestSyncedTs and latestSyncedTs bound the span known to match the server, and together with
 * hasPrevious and hasNext they decide whether an incoming event enters the window. dispose stops
 * every worker and drops the handler.
 */
package com.sendbird.android;

import android.os.Bundle;
import android.util.Pair;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.sendbird.android.MessageUpsertResult.UpsertType;
import com.sendbird.android.handlers.CollectionEventSource;
import com.sendbird.android.handlers.GroupChannelContext;
import com.sendbird.android.handlers.MessageChangeLogsHandler;
import com.sendbird.android.handlers.MessageCollectionHandler;
import com.sendbird.android.handlers.MessageCollectionInitHandler;
import com.sendbird.android.handlers.MessageCollectionInitPolicy;
import com.sendbird.android.handlers.MessageContext;
import com.sendbird.android.handlers.RemoveAllFailedMessagesHandler;
import com.sendbird.android.handlers.RemoveFailedMessagesHandler;
import com.sendbird.android.handlers.TokenDataSource;
import com.sendbird.android.log.Logger;
import com.sendbird.android.repository.RepositoryMessageLoadResult;
import com.sendbird.android.utils.AtomicLongEx;
import com.sendbird.android.utils.ListExtensionsKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.functions.Function1;

import static com.sendbird.android.handlers.CollectionEventSource.*;

/**
 * Each event override below first drops events whose channel URL differs from this collection's
 * channel, so one registration shared by many collections touches only its own window.
 */
public final class MessageCollection extends BaseCollection {
    /**
     * hasPrevious and hasNext are written on worker threads (initialize, paging, gap fills) and
     * read on the UI thread, hence volatile. dispose forces both to false.
     */
    private volatile boolean hasPrevious;
    private volatile boolean hasNext;
    /**
     * All cache and server loading goes through this repository, which is built from the same
     * channel and params and released in dispose.
     */
    private final MessageRepository repository;
    /**
     * A clone made by the Builder. Its previous and next result sizes are at least 1, because
     * build replaces values of zero or less with 40.
     */
    private final MessageListParams params;
    @NonNull
    private final GroupChannel channel;
    /**
     * Cleared in dispose and replaceable at any time, so notify methods copy it into a local
     * before calling it.
     */
    private MessageCollectionHandler handler;

    /**
     * The visible window, sorted DESC when params ask for reverse order and ASC otherwise. Worker
     * threads and the UI thread both read and write it.
     */
    private final SortedMessageList cachedMessages;
    /**
     * Change-log token from the last result, null until the first one arrives. requestChangeLogs
     * hands it back to the repository through TokenDataSource.getToken.
     */
    @Nullable
    @VisibleForTesting
    String lastSyncedToken;
    /**
     * Long.MAX_VALUE, the default when the Builder sets none, anchors the window at the newest
     * message. Any other value anchors it at that timestamp.
     */
    private final long startingPoint;

    /**
     * Lowest createdAt known to be synced with the server. It starts at Long.MAX_VALUE so that the
     * first setIfSmaller always lowers it.
     */
    private final AtomicLongEx oldestSyncedTs = new AtomicLongEx(Long.MAX_VALUE);
    /**
     * Highest createdAt known to be synced. It starts at 0 so that the first setIfBigger always
     * raises it.
     */
    private final AtomicLongEx latestSyncedTs = new AtomicLongEx(0L);
    /**
     * While true, messages that received or sent events add to the window also advance
     * latestSyncedTs. It turns false when a reconnect starts and true again once gap filling
     * completes or is found unnecessary.
     */
    private final AtomicBoolean concatEventMessageTs;

    /**
     * Runs initialize, paging, poll updates, parent lookups and failed-message removal one task at
     * a time, so a second initialize always sees the first one's lifecycle change.
     */
    private final CancelableExecutorService worker;
    /**
     * The three gap workers are separate single-thread executors, so next and previous gap fills
     * and the huge-gap check neither block each other nor queue behind paging on worker.
     */
    private final CancelableExecutorService fillNextGapWorker;
    private final CancelableExecutorService fillPreviousGapWorker;
    private final CancelableExecutorService hugeGapDetectWorker;

    private MessageCollection(@NonNull GroupChannel channel, @NonNull MessageListParams params, @NonNull Bundle args) {
        concatEventMessageTs = new AtomicBoolean();

        worker = CancelableExecutorService.Companion.newSingleThreadExecutor();
        fillNextGapWorker = CancelableExecutorService.Companion.newSingleThreadExecutor();
        fillPreviousGapWorker = CancelableExecutorService.Companion.newSingleThreadExecutor();
        hugeGapDetectWorker = CancelableExecutorService.Companion.newSingleThreadExecutor();

        this.channel = channel;
        this.params = params;
        repository = new MessageRepository(channel, params);
        // The key matches the one Builder.setStartingPoint writes. A Bundle without it yields
        // Long.MAX_VALUE.
        startingPoint = args.getLong("KEY_MESSAGE_STARTING_POINT", Long.MAX_VALUE);
        // The window's sort order mirrors shouldReverse, which is also what getComparator negates
        // on.
        cachedMessages = new SortedMessageList(params.shouldReverse() ? SortOrder.DESC : SortOrder.ASC);

        // Worked values. For startingPoint MAX_VALUE, hasNext is false, oldest is MAX_VALUE and
        // latest is 0, so nothing counts as synced. For 1000, hasNext is true and both bounds are
        // 1000. For 0, hasNext is true, oldest is MAX_VALUE and latest is 0.
        hasPrevious = true;
        hasNext = startingPoint != Long.MAX_VALUE;
        oldestSyncedTs.set(startingPoint == 0 ? Long.MAX_VALUE : startingPoint);
        latestSyncedTs.set(startingPoint == Long.MAX_VALUE ? 0 : startingPoint);

        // Handlers are registered before the lifecycle is CREATED, so events may arrive early.
        // Most paths still check isLive before they touch the window or notify.
        registerEventHandler();
        setCollectionLifecycle(CollectionLifecycle.CREATED);

        // The channel is handed to MessageSyncManager.runFirst at creation. checkChanges repeats
        // the same call after every reconnect.
        MessageSyncManager.INSTANCE.runFirst(channel);
    }

    /**
     * INITIALIZED_CACHE counts as initialized, so the getters and removal methods work once the
     * cache stage is done, even while the API stage is still running.
     */
    private boolean isInitialized() {
        return getCollectionLifecycle() == CollectionLifecycle.INITIALIZED
                || getCollectionLifecycle() == CollectionLifecycle.INITIALIZED_CACHE;
    }

    /**
     * Only DISPOSED and CREATED throw. Any other lifecycle that is not initialized returns without
     * an exception.
     */
    private void throwIfNotInitialized() throws SendBirdException {
        if (!isInitialized()) {
            switch (getCollectionLifecycle()) {
            case DISPOSED:
                throw new SendBirdException("Collection has been disposed.", 800600);

            case CREATED:
                throw new SendBirdException("Collection has not been initialized.", 800100);
            }
        }
    }

    /**
     * Handler IDs carry a per-instance sequence number, so separate collections register separate
     * handlers instead of replacing each other's.
     */
    private final String MESSAGE_COLLECTION_CHANNEL_HANDLER_ID = "MESSAGE_COLLECTION_CHANNEL_HANDLER_ID" + HANDLER_ID_SEQUENCE.incrementAndGet();
    private final String MESSAGE_LIFECYCLE_HANDLER_ID = "COLLECTION_MESSAGE_LIFECYCLE_HANDLER_ID" + HANDLER_ID_SEQUENCE.incrementAndGet();

    /**
     * Registers three listeners under this instance's IDs: an internal channel handler for
     * reactions, threads and polls, a local message handler for send-state changes, and a message
     * lifecycle handler for updates. unregisterEventHandler removes the same three IDs.
     */
    @Override
    void registerEventHandler() {
        super.registerEventHandler();

        EventController.getInstance().addInternalChannelHandler(MESSAGE_COLLECTION_CHANNEL_HANDLER_ID, new SendBird.ChannelHandler() {
            @Override
            @UiThread
            public void onReactionUpdated(BaseChannel channel, final ReactionEvent event) {
                if (!isCurrentChannel(channel.getUrl())) return;
                if (!isLive()) return;

                // Only messages already in the window are touched. applyReactionEvent returning
                // false (nothing changed) suppresses the notification.
                final BaseMessage message = cachedMessages.get(event.getMessageId());
                if (message != null && message.applyReactionEvent(event)) {
                    onMessagesUpdated(EVENT_REACTION_UPDATED, (GroupChannel) channel, Collections.singletonList(message));
                }
            }

            @Override
            @UiThread
            public void onThreadInfoUpdated(BaseChannel channel, final ThreadInfoUpdateEvent event) {
                if (!isCurrentChannel(channel.getUrl())) return;
                if (!isLive()) return;

                // Same rule for thread info: a reply count change on a message outside the window,
                // or one that changes nothing, is not reported.
                final BaseMessage message = cachedMessages.get(event.getTargetMessageId());
                if (message != null && message.applyThreadInfoUpdateEvent(event)) {
                    onMessagesUpdated(EVENT_THREAD_INFO_UPDATED, (GroupChannel) channel, Collections.singletonList(message));
                }
            }

            @Override
            public void onMessageReceived(BaseChannel channel, BaseMessage message) {
            }

            @Override
            @UiThread
            public void onPollUpdated(PollUpdateEvent event) {
                if (!isCurrentChannel(channel.getUrl())) return;
                if (!isLive()) return;

                // The work moves to the worker because it scans the whole window and reads
                // PollDataSource. The resulting list is posted back to the UI thread for
                // onMessagesUpdated.
                worker.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Every message this returns is a UserMessage, which makes the casts below
                        // hold.
                        List<BaseMessage> pollMessages = getMessagesWithPoll(event.getPoll().getId());
                        Poll poll = PollDataSource.INSTANCE.get(event.getPoll().getId());
                        final List<BaseMessage> updatedMessages = new ArrayList<>();

                        // When PollDataSource holds the full poll, every cached message carrying
                        // that poll id gets it and all of them are reported. Otherwise each
                        // message applies the event itself, and only those that report a change
                        // are listed.
                        if (poll != null) {
                            for (BaseMessage message : pollMessages) {
                                UserMessage userMessage = (UserMessage) message;
                                userMessage.setPoll(poll);
                            }

                            updatedMessages.addAll(pollMessages);
                        } else {
                            for (BaseMessage message : pollMessages) {
                                UserMessage userMessage = (UserMessage) message;
                                if (userMessage.applyPollUpdateEvent(event)) {
                                    updatedMessages.add(message);
                                }
                            }
                        }

                        SendBird.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                onMessagesUpdated(EVENT_POLL_UPDATED, MessageCollection.this.channel, updatedMessages);
                            }
                        });
                    }
                });
            }

            @Override
            @UiThread
            public void onPollVoted(PollVoteEvent event) {
                if (!isCurrentChannel(channel.getUrl())) return;
                if (!isLive()) return;
                // Vote events are skipped entirely unless the payload filter includes poll
                // details.
                if (!params.getMessagePayloadFilter().shouldIncludePollDetails()) return;

                worker.submit(new Runnable() {
                    @WorkerThread
                    @Override
                    public void run() {
                        List<BaseMessage> pollMessages = getMessagesWithPoll(event.getPollId());
                        Poll poll = PollDataSource.INSTANCE.get(event.getPollId());
                        final List<BaseMessage> updatedMessages = new ArrayList<>();

                        // The stored poll replaces the message's copy only when it carries
                        // details. Otherwise each message applies the vote event and reports
                        // whether it changed.
                        if (poll != null && poll.getDetails() != null) {
                            for (BaseMessage message : pollMessages) {
                                UserMessage userMessage = (UserMessage) message;
                                userMessage.setPoll(poll);
                            }

                            updatedMessages.addAll(pollMessages);
                        } else {
                            for (BaseMessage message : pollMessages) {
                                UserMessage userMessage = (UserMessage) message;
                                if (userMessage.applyPollVoteEvent(event)) {
                                    updatedMessages.add(message);
                                }
                            }
                        }

                        SendBird.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                onMessagesUpdated(EVENT_POLL_VOTED, MessageCollection.this.channel, updatedMessages);
                            }
                        });
                    }
                });
            }
        });

        // Reacts to state changes of messages this client sends. Each result names the upserted
        // message, an optional deleted one (the local copy it replaces) and the transition type.
        MessageDataSource.getInstance().addLocalMessageHandler(LOCAL_MESSAGE_HANDLER_ID, new MessageDataSource.LocalMessageHandler() {
            @Override
            @UiThread
            public void onUpsert(@NonNull MessageUpsertResult result) {
                BaseMessage upsertedMessage = result.getUpsertedMessage();
                BaseMessage deletedMessage = result.getDeletedMessage();

                if (!isCurrentChannel(upsertedMessage.getChannelUrl())) {
                    return;
                }
                if (result.getType() == UpsertType.NOTHING) {
                    return;
                }
                // Messages that do not match the params' filters are ignored for every transition
                // type, including the refresh step further down.
                if (!params.belongsTo(upsertedMessage)) {
                    return;
                }

                final List<BaseMessage> list = Collections.singletonList(upsertedMessage);
                switch (result.getType()) {
                    case PENDING_CREATED:
                        // A reply whose parent id is positive goes through
                        // applyParentMessageAndNotify, so the parent can be attached before the
                        // handler sees it.
                        if (upsertedMessage.getParentMessageId() > 0) {
                            applyParentMessageAndNotify(upsertedMessage);
                        } else {
                            notifyMessageAdded(LOCAL_MESSAGE_PENDING_CREATED, list);
                        }
                        break;

                    case PENDING_TO_FAILED:
                        // A failure is reported only when the result carries a deleted message.
                        if (deletedMessage != null) {
                            notifyMessagesUpdated(LOCAL_MESSAGE_FAILED, list);
                        }
                        break;

                    case FAILED_TO_PENDING:
                        notifyMessagesUpdated(LOCAL_MESSAGE_RESEND_STARTED, list);
                        break;

                    case PENDING_TO_SUCCEEDED:
                    case FAILED_TO_SUCCEEDED:
                        // With no next page, the window already reaches the newest end, so the
                        // sent message is inserted directly. insertAllIfNotExist returns an empty
                        // list when it is already present, and then nothing is reported.
                        if (!hasNext) {
                            List<BaseMessage> addedMessages = cachedMessages.insertAllIfNotExist(list);
                            if (addedMessages.size() >= 1) {
                                // latestSyncedTs moves only while concatEventMessageTs is true, so
                                // a send during reconnect gap filling does not claim the gap is
                                // synced.
                                if (concatEventMessageTs.get()) {
                                    latestSyncedTs.setIfBigger(addedMessages.get(0).getCreatedAt());
                                }
                                notifyMessagesUpdated(EVENT_MESSAGE_SENT, addedMessages);
                            }
                        } else {
                            if (deletedMessage != null) {
                                // When the window stops short of the newest end, the sent message
                                // is not inserted directly. loadNext pages forward, and if the
                                // page brought the message in it is reported as updated. Otherwise
                                // the replaced local copy is reported as deleted, so it leaves the
                                // view.
                                loadNext(new BaseChannel.GetMessagesHandler() {
                                    @Override
                                    public void onResult(List<BaseMessage> messages, SendBirdException e) {
                                        if (cachedMessages.contains(upsertedMessage)) {
                                            latestSyncedTs.setIfBigger(upsertedMessage.getCreatedAt());
                                            notifyMessagesUpdated(EVENT_MESSAGE_SENT, list);
                                        } else {
                                            notifyMessageDeleted(EVENT_MESSAGE_SENT, Collections.singletonList(deletedMessage));
                                        }
                                    }
                                });
                            }
                        }
                        break;
                }

                switch (result.getType()) {
                    case PENDING_CREATED:
                    case PENDING_TO_SUCCEEDED:
                        refreshPendingLiveData();
                        break;

                    case PENDING_TO_FAILED:
                    case FAILED_TO_PENDING:
                        refreshPendingLiveData();
                        refreshFailedLiveData();
                        break;

                    case FAILED_TO_SUCCEEDED:
                        refreshFailedLiveData();
                        break;
                }
            }

            @Override
            public void onCancelled(@NonNull BaseMessage message) {
                if (!isCurrentChannel(message.getChannelUrl())) {
                    return;
                }
                notifyMessagesUpdated(CollectionEventSource.LOCAL_MESSAGE_CANCELED, Collections.singletonList(message));
                refreshPendingLiveData();
            }
        });

        EventController.getInstance().addMessageLifecycleHandler(MESSAGE_LIFECYCLE_HANDLER_ID, new MessageLifecycleEventHandler() {
            @Override
            public void onSent(@NonNull BaseChannel channel, @NonNull BaseMessage message) {

            }

            @Override
            public void onUpdated(@NonNull BaseChannel channel, @NonNull BaseMessage message) {
                // Updates arriving through the lifecycle handler reuse the same path as channel
                // events, tagged EVENT_MESSAGE_UPDATED. Other channel types are ignored.
                if (channel instanceof GroupChannel) {
                    onMessagesUpdated(EVENT_MESSAGE_UPDATED, (GroupChannel) channel, Collections.singletonList(message));
                }
            }
        });
    }

    /**
     * The parent is looked up first in the window and, when local caching is on, in the local
     * database. The child is reported as added on the UI thread either way, with or without a
     * parent attached.
     */
    private void applyParentMessageAndNotify(@NonNull BaseMessage childMessage) {
        Logger.d("messageId: %s, parentMessageId: %s", childMessage.getMessageId(), childMessage.getParentMessageId());
        worker.submit(new Runnable() {
            @Override
            public void run() {
                BaseMessage parentMessage = cachedMessages.get(childMessage.getParentMessageId());
                Logger.d("parent from mem: %s", parentMessage == null ? null : parentMessage.getMessage());

                if (parentMessage == null) {
                    if (SendBird.isUsingLocalCaching()) {
                        parentMessage = MessageDataSource.getInstance().getMessage(childMessage.getParentMessageId());
                        Logger.d("parent from db: %s", parentMessage != null ? parentMessage.getMessage() : null);
                    }
                }

                if (parentMessage != null) {
                    childMessage.setParentMessage(parentMessage);
                }

                SendBird.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyMessageAdded(LOCAL_MESSAGE_PENDING_CREATED, Collections.singletonList(childMessage));
                    }
                });
            }
        });
    }

    @NonNull
    private List<BaseMessage> readOnlyPendingMessages() {
        List<BaseMessage> pendingMessages = MessageDataSource.getInstance().loadPendingMessages(channel);
        List<BaseMessage> list = new ArrayList<>(pendingMessages);
        Collections.sort(list, getComparator());

        return Collections.unmodifiableList(list);
    }

    @NonNull
    private List<BaseMessage> readOnlyFailedMessages() {
        List<BaseMessage> failedMessages = MessageDataSource.getInstance().loadFailedMessages(channel);
        List<BaseMessage> list = new ArrayList<>(failedMessages);
        Collections.sort(list, getComparator());

        return Collections.unmodifiableList(list);
    }

    /**
     * Built like the other two IDs, from a fresh value of the shared sequence per instance.
     */
    private final String LOCAL_MESSAGE_HANDLER_ID = "COLLECTION_LOCAL_MESSAGE_HANDLER_ID" + HANDLER_ID_SEQUENCE.incrementAndGet();

    @Override
    void unregisterEventHandler() {
        super.unregisterEventHandler();

        EventController.getInstance().removeInternalChannelHandler(MESSAGE_COLLECTION_CHANNEL_HANDLER_ID);
        EventController.getInstance().removeMessageLifecycleHandler(MESSAGE_LIFECYCLE_HANDLER_ID);
        MessageDataSource.getInstance().removeLocalMessageHandler(LOCAL_MESSAGE_HANDLER_ID);
    }

    /**
     * After dispose, the call is ignored with a warning. Passing null stops all later callbacks.
     */
    public void setMessageCollectionHandler(@Nullable MessageCollectionHandler handler) {
        if (isDisposed()) {
            Logger.w("MessageCollectionHandler is not set because collection has been disposed");
            return;

        }

        this.handler = handler;
    }

    /**
     * A new comparator on each call, ordering by createdAt and negating the result in reverse
     * mode. Example: 100 against 200 gives -1, or 1 when reversed. Equal timestamps give 0, so
     * their relative order depends on the sort used.
     */
    public Comparator<BaseMessage> getComparator() {
        return new Comparator<BaseMessage>() {
            @Override
            public int compare(BaseMessage message, BaseMessage other) {
                long m1 = message.getCreatedAt();
                long m2 = other.getCreatedAt();

                int r = (m1 < m2 ? -1 : (m1 == m2 ? 0 : 1));

                return params.shouldReverse() ? -r : r;
            }
        };
    }

    @Override
    public void dispose() {
        // Held under lifecycleLock so the state changes below happen as one step with respect to
        // other holders of that lock.
        synchronized (lifecycleLock) {
            Logger.i(">> MessageCollection::dispose()");

            super.dispose();
            // The channel is disposed in MessageSyncManager and then immediately added back as a
            // one-element list.
            MessageSyncManager.INSTANCE.dispose(channel);
            MessageSyncManager.INSTANCE.add(Collections.singletonList(channel));

            // shutdownNow on each executor stops queued tasks. Running ones are only interrupted
            // and may still post results, which the isLive checks in the notify methods then drop.
            worker.shutdownNow();
            fillNextGapWorker.shutdownNow();
            fillPreviousGapWorker.shutdownNow();
            hugeGapDetectWorker.shutdownNow();

            repository.dispose();

            // With both flags false, later loadNext and loadPrevious calls take their early exit,
            // and the lifecycle check there reports the disposed error.
            hasNext = false;
            hasPrevious = false;
            handler = null;
        }
    }

    @NonNull
    public List<BaseMessage> getSucceededMessages() {
        // Returns an empty list before initialization. Afterwards it returns a copy, so callers
        // cannot change the window.
        if (!isInitialized()) {
            Logger.w("Collection is not initialized.");
            return Collections.emptyList();
        }

        return cachedMessages.copyToList();
    }

    public long getStartingPoint() {
        return startingPoint;
    }

    private boolean isCurrentChannel(@NonNull String channelUrl) {
        // The null check does not matter because the channel is final and non-null. The given URL
        // must be non-null, or equals is called on null.
        return channel != null && channelUrl.equals(channel.getUrl());
    }

    @Override
    protected void onReconnectStarted() {
        // Stops send and receive events from extending latestSyncedTs until gap filling after the
        // reconnect sets the flag again.
        concatEventMessageTs.set(false);
    }

    @Override
    protected void onReconnected() {
        checkChanges();
    }

    @NonNull
    private List<BaseMessage> getMessagesWithPoll(long pollId) {
        // A linear scan of the window for user messages whose poll id matches. Messages without a
        // poll never match.
        return cachedMessages.filter(new Function1<BaseMessage, Boolean>() {
            @Override
            public Boolean invoke(BaseMessage baseMessage) {
                if (baseMessage instanceof UserMessage) {
                    UserMessage userMessage = (UserMessage) baseMessage;
                    return userMessage.getPoll() != null && userMessage.getPoll().getId() == pollId;
                }
                return false;
            }
        });
    }

    /**
     * Runs after reconnect. For a joined channel it re-fetches the channel from the server,
     * bypassing the cache, and independently runs sync, change logs and the gap check. Otherwise
     * it reports the channel as deleted on the UI thread.
     */
    private void checkChanges() {
        if (channel.getMyMemberState() == Member.MemberState.JOINED) {
            GroupChannel.getChannelWithoutCacheInternal(channel.getUrl(), new GroupChannel.GroupChannelGetHandler() {
                @Override
                public void onResult(GroupChannel groupChannel, SendBirdException e) {
                    if (e != null) {
                        // Only these two error codes count as the channel being gone. Any other
                        // error is dropped without a callback.
                        switch (e.getCode()) {
                            case 400108:
                            case 400201:
                                notifyChannelDeleted(CHANNEL_CHANGELOG, channel.getUrl());
                                break;
                        }
                        return;
                    }

                    // The member state read here is the collection's own channel field, not the
                    // fetched groupChannel object.
                    if (channel.getMyMemberState() == Member.MemberState.NONE) {
                        notifyChannelDeleted(CHANNEL_CHANGELOG, channel.getUrl());
                    } else {
                        notifyChannelUpdated(CHANNEL_CHANGELOG, channel);
                    }
                }
            });

            // These three run without waiting for the fetch above, so change logs and gap filling
            // may finish before the channel result arrives.
            MessageSyncManager.INSTANCE.runFirst(channel);
            requestChangeLogs();
            checkHugeGapAndFillGap();
        } else {
            SendBird.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    notifyChannelDeleted(CollectionEventSource.CHANNEL_CHANGELOG, channel.getUrl());
                }
            });
        }
    }

    @Override
    @UiThread
    protected void onMessageAdded(@NonNull CollectionEventSource source, @NonNull final GroupChannel channel, @NonNull final BaseMessage message) {
        Logger.i(">> MessageCollection::onMessageAdded() source=%s", source);
        if (!isCurrentChannel(channel.getUrl())) return;

        switch (source) {
            case EVENT_MESSAGE_RECEIVED:
                // A new message is added only when the window already reaches the newest end.
                // Otherwise it lies beyond the window and loadNext brings it in later.
                if (!hasNext) {
                    MessageCacheUpsertResults upsertResults = upsertMessagesToCache(source, Collections.singletonList(message));
                    // The first added message sets the bound. With a single-message input, that is
                    // the received message itself.
                    if (!upsertResults.getAddedMessages().isEmpty() && concatEventMessageTs.get()) {
                        latestSyncedTs.setIfBigger(upsertResults.getAddedMessages().get(0).getCreatedAt());
                    }
                    notifyCacheUpsertResults(upsertResults);
                }
                break;
        }
    }

    @Override
    @UiThread
    protected void onMessagesUpdated(@NonNull CollectionEventSource source, @NonNull GroupChannel channel, @NonNull List<BaseMessage> messages) {
        Logger.i(">> MessageCollection::onMessageUpdated() source=%s", source);
        if (!isCurrentChannel(channel.getUrl())) return;

        // All five sources share one path: upsertMessagesToCache decides per message whether it is
        // added, updated, removed or ignored, so an update can also move a message out of the
        // window.
        switch (source) {
            case EVENT_MESSAGE_UPDATED:
            case EVENT_REACTION_UPDATED:
            case EVENT_THREAD_INFO_UPDATED:
            case EVENT_POLL_UPDATED:
            case EVENT_POLL_VOTED:
                MessageCacheUpsertResults upsertResults = upsertMessagesToCache(source, messages);
                notifyCacheUpsertResults(upsertResults);
                break;
        }
    }

    @Override
    @UiThread
    protected void onMessageDeleted(@NonNull CollectionEventSource source, @NonNull GroupChannel channel, long messageId) {
        Logger.i(">> MessageCollection::onMessageDeleted() source=%s, msgId=%s", source, messageId);
        if (!isCurrentChannel(channel.getUrl())) return;

        switch (source) {
            case EVENT_MESSAGE_DELETED: {
                // Removal is by id. A deletion for a message outside the window produces no
                // callback.
                final BaseMessage message = cachedMessages.removeByMessageId(messageId);
                if (message != null) {
                    notifyMessageDeleted(source, Collections.singletonList(message));
                }
                break;
            }
        }
    }

    @Override
    @UiThread
    protected void onChannelUpdated(@NonNull CollectionEventSource source, @NonNull GroupChannel channel) {
        Logger.i(">> MessageCollection::onChannelUpdated() source=%s", source);
        if (!isCurrentChannel(channel.getUrl())) return;

        // Only the sources listed pass through to the handler. Every other channel event is
        // ignored here.
        switch (source) {
            case EVENT_CHANNEL_CHANGED:
            case EVENT_CHANNEL_FROZEN:
            case EVENT_CHANNEL_UNFROZEN:
            case EVENT_MENTION:

            case EVENT_USER_RECEIVED_INVITATION:
            case EVENT_USER_DECLINED_INVITATION:
            case EVENT_USER_LEFT:
            case EVENT_USER_JOINED:
            case EVENT_OPERATOR_UPDATED:
            case EVENT_USER_BANNED:
            case EVENT_USER_MUTED:
            case EVENT_USER_UNMUTED:

            case EVENT_READ_RECEIPT_UPDATED:
            case EVENT_DELIVERY_RECEIPT_UPDATED:
            case EVENT_TYPING_STATUS_UPDATED:
                notifyChannelUpdated(source, channel);
                break;
        }
    }

    @Override
    @UiThread
    protected void onChannelsUpdated(@NonNull CollectionEventSource source, @NonNull List<GroupChannel> channels) {
        Logger.i(">> MessageCollection::onChannelsUpdated() source=%s", source);
        switch (source) {
            case EVENT_CHANNEL_MEMBER_COUNT_CHANGED:
                // Only the first channel in the list that matches this collection is reported,
                // even if it appears more than once.
                if (channels.isEmpty()) return;

                for (GroupChannel channel : channels) {
                    if (isCurrentChannel(channel.getUrl())) {
                        notifyChannelUpdated(source, channel);
                        break;
                    }
                }
                break;
        }
    }

    @Override
    @UiThread
    protected void onChannelDeleted(@NonNull CollectionEventSource source, @NonNull GroupChannel channel) {
        onChannelDeleted(source, channel.getUrl());
    }

    @Override
    protected void onChannelDeleted(@NonNull CollectionEventSource source, @NonNull String channelUrl) {
        Logger.i(">> MessageCollection::onChannelDeleted() source=%s");
        if (!isCurrentChannel(channelUrl)) return;

        // sources are matched by enum ordinal
        switch (source.ordinal()) {
            case 21:
            case 33:
            case 37:
            case 38:
                // Whichever of the four sources arrived, the handler sees EVENT_USER_LEFT.
                notifyChannelDeleted(EVENT_USER_LEFT, channelUrl);
                break;
        }
    }

    @UiThread
    private void notifyDataSetChanged(boolean initialize) {
    }

    @UiThread
    private void notifyDataSetChanged() {
        notifyDataSetChanged(false);
    }

    /**
     * Local send-state sources skip the data-set refresh. The per-message callbacks still run.
     */
    @UiThread
    private void notifyDataSetChangedExceptLocalSource(CollectionEventSource source) {
        if (isLocalSource(source)) {
            return;
        }

        notifyDataSetChanged();
    }

    /**
     * The four LOCAL_ sources that onUpsert and onCancelled raise for this client's own sends.
     */
    private boolean isLocalSource(CollectionEventSource source) {
        return source == LOCAL_MESSAGE_PENDING_CREATED
                || source == LOCAL_MESSAGE_FAILED
                || source == LOCAL_MESSAGE_CANCELED
                || source == LOCAL_MESSAGE_RESEND_STARTED;
    }

    private void refreshPendingLiveData() {
    }

    private void refreshFailedLiveData() {
    }

    @UiThread
    private void notifyMessagesUpdated(@NonNull CollectionEventSource source, @NonNull final List<BaseMessage> list) {
        if (!isLive()) return;
        if (list.isEmpty()) return;

        filterMessagePayload(list);
        notifyDataSetChangedExceptLocalSource(source);

        MessageCollectionHandler handler = this.handler;
        if (handler != null) {
            handler.onMessagesUpdated(new MessageContext(source, list.get(0).getSendingStatus()), channel, list);
        }
    }

    @UiThread
    private void notifyMessageDeleted(@NonNull CollectionEventSource source, @NonNull List<BaseMessage> list) {
        if (!isLive()) return;
        if (list.isEmpty()) return;

        notifyDataSetChangedExceptLocalSource(source);
        MessageCollectionHandler handler = this.handler;
        if (handler != null) {
            handler.onMessagesDeleted(new MessageContext(source, list.get(0).getSendingStatus()), channel, list);
        }
    }

    @UiThread
    private void notifyMessageAdded(@NonNull CollectionEventSource source, @NonNull List<BaseMessage> list) {
        if (!isLive()) return;
        if (list.isEmpty()) return;

        filterMessagePayload(list);
        notifyDataSetChangedExceptLocalSource(source);

        if (handler != null) {
            Logger.d("++ notifyMessageAdded() size=%s", list.size());
            handler.onMessagesAdded(new MessageContext(source, list.get(0).getSendingStatus()), channel, list);
        }
    }

    @UiThread
    private void notifyChannelUpdated(@NonNull CollectionEventSource source, @NonNull GroupChannel channel) {
        if (!isLive()) return;

        MessageCollectionHandler handler = this.handler;
        if (handler != null) {
            handler.onChannelUpdated(new GroupChannelContext(source), channel);
        }
    }

    @UiThread
    private void notifyChannelDeleted(@NonNull CollectionEventSource source, @NonNull String channelUrl) {
        // The sync manager entry is deleted even when the collection is no longer live. Only the
        // handler callback depends on isLive.
        MessageSyncManager.INSTANCE.delete(channel.getUrl());

        if (!isLive()) return;

        MessageCollectionHandler handler = this.handler;
        if (handler != null) {
            handler.onChannelDeleted(new GroupChannelContext(source), channelUrl);
        }
    }

    @AnyThread
    private void notifyHugeGapDetected() {
        if (!isLive()) return;

        SendBird.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.onHugeGapDetected();
                }
            }
        });
    }

    public boolean hasNext() {
        // Returns false before initialization regardless of the flag, so paging cannot start
        // early.
        if (!isInitialized()) {
            Logger.w("Collection is not initialized.");
            return false;
        }

        return hasNext;
    }

    public boolean hasPrevious() {
        if (!isInitialized()) {
            Logger.w("Collection is not initialized.");
            return false;
        }

        return hasPrevious;
    }


    /**
     * Runs in two stages on the worker. The cache stage ends in INITIALIZED_CACHE and
     * onCacheResult. The API stage ends in INITIALIZED, a change-log request and onApiResult. Each
     * callback always receives exactly one of a list or an error.
     */
    public void initialize(@NonNull final MessageCollectionInitPolicy initPolicy, @Nullable final MessageCollectionInitHandler handler) {
        Logger.d(">> MessageCollection::init(), startingPoint=%s", startingPoint);
        if (isDisposed()) {
            // A disposed collection answers both callbacks with the same error and schedules no
            // work.
            SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<MessageCollectionInitHandler>() {
                @Override
                public void run(@NonNull MessageCollectionInitHandler handler) {
                    handler.onCacheResult(null, new SendBirdException("Collection has been disposed.", 800600));
                    handler.onApiResult(null, new SendBirdException("Collection has been disposed.", 800600));
                }
            });
            return;
        }

        worker.submit(new Runnable() {
            @WorkerThread
            @Override
            public void run() {
                // Checked again on the worker, since worker runs one task at a time. A second call
                // queued behind the first sees it initialized and gets errors on both callbacks.
                if (isInitialized()) {
                    SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<MessageCollectionInitHandler>() {
                        @Override
                        public void run(@NonNull MessageCollectionInitHandler handler) {
                            handler.onCacheResult(null, new SendBirdException("MessageCollection is already initialized.", 800100));
                            handler.onApiResult(null, new SendBirdException("MessageCollection is already initialized.", 800100));
                        }
                    });
                    return;
                }

                // Resets the paging flags and empties the window, since the constructor values may
                // have been changed by events before initialization.
                final long startTs = startingPoint;
                hasPrevious = true;
                hasNext = startTs != Long.MAX_VALUE;
                cachedMessages.clear();

                // The AtomicReference holders let the final locals carry results from this worker
                // task into the UI runnables posted from the finally blocks.
                final AtomicReference<Exception> cacheError = new AtomicReference<>();
                final AtomicReference<LoadResult> apiLoadResult = new AtomicReference<>();
                final AtomicReference<SendBirdException> apiError = new AtomicReference<>();

                try {
                    if (isDisposed()) {
                        throw new SendBirdException("Collection has been disposed.", 800600);
                    }
                    List<BaseMessage> resultMessages = repository.loadPreviousAndNextFromCache(startTs);
                    cachedMessages.addAll(resultMessages);
                } catch (Exception e) {
                    Logger.w(e);
                    cacheError.set(e);
                } finally {
                    // Set in finally, so a cache failure still moves the lifecycle on and the API
                    // stage below still runs.
                    setCollectionLifecycle(CollectionLifecycle.INITIALIZED_CACHE);
                    SendBird.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (cacheError.get() == null) {
                                notifyDataSetChanged(true);
                            }

                            if (handler != null) {
                                if (cacheError.get() != null) {
                                    handler.onCacheResult(null, new SendBirdException(cacheError.get()));
                                } else {
                                    // A copy is passed so the API stage, which may clear and
                                    // refill the window, does not change the list the handler
                                    // holds.
                                    handler.onCacheResult(cachedMessages.copyToList(), null);
                                }
                            }
                        }
                    });
                }

                try {
                    if (isDisposed()) {
                        throw new SendBirdException("Collection has been disposed.", 800600);
                    }
                    RepositoryMessageLoadResult apiResults = repository.loadPreviousAndNextWithoutCache(startTs);
                    switch (initPolicy) {
                        // With CACHE_AND_REPLACE_BY_API, the cache results are dropped and the
                        // window is rebuilt from the API. Other policies merge the API messages
                        // into what the cache loaded.
                        case CACHE_AND_REPLACE_BY_API:
                            cachedMessages.clear();
                            break;
                    }
                    // Only messages newly inserted are kept. Those that turned a local pending or
                    // failed message into a sent one are then removed and reported as updates
                    // through upsertedToSentMessages instead.
                    List<BaseMessage> filteredMessages = cachedMessages.insertAllIfNotExist(apiResults.getMessages());
                    filteredMessages = excludeLocalUpdatedMessages(filteredMessages, apiResults.getUpsertResults());
                    apiLoadResult.set(new LoadResult(filteredMessages, apiResults.upsertedToSentMessages()));

                    int totalCachedSize = cachedMessages.size();
                    // Example with both result sizes at 40: 40 counted messages before startTs
                    // keep hasPrevious true, 12 make it false. An empty window makes both flags
                    // false.
                    hasPrevious = totalCachedSize > 0 && cachedMessages.getCountBefore(startTs, true) >= params.getPreviousResultSize();
                    hasNext = totalCachedSize > 0 && cachedMessages.getCountAfter(startTs, true) >= params.getNextResultSize();

                    Logger.d("++ hasPrevious=%s, hasNext=%s", hasPrevious, hasNext);

                    // With no next page, any newer messages still in the local cache after the
                    // window's latest one are inserted and appended to the API result. An empty
                    // window loads from timestamp 0.
                    if (!hasNext) {
                        BaseMessage lastMessage = cachedMessages.getLatestMessage();
                        long lastMessageTs = lastMessage == null ? 0 : lastMessage.getCreatedAt();
                        List<BaseMessage> messages = repository.loadNextFromCacheUntilEnd(lastMessageTs);
                        List<BaseMessage> list = cachedMessages.insertAllIfNotExist(messages);
                        if (!list.isEmpty()) {
                            apiLoadResult.get().getMessages().addAll(list);
                        }
                        Logger.d("-- list size = %s", list.size());
                        totalCachedSize = cachedMessages.size();
                    }

                    // Returning here still runs the finally block. The synced bounds keep their
                    // earlier values because the window is empty.
                    if (totalCachedSize == 0) {
                        return;
                    }

                    // After a successful API load, the whole window counts as synced.
                    oldestSyncedTs.set(cachedMessages.getOldestMessage().getCreatedAt());
                    latestSyncedTs.set(cachedMessages.getLatestMessage().getCreatedAt());
                } catch (Exception e) {
                    // On API failure with messages cached, the bounds depend on the channel's
                    // message chunk. If it contains all cached messages, the whole window counts
                    // as synced. Otherwise starting point MAX_VALUE marks only the latest message
                    // synced and 0 marks only the oldest. Any other starting point leaves the
                    // bounds unchanged.
                    if (cachedMessages.size() > 0) {
                        List<BaseMessage> cachedMessagesCopy = cachedMessages.copyToList();

                        if (MessageCollection.this.channel.getMessageChunk() != null
                                && MessageCollection.this.channel.getMessageChunk().contains(cachedMessagesCopy)) {
                            oldestSyncedTs.set(cachedMessages.getOldestMessage().getCreatedAt());
                            latestSyncedTs.set(cachedMessages.getLatestMessage().getCreatedAt());
                        } else {
                            if (startingPoint == Long.MAX_VALUE) {
                                latestSyncedTs.set(cachedMessages.getLatestMessage().getCreatedAt());
                                oldestSyncedTs.set(cachedMessages.getLatestMessage().getCreatedAt());
                            }

                            if (startingPoint == 0) {
                                latestSyncedTs.set(cachedMessages.getOldestMessage().getCreatedAt());
                                oldestSyncedTs.set(cachedMessages.getOldestMessage().getCreatedAt());
                            }
                        }
                    }

                    apiError.set(new SendBirdException(e));
                } finally {
                    // Both run whether the API stage succeeded or failed.
                    setCollectionLifecycle(CollectionLifecycle.INITIALIZED);
                    requestChangeLogs();

                    SendBird.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (apiError.get() == null) {
                                notifyDataSetChanged();
                            }

                            if (handler != null) {
                                if (apiError.get() != null) {
                                    handler.onApiResult(null, apiError.get());
                                } else {
                                    // The handler gets the new messages first, then any sent-state
                                    // transitions as a separate update.
                                    handler.onApiResult(apiLoadResult.get().getMessages(), null);
                                    List<BaseMessage> upsertToSentMessages = apiLoadResult.get().getUpsertToSentMessages();
                                    if (!upsertToSentMessages.isEmpty()) {
                                        notifyMessagesUpdated(EVENT_MESSAGE_SENT, upsertToSentMessages);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    @NonNull
    public List<BaseMessage> getPendingMessages() {
        if (!isInitialized()) {
            Logger.w("Collection is not initialized.");
            return Collections.emptyList();
        }

        return readOnlyPendingMessages();
    }

    @NonNull
    public List<BaseMessage> getFailedMessages() {
        if (!isInitialized()) {
            Logger.w("Collection is not initialized.");
            return Collections.emptyList();
        }

        return readOnlyFailedMessages();
    }

    /**
     * Early exit when not initialized or not live. The callback then receives a disposed error, a
     * not-initialized error for CREATED or INITIALIZED_CACHE, and otherwise an empty list, which
     * is the case when no next page remains.
     */
    public void loadNext(@Nullable final BaseChannel.GetMessagesHandler handler) {
        Logger.d(">> MessageCollection::loadNext()");

        if (!hasNext() || !isLive()) {
            SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<BaseChannel.GetMessagesHandler>() {
                @Override
                public void run(@NonNull BaseChannel.GetMessagesHandler listener) {
                    switch (getCollectionLifecycle()) {
                        case DISPOSED:
                            listener.onResult(null, new SendBirdException("Collection has been disposed.", 800600));
                            break;
                        case CREATED:
                        case INITIALIZED_CACHE:
                            listener.onResult(null, new SendBirdException("Collection has not been initialized.", 800100));
                            break;

                        default:
                            listener.onResult(new ArrayList<BaseMessage>(), null);
                            break;
                    }
                }
            });

            return;
        }

        worker.submit(new Runnable() {
            @WorkerThread
            @Override
            public void run() {
                final AtomicReference<SendBirdException> error = new AtomicReference<>();
                // Empty until a page is loaded, so an empty window still reports an empty list.
                final AtomicReference<LoadResult> loadResult = new AtomicReference<>(LoadResult.empty());

                try {
                    // State is re-checked on the worker because dispose or another load may have
                    // changed it while this task waited in the queue.
                    throwIfNotLive();
                    if (!hasNext()) {
                        loadResult.set(LoadResult.empty());
                        return;
                    }

                    // With an empty window there is no anchor, so nothing loads and the handler
                    // gets the empty default.
                    final BaseMessage lastMessage = cachedMessages.getLatestMessage();
                    if (lastMessage != null) {
                        // Records, before loading, whether the window's newest message lies inside
                        // the synced span. Only then can a server page extend that span without
                        // skipping a gap.
                        boolean noGap = lastMessage.getCreatedAt() <= latestSyncedTs.get();
                        long lastMessageTs = lastMessage.getCreatedAt();
                        RepositoryMessageLoadResult apiResults = repository.loadNext(lastMessageTs);
                        boolean fromCache = apiResults.getFromCache();
                        List<BaseMessage> results = apiResults.getMessages();
                        // The count comes from params.countExceptSameTsMessages against the
                        // anchor. Example with nextResultSize 40: a count of 40 keeps hasNext
                        // true, 39 ends paging.
                        int actualResultSize = params.countExceptSameTsMessages(results, lastMessageTs);
                        hasNext = actualResultSize >= params.getNextResultSize();

                        List<BaseMessage> filteredMessages = cachedMessages.insertAllIfNotExist(results);
                        filteredMessages = excludeLocalUpdatedMessages(filteredMessages, apiResults.getUpsertResults());
                        loadResult.set(new LoadResult(filteredMessages, apiResults.upsertedToSentMessages()));

                        int size = cachedMessages.size();
                        if (size == 0) {
                            return;
                        }

                        // Once the last page is reached, the remaining newer messages in the local
                        // cache are appended, as initialize does.
                        if (!hasNext) {
                            long latestMessageTs = cachedMessages.getLatestMessage().getCreatedAt();
                            List<BaseMessage> messages = repository.loadNextFromCacheUntilEnd(latestMessageTs);
                            List<BaseMessage> list = cachedMessages.insertAllIfNotExist(messages);
                            if (!list.isEmpty()) {
                                loadResult.get().getMessages().addAll(list);
                            }
                            Logger.d("-- list size = %s", list.size());
                        }

                        Logger.d("fromCache=%s, hasNoGap=%s", apiResults.getFromCache(), noGap);
                        // A page that came from the cache, or one that started outside the synced
                        // span, does not move latestSyncedTs.
                        if (!fromCache && noGap) {
                            latestSyncedTs.setIfBigger(cachedMessages.getLatestMessage().getCreatedAt());
                        }
                    }
                } catch (Exception e) {
                    error.set(new SendBirdException(e));
                } finally {
                    SendBird.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (error.get() == null) {
                                notifyDataSetChanged();
                            }

                            if (handler != null) {
                                if (error.get() != null) {
                                    handler.onResult(null, error.get());
                                } else {
                                    handler.onResult(loadResult.get().getMessages(), null);
                                    List<BaseMessage> upsertToSentMessages = loadResult.get().getUpsertToSentMessages();
                                    if (!upsertToSentMessages.isEmpty()) {
                                        notifyMessagesUpdated(EVENT_MESSAGE_SENT, upsertToSentMessages);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Mirrors loadNext toward older messages, including the early exit. It does not pull in
     * remaining cache messages at the end.
     */
    public void loadPrevious(@Nullable final BaseChannel.GetMessagesHandler handler) {
        Logger.d(">> MessageCollection::loadPrevious()");

        if (!hasPrevious() || !isLive()) {
            SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<BaseChannel.GetMessagesHandler>() {
                @Override
                public void run(@NonNull BaseChannel.GetMessagesHandler listener) {
                    switch (getCollectionLifecycle()) {
                        case DISPOSED:
                            listener.onResult(null, new SendBirdException("Collection has been disposed.", 800600));
                            break;
                        case CREATED:
                        case INITIALIZED_CACHE:
                            listener.onResult(null, new SendBirdException("Collection has not been initialized.", 800100));
                            break;

                        default:
                            listener.onResult(new ArrayList<BaseMessage>(), null);
                            break;
                    }
                }
            });

            return;
        }

        worker.submit(new Runnable() {
            @Override
            public void run() {
                final AtomicReference<SendBirdException> error = new AtomicReference<>();
                // Empty until a page is loaded, so an empty window still reports an empty list.
                final AtomicReference<LoadResult> loadResult = new AtomicReference<>(LoadResult.empty());

                try {
                    throwIfNotLive();
                    if (!hasPrevious()) {
                        loadResult.set(LoadResult.empty());
                        return;
                    }

                    final BaseMessage oldestMessage = cachedMessages.getOldestMessage();
                    if (oldestMessage != null) {
                        // The same gap check as loadNext, against the lower bound.
                        boolean noGap = oldestMessage.getCreatedAt() >= oldestSyncedTs.get();
                        long oldestMessageTs = oldestMessage.getCreatedAt();
                        RepositoryMessageLoadResult apiResults = repository.loadPrevious(oldestMessageTs);
                        boolean fromCache = apiResults.getFromCache();
                        List<BaseMessage> results = apiResults.getMessages();
                        // Example with previousResultSize 40: 40 counted older messages keep
                        // hasPrevious true, fewer end paging.
                        int actualResultSize = params.countExceptSameTsMessages(results, oldestMessageTs);
                        hasPrevious = actualResultSize >= params.getPreviousResultSize();

                        List<BaseMessage> filteredMessages = cachedMessages.insertAllIfNotExist(results);
                        filteredMessages = excludeLocalUpdatedMessages(filteredMessages, apiResults.getUpsertResults());
                        loadResult.set(new LoadResult(filteredMessages, apiResults.upsertedToSentMessages()));

                        int size = cachedMessages.size();
                        if (size == 0) {
                            return;
                        }

                        Logger.d("fromCache=%s, hasNoGap=%s", apiResults.getFromCache(), noGap);
                        // Only a server page that started inside the synced span lowers
                        // oldestSyncedTs.
                        if (!fromCache && noGap) {
                            oldestSyncedTs.setIfSmaller(cachedMessages.getOldestMessage().getCreatedAt());
                        }
                    }
                } catch (Exception e) {
                    error.set(new SendBirdException(e));
                } finally {
                    SendBird.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (error.get() == null) {
                                notifyDataSetChanged();
                            }

                            if (handler != null) {
                                if (error.get() != null) {
                                    handler.onResult(null, error.get());
                                } else {
                                    handler.onResult(loadResult.get().messages, null);
                                    List<BaseMessage> upsertToSentMessages = loadResult.get().upsertToSentMessages;
                                    if (!upsertToSentMessages.isEmpty()) {
                                        notifyMessagesUpdated(EVENT_MESSAGE_SENT, upsertToSentMessages);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    @VisibleForTesting
    void requestChangeLogs() {
        Logger.d(">> MessageCollection::requestChangeLogs(), lifecycle=%s", getCollectionLifecycle());
        if (!isLive()) return;

        repository.requestChangeLogs(new TokenDataSource() {
            @Nullable
            @Override
            public String getToken() {
                return lastSyncedToken;
            }

            @Override
            public long getDefaultTimestamp() {
                // Fallback order: the channel's own last change-log timestamp if positive,
                // otherwise the oldest message in the window, otherwise the connection's
                // change-log base timestamp.
                long channelLastSyncedTs = channel.getLastSyncedChangeLogTs();
                Logger.d("channelLastSyncedTs=%s", channelLastSyncedTs);

                if (channelLastSyncedTs > 0) {
                    return channelLastSyncedTs;
                }

                BaseMessage message = cachedMessages.getOldestMessage();
                if (message != null) {
                    Logger.d("oldestMessage=%s, ts=%s", message.getMessageId(), message.getCreatedAt());
                    return message.getCreatedAt();
                }

                long firstConnectedAt = Connection.getChangelogBaseTs();
                Logger.d("firstConnectedAt=%s", firstConnectedAt);

                return firstConnectedAt;
            }
        }, new MessageChangeLogsHandler() {
            @Override
            public void onResult(@NonNull List<? extends BaseMessage> updatedMessages, @NonNull List<Long> deletedMessageIds, @Nullable String token) {
                // The token is stored before the changes are applied, so the next request
                // continues from it even if applying them fails.
                lastSyncedToken = token;

                MessageCacheUpsertResults upsertResults = upsertMessagesToCache(MESSAGE_CHANGELOG, updatedMessages);
                // Removals by id are merged into any DELETE results from the upsert and
                // de-duplicated before a single notification.
                upsertResults.addDeletedMessages(cachedMessages.removeAllByMessageId(deletedMessageIds));
                notifyCacheUpsertResults(upsertResults);
            }
        });
    }

    /**
     * Walks forward from startTs in batches until a batch spans endTs, inserting each batch and
     * extending latestSyncedTs. One server page after the last batch then settles hasNext.
     * Example: start 500, end 900. A batch 500 to 700 loops again from 700, and a batch 700 to 950
     * stops and loads from 950.
     */
    private void fillNextGap(final boolean fillHasMore, final long startTs, final long endTs) {
        Logger.d(">> MessageCollection::fillNextGap() startTs=%s, endTs=%s", startTs, endTs);

        if (!fillNextGapWorker.isEnabled()) return;

        fillNextGapWorker.submit(new Runnable() {
            @Override
            public void run() {
                long lastMessageTs = startTs;
                boolean loadMore;

                do {
                    List<BaseMessage> messages = new ArrayList<>();
                    List<MessageUpsertResult> upsertResults = new ArrayList<>();

                    try {
                        // With fillHasMore false the batch stays empty, so the loop skips straight
                        // to a single server page after endTs.
                        if (fillHasMore) {
                            RepositoryMessageLoadResult nextResultFromMemDb = repository.fillNextGap(lastMessageTs);
                            messages = nextResultFromMemDb.getMessages();
                            upsertResults = nextResultFromMemDb.getUpsertResults();
                        }

                        loadMore = shouldLoadMore(messages, endTs);
                        if (!loadMore) {
                            long messageTs = getLatestTs(messages);

                            // A 0 from getLatestTs means the batch was empty, so the server page
                            // starts at endTs.
                            if (messageTs == 0) {
                                messageTs = endTs;
                            }

                            RepositoryMessageLoadResult nextResultFromApi = repository.loadNextWithoutCache(messageTs, params.getNextResultSize());
                            List<BaseMessage> results = nextResultFromApi.getMessages();
                            upsertResults.addAll(nextResultFromApi.getUpsertResults());

                            if (!results.isEmpty()) {
                                messages.addAll(results);
                                Collections.sort(messages, cachedMessages.getComparator$sendbird_release());
                            }

                            int actualResultSize = params.countExceptSameTsMessages(results, messageTs);
                            // This can only turn hasNext off. A false value is never raised here.
                            if (hasNext) {
                                hasNext = actualResultSize >= params.getNextResultSize();
                            }
                        }

                        // getLatestTs reads only the first and last entries, which relies on
                        // messages being sorted. The sort above keeps that true after merging.
                        lastMessageTs = getLatestTs(messages);
                        latestSyncedTs.setIfBigger(lastMessageTs);

                        List<BaseMessage> list = cachedMessages.insertAllIfNotExist(messages);

                        final List<BaseMessage> filteredMessages = excludeLocalUpdatedMessages(list, upsertResults);
                        if (!filteredMessages.isEmpty()) {
                            SendBird.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyMessageAdded(MESSAGE_FILL, filteredMessages);
                                }
                            });
                        }

                        final List<BaseMessage> upsertToSentMessages = ListExtensionsKt.filterMapToSentMessages(upsertResults);
                        if (!upsertToSentMessages.isEmpty()) {
                            SendBird.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyMessagesUpdated(EVENT_MESSAGE_SENT, upsertToSentMessages);
                                }
                            });
                        }
                    } catch (Exception e) {
                        Logger.e(e);
                        // An exception ends the task without setting concatEventMessageTs.
                        return;
                    }
                } while (loadMore);

                // Reached only after the loop ends normally. From here on, received and sent
                // events extend latestSyncedTs again.
                concatEventMessageTs.set(true);
            }
        });
    }

    /**
     * Mirrors fillNextGap toward older messages, with Long.MAX_VALUE as the empty-batch value and
     * oldestSyncedTs as the bound. It never sets concatEventMessageTs.
     */
    private void fillPreviousGap(final boolean fillHasMore, final long startTs, final long endTs) {
        Logger.d("fillPreviousGap");

        if (!fillPreviousGapWorker.isEnabled()) return;

        fillPreviousGapWorker.submit(new Runnable() {
            @Override
            public void run() {
                long lastMessageTs = startTs;
                boolean loadMore;

                do {
                    List<BaseMessage> messages = new ArrayList<>();
                    List<MessageUpsertResult> upsertResults = new ArrayList<>();

                    try {
                        if (fillHasMore) {
                            RepositoryMessageLoadResult prevResultFromMemDb = repository.fillPreviousGap(lastMessageTs);
                            messages = prevResultFromMemDb.getMessages();
                            upsertResults = prevResultFromMemDb.getUpsertResults();
                        }

                        loadMore = shouldLoadMore(messages, endTs);
                        if (!loadMore) {
                            long messageTs = getOldestTs(messages);

                            // MAX_VALUE from getOldestTs means the batch was empty, so the server
                            // page ends at endTs.
                            if (messageTs == Long.MAX_VALUE) {
                                messageTs = endTs;
                            }

                            RepositoryMessageLoadResult prevResultFromApi = repository.loadPreviousWithoutCache(messageTs, params.getPreviousResultSize());
                            List<BaseMessage> results = prevResultFromApi.getMessages();
                            upsertResults.addAll(prevResultFromApi.getUpsertResults());

                            if (!results.isEmpty()) {
                                messages.addAll(results);
                                Collections.sort(messages, cachedMessages.getComparator$sendbird_release());
                            }

                            int actualResultSize = params.countExceptSameTsMessages(results, messageTs);
                            if (hasPrevious) {
                                hasPrevious = actualResultSize >= params.getPreviousResultSize();
                            }
                        }

                        // The guard keeps lastMessageTs at the last real timestamp when a batch
                        // comes back empty.
                        if (!messages.isEmpty()) {
                            lastMessageTs = getOldestTs(messages);
                            oldestSyncedTs.setIfSmaller(lastMessageTs);
                        }

                        List<BaseMessage> list = cachedMessages.insertAllIfNotExist(messages);

                        final List<BaseMessage> filteredMessages = excludeLocalUpdatedMessages(list, upsertResults);
                        if (!filteredMessages.isEmpty()) {
                            SendBird.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyMessageAdded(MESSAGE_FILL, filteredMessages);
                                }
                            });
                        }

                        final List<BaseMessage> upsertToSentMessages = ListExtensionsKt.filterMapToSentMessages(upsertResults);
                        if (!upsertToSentMessages.isEmpty()) {
                            SendBird.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyMessagesUpdated(EVENT_MESSAGE_SENT, upsertToSentMessages);
                                }
                            });
                        }
                    } catch (Exception e) {
                        Logger.e(e);
                        // An exception leaves the loop and ends the task.
                        break;
                    }
                } while (loadMore);
            }
        });
    }

    /**
     * Runs on the calling thread and makes at most three attempts, retrying only while every
     * attempt throws before results is assigned. An empty but successful result ends the loop at
     * once. Example: three failures leave retry at 3, and the loop stops.
     */
    private void fillPreviousAndNextBlocking(long startingPoint) {
        Logger.d("fillPreviousAndNextOnce");

        int retry = 0;
        List<BaseMessage> results = null;

        do {
            try {
                long startTs = startingPoint;
                RepositoryMessageLoadResult apiResults = repository.loadPreviousAndNextWithoutCache(startTs);
                results = apiResults.getMessages();

                if (!results.isEmpty()) {
                    long oldestTs = getOldestTs(results);
                    long latestTs = getLatestTs(results);
                    // The synced bounds widen to cover the fetched page before it is inserted.
                    oldestSyncedTs.setIfSmaller(oldestTs);
                    latestSyncedTs.setIfBigger(latestTs);

                    List<BaseMessage> filteredMessages = cachedMessages.insertAllIfNotExist(results);

                    int totalCachedSize = cachedMessages.size();
                    // The same hasPrevious and hasNext rule as initialize, counted around the
                    // starting point.
                    hasPrevious = totalCachedSize > 0 && cachedMessages.getCountBefore(startTs, true) >= params.getPreviousResultSize();
                    hasNext = totalCachedSize > 0 && cachedMessages.getCountAfter(startTs, true) >= params.getNextResultSize();

                    Logger.d("++ hasPrevious=%s, hasNext=%s", hasPrevious, hasNext);
                    final List<BaseMessage> localExcludedMessages = excludeLocalUpdatedMessages(filteredMessages, apiResults.getUpsertResults());
                    if (!localExcludedMessages.isEmpty()) {
                        SendBird.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyMessageAdded(MESSAGE_FILL, localExcludedMessages);
                            }
                        });
                    }

                    final List<BaseMessage> upsertedToSentMessages = apiResults.upsertedToSentMessages();
                    if (!upsertedToSentMessages.isEmpty()) {
                        SendBird.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyMessagesUpdated(EVENT_MESSAGE_SENT, upsertedToSentMessages);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                ++retry;
            }

            Logger.d("++ results size=%s, retry count=%s", results == null ? 0 : results.size(), retry);
        } while (results == null && retry < 3);
    }

    @VisibleForTesting
    void checkHugeGapAndFillGap() {
        Logger.d("checkHugeGapAndFillGap lifecycle=%s", getCollectionLifecycle());
        if (hugeGapDetectWorker.isEnabled() && isLive()) {
            hugeGapDetectWorker.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Re-checked on the worker, since the collection may have been disposed
                        // while the task was queued.
                        throwIfNotLive();
                    } catch (SendBirdException e) {
                        return;
                    }

                    if (cachedMessages.size() <= 0) {
                        fillPreviousAndNextBlocking(startingPoint);
                        // After the blocking fill, sent and received events may extend
                        // latestSyncedTs again.
                        concatEventMessageTs.set(true);
                        return;
                    }

                    long oldestTs = oldestSyncedTs.get();
                    long latestTs = latestSyncedTs.get();
                    long minStartingPoint = cachedMessages.getOldestMessage().getCreatedAt();
                    // With no next page, the upper target is MAX_VALUE, so the fill runs to the
                    // newest message on the server.
                    long maxEndingPoint = hasNext ? cachedMessages.getLatestMessage().getCreatedAt() : Long.MAX_VALUE;

                    // Example: hasNext true, window 100 to 900, synced 50 to 950, so the span
                    // covers the window and nothing is fetched. With hasNext false, latestTs never
                    // reaches MAX_VALUE, so the check always proceeds.
                    if (hasNext && oldestTs <= minStartingPoint && latestTs >= maxEndingPoint) {
                        concatEventMessageTs.set(true);
                        return;
                    }

                    try {
                        GapCheckParams params = new GapCheckParams(channel.getUrl(), channel.getChannelType(),
                                minStartingPoint, oldestTs, cachedMessages.getCountBefore(oldestTs, true),
                                latestTs, maxEndingPoint, cachedMessages.getCountAfter(latestTs, true));
                        // A true first value stops here with only a huge-gap callback. No fill is
                        // started, and concatEventMessageTs stays unchanged.
                        final Pair<Boolean, GapCheckResult> checkHugeGap = repository.checkHugeGap(params);
                        if (checkHugeGap.first) {
                            notifyHugeGapDetected();
                            return;
                        }

                        GapCheckResult gapCheckResult = checkHugeGap.second;

                        // The synced span widens to the edges of the returned pages before those
                        // pages are inserted.
                        if (!gapCheckResult.getPrevMessages().isEmpty()) {
                            long prevTs = getOldestTs(gapCheckResult.getPrevMessages());
                            oldestSyncedTs.setIfSmaller(prevTs);
                        }

                        if (!gapCheckResult.getNextMessages().isEmpty()) {
                            long nextTs = getLatestTs(gapCheckResult.getNextMessages());
                            latestSyncedTs.setIfBigger(nextTs);
                        }

                        List<BaseMessage> allResults = new ArrayList<>();
                        allResults.addAll(gapCheckResult.getNextMessages());
                        allResults.addAll(gapCheckResult.getPrevMessages());

                        List<BaseMessage> filteredMessages = cachedMessages.insertAllIfNotExist(allResults);
                        final List<BaseMessage> localExcludedMessages = excludeLocalUpdatedMessages(filteredMessages, gapCheckResult.getUpsertResults());
                        if (!localExcludedMessages.isEmpty()) {
                            SendBird.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyMessageAdded(MESSAGE_FILL, localExcludedMessages);
                                }
                            });
                        }

                        final List<BaseMessage> upsertedToSentMessages = gapCheckResult.upsertedToSentMessages();
                        if (!upsertedToSentMessages.isEmpty()) {
                            SendBird.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyMessagesUpdated(EVENT_MESSAGE_SENT, upsertedToSentMessages);
                                }
                            });
                        }

                        // Gap fills start from the span just widened and run toward the window
                        // edges: next from latestSyncedTs up to maxEndingPoint, previous from
                        // oldestSyncedTs down to minStartingPoint.
                        fillNextGap(gapCheckResult.nextHasMore(), latestSyncedTs.get(), maxEndingPoint);
                        fillPreviousGap(gapCheckResult.prevHasMore(), oldestSyncedTs.get(), minStartingPoint);
                    } catch (SendBirdException e) {
                        Logger.d(e);
                        Logger.d("Manually filling gap.");
                        fillNextGap(true, latestSyncedTs.get(), maxEndingPoint);
                        fillPreviousGap(true, oldestSyncedTs.get(), minStartingPoint);
                    }
                }
            });
        }
    }

    @NonNull
    private MessageCacheUpsertResults upsertMessagesToCache(@NonNull CollectionEventSource source, @NonNull List<? extends BaseMessage> messages) {
        Logger.d("source: %s, messages: %s", source, messages.size());
        List<BaseMessage> addedMessages = new ArrayList<>();
        List<BaseMessage> updatedMessages = new ArrayList<>();
        List<BaseMessage> removedMessages = new ArrayList<>();

        if (messages.size() > 0) {
            // Parent propagation applies only when replies are included and parent info is part of
            // the payload. Children whose parent changed are then reported as updated too.
            boolean updateParentMessages = params.replyTypeFilter != ReplyTypeFilter.NONE
                    && params.messagePayloadFilter.shouldIncludeParentMessageInfo();

            for (BaseMessage message : messages) {
                // Every action is decided against the window as it was before this batch, since
                // the changes are applied only after the loop.
                switch (calculateUpdateAction(message)) {
                    case ADD:
                        addedMessages.add(message);
                        break;
                    case UPDATE:
                        updatedMessages.add(message);
                        break;
                    case DELETE:
                        removedMessages.add(message);
                        break;
                    case NONE:
                        break;
                }

                if (updateParentMessages) {
                    List<BaseMessage> childMessages = updateParentMessageInChildMessages(message);
                    if (childMessages != null) {
                        updatedMessages.addAll(childMessages);
                    }
                }
            }

            cachedMessages.insertAllIfNotExist(addedMessages);
            cachedMessages.updateAllIfExist(updatedMessages);
            cachedMessages.removeAllIfExist(removedMessages);

            return new MessageCacheUpsertResults(source, addedMessages, updatedMessages, removedMessages);
        } else {
            return new MessageCacheUpsertResults(source);
        }
    }

    private List<BaseMessage> updateParentMessageInChildMessages(final BaseMessage parentMessage) {
        // Returns null when the message reports no children. Otherwise every window message whose
        // parentMessageId equals this message's id gets this object as its parent, and the list of
        // those messages is returned.
        if (parentMessage.hasChildMessages()) {
            List<BaseMessage> list = cachedMessages.filter(new Function1<BaseMessage, Boolean>() {
                @Override
                public Boolean invoke(BaseMessage message) {
                    return message.parentMessageId == parentMessage.getMessageId();
                }
            });

            for (BaseMessage baseMessage : list) {
                baseMessage.setParentMessage(parentMessage);
            }

            return list;
        }
        return null;
    }

    private UpdateAction calculateUpdateAction(@NonNull BaseMessage message) {
        // Decision table. With an empty window, a message that matches the params is ADD and any
        // other is NONE. With a non-empty window, a matching message inside the view range is
        // UPDATE if present and ADD if not. Anything else is DELETE if present and NONE if not, so
        // an edit that stops matching removes the message.
        boolean belongsTo = params.belongsTo(message);
        if (cachedMessages.isEmpty()) {
            if (belongsTo) {
                return UpdateAction.ADD;
            } else {
                return UpdateAction.NONE;
            }
        } else {
            boolean contains = cachedMessages.contains(message);
            Logger.d("++ contains = %s, belongsTo = %s", contains, belongsTo);

            if (belongsTo && shouldAddMessageToView(message)) {
                if (contains) {
                    return UpdateAction.UPDATE;
                }
                return UpdateAction.ADD;
            } else {
                if (contains) {
                    return UpdateAction.DELETE;
                }
                return UpdateAction.NONE;
            }
        }
    }

    private boolean shouldAddMessageToView(@NonNull BaseMessage message) {
        // Example with synced span 100 to 900: ts 500 is in view. ts 50 is in view only when there
        // is no previous page, and ts 950 only when there is no next page, since the window then
        // already reaches that end.
        long ts = message.getCreatedAt();
        long oldestTs = oldestSyncedTs.get();
        long latestTs = latestSyncedTs.get();
        return (oldestTs <= ts && ts <= latestTs) ||
                (ts <= oldestTs && !hasPrevious) ||
                (ts >= latestTs && !hasNext);
    }

    private void filterMessagePayload(@NonNull List<BaseMessage> messages) {
        // Changes each message in place according to the params' payload filter.
        for (BaseMessage message : messages) {
            message.filterMessagePayload(params.getMessagePayloadFilter());
        }
    }

    @AnyThread
    private void notifyCacheUpsertResults(@NonNull final MessageCacheUpsertResults cacheApplyResults) {
        if (!isLive()) return;
        if (handler == null) return;

        SendBird.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                MessageCollectionHandler currentHandler = handler;
                if (currentHandler == null) return;

                // Callbacks run in the order added, updated, deleted. Each context takes its
                // sending status from the first message of its group, and deleted messages are not
                // payload-filtered.
                List<BaseMessage> addedMessages = cacheApplyResults.getAddedMessages();
                if (addedMessages.size() > 0) {
                    filterMessagePayload(addedMessages);
                    currentHandler.onMessagesAdded(new MessageContext(cacheApplyResults.collectionEventSource, addedMessages.get(0).getSendingStatus()), channel, addedMessages);
                }

                List<BaseMessage> updatedMessages = cacheApplyResults.getUpdatedMessages();
                if (updatedMessages.size() > 0) {
                    filterMessagePayload(updatedMessages);
                    currentHandler.onMessagesUpdated(new MessageContext(cacheApplyResults.collectionEventSource, updatedMessages.get(0).getSendingStatus()), channel, updatedMessages);
                }

                List<BaseMessage> deletedMessages = cacheApplyResults.getDeletedMessages();
                if (deletedMessages.size() > 0) {
                    currentHandler.onMessagesDeleted(new MessageContext(cacheApplyResults.collectionEventSource, deletedMessages.get(0).getSendingStatus()), channel, deletedMessages);
                }

                // The data-set refresh runs only when some list is non-empty, and not for local
                // sources.
                if (cacheApplyResults.hasChanges()) {
                    notifyDataSetChangedExceptLocalSource(cacheApplyResults.getCollectionEventSource());
                }
            }
        });
    }

    @Nullable
    @WorkerThread
    static BaseMessage getMessageFromCache(long messageId) {
        // Static and independent of any collection. It reads the repository's cache on the calling
        // thread.
        return MessageRepository.loadMessageFromCache(messageId);
    }

    /**
     * True only when a non-empty batch does not span endTs. Example: batch 100 to 300 with endTs
     * 250 gives false, and endTs 400 gives true. An empty or null batch gives false.
     */
    private static boolean shouldLoadMore(List<BaseMessage> messages, long endTs) {
        Logger.d("MessageCollection::shouldLoadMore() endTs=%s", endTs);
        if (messages == null || messages.isEmpty()) {
            return false;
        }

        boolean containsEndPoint = endTs >= getOldestTs(messages) && endTs <= getLatestTs(messages);
        return !containsEndPoint;
    }

    /**
     * Reads only the first and last entries, so it works for ascending and descending sorted lists
     * alike. Example: [300, 200, 100] gives 300. An empty list gives 0.
     */
    private static long getLatestTs(@NonNull List<BaseMessage> messages) {
        if (messages.isEmpty()) return 0L;

        BaseMessage start = messages.get(0);
        BaseMessage end = messages.get(messages.size() - 1);

        return Math.max(start.getCreatedAt(), end.getCreatedAt());
    }

    /**
     * The counterpart of getLatestTs. Example: [300, 200, 100] gives 100. An empty list gives
     * Long.MAX_VALUE, which callers test for as an empty batch.
     */
    private static long getOldestTs(@NonNull List<BaseMessage> messages) {
        if (messages.isEmpty()) return Long.MAX_VALUE;

        BaseMessage start = messages.get(0);
        BaseMessage end = messages.get(messages.size() - 1);

        return Math.min(start.getCreatedAt(), end.getCreatedAt());
    }

    @NonNull
    private List<BaseMessage> excludeLocalUpdatedMessages(@NonNull RepositoryMessageLoadResult results) {
        // Shortcut that passes a load result's own messages and upsert results.
        return excludeLocalUpdatedMessages(results.getMessages(), results.getUpsertResults());
    }

    /**
     * Returns a copy of the messages without those whose upsert turned a pending or failed message into a succeeded one.
     */
    @NonNull
    private List<BaseMessage> excludeLocalUpdatedMessages(@NonNull List<BaseMessage> messages, @NonNull List<MessageUpsertResult> upsertResults) {
        // Works on a copy, so the input list is unchanged. remove relies on equals and drops one
        // occurrence per matching result.
        List<BaseMessage> filteredMessages = new ArrayList<>(messages);
        for (MessageUpsertResult result : upsertResults) {
            if (result.getType() == UpsertType.PENDING_TO_SUCCEEDED
                    || result.getType() == UpsertType.FAILED_TO_SUCCEEDED) {
                filteredMessages.remove(result.getUpsertedMessage());
            }
        }
        return filteredMessages;
    }

    /**
     * Pairs the messages to report as added with those to report as sent. The first list must be
     * mutable, because initialize and loadNext append remaining cache messages to it.
     */
    private static class LoadResult {
        @NonNull
        private final List<BaseMessage> messages;
        @NonNull
        private final List<BaseMessage> upsertToSentMessages;

        public LoadResult(@NonNull List<BaseMessage> messages, @NonNull List<BaseMessage> upsertToSentMessages) {
            this.messages = messages;
            this.upsertToSentMessages = upsertToSentMessages;
        }

        @NonNull
        public List<BaseMessage> getMessages() {
            return messages;
        }

        @NonNull
        public List<BaseMessage> getUpsertToSentMessages() {
            return upsertToSentMessages;
        }

        public static LoadResult empty() {
            // Fresh ArrayLists, so later addAll calls on the result do not fail.
            return new LoadResult(new ArrayList<BaseMessage>(), new ArrayList<BaseMessage>());
        }
    }

    public void removeFailedMessages(@NonNull final List<BaseMessage> failedMessages, @Nullable final RemoveFailedMessagesHandler handler) {
        // Before initialization, DISPOSED and CREATED get an error. Any other lifecycle gets no
        // callback at all.
        if (!isInitialized()) {
            SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<RemoveFailedMessagesHandler>() {
                @Override
                public void run(@NonNull RemoveFailedMessagesHandler handler) {
                    switch (getCollectionLifecycle()) {
                        case DISPOSED:
                            handler.onResult(null, new SendBirdException("Collection has been disposed.", 800600));
                            break;

                        case CREATED:
                            handler.onResult(null, new SendBirdException("Collection has not been initialized.", 800100));
                            break;
                    }
                }
            });
            return;
        }

        worker.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    throwIfNotInitialized();
                    // Deletes from MessageDataSource, not from the window, and hands the returned
                    // request ids to the handler.
                    final List<String> requestIds = MessageDataSource.getInstance().deleteFailedMessages(channel, failedMessages);

                    SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<RemoveFailedMessagesHandler>() {
                        @Override
                        public void run(@NonNull RemoveFailedMessagesHandler handler) {
                            handler.onResult(requestIds, null);
                        }
                    });
                } catch (final Exception e) {
                    SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<RemoveFailedMessagesHandler>() {
                        @Override
                        public void run(@NonNull RemoveFailedMessagesHandler handler) {
                            handler.onResult(null, new SendBirdException(e));
                        }
                    });
                }
            }
        });
    }

    public void removeAllFailedMessages(@Nullable final RemoveAllFailedMessagesHandler handler) {
        // Same gating as removeFailedMessages. On success the callback receives null.
        if (!isInitialized()) {
            SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<RemoveAllFailedMessagesHandler>() {
                @Override
                public void run(@NonNull RemoveAllFailedMessagesHandler handler) {
                    switch (getCollectionLifecycle()) {
                        case DISPOSED:
                            handler.onResult(new SendBirdException("Collection has been disposed.", 800600));
                            break;
                        case CREATED:
                            handler.onResult(new SendBirdException("Collection has not been initialized.", 800100));
                            break;
                    }
                }
            });
            return;
        }

        worker.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    throwIfNotInitialized();
                    MessageDataSource.getInstance().deleteAllFailedMessages(channel);

                    SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<RemoveAllFailedMessagesHandler>() {
                        @Override
                        public void run(@NonNull RemoveAllFailedMessagesHandler handler) {
                            handler.onResult(null);
                        }
                    });
                } catch (final Exception e) {
                    SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<RemoveAllFailedMessagesHandler>() {
                        @Override
                        public void run(@NonNull RemoveAllFailedMessagesHandler handler) {
                            handler.onResult(new SendBirdException(e));
                        }
                    });
                }
            }
        });
    }

    /**
     * Carries one batch of window changes and their source to notifyCacheUpsertResults.
     * deletedMessages is not final so addDeletedMessages can replace it.
     */
    private static class MessageCacheUpsertResults {
        @NonNull
        private final CollectionEventSource collectionEventSource;
        @NonNull
        private final List<BaseMessage> addedMessages;
        @NonNull
        private final List<BaseMessage> updatedMessages;
        @NonNull
        private List<BaseMessage> deletedMessages;

        private MessageCacheUpsertResults(@NonNull CollectionEventSource collectionEventSource) {
            this.collectionEventSource = collectionEventSource;
            this.addedMessages = new ArrayList<>();
            this.updatedMessages = new ArrayList<>();
            this.deletedMessages = new ArrayList<>();
        }

        private MessageCacheUpsertResults(@NonNull CollectionEventSource collectionEventSource,
                                          @NonNull List<BaseMessage> addedMessages,
                                          @NonNull List<BaseMessage> updatedMessages,
                                          @NonNull List<BaseMessage> removedMessages) {
            this.collectionEventSource = collectionEventSource;
            this.addedMessages = addedMessages;
            this.updatedMessages = updatedMessages;
            this.deletedMessages = removedMessages;
        }

        @NonNull
        public CollectionEventSource getCollectionEventSource() {
            return collectionEventSource;
        }

        @NonNull
        private List<BaseMessage> getAddedMessages() {
            return addedMessages;
        }

        @NonNull
        private List<BaseMessage> getUpdatedMessages() {
            return updatedMessages;
        }

        @NonNull
        private List<BaseMessage> getDeletedMessages() {
            return deletedMessages;
        }

        private boolean hasChanges() {
            return !addedMessages.isEmpty() || !updatedMessages.isEmpty() || !deletedMessages.isEmpty();
        }

        private void addDeletedMessages(@NonNull List<BaseMessage> messages) {
            // Merges through a HashSet, so duplicates by equals collapse and the list order is not
            // kept.
            if (messages.isEmpty()) return;

            Set<BaseMessage> setMessages = new HashSet<>(deletedMessages);
            setMessages.addAll(messages);
            deletedMessages = new ArrayList<>(setMessages);
        }

        @Override
        public String toString() {
            return "MessageCacheUpsertResults{"
                    + "collectionEventSource=" + collectionEventSource
                    + ", addedMessages=" + addedMessages
                    + ", updatedMessages=" + updatedMessages
                    + ", deletedMessages=" + deletedMessages
                    + '}';
        }
    }

    /**
     * Collects the channel, params, handler and optional starting point. The starting point
     * travels in a Bundle under the same key the constructor reads.
     */
    public static class Builder {
        private final GroupChannel channel;
        private final MessageListParams params;
        private MessageCollectionHandler handler;
        private final Bundle bundle = new Bundle();

        public Builder(@NonNull GroupChannel channel, @NonNull MessageListParams params) {
            this.channel = channel;
            this.params = params;
        }

        @NonNull
        public Builder setMessageCollectionHandler(@Nullable MessageCollectionHandler handler) {
            this.handler = handler;
            return this;
        }

        @NonNull
        public Builder setStartingPoint(long startingPoint) {
            bundle.putLong("KEY_MESSAGE_STARTING_POINT", startingPoint);
            return this;
        }

        @NonNull
        public MessageCollection build() {
            // Cloning keeps later changes to the caller's params out of the collection.
            final MessageListParams newParams = params.clone();
            final int previousResultSize = newParams.getPreviousResultSize();
            final int nextResultSize = newParams.getNextResultSize();

            // Example: a previous size of 0 or -5 becomes 40. The next size gets the same
            // treatment independently.
            if (previousResultSize <= 0) {
                Logger.w("-- warning (previous size is set the default value)");
                newParams.setPreviousResultSize(40);
            }

            if (nextResultSize <= 0) {
                Logger.w("-- warning (next size is set the default value)");
                newParams.setNextResultSize(40);
            }

            final MessageCollection collection = new MessageCollection(channel, newParams, bundle);
            // The handler goes through setMessageCollectionHandler, so the constructor has already
            // registered the event listeners by the time it is set.
            collection.setMessageCollectionHandler(handler);

            return collection;
        }
    }

}
