/*
 * Keeps chat messages in step between a database and an in-memory index of unsent messages.
 * Database reads and writes are wrapped as DBJob objects and handed to addDBJob or addDBJobForced
 * from the base class. Pending and failed messages are also kept per channel URL in two maps that
 * share one lock. Upserts and cancellations match an incoming message with the cached copy that
 * has the same requestId, work out the sending-status transition, and report it to registered
 * LocalMessageHandler instances on the UI thread. loadAllLocalMessages fills the maps from the
 * database, and while the user is logged out, upserts and memory-cache reads return null or empty
 * results.
 */
package com.sendbird.android;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.sendbird.android.db.MessageDao;
import com.sendbird.android.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Process-wide single instance, reached only through getInstance; it combines database jobs with a
 * lock-guarded in-memory cache of unsent messages.
 */
class MessageDataSource extends BaseDataSource<MessageDao> {
    /**
     * Pending messages grouped by channel URL, each list in insertion order; read or changed only
     * while localMessageLock is held.
     */
    private final Map<String, List<BaseMessage>> pendingMessageMap = new HashMap<>();
    /**
     * Failed messages grouped by channel URL the same way, guarded by the same lock as the pending
     * map.
     */
    private final Map<String, List<BaseMessage>> failedMessageMap = new HashMap<>();
    /**
     * Listeners keyed by a caller-chosen string; a concurrent map lets the UI-thread loops over
     * values() run while other threads add or remove entries.
     */
    private final Map<String, LocalMessageHandler> handlers = new ConcurrentHashMap<>();
    /**
     * Single lock for both message maps; every private method whose name starts with unsafe
     * expects the caller to already hold it.
     */
    private final ReentrantLock localMessageLock = new ReentrantLock();

    /**
     * Private so the holder class creates the only instance.
     */
    private MessageDataSource() {
    }

    /**
     * The holder class is initialised on the first call, and JVM class initialisation runs its
     * static field once, so every caller shares one instance.
     */
    public static MessageDataSource getInstance() {
        return MessageCacheHolder.INSTANCE;
    }

    @WorkerThread
    @Override
    boolean clearDb() {
        // Resets every channel's message chunk before the message table is wiped, the same pairing
        // deleteAll uses for selected channels.
        ChannelDataSource.getInstance().resetAllMessageChunk();

        Logger.d(">> MessageDataSource::clearAll()");
        return addDBJobForced(new DBJob<MessageDao, Boolean>() {
            @Override
            public Boolean call(MessageDao messageDao) {
                messageDao.clear();
                return true;
            }
        }, true, true);
    }

    @AnyThread
    @Override
    void clearMemoryCache() {
        localMessageLock.lock();
        try {
            failedMessageMap.clear();
            pendingMessageMap.clear();
        } finally {
            localMessageLock.unlock();
        }
    }

    @Override
    MessageDao getDao() {
        // Looked up from DB on each call instead of being stored in a field.
        return DB.getDB().getMessageDao();
    }

    /**
     * Registering again under an existing key replaces the earlier handler, so each key has at
     * most one handler.
     */
    public void addLocalMessageHandler(@NonNull String key, @NonNull LocalMessageHandler handler) {
        Logger.d("id: %s, handler: %s", key, handler);
        handlers.put(key, handler);
    }

    public void removeLocalMessageHandler(@NonNull String key) {
        handlers.remove(key);
    }

