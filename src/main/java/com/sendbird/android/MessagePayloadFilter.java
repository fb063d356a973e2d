package com.sendbird.android;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * The class to determine the data to be included in the message loaded from the server.
 */
public final class MessagePayloadFilter {
    /**
     * These flags can be changed after construction by the package-private setters, so a filter
     * that has been handed out can still change.
     */
    private boolean includeMetaArray;
    private boolean includeReactions;
    private boolean includeParentMessageInfo;
    private boolean includeThreadInfo;
    private boolean includePollDetails;

    /**
     * Create a MessagePayloadFilter instance of allInclusive = true.
     *
     * @return A MessagePayloadFilter instance that includes all message data from the server.
     */
    static MessagePayloadFilter createAllInclusiveMessagePayloadFilter() {
        // Turns on every payload part. Builder defaults are the opposite: everything off.
        return new MessagePayloadFilter(
                true,  /* includeMetaArray */
                true,  /* includeReactions */
                true,  /* includeParentMessageInfo */
                true,  /* includeThreadInfo */
                true   /* includePollDetails */
        );
    }

    /**
     * Constructor
     */
    private MessagePayloadFilter() {}

    /**
     * Constructor
     *
     * @param includeMetaArray Indicate whether meta arrays are included in the message payload.
     * @param includeReactions Indicate whether reactions are included in the message payload.
     * @param includeParentMessageInfo Indicate whether ParentMessage spec are included in the message payload.
     * @param includeThreadInfo Indicate whether thread-related attributes are included in the message payload.
     * @param includePollDetails Indicate whether poll details are included in the message payload.
     */
    private MessagePayloadFilter(boolean includeMetaArray, boolean includeReactions, boolean includeParentMessageInfo,
                                 boolean includeThreadInfo, boolean includePollDetails) {
        this.includeMetaArray = includeMetaArray;
        this.includeReactions = includeReactions;
        this.includeParentMessageInfo = includeParentMessageInfo;
        this.includeThreadInfo = includeThreadInfo;
        this.includePollDetails = includePollDetails;
    }

    /**
     * Determine whether to include meta arrays in the message payload.
     *
     * @return <code>true</code> to include meta arrays in the message payload; otherwise, <code>false</code>
     */
    public boolean shouldIncludeMetaArray() {
        return includeMetaArray;
    }

    /**
     * Determine whether to include reactions in the message payload.
     *
     * @return <code>true</code> to include reactions in the message payload; otherwise, <code>false</code>
     */
    public boolean shouldIncludeReactions() {
        return includeReactions;
    }

    /**
     * Determine whether to include ParentMessage in the message payload.
     *
     * @return <code>true</code> to include ParentMessage in the message payload; otherwise, <code>false</code>
     */
    @Deprecated
    public boolean shouldIncludeParentMessageText() {
        // Deprecated alias. It reads the same field as shouldIncludeParentMessageInfo, so the two
        // always agree.
        return includeParentMessageInfo;
    }

    /**
     * Determine whether to include ParentMessage in the message payload.
     *
     * @return {@code true} to include ParentMessage in the message payload; otherwise, {@code false}
     */
    public boolean shouldIncludeParentMessageInfo() {
        return includeParentMessageInfo;
    }

    /**
     * Determine whether to include thread-related attributes in the message payload.
     *
     * @return <code>true</code> to include thread info in the message payload; otherwise, <code>false</code>
     */
    public boolean shouldIncludeThreadInfo() {
        return includeThreadInfo;
    }

    /**
     * Determine whether to include poll details in the message payload.
     */
    public boolean shouldIncludePollDetails() {
        return includePollDetails;
    }

    /**
     * @param includeMetaArray Indicate whether meta arrays are included in the message payload.
     */
    void setIncludeMetaArray(boolean includeMetaArray) {
        this.includeMetaArray = includeMetaArray;
    }

    /**
     * @param includeReactions Indicate whether reactions are included in the message payload.
     */
    void setIncludeReactions(boolean includeReactions) {
        this.includeReactions = includeReactions;
    }

    /**
     * @param includeParentMessageInfo Indicate whether ParentMessage spec are included in the message payload.
     */
    void setIncludeParentMessageInfo(boolean includeParentMessageInfo) {
        this.includeParentMessageInfo = includeParentMessageInfo;
    }

    /**
     * @param includeThreadInfo Indicate whether thread-related attributes are included in the message payload.
     */
    void setIncludeThreadInfo(boolean includeThreadInfo) {
        this.includeThreadInfo = includeThreadInfo;
    }

