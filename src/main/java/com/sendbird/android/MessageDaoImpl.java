/*
 * Stores chat messages in one SQLite table and reads them back, with each row keeping the whole
 * message as a serialized blob next to a few columns copied out of it for filtering and sorting.
 * Writes go through toContentValues and run on the writer connection, and multi-row changes are
 * wrapped in writer transactions. Reads decode only the blob column through cursorToEntity, either
 * by plain table queries or through SQLiteQueryBuilder chains from createQueryBuilder. The
 * send-state life cycle runs through upsert, deleteLocalMessage and
 * deleteInvalidAndLoadAllPendingMessages: a succeeded copy replaces unsent copies with the same
 * request id, and stale pending rows are turned into failed ones.
 */
package com.sendbird.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sendbird.android.db.MessageDao;
import com.sendbird.android.log.Logger;
import com.sendbird.android.log.Tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Message data-access object over the table named by MESSAGE_TABLE; the superclass supplies the
 * writer and reader databases and the query, insert, update and delete helpers used below.
 */
final class MessageDaoImpl extends ContentProvider<BaseMessage> implements MessageDao {
    /**
     * The composite key (message_id, request_id) lets rows share a request id with different
     * message ids, which is how deleteLocalMessage finds an unsent copy when the succeeded copy
     * arrives.
     */
    public static String MESSAGE_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS sendbird_message_table (" +
                    "channel_url TEXT, " +
                    "message_id INTEGER, " +
                    "request_id INTEGER, " +
                    "created_at INTEGER NOT NULL, " +
                    "updated_at INTEGER DEFAULT 0, " +
                    "sending_status TEXT DEFAULT 'none', " +
                    "custom_type TEXT, " +
                    "sender_user_id TEXT, " +
                    "message_type TEXT, " +
                    "parent_message_id INTEGER DEFAULT 0, " +
                    "is_reply_to_channel INTEGER DEFAULT 0, " +
                    "poll_id INTEGER DEFAULT 0, " +
                    "serialized_data BLOB, " +
                    "auto_resend_registered INTEGER DEFAULT 0, " +
                    "PRIMARY KEY (message_id, request_id))";

    public static String MESSAGE_TABLE_DROP = "DROP TABLE IF EXISTS sendbird_message_table;";

    /**
     * 1000 * 60 * 60 * 24 * 3 = 259,200,000 ms, well inside int range, and used as the age limit
     * for auto-resend.
     */
    private static final int TIME_TO_KEEP_AUTO_RESEND = 1000 * 60 * 60 * 24 * 3; // 3 days.

    private static final String MESSAGE_TABLE = "sendbird_message_table";
    private static final String COLUMN_CHANNEL_URL = "channel_url";
    private static final String COLUMN_MESSAGE_ID = "message_id";
    private static final String COLUMN_REQUEST_ID = "request_id";
    private static final String COLUMN_CREATED_AT = "created_at";
    private static final String COLUMN_UPDATED_AT = "updated_at";
    private static final String COLUMN_SENDING_STATUS = "sending_status";
    private static final String COLUMN_CUSTOM_TYPE = "custom_type";
    private static final String COLUMN_SENDER_USER_ID = "sender_user_id";
    private static final String COLUMN_MESSAGE_TYPE = "message_type";
    private static final String COLUMN_PARENT_MESSAGE_ID = "parent_message_id";
    private static final String COLUMN_IS_REPLY_TO_CHANNEL = "is_reply_to_channel";
    private static final String COLUMN_AUTO_RESEND_REGISTERED = "auto_resend_registered";
    private static final String COLUMN_POLL_ID = "poll_id";
    private static final String COLUMN_SERIALIZED_DATA = "serialized_data";

    /**
     * Projection used by count, countIn and getCountInChunk, which only count the returned rows
     * and never read these columns.
     */
    private static final String[] MESSAGE_COLUMNS = {
            COLUMN_CHANNEL_URL,
            COLUMN_MESSAGE_ID,
            COLUMN_REQUEST_ID,
            COLUMN_CREATED_AT,
            COLUMN_UPDATED_AT,
            COLUMN_SENDING_STATUS,
            COLUMN_CUSTOM_TYPE,
            COLUMN_SENDER_USER_ID,
            COLUMN_MESSAGE_TYPE,
            COLUMN_PARENT_MESSAGE_ID,
            COLUMN_IS_REPLY_TO_CHANNEL,
            COLUMN_AUTO_RESEND_REGISTERED,
            COLUMN_POLL_ID,
            COLUMN_SERIALIZED_DATA
    };


    /**
     * The writer is used for inserts, updates, deletes and transactions, and the reader is used by
     * the query-builder loads.
     */
    public MessageDaoImpl(@NonNull SQLiteDatabase writer, @NonNull SQLiteDatabase reader) {
        super(writer, reader);
    }

    @Override
    @Nullable
    protected BaseMessage cursorToEntity(@NonNull Cursor cursor) {
        // Only the blob is decoded, so every query whose rows reach this method must include
        // serialized_data in its projection; a null result is skipped by the list loaders.
        byte[] serialized = cursor.getBlob(cursor.getColumnIndex(COLUMN_SERIALIZED_DATA));
        return BaseMessage.buildFromSerializedData(serialized);
    }

    @Override
    protected ContentValues toContentValues(@NonNull BaseMessage message) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_CHANNEL_URL, message.getChannelUrl());
        cv.put(COLUMN_MESSAGE_ID, message.getMessageId());
        cv.put(COLUMN_REQUEST_ID, message.getRequestId());
        cv.put(COLUMN_CREATED_AT, message.getCreatedAt());
        cv.put(COLUMN_UPDATED_AT, message.getUpdatedAt());
        cv.put(COLUMN_SENDING_STATUS, message.sendingStatus.getValue());
        cv.put(COLUMN_CUSTOM_TYPE, message.getCustomType());
        // A message without a sender is stored with an empty sender id, so a sender filter never
        // matches it.
        cv.put(COLUMN_SENDER_USER_ID, message.getSender() != null ? message.getSender().getUserId() : "");
        cv.put(COLUMN_MESSAGE_TYPE, getMessageType(message));
        cv.put(COLUMN_PARENT_MESSAGE_ID, message.getParentMessageId());
        // Booleans are bound as SQLite integers 1 or 0, which is what
        // loadAutoResendRegisteredMessages compares against with "= 1".
        cv.put(COLUMN_IS_REPLY_TO_CHANNEL, message.isReplyToChannel());

