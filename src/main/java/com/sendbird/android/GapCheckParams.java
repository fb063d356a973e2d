package com.sendbird.android;

import androidx.annotation.NonNull;

/**
 * Immutable value describing two message ranges of one channel, labelled prev and next, each given
 * as a start timestamp, an end timestamp and a count. equals and hashCode both cover the URL and
 * the six range fields but not channelType. Two instances that differ only in type are therefore
 * equal and hash alike, which keeps the pair consistent for map or set keys.
 */
class GapCheckParams {
    private final String channelUrl;
    private final BaseChannel.ChannelType channelType;

    private final long prevStartTs, prevEndTs, nextStartTs, nextEndTs;
    private final int prevCount, nextCount;

    /**
     * Arguments group each range's start, end and count together, with the prev range first and
     * then the next range.
     */
    GapCheckParams(@NonNull String channelUrl, @NonNull BaseChannel.ChannelType channelType,
                   long prevStartTs, long prevEndTs, int prevCount,
                   long nextStartTs, long nextEndTs, int nextCount) {
        this.channelUrl = channelUrl;
        this.channelType = channelType;
        this.prevStartTs = prevStartTs;
        this.prevEndTs = prevEndTs;
        this.prevCount = prevCount;
        this.nextStartTs = nextStartTs;
        this.nextEndTs = nextEndTs;
        this.nextCount = nextCount;
    }

    String getChannelUrl() {
        return channelUrl;
    }

    BaseChannel.ChannelType getChannelType() {
        return channelType;
    }

    long getPrevStartTs() {
        return prevStartTs;
    }

    long getPrevEndTs() {
        return prevEndTs;
    }

    int getPrevCount() {
        return prevCount;
    }

    long getNextStartTs() {
        return nextStartTs;
    }

    long getNextEndTs() {
        return nextEndTs;
    }

    int getNextCount() {
        return nextCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GapCheckParams that = (GapCheckParams) o;
        if (prevStartTs != that.prevStartTs) return false;
        if (prevEndTs != that.prevEndTs) return false;
        if (prevCount != that.prevCount) return false;
        if (nextStartTs != that.nextStartTs) return false;
        if (nextEndTs != that.nextEndTs) return false;
        if (nextCount != that.nextCount) return false;
        // channelUrl is non-null under the constructor contract, so it is compared last without a
        // null check.
        return channelUrl.equals(that.channelUrl);
    }

    @Override
    public int hashCode() {
        return HashUtils.generateHashCode(channelUrl, prevStartTs, prevEndTs, prevCount, nextStartTs, nextEndTs, nextCount);
    }

    @Override
    public String toString() {
        // Prints every field except channelType.
        return "HugeGapParams{" +
                "channelUrl='" + channelUrl + '\'' +
                ", prevStartTs=" + prevStartTs +
                ", prevEndTs=" + prevEndTs +
                ", prevCount=" + prevCount +
                ", nextStartTs=" + nextStartTs +
                ", nextEndTs=" + nextEndTs +
                ", nextCount=" + nextCount +
                '}';
    }
}
