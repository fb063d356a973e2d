/*
 * Routes send-result callbacks for messages, updating the local message store on a background
 * thread before delivering onFinished on the UI thread. onFailed branches on the failed message's
 * sending status: failed messages are either registered for automatic resending or stored as
 * failed, canceled ones are deleted locally, and others pass straight through. Because one
 * single-thread executor is shared by all handlers, these store writes run one at a time in
 * submission order.
 */
package com.sendbird.android

import androidx.annotation.AnyThread
import com.sendbird.android.log.Logger
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal abstract class InternalHandler<T : BaseMessage> {

    /**
     * Within this class it is only invoked through onFinishedOnUI, so implementations run on the
     * UI thread.
     */
    abstract fun onFinished(message: T?, e: SendBirdException?)

    private fun onFinishedOnUI(message: T?, e: SendBirdException?) {
        SendBird.runOnUIThread { this.onFinished(message, e) }
    }

    @AnyThread
    fun onFailed(pendingMessage: T?, failedMessage: T?, e: SendBirdException) {
        Logger.d("pendingMessage: ${pendingMessage?.requestId}, failedMessage: ${failedMessage?.requestId}")
        // A null failed message reports the error at once, without touching the store or the
        // executor.
        if (failedMessage == null) {
            onFinishedOnUI(failedMessage, e)
            return
        }
        Logger.d("failedMessage status: ${failedMessage.sendingStatus}")

        internalHandlerExecutor.submit {
            when (failedMessage.sendingStatus) {
                BaseMessage.SendingStatus.FAILED -> {
                    // When auto-resend applies and is not yet registered, the pending message,
                    // rather than the failed copy, is registered; otherwise the failed copy is
                    // stored with its registration flag cleared.
                    if (SendBird.isUsingLocalCaching() && failedMessage.isAutoResendable) {
                        if (!failedMessage.isAutoResendRegistered) {
                            pendingMessage?.let {
                                MessageAutoResender.register(it)
                            }
                        }
                    } else {
                        failedMessage.isAutoResendRegistered = false
                        MessageDataSource.getInstance().upsert(failedMessage)
                    }
                    onFinishedOnUI(failedMessage, e)
                }

                BaseMessage.SendingStatus.CANCELED -> {
                    MessageDataSource.getInstance().deleteLocalMessage(failedMessage, true)
                    onFinishedOnUI(failedMessage, e)
                }

                else -> {
                    onFinishedOnUI(failedMessage, e)
                }
            }
        }
    }

    @AnyThread
    fun onSucceeded(message: T?) {
        onFinishedOnUI(message, null)
    }

    @AnyThread
    fun onSucceededFromApi(message: T?) {
        // Unlike onSucceeded, this stores the message before notifying, and a null message skips
        // the store.
        internalHandlerExecutor.submit {
            message?.let {
                MessageDataSource.getInstance().upsert(message)
            }
            onFinishedOnUI(message, null)
        }
    }

    fun onPendingCreated(pendingMessage: BaseMessage) {
        // Only PENDING messages not already registered for auto-resend are written to the store.
        if (pendingMessage.sendingStatus == BaseMessage.SendingStatus.PENDING && !pendingMessage.isAutoResendRegistered) {
            internalHandlerExecutor.submit {
                MessageDataSource.getInstance().upsert(pendingMessage)
            }
        }
    }

    companion object {
        /**
         * A single thread shared across all handler instances keeps store updates sequential.
         */
        private var internalHandlerExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
