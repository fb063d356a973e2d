/*
 * Holds the required poll id and channel URL plus an optional flag, built through a Builder that
 * fixes the first two at construction.
 */
package com.sendbird.android

/**
 * Represents the parameters for retrieving a poll.
 */
public data class PollRetrievalParams(
    public val pollId: Long,
    public val channelUrl: String,
    @get:JvmName("showPartialVoters") public val showPartialVoters: Boolean,
) {
    /**
     * pollId and channelUrl are private and fixed; only showPartialVoters can change, defaulting
     * to false, and JvmOverloads adds a two-argument constructor for Java.
     */
    public class Builder @JvmOverloads constructor(
        private val pollId: Long,
        private val channelUrl: String,
        public var showPartialVoters: Boolean = false,
    ) {
        public fun showPartialVoters(showPartialVoters: Boolean): Builder = apply { this.showPartialVoters = showPartialVoters }

        public fun build(): PollRetrievalParams = PollRetrievalParams(pollId, channelUrl, showPartialVoters)
    }
}