    /**
     * @param includePollDetails Indicate whether poll details are included in the message payload.
     */
    void setIncludePollDetails(boolean includePollDetails) {
        this.includePollDetails = includePollDetails;
    }

    /**
     * Only flags that are true add a key, always with the value "true". A false flag never removes
     * or overwrites a key the map already has. The map must accept puts. If every flag is false,
     * the map is never touched. The meta array flag maps to "with_sorted_meta_array", not to an
     * "include_" key.
     */
    void addParams(Map<String, String> params) {
        if (includeMetaArray) {
            // The key name differs from the flag name. Keep it when renaming the flag.
            params.put("with_sorted_meta_array", String.valueOf(true));
        }
        if (includeReactions) {
            params.put("include_reactions", String.valueOf(true));
        }
        if (includeThreadInfo) {
            params.put("include_thread_info", String.valueOf(true));
        }
        if (includeParentMessageInfo) {
            params.put("include_parent_message_info", String.valueOf(true));
        }
        if (includePollDetails) {
            params.put("include_poll_details", String.valueOf(true));
        }
    }

    @Override
    public String toString() {
        return "MessagePayloadFilter{" +
                "includeMetaArray=" + includeMetaArray +
                ", includeReactions=" + includeReactions +
                ", includeParentMessageInfo=" + includeParentMessageInfo +
                ", includeThreadInfo=" + includeThreadInfo +
                ", includePollDetails=" + includePollDetails +
                '}';
    }

    @NonNull
    @Override
    public MessagePayloadFilter clone() {
        // Builds a fresh instance through the constructor instead of Object.clone. All fields are
        // primitives, so setters on the copy never affect the original.
        return new MessagePayloadFilter(
                this.includeMetaArray,
                this.includeReactions,
                this.includeParentMessageInfo,
                this.includeThreadInfo,
                this.includePollDetails
        );
    }

    /**
     * The {@code Builder} class that helps you construct a {@code MessagePayloadFilter} instance.
     */
    public static final class Builder {
        /**
         * Every part defaults to off. A filter built with no setter calls adds no keys in
         * addParams.
         */
        private boolean includeMetaArray = false;
        private boolean includeReactions = false;
        private boolean includeThreadInfo = false;
        private boolean includePollDetails = false;
        private boolean includeParentMessageInfo = false;

        /**
         * Indicates whether to include meta arrays in the message payload. The default is {@code false}.
         */
        public Builder setIncludeMetaArray(boolean includeMetaArray) {
            this.includeMetaArray = includeMetaArray;
            return this;
        }

        /**
         * Indicates whether to include reactions in the message payload. The default is {@code false}
         */
        public Builder setIncludeReactions(boolean includeReactions) {
            this.includeReactions = includeReactions;
            return this;
        }

        /**
         * Indicates whether to include ParentMessage data in the message payload. The default is {@code false}.
         */
        @Deprecated
        public Builder setIncludeParentMessageText(boolean includeParentMessageInfo) {
            // Deprecated alias. It writes the same field as setIncludeParentMessageInfo, so
            // whichever of the two is called last wins.
            this.includeParentMessageInfo = includeParentMessageInfo;
            return this;
        }

        /**
         * Indicates whether to include ParentMessage data in the message payload. The default is {@code false}.
         *
         * @param includeParentMessageInfo Indicate whether ParentMessage spec are included in the message payload.
         */
        public Builder setIncludeParentMessageInfo(boolean includeParentMessageInfo) {
            this.includeParentMessageInfo = includeParentMessageInfo;
            return this;
        }

        /**
         * Indicates whether to include thread-related attributes. The default is {@code false}.
         */
        public Builder setIncludeThreadInfo(boolean includeThreadInfo) {
            this.includeThreadInfo = includeThreadInfo;
            return this;
        }

        /**
         * Indicates whether to include poll details in the message payload. The default is {@code false}.
         */
        public Builder setIncludePollDetails(boolean includePollDetails) {
            this.includePollDetails = includePollDetails;
            return this;
        }

        /**
         * Builds and returns a {@code MessagePayloadFilter} instance.
         *
         * @return A new {@code MessagePayloadFilter} that is initialized using the properties of this {@code Builder}.
         */
        public MessagePayloadFilter build() {
            // Each call returns a new instance. Changing the builder afterwards does not affect
            // filters that were already built.
            return new MessagePayloadFilter(
                    this.includeMetaArray, this.includeReactions, this.includeParentMessageInfo,
                    this.includeThreadInfo, this.includePollDetails
            );
        }
    }
}
