package com.sendbird.android.message.query

import com.google.gson.JsonObject
import com.sendbird.android.auth.internal.utils.Response
import com.sendbird.android.auth.internal.utils.getAsJsonObjectList
import com.sendbird.android.auth.internal.utils.getJsonObjectOrDefault
import com.sendbird.android.auth.internal.utils.getStringOrDefault
import com.sendbird.android.channel.ChannelType
import com.sendbird.android.exception.SendbirdError
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.handler.PinnedMessagesHandler
import com.sendbird.android.internal.channel.ChannelManager
import com.sendbird.android.internal.main.SendbirdContext
import com.sendbird.android.internal.network.commands.api.query.message.GetPinnedMessageListRequest
import com.sendbird.android.internal.utils.runOnThreadOption
import com.sendbird.android.message.MessageFactory
import com.sendbird.android.message.PinnedMessage
import com.sendbird.android.params.PinnedMessageListQueryParams
import com.sendbird.android.params.common.MessagePayloadParams

/**
 * Paged query over one channel's pinned messages. Each next() call fetches the page after the last
 * successful one, using the server's "next" token.
 */
public class PinnedMessageListQuery internal constructor(
    private val context: SendbirdContext,
    private val channelManager: ChannelManager,
    params: PinnedMessageListQueryParams,
) {
    /** The channel type for this message list. */
    private val channelType: ChannelType = params.channelType

    /** The channel url for this message list. */
    private val channelUrl: String = params.channelUrl

    /** The desired number of messages to return in a query. */
    private val limit: Int? = params.limit

    /** Payload options for the messages returned in the response. */
    private val payloadParams: MessagePayloadParams? = params.messagePayloadParams

    /** Whether to include information about the poll in the response if the message is a poll message. */
    private val includePollDetails: Boolean? = params.includePollDetails

    /**
     * A token that identifies the next page in a paginated list of messages.
     *
     * The value of this token is initially empty.
     * If there are more messages than `limit`, use this token to retrieve the
     * next page of messages in subsequent requests.
     * You can find this token in the `next` field in the JSON response to the next page request.
     */
    private var token = ""

    public var hasNext = true
        private set

    @get:JvmName("isLoading")
    @get:Synchronized
    public var isLoading: Boolean = false
        private set

    public fun getChannelType(): ChannelType = channelType

    public fun getChannelUrl(): String = channelUrl

    public fun getMessagePayloadParams(): MessagePayloadParams? {
        return payloadParams?.copy()
    }

    public fun getIncludePollDetails(): Boolean? = includePollDetails

    public fun getLimit(): Int? = limit

    /**
     * Loads pinned messages follow last successful call [next].
     */
    @Synchronized
    public fun next(callback: PinnedMessagesHandler) {
        // An overlapping call fails at once instead of queueing. The outstanding request and its
        // state are untouched.
        if (isLoading) {
            callback.runOnThreadOption {
                it.onResult(null, SendbirdException("Query in progress.", SendbirdError.ERR_QUERY_IN_PROGRESS))
            }
            return
        }

        // After the last page, calls succeed with an empty list rather than an error.
        if (!hasNext) {
            callback.runOnThreadOption {
                it.onResult(emptyList(), null)
            }
            return
        }

        // The lock on next() is released before the response arrives, so this flag is what blocks
        // overlapping requests.
        isLoading = true

        context.requestQueue.send(
            GetPinnedMessageListRequest(
                channelType = this.channelType,
                channelUrl = this.channelUrl,
                token = this.token,
                limit = this.limit,
                payloadParams = getMessagePayloadParams(),
                includePollDetails = this.includePollDetails,
            )
        ) { response ->
            when (response) {
                is Response.Success -> {
                    val json = response.value

                    // An absent or empty "next" ends paging. The empty token is also what the
                    // first request sends.
                    token = json.getStringOrDefault("next", "")
                    if (token.isEmpty()) {
                        hasNext = false
                    }

                    // Entries whose message cannot be built are dropped, so a page may hold fewer
                    // items than limit. A missing "message" field is read as an empty object.
                    val pinnedMessages = json.getAsJsonObjectList("pinned_messages", emptyList()).mapNotNull {
                        MessageFactory.createMessage(
                            context,
                            channelManager,
                            it.getJsonObjectOrDefault("message", JsonObject()),
                            this.channelUrl,
                            this.channelType,
                        )?.let { message -> PinnedMessage(message) }
                    }

                    // Cleared before the callback runs, so a next() issued from the callback is
                    // not rejected as in progress.
                    isLoading = false

                    callback.runOnThreadOption {
                        it.onResult(pinnedMessages, null)
                    }
                }

                is Response.Failure -> {
                    // Token and hasNext stay unchanged on failure, so calling next() again
                    // requests the same page.
                    isLoading = false
                    callback.runOnThreadOption {
                        it.onResult(null, response.e)
                    }
                }
            }
        }
    }
}
