/*
 * Loads group-channel messages for one fixed MessageListParams, choosing between the local cache
 * and the server, and forwards change logs after checking them against those params. Each
 * directional loader clones the params and sets the previous and next sizes and inclusiveness on
 * the clone. It then goes either through loadMessages, which serves the cache when the channel's
 * chunk covers the timestamp and holds enough messages and otherwise asks the server, or straight
 * to loadMessagesWithoutCache. Server fetches request the full payload and upsert it into the
 * cache when the channel supports caching, and only afterwards trim each message with the caller's
 * payload filter. The change-log pager is created here and released by dispose.
 */
package com.sendbird.android;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.sendbird.android.handlers.MessageChangeLogsHandler;
import com.sendbird.android.handlers.TokenDataSource;
import com.sendbird.android.log.Logger;
import com.sendbird.android.repository.RepositoryMessageLoadResult;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps one channel and one params object for its whole life; loaders change only clones of
 * params, so the shared instance keeps its configured sizes.
 */
class MessageRepository {
    /**
     * Page size used by fillPreviousGap and fillNextGap in place of the params' own result sizes.
     */
    private final int FILL_MESSAGE_COUNT = 100;
    private final MessageChangeLogsPager changeLogsPager;
    private final GroupChannel channel;
    private final MessageListParams params;

    MessageRepository(@NonNull GroupChannel channel, @NonNull MessageListParams params) {
        this.channel = channel;
        this.params = params;
        this.changeLogsPager = new MessageChangeLogsPager(channel);
    }

    void dispose() {
        Logger.d(">> MessageRepository::dispose()");

        changeLogsPager.dispose();
    }

    /**
     * Wraps the caller's handler so updated messages are split by params.belongsTo before
     * delivery. The ids of rejected messages are appended to the deletedMessageIds list that the
     * pager passes in. For example, 3 updates with 1 rejected reach the caller as 2 updates and
     * one extra deleted id.
     */
    void requestChangeLogs(@NonNull TokenDataSource tokenDataSource, @NonNull MessageChangeLogsHandler changeLogsHandler) {
        Logger.d(">> MessageRepository::requestChangeLogs()");

        changeLogsPager.request(tokenDataSource, new MessageChangeLogsHandler() {
            @Override
            public void onResult(@NonNull List<? extends BaseMessage> updatedMessages, @NonNull List<Long> deletedMessageIds, @Nullable String token) {
                Logger.d("++ updatedMessages size=%s, deletedMessageIds size=%s, token=%s", updatedMessages.size(), deletedMessageIds.size(), token);

                // messages that no longer match the params are reported as deleted
                List<BaseMessage> filteredUpdatedMessages = new ArrayList<>();
                for (BaseMessage message : updatedMessages) {
                    if (params.belongsTo(message)) {
                        // Trims the same message object in place before it is handed on.
                        message.filterMessagePayload(params.getMessagePayloadFilter());
                        filteredUpdatedMessages.add(message);
                    } else {
                        deletedMessageIds.add(message.getMessageId());
                    }
                }

                changeLogsHandler.onResult(filteredUpdatedMessages, deletedMessageIds, token);
            }
        });
    }

    @WorkerThread
    @NonNull
    RepositoryMessageLoadResult loadNext(long baseTs) throws Exception {
        Logger.d(">> MessageRepository::loadNext()");
        return loadNext(baseTs, false, true, params.getNextResultSize());
    }

    @WorkerThread
    @NonNull
    private RepositoryMessageLoadResult loadNext(long baseTs, boolean forceLoad, boolean inclusive, int nextResultSize) throws Exception {
        Logger.d(">> MessageRepository::loadNext()");
        final MessageListParams cloned = params.clone();
        // A previous size of 0 makes the request one-directional, forward only.
        cloned.setPreviousResultSize(0);
        cloned.setInclusive(inclusive);
        cloned.setNextResultSize(nextResultSize);
        if (SendBird.isUsingLocalCaching() && !forceLoad) {
            return MessageRepository.loadMessages(channel, baseTs, cloned);
        } else {
            return MessageRepository.loadMessagesWithoutCache(channel, baseTs, cloned);
        }
    }

