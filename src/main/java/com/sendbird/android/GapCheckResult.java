/*
 * Immutable result of a gap check: the prev and next message lists, whether each side has more,
 * and the upsert results from storing the messages. The lists are kept as passed in, not copied.
 */
package com.sendbird.android;

import androidx.annotation.NonNull;

import com.sendbird.android.utils.ListExtensionsKt;

import java.util.List;

final class GapCheckResult {
    @NonNull
    private final List<BaseMessage> prevMessages, nextMessages;
    private final boolean prevHasMore, nextHasMore;

    @NonNull
    private final List<MessageUpsertResult> upsertResults;

    public GapCheckResult(@NonNull List<BaseMessage> prevMessages, @NonNull List<BaseMessage> nextMessages, boolean prevHasMore, boolean nextHasMore, @NonNull List<MessageUpsertResult> upsertResults) {
        this.prevMessages = prevMessages;
        this.nextMessages = nextMessages;
        this.prevHasMore = prevHasMore;
        this.nextHasMore = nextHasMore;
        this.upsertResults = upsertResults;
    }

    @NonNull
    public List<BaseMessage> getPrevMessages() {
        return prevMessages;
    }

    @NonNull
    public List<BaseMessage> getNextMessages() {
        return nextMessages;
    }

    public boolean prevHasMore() {
        return prevHasMore;
    }

    public boolean nextHasMore() {
        return nextHasMore;
    }

    @NonNull
    public List<MessageUpsertResult> getUpsertResults() {
        return upsertResults;
    }

    /**
     * Recomputed on each call by filtering and mapping upsertResults through a shared list helper;
     * nothing is cached.
     */
    @NonNull
    public List<BaseMessage> upsertedToSentMessages() {
        return ListExtensionsKt.filterMapToSentMessages(upsertResults);
    }
}
