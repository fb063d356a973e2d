/*
 * Wraps a send-file or copy-file callback, held as an untyped reference, so it can serve as the
 * internal completion handler for file messages. onFinished picks onSent or onCopied by the
 * wrapped handler's runtime type. onProgress forwards upload progress only to the two progress
 * handler types, and supportProgress reports whether the wrapped handler is one of them.
 */
package com.sendbird.android

import com.sendbird.android.log.Logger

internal class InternalSendFileMessageHandler(
    private val externalHandler: Any?
) : InternalHandler<FileMessage>() {
    constructor(sendFileMessageHandler: BaseChannel.BaseSendFileMessageHandler?) : this(externalHandler = sendFileMessageHandler)

    constructor(copyFileMessageHandler: BaseChannel.CopyFileMessageHandler?) : this(externalHandler = copyFileMessageHandler)

    override fun onFinished(message: FileMessage?, e: SendBirdException?) {
        Logger.d("message requestId: ${message?.requestId}, messageId: ${message?.messageId}")
        // A null or unmatched handler falls to the empty branch, so only the log line runs.
        when (val handler = externalHandler) {
            is BaseChannel.BaseSendFileMessageHandler -> {
                handler.onSent(message, e)
            }
            is BaseChannel.CopyFileMessageHandler -> {
                handler.onCopied(message, e)
            }
            else -> {
            }
        }
    }

    /**
     * True only when the wrapped handler is one of the two progress handler types.
     */
    val supportProgress: Boolean
        get() = externalHandler is BaseChannel.SendFileMessageWithProgressHandler
                || externalHandler is BaseChannel.SendFileMessagesWithProgressHandler

    fun onProgress(reqId: String?, bytesSent: Int, totalBytesSent: Int, totalBytesToSend: Int) {
        when (val handler = externalHandler) {
            is BaseChannel.SendFileMessageWithProgressHandler -> {
                // The single-message progress handler does not receive reqId; only the
                // multi-message variant gets it.
                handler.onProgress(bytesSent, totalBytesSent, totalBytesToSend)
            }
            is BaseChannel.SendFileMessagesWithProgressHandler -> {
                handler.onProgress(reqId, bytesSent, totalBytesSent, totalBytesToSend)
            }
            else -> {
            }
        }
    }
}
