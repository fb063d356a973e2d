/*
 * Pairs the message that was replaced, which may be null, with the upserted message and a
 * transition type that defaults to NOTHING; toString prints the type, request ids and sending
 * statuses.
 */
package com.sendbird.android

data class MessageUpsertResult(
    val deletedMessage: BaseMessage?,
    val upsertedMessage: BaseMessage,
    val type: UpsertType = UpsertType.NOTHING
) {
    override fun toString(): String {
        return "[$type] ${deletedMessage?.requestId}[${deletedMessage?.sendingStatus}]" +
                " -> ${upsertedMessage.requestId}[${upsertedMessage.sendingStatus}]"
    }

    enum class UpsertType {
        PENDING_CREATED,
        PENDING_TO_FAILED,
        PENDING_TO_SUCCEEDED,
        FAILED_TO_SUCCEEDED,
        FAILED_TO_PENDING,
        NOTHING
    }
}