    @WorkerThread
    @NonNull
    RepositoryMessageLoadResult loadPrevious(long ts) throws Exception {
        Logger.d(">> MessageRepository::loadPrevious()");
        return loadPrevious(ts, false, true, params.getPreviousResultSize());
    }

    @WorkerThread
    @NonNull
    private RepositoryMessageLoadResult loadPrevious(long baseTs, boolean forceLoad, boolean inclusive, int prevResultSize) throws Exception {
        Logger.d(">> MessageRepository::loadPrevious()");
        final MessageListParams cloned = params.clone();
        cloned.setNextResultSize(0);
        cloned.setInclusive(inclusive);
        cloned.setPreviousResultSize(prevResultSize);
        if (SendBird.isUsingLocalCaching() && !forceLoad) {
            return MessageRepository.loadMessages(channel, baseTs, cloned);
        } else {
            return MessageRepository.loadMessagesWithoutCache(channel, baseTs, cloned);
        }
    }

    @WorkerThread
    @NonNull
    RepositoryMessageLoadResult loadPreviousAndNextWithoutCache(long startTs) throws Exception {
        Logger.d(">> MessageRepository::loadPreviousAndNext()");
        // Uses params unchanged, so both configured sizes apply around startTs.
        return loadMessagesWithoutCache(channel, startTs, params);
    }

    @WorkerThread
    @NonNull
    List<BaseMessage> loadPreviousAndNextFromCache(long startTs) {
        // Returns an empty list when local caching is off.
        return loadMessagesFromCache(startTs, channel, params);
    }

    @WorkerThread
    @NonNull
    List<BaseMessage> loadNextFromCacheUntilEnd(long baseTs) {
        Logger.d(">> MessageRepository::loadNextFromCacheByEnd() ts=%s", baseTs);

        List<BaseMessage> tableMessages = new ArrayList<>();

        boolean needMoreLoading;
        long ts = baseTs;
        // Reads cache pages forward until a page brings no new message or fewer messages than
        // nextResultSize.
        // Messages at the page's own base timestamp are not counted toward that size.
        do {
            final MessageListParams cloned = params.clone();
            cloned.setPreviousResultSize(0);
            cloned.setInclusive(true);

            final List<BaseMessage> dbMessages = loadMessagesFromCache(ts, channel, cloned);
            tableMessages.addAll(dbMessages);

            // Example with nextResultSize 3: a page holding one message at ts plus 3 later ones
            // gives a count of 3, so another page is read starting from the last message's
            // createdAt; 2 later ones stop the loop. An empty page gives a count of 0, which also
            // stops it.
            final int nonSameTsCount = cloned.countExceptSameTsMessages(dbMessages, ts);
            needMoreLoading = nonSameTsCount > 0 && nonSameTsCount >= cloned.getNextResultSize();
            if (!dbMessages.isEmpty()) {
                ts = dbMessages.get(dbMessages.size() - 1).getCreatedAt();
            }
        } while (needMoreLoading);

        return tableMessages;
    }

    @WorkerThread
    @NonNull
    private static List<BaseMessage> loadMessagesFromCache(long startTs, @NonNull BaseChannel channel, @NonNull MessageListParams params) {
        Logger.d(">> MessageRepository::loadMessagesFromCache()");

        // Collections.emptyList() is immutable, so callers must not add to this result.
        if (!SendBird.isUsingLocalCaching()) {
            return Collections.emptyList();
        }

        // Cached rows are trimmed with the same filter that server results get.
        final List<BaseMessage> dbMessages = MessageDataSource.getInstance().loadMessages(startTs, channel, params);
        filterMessagePayload(params, dbMessages);

        return dbMessages;
    }

