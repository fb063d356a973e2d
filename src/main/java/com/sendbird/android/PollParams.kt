/*
 * Describes a poll as an immutable value with all-nullable fields, assembled through a mutable
 * Builder whose chaining methods each set one property and return the same builder. Calling build
 * copies the builder's current values into a new PollParams. The JvmName annotations give Java
 * callers getters such as isAnonymous and allowsUserSuggestion.
 */
package com.sendbird.android

/**
 * Represents the basic info of a poll.
 */
public data class PollParams(
    public val title: String?,
    public val options: List<String>?,
    public val data: String?,
    @get:JvmName("isAnonymous") public val anonymous: Boolean?,
    @get:JvmName("allowsUserSuggestion") public val allowUserSuggestion: Boolean?,
    @get:JvmName("allowsMultipleVotes") public val allowMultipleVotes: Boolean?,
    public val closeAt: Long?,
) {
    /**
     * Every property defaults to null, so any field never set stays null in the built params;
     * constructor arguments and chaining methods write the same properties.
     */
    public class Builder(
        public var title: String? = null,
        public var options: List<String>? = null,
        public var data: String? = null,
        @get:JvmName("isAnonymous") @set:JvmName("setAnonymous") public var anonymous: Boolean? = null,
        // The setter shares its JVM name with the chaining method below; only the return type differs.
        @get:JvmName("allowsUserSuggestion") @set:JvmName("allowUserSuggestion") public var allowUserSuggestion: Boolean? = null,
        @get:JvmName("allowsMultipleVotes") @set:JvmName("allowMultipleVotes") public var allowMultipleVotes: Boolean? = null,
        public var closeAt: Long? = null,
    ) {
        /**
         * Uses apply to return this builder, so calls chain, e.g.
         * Builder().title("Lunch").closeAt(1000L).build().
         */
        public fun title(title: String?): Builder = apply { this.title = title }

        public fun options(options: List<String>?): Builder = apply { this.options = options }

        public fun data(data: String?): Builder = apply { this.data = data }

        public fun anonymous(anonymous: Boolean?): Builder = apply { this.anonymous = anonymous }

        public fun allowUserSuggestion(allowUserSuggestion: Boolean?): Builder = apply { this.allowUserSuggestion = allowUserSuggestion }

        public fun allowMultipleVotes(allowMultipleVotes: Boolean?): Builder = apply { this.allowMultipleVotes = allowMultipleVotes }

        public fun closeAt(closeAt: Long?): Builder = apply { this.closeAt = closeAt }

        /**
         * Reads the properties at call time; reassigning builder properties afterwards does not
         * change an instance already built.
         */
        public fun build(): PollParams = PollParams(title, options, data, anonymous, allowUserSuggestion, allowMultipleVotes, closeAt)
    }
}