    @WorkerThread
    void loadAllLocalMessages() {
        Logger.d(">> MessageDataSource::loadAllLocalMessages()");
        // The job asks the DAO to delete invalid pending rows and return the rest, then groups
        // pending and failed messages into their maps by channel URL. Loaded messages are appended
        // to any lists already present and are not matched by requestId.
        addDBJob(new DBJob<MessageDao, Void>() {
            @Override
            public Void call(MessageDao messageDao) {
                final List<BaseMessage> messages = messageDao.deleteInvalidAndLoadAllPendingMessages();
                // The lock stays held across the failed-message query too, so cache readers wait
                // until both maps are filled.
                localMessageLock.lock();
                try {
                    for (final BaseMessage message : messages) {
                        List<BaseMessage> pendingMessageList = pendingMessageMap.get(message.getChannelUrl());
                        if (pendingMessageList == null) {
                            // insert
                            pendingMessageList = new ArrayList<>();
                            pendingMessageList.add(message);
                            pendingMessageMap.put(message.getChannelUrl(), pendingMessageList);
                        } else {
                            // update
                            pendingMessageList.add(message);
                        }
                    }

                    final List<BaseMessage> failedMessages = messageDao.loadAllFailedMessages();
                    for (final BaseMessage message : failedMessages) {
                        List<BaseMessage> failedMessageList = failedMessageMap.get(message.getChannelUrl());
                        if (failedMessageList == null) {
                            // insert
                            failedMessageList = new ArrayList<>();
                            failedMessageList.add(message);
                            failedMessageMap.put(message.getChannelUrl(), failedMessageList);
                        } else {
                            // update
                            failedMessageList.add(message);
                        }
                    }
                } finally {
                    localMessageLock.unlock();
                }
                Logger.d("load all local messages finished()");
                return null;
            }
        }, null);
    }

    @Nullable
    @WorkerThread
    MessageUpsertResult upsert(@NonNull final BaseMessage message) {
        Logger.d(">> MessageDataSource::upsert() messageId:[%s], requestId: [%s]",
                message.getMessageId(), message.getRequestId());
        // While logged out nothing is written to the database or the cache, and callers get null.
        if (checkUserLoggedOutIfDoMemoryCache()) {
            return null;
        }

        // Skip messages that have neither a message id nor a sender
        if (message.getMessageId() == 0 && message.getSender() == null) {
            return null;
        }
        // The database row is written first; the memory cache and handlers are updated after it.
        addDBJob(new DBJob<MessageDao, Long>() {
            @Override
            public Long call(MessageDao messageDao) {
                return messageDao.upsert(message);
            }
        }, null);

        // A one-element list goes in, so results has exactly one entry: the transition for this
        // message.
        final List<MessageUpsertResult> results = updateMemoryCacheAndNotify(Collections.singletonList(message));
        return results.get(0);
    }

    @NonNull
    private List<MessageUpsertResult> updateMemoryCacheAndNotify(@NonNull List<BaseMessage> messages) {
        final List<MessageUpsertResult> results = updateMemoryCache(messages);
        notifyUpsertResults(results);
        return results;
    }