    @NonNull
    @WorkerThread
    Pair<Boolean, GapCheckResult> checkHugeGap(@NonNull GapCheckParams gapCheckParams) throws SendBirdException {
        Logger.d(">> MessageRepository::checkHugeGap()");

        // Requests the full payload so cached copies are complete; trimming to the caller's filter
        // happens only after the upsert.
        final JsonObject response = APIClient.getInstance().checkHugeGapOrGetMessages(
                MessageListParams.cloneIncludingAllPayload(params),
                gapCheckParams
        ).getAsJsonObject();

        // A missing is_huge_gap key counts as no huge gap. A huge gap returns (true, null), so
        // callers must not read the second value in that case.
        final boolean isHugeGap = response.has("is_huge_gap") && response.get("is_huge_gap").getAsBoolean();
        if (!isHugeGap) {
            final List<BaseMessage> prevMessages = new ArrayList<>();
            final List<BaseMessage> nextMessages = new ArrayList<>();

            // prev_messages and next_messages are read without a presence check, so a response
            // that is not a huge gap must carry both arrays; elements that createMessage turns
            // into null are dropped.
            for (JsonElement jsonElement : response.get("prev_messages").getAsJsonArray()) {
                final BaseMessage message = BaseMessage.createMessage(jsonElement, channel.getUrl(), BaseChannel.ChannelType.GROUP);
                if (message != null) {
                    prevMessages.add(message);
                }
            }

            for (JsonElement jsonElement : response.get("next_messages").getAsJsonArray()) {
                final BaseMessage message = BaseMessage.createMessage(jsonElement, channel.getUrl(), BaseChannel.ChannelType.GROUP);
                if (message != null) {
                    nextMessages.add(message);
                }
            }

            // Missing hasmore flags default to false.
            final boolean hasPrev = response.has("prev_hasmore") && response.get("prev_hasmore").getAsBoolean();
            final boolean hasNext = response.has("next_hasmore") && response.get("next_hasmore").getAsBoolean();

            List<MessageUpsertResult> upsertResults = new ArrayList<>();
            // Nothing is stored unless the channel supports local caching. In that case
            // upsertResults stays empty.
            if (channel.isLocalCachingSupported()) {
                if (!prevMessages.isEmpty()) {
                    upsertResults.addAll(MessageDataSource.getInstance().upsertAll(prevMessages, false));
                }

                if (!nextMessages.isEmpty()) {
                    upsertResults.addAll(MessageDataSource.getInstance().upsertAll(nextMessages, false));
                }
            }

            // Runs after the upsert, so the cache keeps the full payload while the returned
            // objects are trimmed.
            filterMessagePayload(params, prevMessages);
            filterMessagePayload(params, nextMessages);

            return new Pair<>(false, new GapCheckResult(prevMessages, nextMessages, hasPrev, hasNext, upsertResults));
        }

        return new Pair<>(true, null);
    }

