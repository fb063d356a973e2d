/*
 * Wraps a send-user or copy-user callback as the internal completion handler for user messages,
 * and onFinished calls onSent or onCopied depending on which one was supplied.
 */
package com.sendbird.android

import com.sendbird.android.log.Logger

/**
 * The private primary constructor means the wrapped handler can only be a send or copy
 * user-message handler, or null.
 */
internal class InternalSendUserMessageHandler private constructor(
    private val externalHandler: Any?
) : InternalHandler<UserMessage>() {
    constructor(sendUserMessageHandler: BaseChannel.SendUserMessageHandler?) : this(externalHandler = sendUserMessageHandler)

    constructor(copyUserMessageHandler: BaseChannel.CopyUserMessageHandler?) : this(externalHandler = copyUserMessageHandler)

    override fun onFinished(message: UserMessage?, e: SendBirdException?) {
        Logger.d("message requestId: ${message?.requestId}, messageId: ${message?.messageId}")
        when (val handler = externalHandler) {
            is BaseChannel.SendUserMessageHandler -> {
                handler.onSent(message, e)
            }
            is BaseChannel.CopyUserMessageHandler -> {
                handler.onCopied(message, e)
            }
            else -> {
            }
        }
    }
}