    private void notifyUpsertResults(@NonNull final List<MessageUpsertResult> results) {
        // Runs on the UI thread. Results of type NOTHING are skipped, and each other result goes
        // to every handler. Example: two results, one of them NOTHING, and three handlers give
        // three onUpsert calls.
        SendBird.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < results.size(); i++) {
                    final MessageUpsertResult messageUpsertResult = results.get(i);
                    if (messageUpsertResult.getType() == MessageUpsertResult.UpsertType.NOTHING) {
                        continue;
                    }

                    for (final LocalMessageHandler handler : handlers.values()) {
                        handler.onUpsert(messageUpsertResult);
                    }
                }
            }
        });
    }

    @NonNull
    private List<MessageUpsertResult> updateMemoryCache(@NonNull List<BaseMessage> messages) {
        // The whole batch runs under one lock hold, so readers never see part of it applied; the
        // result list matches the input in size and order.
        localMessageLock.lock();
        try {
            final List<MessageUpsertResult> results = new ArrayList<>();
            for (BaseMessage message : messages) {
                results.add(unsafeUpdateMemoryCache(message));
            }
            return results;
        } finally {
            localMessageLock.unlock();
        }
    }

    @NonNull
    private MessageUpsertResult unsafeUpdateMemoryCache(BaseMessage message) {
        // Requires the lock. The cached copy with the same requestId is removed, then the incoming
        // message is re-added only if it is PENDING or FAILED, so a SUCCEEDED message leaves the
        // cache.
        final BaseMessage removed = unsafeRemoveMemoryCache(message);
        unsafeInsertToMemoryCache(message);

        // The type is derived from the old and new status. Example: cached PENDING and incoming
        // SUCCEEDED gives PENDING_TO_SUCCEEDED and drops the entry. Cached FAILED and incoming
        // FAILED gives NOTHING, but the message is still moved to the end of the failed list.
        MessageUpsertResult.UpsertType type = MessageUpsertResult.UpsertType.NOTHING;
        if (removed != null) {
            switch (removed.getSendingStatus()) {
                case FAILED:
                    switch (message.getSendingStatus()) {
                        case SUCCEEDED:
                            type = MessageUpsertResult.UpsertType.FAILED_TO_SUCCEEDED;
                            break;
                        case PENDING:
                            type = MessageUpsertResult.UpsertType.FAILED_TO_PENDING;
                            break;
                        default:
                            break;
                    }
                    break;
                case PENDING:
                    switch (message.getSendingStatus()) {
                        case SUCCEEDED:
                            type = MessageUpsertResult.UpsertType.PENDING_TO_SUCCEEDED;
                            break;
                        case FAILED:
                            type = MessageUpsertResult.UpsertType.PENDING_TO_FAILED;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } else {
            // With no earlier copy, only a new PENDING message reports PENDING_CREATED; a new
            // FAILED message is cached but reported as NOTHING.
            if (message.getSendingStatus() == BaseMessage.SendingStatus.PENDING) {
                type = MessageUpsertResult.UpsertType.PENDING_CREATED;
            }
        }
        // The removed message is null when no cached copy matched.
        return new MessageUpsertResult(removed, message, type);
    }

    @Nullable
    private BaseMessage unsafeRemoveMemoryCache(@NonNull BaseMessage message) {
        // The pending list is searched first, and the failed list only when no pending copy
        // matches, so at most one cached copy is removed per call.
        final List<BaseMessage> pendingMessages = pendingMessageMap.get(message.getChannelUrl());
        if (pendingMessages != null) {
            final BaseMessage candidate = findAndDelete(pendingMessages, message.getRequestId());
            if (candidate != null) {
                return candidate;
            }
        }
        // Also reached when the channel has no pending list at all.
        return unsafeRemoveMemoryFailedMessage(message);
    }

    @Nullable
    private BaseMessage unsafeRemoveMemoryFailedMessage(@NonNull BaseMessage message) {
        final List<BaseMessage> failedMessages = failedMessageMap.get(message.getChannelUrl());
        if (failedMessages != null) {
            return findAndDelete(failedMessages, message.getRequestId());
        }
        return null;
    }

    @Nullable
    private BaseMessage findAndDelete(@NonNull List<BaseMessage> messages, @NonNull String requestId) {
        // Removes only the first element whose requestId equals the given one; equals is called on
        // each cached message's requestId, so those must be non-null. Removing through the
        // iterator keeps the loop valid after the list shrinks.
        final Iterator<BaseMessage> iterator = messages.iterator();
        while (iterator.hasNext()) {
            final BaseMessage message = iterator.next();
            if (message.getRequestId().equals(requestId)) {
                iterator.remove();
                return message;
            }
        }
        return null;
    }

    private void unsafeInsertToMemoryCache(@NonNull BaseMessage message) {
        // Requires the lock. The message is appended to the end of its channel's list, and the
        // list is created on first use; other statuses are not stored.
        if (message.getSendingStatus() == BaseMessage.SendingStatus.PENDING) {
            List<BaseMessage> pendingMessages = pendingMessageMap.get(message.getChannelUrl());
            if (pendingMessages == null) {
                pendingMessages = new ArrayList<>();
                pendingMessages.add(message);
                pendingMessageMap.put(message.getChannelUrl(), pendingMessages);
            } else {
                pendingMessages.add(message);
            }
        } else if (message.getSendingStatus() == BaseMessage.SendingStatus.FAILED) {
            List<BaseMessage> failedMessages = failedMessageMap.get(message.getChannelUrl());
            if (failedMessages == null) {
                failedMessages = new ArrayList<>();
                failedMessages.add(message);
                failedMessageMap.put(message.getChannelUrl(), failedMessages);
            } else {
                failedMessages.add(message);
            }
        }
    }

    @NonNull
    @WorkerThread
    List<MessageUpsertResult> upsertAll(@NonNull final List<BaseMessage> messages) {
        // Notifies handlers by default.
        return upsertAll(messages, true);
    }

    @NonNull
    @WorkerThread
    List<MessageUpsertResult> upsertAll(@NonNull final List<BaseMessage> messages, boolean needToNotify) {
        Logger.d(">> MessageDataSource::upsertAll()");
        // While logged out, no database write or cache change happens and an empty list comes
        // back.
        if (checkUserLoggedOutIfDoMemoryCache()) {
            return Collections.emptyList();
        }
        addDBJob(new DBJob<MessageDao, Boolean>() {
            @Override
            public Boolean call(MessageDao messageDao) {
                return messageDao.upsertAll(messages);
            }
        }, true);

        final List<MessageUpsertResult> results = updateMemoryCache(messages);
        if (needToNotify) {
            notifyUpsertResults(results);
        }
        return results;
    }

    @Nullable
    @WorkerThread
    BaseMessage updateReaction(@NonNull final ReactionEvent event) {
        Logger.d(">> MessageDataSource::updateReaction()");
        // Reads the message by id and applies the event. The row is rewritten and the message
        // returned only when applyReactionEvent reports a change; a missing message or an
        // unchanged one gives null.
        return addDBJob(new DBJob<MessageDao, BaseMessage>() {
            @Override
            public BaseMessage call(MessageDao messageDao) {
                final BaseMessage targetMessage = messageDao.get(event.getMessageId());
                if (targetMessage != null && targetMessage.applyReactionEvent(event)) {
                    messageDao.upsert(targetMessage);
                    return targetMessage;
                } else {
                    return null;
                }
            }
        }, null);
    }

    @Nullable
    @WorkerThread
    BaseMessage updateThreadInfo(@NonNull final ThreadInfoUpdateEvent event) {
        Logger.d(">> MessageDataSource::updateThreadInfo()");
        // Same flow as updateReaction, keyed by the event's target message id and applying the
        // thread-info change.
        return addDBJob(new DBJob<MessageDao, BaseMessage>() {
            @Override
            public BaseMessage call(MessageDao messageDao) {
                final BaseMessage targetMessage = messageDao.get(event.getTargetMessageId());
                if (targetMessage != null && targetMessage.applyThreadInfoUpdateEvent(event)) {
                    messageDao.upsert(targetMessage);
                    return targetMessage;
                } else {
                    return null;
                }
            }
        }, null);
    }

    @WorkerThread
    int deleteAll(@NonNull final String channelUrl) {
        Logger.d(">> MessageDataSource::deleteAll(): %s", channelUrl);
        // The channel's chunk and its cached pending and failed messages are cleared before its
        // rows are deleted; the DAO's count of deleted rows is returned.
        ChannelDataSource.getInstance().resetMessageChunk(Collections.singletonList(channelUrl));
        clearMemoryCache(Collections.singletonList(channelUrl));

        return addDBJobForced(new DBJob<MessageDao, Integer>() {
            @Override
            public Integer call(MessageDao messageDao) {
                return messageDao.deleteAll(channelUrl);
            }
        }, 0, false);
    }

    @WorkerThread
    int deleteAll(@NonNull final List<String> channelUrls) {
        Logger.d(">> MessageDataSource::deleteAll(): %s", channelUrls.size());
        // Batch form: chunks and cache entries for every listed URL are cleared first, then one
        // DAO call deletes their rows.
        ChannelDataSource.getInstance().resetMessageChunk(channelUrls);
        clearMemoryCache(channelUrls);

        return addDBJobForced(new DBJob<MessageDao, Integer>() {
            @Override
            public Integer call(MessageDao messageDao) {
                return messageDao.deleteAll(channelUrls);
            }
        }, 0, false);
    }

    private void clearMemoryCache(@NonNull List<String> channelUrls) {
        Logger.d(">> MessageDataSource::clearMemoryCache()");
        // Both maps lose their entry for each URL; URLs with no entry are skipped without error.
        localMessageLock.lock();
        try {
            for (String channelUrl : channelUrls) {
                pendingMessageMap.remove(channelUrl);
                failedMessageMap.remove(channelUrl);
            }
        } finally {
            localMessageLock.unlock();
        }
    }

    @WorkerThread
    int deleteAllByIds(@NonNull final List<Long> messageIds) {
        Logger.d(">> MessageDataSource::deleteAllByIds()");
        // Deletes database rows only; cached pending or failed entries are keyed by requestId and
        // are not touched here.
        return addDBJobForced(new DBJob<MessageDao, Integer>() {
            @Override
            public Integer call(MessageDao messageDao) {
                return messageDao.deleteAllByIds(messageIds);
            }
        }, 0, false);
    }

    @WorkerThread
    int delete(final long msgId) {
        Logger.d(">> MessageDataSource::delete(), messageId = %s", msgId);
        // Removes one row by message id from the database only, leaving the memory cache
        // unchanged.
        return addDBJobForced(new DBJob<MessageDao, Integer>() {
            @Override
            public Integer call(MessageDao messageDao) {
                return messageDao.delete(msgId);
            }
        }, 0, false);
    }

    @WorkerThread
    int deleteAllBefore(final String channelUrl, final long messageOffset) {
        Logger.d(">> MessageDataSource::deleteAllBefore(), messageOffset = %s", messageOffset);
        // Database-only deletion; the DAO decides which rows in the channel fall before the
        // offset.
        return addDBJobForced(new DBJob<MessageDao, Integer>() {
            @Override
            public Integer call(MessageDao messageDao) {
                return messageDao.deleteAllBefore(channelUrl, messageOffset);
            }
        }, 0, false);
    }

    @NonNull
    @WorkerThread
    List<BaseMessage> loadMessages(final long ts, @NonNull final BaseChannel channel, @NonNull final MessageListParams params) {
        Logger.d(">> MessageDataSource::loadMessages()");
        // Reads straight from the database through the DAO with the given timestamp and params;
        // the pending and failed maps are not merged in here.
        return addDBJob(new DBJob<MessageDao, List<BaseMessage>>() {
            @Override
            public List<BaseMessage> call(MessageDao messageDao) {
                return messageDao.loadMessages(ts, channel, params);
            }
        }, Collections.<BaseMessage>emptyList());
    }

    @AnyThread
    @NonNull
    List<BaseMessage> loadFailedMessages(@NonNull final BaseChannel channel) {
        Logger.d(">> MessageDataSource::loadFailedMessages()");
        // Reads only the memory map under the lock, without a database job; an empty list comes
        // back when logged out or when the channel URL has no failed list.
        if (checkUserLoggedOutIfDoMemoryCache()) {
            return Collections.emptyList();
        }

        localMessageLock.lock();
        try {
            List<BaseMessage> messages = failedMessageMap.get(channel.getUrl());
            if (messages == null) {
                messages = Collections.emptyList();
            }
            return messages;
        } finally {
            localMessageLock.unlock();
        }
    }

    /**
     * Delete failed message
     *
     * @param failedMessages to delete.
     * @return deleted requestIds.
     */
    @NonNull
    @WorkerThread
    List<String> deleteFailedMessages(@NonNull final BaseChannel channel, @NonNull final List<BaseMessage> failedMessages) {
        Logger.d(">> MessageDataSource::removeFailedMessages()");
        // The database delete runs first, and its returned list is not used.
        addDBJobForced(new DBJob<MessageDao, List<String>>() {
            @Override
            public List<String> call(MessageDao messageDao) {
                return messageDao.deleteFailedMessages(channel, failedMessages);
            }
        }, Collections.emptyList(), false);

        localMessageLock.lock();
        try {
            // The returned requestIds come from memory-cache removals, so a message missing from
            // the failed map adds no id even if its row was deleted.
            final List<String> resultReqIds = new ArrayList<>();
            for (BaseMessage failedMessage : failedMessages) {
                final BaseMessage removed = unsafeRemoveMemoryFailedMessage(failedMessage);
                if (removed != null) {
                    resultReqIds.add(removed.getRequestId());
                }
            }
            return resultReqIds;
        } finally {
            localMessageLock.unlock();
        }
    }

    @WorkerThread
    void deleteAllFailedMessages(@NonNull final BaseChannel channel) {
        Logger.d(">> MessageDataSource::removeAllFailedMessages()");
        // Deletes the channel's failed rows, then drops its whole failed list from the cache; no
        // handler is notified.
        addDBJobForced(new DBJob<MessageDao, Boolean>() {
            @Override
            public Boolean call(MessageDao messageDao) {
                return messageDao.deleteAllFailedMessages(channel);
            }
        }, false, false);

        localMessageLock.lock();
        try {
            failedMessageMap.remove(channel.getUrl());
        } finally {
            localMessageLock.unlock();
        }
    }

    @AnyThread
    @NonNull
    List<BaseMessage> loadPendingMessages(@NonNull BaseChannel channel) {
        Logger.d(">> MessageDataSource::loadPendingMessages()");
        // Returns the pending list stored for the channel's URL, or an empty list when logged out
        // or when none exists.
        if (checkUserLoggedOutIfDoMemoryCache()) {
            return Collections.emptyList();
        }

        localMessageLock.lock();
        try {
            List<BaseMessage> messages = pendingMessageMap.get(channel.getUrl());
            if (messages == null) {
                return Collections.emptyList();
            }
            return messages;
        } finally {
            localMessageLock.unlock();
        }
    }

    @AnyThread
    @NonNull
    List<BaseMessage> loadAllPendingMessages() {
        Logger.d(">> MessageDataSource::loadAllPendingMessages()");
        if (checkUserLoggedOutIfDoMemoryCache()) {
            return Collections.emptyList();
        }

        localMessageLock.lock();
        try {
            // Copies every channel's pending list into one new list; the order across channels
            // follows HashMap iteration, not send time.
            final List<BaseMessage> values = new ArrayList<>();
            for (List<BaseMessage> messages : pendingMessageMap.values()) {
                values.addAll(messages);
            }
            return values;
        } finally {
            localMessageLock.unlock();
        }
    }

    @Nullable
    @WorkerThread
    BaseMessage getOldestMessage() {
        // The DAO picks the oldest stored message; null when it finds none.
        return addDBJob(new DBJob<MessageDao, BaseMessage>() {
            @Override
            public BaseMessage call(MessageDao messageDao) {
                return messageDao.getOldestMessage();
            }
        }, null);
    }

    @Nullable
    @WorkerThread
    BaseMessage getMessage(final long messageId) {
        Logger.d(">> MessageDataSource::BaseMessage(), messageId = %s", messageId);
        // Looks up one message in the database by id; null when no row matches.
        return addDBJob(new DBJob<MessageDao, BaseMessage>() {
            @Override
            public BaseMessage call(MessageDao messageDao) {
                return messageDao.get(messageId);
            }
        }, null);
    }

    @WorkerThread
    void deleteLocalMessage(@NonNull final BaseMessage message, boolean needNotifyCancelled) {
        // The database row is deleted first, then the cached copy is removed by requestId.
        // Handlers get onCancelled on the UI thread only when needNotifyCancelled is true.
        Logger.d(">> MessageDataSource::cancelMessage(), requestId = %s", message.getRequestId());

        addDBJobForced(new DBJob<MessageDao, List<Boolean>>() {
            @Override
            public List<Boolean> call(MessageDao messageDao) {
                return messageDao.deleteLocalMessages(Collections.singletonList(message));
            }
        }, Collections.<Boolean>emptyList(), false);

        localMessageLock.lock();
        try {
            unsafeRemoveMemoryCache(message);
        } finally {
            localMessageLock.unlock();
        }

        if (needNotifyCancelled) {
            SendBird.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    for (final LocalMessageHandler handler : handlers.values()) {
                        handler.onCancelled(message);
                    }
                }
            });
        }
    }

    @NonNull
    @WorkerThread
    List<BaseMessage> loadAutoResendRegisteredMessages() {
        // Reads the messages flagged for automatic resend from the database only.
        return addDBJob(new DBJob<MessageDao, List<BaseMessage>>() {
            @Override
            public List<BaseMessage> call(MessageDao messageDao) {
                return messageDao.loadAutoResendRegisteredMessages();
            }
        }, Collections.<BaseMessage>emptyList());
    }

    @WorkerThread
    void cancelAutoResendMessages(List<BaseMessage> messages) {
        // Each message is cloned, so the caller's objects keep their status. Each clone is marked
        // FAILED with auto-resend off, written to the database, and passed through the normal
        // cache transition. A cached PENDING copy with the same requestId therefore yields
        // PENDING_TO_FAILED for handlers.
        final List<BaseMessage> failedMessages = new ArrayList<>();
        for (final BaseMessage message : messages) {
            final BaseMessage clone = BaseMessage.clone(message);
            clone.sendingStatus = BaseMessage.SendingStatus.FAILED;
            clone.setAutoResendRegistered(false);
            failedMessages.add(clone);
        }
        addDBJobForced(new DBJob<MessageDao, Boolean>() {
            @Override
            public Boolean call(MessageDao messageDao) {
                return messageDao.upsertAll(failedMessages);
            }
        }, true, false);

        final List<MessageUpsertResult> results = updateMemoryCache(failedMessages);
        notifyUpsertResults(results);
    }

    @WorkerThread
    List<UserMessage> updatePoll(@NonNull final Poll poll) {
        Logger.d(">> MessageDataSource::updatePoll()");
        // Loads the user messages that refer to this poll's id, sets the new poll on each, writes
        // them all back in one upsertAll and returns them; the list is empty when no message
        // refers to the poll.
        return addDBJob(new DBJob<MessageDao, List<UserMessage>>() {
            @Override
            public List<UserMessage> call(MessageDao messageDao) {
                final List<UserMessage> messages = messageDao.loadMessagesWithPoll(poll.getId());
                for (final UserMessage message : messages) {
                    message.setPoll(poll);
                }
                messageDao.upsertAll(messages);
                return messages;
            }
        }, Collections.<UserMessage>emptyList());
    }

    @WorkerThread
    int getMessageCount(@NonNull final String channelUrl) {
        // Number of stored messages in the channel as counted by the DAO.
        return addDBJob(new DBJob<MessageDao, Integer>() {
            @Override
            public Integer call(MessageDao messageDao) {
                return messageDao.countIn(channelUrl);
            }
        }, 0);
    }

    @WorkerThread
    int getCountInChunk(@NonNull final GroupChannel channel) {
        Logger.d(">> MessageDataSource::getCount(), channelUrl=%s, chunk=%s", channel.getUrl(), channel.getMessageChunk());
        // Count limited to the channel's current message chunk, as computed by the DAO.
        return addDBJob(new DBJob<MessageDao, Integer>() {
            @Override
            public Integer call(MessageDao messageDao) {
                return messageDao.getCountInChunk(channel);
            }
        }, 0);
    }

    /**
     * Lazy holder: the nested class and its instance are created only when getInstance first reads
     * INSTANCE.
     */
    private static class MessageCacheHolder {
        private static final MessageDataSource INSTANCE = new MessageDataSource();
    }

    /**
     * Only reports SendBird.isLoggedOut(); callers treat true as a reason to skip cache and
     * database work.
     */
    private boolean checkUserLoggedOutIfDoMemoryCache() {
        return SendBird.isLoggedOut();
    }

    /**
     * Callback pair that this class invokes on the UI thread: onUpsert for each transition other
     * than NOTHING, onCancelled for cancellations that ask to notify.
     */
    interface LocalMessageHandler {
        void onCancelled(@NonNull BaseMessage message);
        void onUpsert(@NonNull MessageUpsertResult result);
    }
}