    @WorkerThread
    @NonNull
    private static RepositoryMessageLoadResult loadMessages(@NonNull GroupChannel channel, long startTs, MessageListParams params) throws Exception {
        Logger.d(">> MessageRepository::loadMessages()");
        if (SendBird.isUsingLocalCaching()) {
            final MessageChunk messageChunk = channel.getMessageChunk();

            // The cache is trusted only inside the chunk covering startTs, and only when every
            // loaded message lies within that chunk.
            if (messageChunk != null && messageChunk.contains(startTs)) {
                final List<BaseMessage> localMessages = loadMessagesFromCache(startTs, channel, params);
                boolean isDbMessageInChunk = messageChunk.contains(localMessages);

                int localCount = 0;
                for (BaseMessage message : localMessages) {
                    // Messages exactly at startTs are not counted. Example: nextResultSize 5 with
                    // 3 cached messages after startTs gives 3 < 5, so the server is asked. With
                    // nextResultSize 0 only the chunk check decides.
                    if (message.getCreatedAt() > startTs) localCount++;
                }

                if (params.getNextResultSize() > 0 && localCount < params.getNextResultSize()) {
                    isDbMessageInChunk = false;
                }

                if (isDbMessageInChunk) {
                    Logger.d("db messages within chunk.");
                    return new RepositoryMessageLoadResult(false, localMessages);
                }
            }
        }

        // The first flag of the result is true only for the cache fallback after a failed request;
        // cache hits and server results carry false.
        RepositoryMessageLoadResult result = null;
        Exception error = null;
        try {
            result = loadMessagesWithoutCache(channel, startTs, params);

        } catch (Exception e) {
            error = e;
        }

        if (error != null) {
            // Without local caching the request error is rethrown unchanged.
            if (!SendBird.isUsingLocalCaching()) {
                throw error;
            }

            // fall back to the cached messages when the request fails
            result = new RepositoryMessageLoadResult(true, loadMessagesFromCache(startTs, channel, params));
        }

        // result is non-null here, set either by the request or by the fallback.
        Logger.i("++ load messages result size : " + result.getMessages().size());
        return result;
    }

    @WorkerThread
    @NonNull
    private static RepositoryMessageLoadResult loadMessagesWithoutCache(@NonNull BaseChannel channel, long ts, MessageListParams params) throws Exception {
        Logger.d(">> MessageRepository::loadMessagesWithoutCache()");
        MessageListParams allParams = MessageListParams.cloneIncludingAllPayload(params);
        final List<BaseMessage> messages = channel.getMessagesBlocking(null, ts, allParams);

        List<MessageUpsertResult> upsertResults = Collections.emptyList();
        if (channel.isLocalCachingSupported() && !messages.isEmpty()) {
            upsertResults = MessageDataSource.getInstance().upsertAll(messages, false);
        }

        filterMessagePayload(params, messages);
        return new RepositoryMessageLoadResult(false, messages, upsertResults);
    }

    @WorkerThread
    @Nullable
    static BaseMessage loadMessageFromCache(long msgId) {
        // Unlike loadMessagesFromCache, this neither checks whether local caching is on nor
        // applies a payload filter.
        return MessageDataSource.getInstance().getMessage(msgId);
    }

    @WorkerThread
    @NonNull
    RepositoryMessageLoadResult fillPreviousGap(long startTs) throws Exception {
        Logger.d("fillPreviousGap, startTs=%s", startTs);
        // Always goes to the server, excludes startTs itself and asks for FILL_MESSAGE_COUNT older
        // messages.
        return loadPreviousWithoutCache(startTs, FILL_MESSAGE_COUNT);
    }

    @WorkerThread
    @NonNull
    RepositoryMessageLoadResult fillNextGap(long startTs) throws Exception {
        Logger.d("fillNextGap, startTs=%s", startTs);
        return loadNextWithoutCache(startTs, FILL_MESSAGE_COUNT);
    }

    @NonNull
    @WorkerThread
    RepositoryMessageLoadResult loadNextWithoutCache(long baseTs, int nextResultSize) throws Exception {
        Logger.d(">> MessageRepository::loadNextWithoutCache()");
        // forceLoad true skips the cache; inclusive false leaves out messages at baseTs.
        return loadNext(baseTs, true, false, nextResultSize);
    }

    @NonNull
    @WorkerThread
    RepositoryMessageLoadResult loadPreviousWithoutCache(long baseTs, int prevResultSize) throws Exception {
        Logger.d(">> MessageRepository::loadPreviousWithoutCache()");
        return loadPrevious(baseTs, true, false, prevResultSize);
    }

    /**
     * Changes each message in place and returns nothing, so callers keep using the same list.
     */
    private static void filterMessagePayload(@NonNull MessageListParams params, @NonNull List<BaseMessage> messages) {
        for (BaseMessage message : messages) {
            message.filterMessagePayload(params.getMessagePayloadFilter());
        }
    }
}