        // Only user messages can carry a poll; all other types, and user messages without a poll,
        // store 0 so loadMessagesWithPoll never returns them.
        if (message instanceof UserMessage) {
            UserMessage userMessage = ((UserMessage) message);
            cv.put(COLUMN_POLL_ID, userMessage.getPoll() != null ? userMessage.getPoll().getId() : 0L);
        } else {
            cv.put(COLUMN_POLL_ID, 0);
        }

        cv.put(COLUMN_SERIALIZED_DATA, message.serialize());
        cv.put(COLUMN_AUTO_RESEND_REGISTERED, message.isAutoResendRegistered());
        return cv;
    }

    /**
     * The stored type string uses the same values as MessageTypeFilter so
     * applyParamsToQueryBuilder can compare it directly; any class that is neither a user nor a
     * file message is recorded as admin.
     */
    private String getMessageType(@NonNull BaseMessage message) {
        if (message instanceof UserMessage) return BaseChannel.MessageTypeFilter.USER.value();
        if (message instanceof FileMessage) return BaseChannel.MessageTypeFilter.FILE.value();
        return BaseChannel.MessageTypeFilter.ADMIN.value();
    }

    /**
     * Counts every row by fetching a full cursor and reading its size; a null cursor counts as 0,
     * and the finally block closes the cursor on every path.
     */
    @Override
    public int count() {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::count()");
        Cursor cursor = null;

        try {
            cursor = query(MESSAGE_TABLE, MESSAGE_COLUMNS, null, null, null, null);

            if (cursor == null) return 0;

            return cursor.getCount();
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    /**
     * Same counting as count(), restricted to rows whose channel_url equals the given URL.
     */
    @Override
    public int countIn(@NonNull String channelUrl) {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::count()");
        Cursor cursor = null;

        try {
            cursor = query(
                    MESSAGE_TABLE,
                    MESSAGE_COLUMNS,
                    COLUMN_CHANNEL_URL + " = ?",
                    new String[]{channelUrl},
                    null,
                    null);

            if (cursor == null) return 0;

            return cursor.getCount();
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    @Override
    public int getCountInChunk(@NonNull GroupChannel channel) {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::getChunkMessageCount(%s). chunk=%s",
                channel.getUrl(),
                channel.getMessageChunk());
        // A channel with no message chunk has no known range, so the count is 0 without a query.
        if (channel.getMessageChunk() == null) return 0;

        MessageChunk chunk = channel.getMessageChunk();
        // The range is inclusive at both ends: with oldestTs 100 and latestTs 200, rows created at
        // 100, 150 and 200 are counted, and a row at 201 is not.
        String[] selectionArgs = {channel.getUrl(),
                String.valueOf(chunk.getOldestTs()),
                String.valueOf(chunk.getLatestTs())};
        Cursor cursor = null;

        try {
            cursor = query(
                    MESSAGE_TABLE,
                    MESSAGE_COLUMNS,
                    COLUMN_CHANNEL_URL + " = ? AND " + COLUMN_CREATED_AT + " >= ? AND " + COLUMN_CREATED_AT + " <= ?",
                    selectionArgs,
                    null,
                    null);

            if (cursor == null) return 0;

            return cursor.getCount();
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    @Override
    public void clear() {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::clear()");
        delete(MESSAGE_TABLE, null, null);
    }

    /**
     * This method is for deleting channel related messages.
     */
    @Override
    public int deleteAll(@NonNull String channelUrl) {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::deleteAll(), channelUrl=%s", channelUrl);
        return delete(MESSAGE_TABLE, COLUMN_CHANNEL_URL + " = ?", new String[]{channelUrl});
    }

    /**
     * This method is for deleting channel related messages.
     * Internally, it's implemented with DB transaction.
     *
     * @param channelUrls channels that have to delete all of their messages
     */
    @Override
    public int deleteAll(@NonNull List<String> channelUrls) {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::deleteAll(), channelUrl size=%s", channelUrls.size());

        int deletedCount = 0;
        try {
            // Each per-channel delete runs inside this one writer transaction, so if any of them
            // throws, endTransaction runs without setTransactionSuccessful and none of the
            // deletions are kept.
            getWriter().beginTransaction();

            for (String url : channelUrls) {
                deletedCount += deleteAll(url);
            }

            getWriter().setTransactionSuccessful();
        } finally {
            getWriter().endTransaction();
        }

        return deletedCount;
    }

    /**
     * This method is for deleting given list of messages by their message ids.
     * Internally, it's implemented with DB transaction.
     *
     * @param messageIds ids of the messages to delete
     */
    @Override
    public int deleteAllByIds(@NonNull List<Long> messageIds) {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::deleteAll(), size=%s", messageIds.size());

        // An empty list returns before a transaction is opened.
        if (messageIds.isEmpty()) {
            return 0;
        }

        int deletedCount = 0;
        try {
            getWriter().beginTransaction();
            for (Long messageId : messageIds) {
                // The id is concatenated into the selection as a long literal, and every row with
                // that message_id is removed whatever its request id; the returned total adds up
                // the counts from each delete.
                deletedCount += super.delete(MESSAGE_TABLE, COLUMN_MESSAGE_ID + "=" + messageId.longValue(), null);
            }

            getWriter().setTransactionSuccessful();
        } finally {
            getWriter().endTransaction();
        }

        return deletedCount;
    }

    /**
     * Deletes the channel's rows created at or before createdAt; a row created exactly at that
     * timestamp is also removed.
     */
    @Override
    public int deleteAllBefore(String channelUrl, long createdAt) {
        return delete(MESSAGE_TABLE, COLUMN_CHANNEL_URL + " =? AND " + COLUMN_CREATED_AT + " <= ?",
                new String[]{channelUrl, String.valueOf(createdAt)});
    }

    /**
     * Matches on message_id alone, so every row with this id is removed whatever its channel or
     * request id; returns the number of rows deleted.
     */
    @Override
    public int delete(long messageId) {
        return delete(MESSAGE_TABLE, COLUMN_MESSAGE_ID + " = ?", new String[]{String.valueOf(messageId)});
    }

    /**
     * If it has already been inserted,
     * {@link SQLiteConstraintException} occurs and
     * the existing row is updated instead.
     *
     * @param message message to be inserted or updated
     * @return Row id of the inserted message, or the number of updated rows
     */
    @Override
    public long upsert(@NonNull BaseMessage message) {
        // Remove duplicated request id message
        Logger.dt(Tag.DB, ">> MessageDaoImpl::upsert() messageId:[%s], requestId: [%s]", message.getMessageId(), message.getRequestId());
        ContentValues values = toContentValues(message);
        long rowId;

        getWriter().beginTransaction();
        try {
            // Runs first so that when a succeeded message arrives, any unsent row with the same
            // request id is removed before the insert and cannot stay beside it under a different
            // key.
            deleteLocalMessage(message);
            try {
                // A row with the same (message_id, request_id) raises the constraint exception,
                // which sends the write into the update branch below.
                rowId = super.insertOrThrow(MESSAGE_TABLE, values);
            } catch (SQLiteConstraintException e) {
                // The update only applies when the stored updated_at is not newer: stored 500 and
                // incoming 400 match no row and rowId becomes 0, while stored 400 and incoming 500
                // rewrite the row and rowId becomes 1.
                rowId = super.update(MESSAGE_TABLE, values,
                        COLUMN_UPDATED_AT + " <= ? AND " + COLUMN_MESSAGE_ID + " = ? AND " + COLUMN_REQUEST_ID + " = ?",
                        new String[]{String.valueOf(message.getUpdatedAt()), String.valueOf(message.getMessageId()), message.getRequestId()});
            }

            // Reached on both the insert and the update paths, so children are refreshed even when
            // the update matched 0 rows.
            if (rowId != -1 && message.hasChildMessages()) {
                updateParentMessageInChildMessages(message);
            }

            // Upsert may run inside an outer transaction such as upsertAll or
            // deleteInvalidAndLoadAllPendingMessages; Android nests these, and the outer
            // transaction only commits if every inner one was marked successful.
            getWriter().setTransactionSuccessful();
        } finally {
            getWriter().endTransaction();
        }

        return rowId;
    }

    /**
     * Finds rows whose parent_message_id equals this message's id, decodes each one, sets the new
     * parent into it and writes it back through update, which keeps the same updated_at guard.
     */
    private void updateParentMessageInChildMessages(@NonNull BaseMessage message) {
        String[] projection = {COLUMN_SERIALIZED_DATA};
        String selection = COLUMN_PARENT_MESSAGE_ID + " = ?";
        String[] selectionArgs = {String.valueOf(message.getMessageId())};

        Cursor cursor = null;
        try {
            cursor = query(MESSAGE_TABLE, projection, selection, selectionArgs, null);
            if (cursor == null) return;

            // Walks the cursor from the first row until it is past the last; with no matching
            // rows, isAfterLast is already true and the loop body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                BaseMessage childMessage = cursorToEntity(cursor);
                if (childMessage != null) {
                    childMessage.setParentMessage(message);
                    update(childMessage);
                }

                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Returns one result per input message in the same order, and all deletions are committed
     * together in one writer transaction.
     */
    @Override
    @NonNull
    public List<Boolean> deleteLocalMessages(@NonNull List<BaseMessage> messages) {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::deleteLocalMessages()");
        List<Boolean> deleteResults;
        getWriter().beginTransaction();
        try {
            deleteResults = new ArrayList<>();
            for (BaseMessage message : messages) {
                boolean deleteResult = deleteLocalMessage(message);
                deleteResults.add(deleteResult);
            }

            getWriter().setTransactionSuccessful();
        } finally {
            getWriter().endTransaction();
        }

        return deleteResults;
    }

    private boolean deleteLocalMessage(@NonNull BaseMessage message) {
        // Only a succeeded message triggers removal of rows with its request id whose status is
        // not succeeded; for any other status nothing is deleted and false is returned.
        if (message.getSendingStatus() == BaseMessage.SendingStatus.SUCCEEDED) {
            final int deleteCount = delete(MESSAGE_TABLE,
                    COLUMN_REQUEST_ID + "=? AND NOT " + COLUMN_SENDING_STATUS + "=?",
                    new String[]{message.getRequestId(), BaseMessage.SendingStatus.SUCCEEDED.getValue()});
            return deleteCount >= 1;
        }

        return false;
    }

    /**
     * Each failed message is deleted with its own delete call, outside any transaction, and the
     * result lists only the request ids whose delete removed at least one row.
     */
    @Override
    @NonNull
    public List<String> deleteFailedMessages(@NonNull BaseChannel channel, @NonNull List<BaseMessage> messages) {
        List<String> deletedFailedRequestIds = new ArrayList<>();

        for (BaseMessage message : messages) {
            boolean isDeleted = deleteFailedMessage(channel, message);
            if (isDeleted) {
                deletedFailedRequestIds.add(message.getRequestId());
            }
        }

        return deletedFailedRequestIds;
    }

    private boolean deleteFailedMessage(@NonNull BaseChannel channel, @NonNull BaseMessage message) {
        // Messages that are not in the failed state are never deleted here; the delete is also
        // limited to the given channel and to rows whose stored status is failed.
        if (message.getSendingStatus() == BaseMessage.SendingStatus.FAILED) {
            final int deleteCount = delete(MESSAGE_TABLE,
                    COLUMN_CHANNEL_URL + "=? AND " + COLUMN_REQUEST_ID + "=? AND "
                            + COLUMN_SENDING_STATUS + "=?",
                    new String[]{channel.getUrl(), message.getRequestId(), BaseMessage.SendingStatus.FAILED.getValue()});
            return deleteCount >= 1;
        }

        return false;
    }

    /**
     * Removes every failed row in the channel and reports true when at least one row was removed.
     */
    @Override
    public boolean deleteAllFailedMessages(@NonNull BaseChannel channel) {
        final int deleteCount = delete(MESSAGE_TABLE,
                COLUMN_CHANNEL_URL + "=? AND " + COLUMN_SENDING_STATUS + "=?",
                new String[]{channel.getUrl(), BaseMessage.SendingStatus.FAILED.getValue()});

        return deleteCount >= 1;
    }

    /**
     * Returns the number of rows changed. It is 0 when no row has this message id and request id
     * or the stored updated_at is newer.
     */
    @Override
    public long update(@NonNull BaseMessage message) {
        ContentValues values = toContentValues(message);
        // Uses the same guard as upsert's conflict branch, so an older copy never overwrites a
        // newer stored row.
        return super.update(MESSAGE_TABLE, values,
                COLUMN_UPDATED_AT + " <= ? AND " + COLUMN_MESSAGE_ID + " = ? AND " + COLUMN_REQUEST_ID + " = ?",
                new String[]{String.valueOf(message.getUpdatedAt()), String.valueOf(message.getMessageId()), message.getRequestId()});
    }

    @Override
    public boolean upsertAll(@NonNull List<? extends BaseMessage> messages) {
        // An empty list returns false without opening a transaction, and a non-empty list always
        // returns true once every upsert has finished without throwing.
        if (messages.isEmpty()) return false;
        Logger.dt(Tag.DB, ">> MessageDaoImpl::upsertAll()");
        // Every upsert opens a nested transaction inside this one, so the whole batch is committed
        // or rolled back together.
        getWriter().beginTransaction();
        try {
            for (BaseMessage message : messages) {
                upsert(message);
            }

            getWriter().setTransactionSuccessful();
        } finally {
            getWriter().endTransaction();
        }

        return true;
    }

    @Override
    @NonNull
    public List<UserMessage> loadMessagesWithPoll(long pollId) {
        String[] projection = {COLUMN_SERIALIZED_DATA};
        // The message_type condition keeps the results to rows stored as user messages, and the
        // instanceof check below also drops anything that decodes to another type.
        String selection = COLUMN_POLL_ID + " = ? AND " + COLUMN_MESSAGE_TYPE + " = ?";
        String[] selectionArgs = {String.valueOf(pollId), BaseChannel.MessageTypeFilter.USER.value()};
        Cursor cursor = null;
        List<UserMessage> messages = new ArrayList<>();
        try {
            cursor = query(MESSAGE_TABLE, projection, selection, selectionArgs, null);

            if (cursor == null || cursor.getCount() == 0) {
                return messages;
            }

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                BaseMessage message = cursorToEntity(cursor);
                if (message instanceof UserMessage) {
                    messages.add((UserMessage) message);
                }
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return messages;
    }

    @Override
    @Nullable
    public BaseMessage get(long messageId) {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::getMessage()");
        String selection = COLUMN_MESSAGE_ID + " = ?";
        String[] selectionArgs = {String.valueOf(messageId)};
        Cursor cursor = null;

        try {
            cursor = query(MESSAGE_TABLE, new String[]{COLUMN_SERIALIZED_DATA}, selection, selectionArgs, null);

            if (cursor == null || cursor.getCount() == 0) return null;

            cursor.moveToFirst();
            return cursorToEntity(cursor);
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    /**
     * Pending rows of one channel, oldest first, with no limit.
     */
    @Override
    @NonNull
    public List<BaseMessage> loadPendingMessages(@NonNull BaseChannel channel) {
        return loadMessages(createQueryBuilder(channel, BaseMessage.SendingStatus.PENDING),
                COLUMN_CREATED_AT + " ASC", -1);
    }

    /**
     * Pending rows across all channels, oldest first, with no limit.
     */
    @Override
    @NonNull
    public List<BaseMessage> loadAllPendingMessages() {
        return loadMessages(createQueryBuilder(null, BaseMessage.SendingStatus.PENDING),
                COLUMN_CREATED_AT + " ASC", -1);
    }

    @Override
    @NonNull
    public List<BaseMessage> deleteInvalidAndLoadAllPendingMessages() {
        List<BaseMessage> validPendingMessages;

        // The reads and the failure rewrites share one transaction, so the second load sees the
        // rewrites and the rewrites are only kept if the whole pass completes.
        getWriter().beginTransaction();
        try {
            List<BaseMessage> pendingMessages = loadAllPendingMessages();
            // For example, with now at 1,000,000,000,000 the cutoff is 999,740,800,000, and a
            // registered message created at 999,700,000,000 is turned into a failed message.
            long minCreatedAt = System.currentTimeMillis() - TIME_TO_KEEP_AUTO_RESEND;
            // Mark pending messages as failed when they are not registered to auto-resend or are too old.
            for (BaseMessage message : pendingMessages) {
                // A pending message that is not registered for auto-resend is rewritten as failed
                // with error code 800180, whatever its age.
                if (!message.isAutoResendRegistered()) {
                    BaseMessage failedMessage = BaseMessage.clone(message);
                    failedMessage.setSendingStatus(BaseMessage.SendingStatus.FAILED);
                    failedMessage.setErrorCode(800180);
                    upsert(failedMessage);
                } else if (message.getCreatedAt() < minCreatedAt) {
                    // A registered message older than the cutoff is rewritten as failed and
                    // unregistered, so loadAutoResendRegisteredMessages no longer returns it.
                    BaseMessage failedMessage = BaseMessage.clone(message);
                    failedMessage.setSendingStatus(BaseMessage.SendingStatus.FAILED);
                    failedMessage.setAutoResendRegistered(false);
                    upsert(failedMessage);
                }
            }
            // Reloading after the rewrites returns only the pending messages that were left
            // unchanged.
            validPendingMessages = loadAllPendingMessages();

            getWriter().setTransactionSuccessful();
        } finally {
            getWriter().endTransaction();
        }

        return validPendingMessages;
    }

    @Override
    @NonNull
    public List<BaseMessage> loadAutoResendRegisteredMessages() {
        // Adds the registration condition to the pending filter, using the integer 1 that
        // toContentValues binds for true.
        SQLiteQueryBuilder qb = createQueryBuilder(null, BaseMessage.SendingStatus.PENDING);
        qb.appendWhere(" AND ");
        qb.appendWhere(COLUMN_AUTO_RESEND_REGISTERED + " = 1");

        return loadMessages(qb, COLUMN_CREATED_AT + " ASC", -1);
    }

    @Override
    @NonNull
    public List<BaseMessage> loadFailedMessages(@NonNull BaseChannel channel) {
        return loadMessages(createQueryBuilder(channel, BaseMessage.SendingStatus.FAILED),
                COLUMN_CREATED_AT + " ASC", -1);
    }

    @Override
    @NonNull
    public List<BaseMessage> loadAllFailedMessages() {
        return loadMessages(createQueryBuilder(null, BaseMessage.SendingStatus.FAILED),
                COLUMN_CREATED_AT + " ASC", -1);
    }

    /**
     * Shared sort orders for the query-builder loads in this class.
     */
    private static final String ORDER_BY_ASC = COLUMN_CREATED_AT + " ASC";
    private static final String ORDER_BY_DESC = COLUMN_CREATED_AT + " DESC";

    /**
     * Builds an ascending window around startingPoint from three queries: next rows after it, rows
     * exactly at it, and previous rows before it. For example, with previous 2, next 2, and rows
     * at 950, 980, 1000, 1010, 1020 and 1030, the result is 950, 980, 1000, 1010, 1020. The list
     * is reversed at the end only when shouldReverse is set.
     */
    @Override
    @NonNull
    public List<BaseMessage> loadMessages(long startingPoint, @NonNull BaseChannel channel,
                                          @NonNull MessageListParams params) {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::loadMessages(), ts=%s", startingPoint);
        List<BaseMessage> loadedMessages = new ArrayList<>();

        // Next
        int nextSize = params.getNextResultSize();
        // The next rows are the nearest ones after startingPoint, taken in ascending order and
        // capped at nextSize.
        if (nextSize > 0) {
            SQLiteQueryBuilder qb = createQueryBuilderForSucceeded(channel, params);
            qb.appendWhere(" AND ");
            qb.appendWhere(COLUMN_CREATED_AT + " > " + startingPoint);

            loadedMessages.addAll(loadMessages(qb, ORDER_BY_ASC, nextSize));
        }

        // Including
        if ((params.getPreviousResultSize() > 0 && params.getNextResultSize() > 0) || params.isInclusive()) {
            // Rows exactly at startingPoint are included when both directions are requested or
            // when the params are inclusive, even if both sizes are 0. They are uncapped and
            // placed ahead of the next rows.
            SQLiteQueryBuilder qb = createQueryBuilderForSucceeded(channel, params);
            qb.appendWhere(" AND ");
            qb.appendWhere(COLUMN_CREATED_AT + " = " + startingPoint);

            loadedMessages.addAll(0, loadMessages(qb, ORDER_BY_ASC, -1));
        }

        // Previous
        int previousSize = params.getPreviousResultSize();
        // The previous rows must be queried in descending order so the limit keeps the nearest
        // ones, not the oldest ones. Here 980 and 950 are fetched, reversed to 950 and 980, and
        // placed at the front.
        if (previousSize > 0) {
            SQLiteQueryBuilder qb = createQueryBuilderForSucceeded(channel, params);
            qb.appendWhere(" AND ");
            qb.appendWhere(COLUMN_CREATED_AT + " < " + startingPoint);

            // For group channels, a positive message offset timestamp also hides every row created
            // at or before that offset.
            if (channel instanceof GroupChannel) {
                long offset = ((GroupChannel) channel).getMessageOffsetTimestamp();
                if (offset > 0) {
                    qb.appendWhere(" AND ");
                    qb.appendWhere(COLUMN_CREATED_AT + " >" + offset);
                }
            }

            List<BaseMessage> previousMessages = loadMessages(qb, ORDER_BY_DESC, previousSize);
            Collections.reverse(previousMessages);
            loadedMessages.addAll(0, previousMessages);
        }

        // Reversal happens after the three parts are joined, so the result runs from newest to
        // oldest.
        if (params.shouldReverse()) {
            Collections.reverse(loadedMessages);
        }

        return loadedMessages;
    }

    /**
     * A negative limit means no LIMIT clause. Rows whose blob decodes to null are skipped, so the
     * list can be shorter than the number of rows read, and an empty or null cursor gives an empty
     * list.
     */
    @NonNull
    private List<BaseMessage> loadMessages(@NonNull SQLiteQueryBuilder qb,
                                           @NonNull String orderBy,
                                           int limit) {
        Cursor cursor = null;
        List<BaseMessage> messageList = new ArrayList<>();
        try {
            cursor = qb.query(
                    getReader(),
                    new String[]{COLUMN_SERIALIZED_DATA},
                    null,
                    null,
                    null, null,
                    orderBy,
                    limit >= 0 ? String.valueOf(limit) : null);

            if (cursor == null || cursor.getCount() == 0) return messageList;

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                BaseMessage message = cursorToEntity(cursor);
                if (message != null) messageList.add(message);
                cursor.moveToNext();
            }
            Logger.dt(Tag.DB, "++ total fetched message size=%s", messageList.size());
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return messageList;
    }

    /**
     * Always filters by sending status; a null channel leaves out the channel condition so rows
     * from all channels match. Both string values go through appendWhereEscapeString, which writes
     * them as quoted SQL literals.
     */
    private SQLiteQueryBuilder createQueryBuilder(@Nullable BaseChannel channel,
                                                  @NonNull BaseMessage.SendingStatus sendingStatus) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(MESSAGE_TABLE);
        qb.appendWhere(COLUMN_SENDING_STATUS + " = ");
        qb.appendWhereEscapeString(sendingStatus.getValue());

        if (channel != null) {
            qb.appendWhere(" AND ");
            qb.appendWhere(COLUMN_CHANNEL_URL + " = ");
            qb.appendWhereEscapeString(channel.getUrl());
        }

        return qb;
    }

    /**
     * Succeeded rows of one channel, narrowed by the params' filters; every call returns a new
     * builder, so the extra conditions that loadMessages appends stay apart.
     */
    private SQLiteQueryBuilder createQueryBuilderForSucceeded(@NonNull BaseChannel channel,
                                                              @NonNull MessageListParams params) {
        SQLiteQueryBuilder qb = createQueryBuilder(channel, BaseMessage.SendingStatus.SUCCEEDED);
        return applyParamsToQueryBuilder(qb, params);
    }

    private SQLiteQueryBuilder applyParamsToQueryBuilder(SQLiteQueryBuilder qb,
                                                         @NonNull MessageListParams params) {
        Collection<String> typeList = params.getRefinedCustomTypes();
        // An empty custom type list, or one that contains "*", adds no filter; otherwise only rows
        // whose custom_type is in the list built by toQueryString are kept.
        if (!typeList.isEmpty() && !typeList.contains("*")) {
            qb.appendWhere(" AND ");
            qb.appendWhere(COLUMN_CUSTOM_TYPE + " IS NOT NULL AND "
                    + COLUMN_CUSTOM_TYPE + " IN " + toQueryString(new ArrayList<>(typeList)));
        }

        List<String> userIds = params.getSenderUserIds();
        // A null sender list adds no filter, while a non-null list restricts rows to those sender
        // ids.
        if (userIds != null) {
            qb.appendWhere(" AND ");
            qb.appendWhere(COLUMN_SENDER_USER_ID + " IS NOT NULL AND "
                    + COLUMN_SENDER_USER_ID + " IN " + toQueryString(userIds));
        }

        BaseChannel.MessageTypeFilter messageType = params.getMessageType();
        // A null filter or ALL keeps every message type.
        if (messageType != null && messageType != BaseChannel.MessageTypeFilter.ALL) {
            qb.appendWhere(" AND ");
            qb.appendWhere(COLUMN_MESSAGE_TYPE + " = ");
            qb.appendWhereEscapeString(messageType.value());
        }

        ReplyTypeFilter replyType = params.getReplyTypeFilter();
        // NONE keeps only rows whose parent_message_id is 0 or less, meaning rows that are not
        // replies. ONLY_REPLY_TO_CHANNEL also keeps replies flagged as replies to the channel.
        // Every other filter value adds no condition.
        switch (replyType) {
            case NONE:
                qb.appendWhere(" AND ");
                qb.appendWhere(COLUMN_PARENT_MESSAGE_ID + " <= 0");
                break;
            case ONLY_REPLY_TO_CHANNEL:
                qb.appendWhere(" AND ");
                qb.appendWhere("(");
                qb.appendWhere(COLUMN_PARENT_MESSAGE_ID + " <= 0 OR ");
                qb.appendWhere(COLUMN_IS_REPLY_TO_CHANNEL + " = 1");
                qb.appendWhere(")");
                break;
            default:
                break;
        }
        return qb;
    }

    /**
     * The single row with the smallest created_at across all channels, or null when the table is
     * empty.
     */
    @Override
    @Nullable
    public BaseMessage getOldestMessage() {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::getOldestMessage()");
        Cursor cursor = null;

        try {
            cursor = query(MESSAGE_TABLE, new String[]{COLUMN_SERIALIZED_DATA},
                    null, null, COLUMN_CREATED_AT + " ASC", String.valueOf(1));

            if (cursor == null || cursor.getCount() == 0) return null;

            cursor.moveToFirst();
            return cursorToEntity(cursor);
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    /**
     * Gives the superclass the name of the table this class manages.
     */
    @Override
    protected String getTableName() {
        return MESSAGE_TABLE;
    }
}
