/*
 * Keeps a queue of pending messages marked for automatic resending, stored through
 * MessageDataSource, and starts resends while the connection is up. register and
 * loadAutoResendRegisteredMessages fill the queue. onConnected sets the online flag and submits a
 * resend task to a single-thread executor, and register does the same when it runs while online.
 * getChannelAndResend fetches the channel, resends the message and reports through
 * AutoResendHandler whether to move on and whether the channel is gone. onDisconnected and
 * cancelAll cancel submitted tasks under the object's lock.
 */
package com.sendbird.android

import androidx.annotation.AnyThread
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread

import com.sendbird.android.log.Logger
import com.sendbird.android.log.Tag

import java.util.concurrent.BlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicReference

object MessageAutoResender {

    private val messageDataSource: MessageDataSource = MessageDataSource.getInstance()

    @VisibleForTesting
    internal val registeredQueue: BlockingQueue<BaseMessage> = LinkedBlockingQueue()

    /**
     * Futures of the submitted resend tasks, kept so they can be cancelled; every access is inside
     * synchronized(this).
     */
    private val tasks = mutableListOf<Future<*>>()

    /**
     * One worker thread, so submitted resend tasks run one after another, never in parallel.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private val online = AtomicReference(false)

    @VisibleForTesting
    internal var hook: AutoResendHandler? = null

    @WorkerThread
    fun loadAutoResendRegisteredMessages() {
        registeredQueue.addAll(messageDataSource.loadAllPendingMessages())
    }

    @WorkerThread
    fun register(message: BaseMessage): Boolean {
        // A message that is not pending is rejected with false and never queued.
        if (message.sendingStatus != BaseMessage.SendingStatus.PENDING) return false

        // Deduplicates by requestId: a message that is already queued is not stored or queued
        // again, yet the call still returns true.
        if (registeredQueue.none { it.requestId == message.requestId }) {
            message.isAutoResendRegistered = true
            message.sendingStatus = BaseMessage.SendingStatus.PENDING
            messageDataSource.upsert(message)
            Logger.dt(Tag.AUTO_RESENDER, "register new message")
            registeredQueue.add(message)
            // While offline the message only waits in the queue; onConnected submits the resend
            // task later.
            if (online.get()) {
                resendHeadAndRepeat()
            }
        }
        return true
    }

    @VisibleForTesting
    internal fun resendHeadAndRepeat() {
        Logger.dt(
            Tag.AUTO_RESENDER,
            "resendHeadAndRepeat called [queue : ${registeredQueue.size}]"
        )

        // Under the same lock as onDisconnected and cancelAll, which iterate and clear tasks.
        synchronized(this) {
            val future = executor.submit(ResendHeadAndRepeatTask)
            tasks.add(future)
        }
    }

    /**
     * Handle one message at a time
     */
    internal fun getChannelAndResend(
        message: BaseMessage,
        handler: AutoResendHandler,
    ) {
        getChannel(message) { channel, _ ->
            if (channel == null) {
                // A missing channel is reported as deleted, and the caller is told to move on to
                // the next message.
                handler.onFinished(proceedToNext = true, channelDeleted = true)
                return@getChannel
            }

            resendBaseMessage(channel, message) { result, e ->
                Logger.dt(Tag.AUTO_RESENDER, "resend result status:${result?.sendingStatus}, e:$e")
                if (result == null) {
                    handler.onFinished(proceedToNext = true, channelDeleted = false)
                } else {
                    // A message that is still auto-resendable is not skipped, so it stays up for
                    // another attempt; either of the two listed error codes is reported as a
                    // deleted channel.
                    handler.onFinished(
                        proceedToNext = !result.isAutoResendable,
                        channelDeleted = result.mErrorCode in setOf(
                            900020,
                            900500
                        )
                    )
                }
            }
        }
    }

    private fun getChannel(message: BaseMessage, handler: (BaseChannel?, Exception?) -> Unit) {
        // A null channel type returns at once with a null channel, which getChannelAndResend
        // treats as a deleted channel.
        when (message.channelType ?: return handler(null, IllegalStateException("Unknown channel type"))) {
            BaseChannel.ChannelType.OPEN -> {
                OpenChannel.getChannelInternal(
                    message.channelUrl,
                    OpenChannel.OpenChannelGetHandler { channel, e -> handler(channel, e) }
                )
            }
            BaseChannel.ChannelType.GROUP -> {
                GroupChannel.getChannelInternal(
                    message.channelUrl,
                    GroupChannel.GroupChannelGetHandler { channel, e -> handler(channel, e) }
                )
            }
        }
    }

    internal fun resendBaseMessage(
        baseChannel: BaseChannel,
        baseMessage: BaseMessage,
        handler: (BaseMessage?, Exception?) -> Unit
    ) {
        // Only user and file messages are resent; for any other message type the handler is never
        // called.
        when (baseMessage) {
            is UserMessage -> {
                baseChannel.autoResendMessage(
                    baseMessage,
                    BaseChannel.ResendUserMessageHandler { message, e -> handler(message, e) }
                )
            }
            is FileMessage -> {
                baseChannel.autoResendMessage(
                    baseMessage,
                    BaseChannel.ResendFileMessageHandler { message, e -> handler(message, e) }
                )
            }
        }
    }

    @AnyThread
    fun onConnected() {
        synchronized(this) {
            Logger.dt(Tag.AUTO_RESENDER, "onConnected")
            online.set(true)
            resendHeadAndRepeat()
        }
    }

    @AnyThread
    fun onDisconnected() {
        synchronized(this) {
            Logger.dt(Tag.AUTO_RESENDER, "onDisconnected")
            online.set(false)
            // cancel(true) may interrupt a task that is running; the list is then cleared so later
            // cancels skip finished futures.
            tasks.forEach { it.cancel(true) }
            tasks.clear()
        }
    }

    @WorkerThread
    fun cancelAll() {
        synchronized(this) {
            Logger.dt(Tag.AUTO_RESENDER, "clearAll")

            tasks.forEach { it.cancel(true) }
            tasks.clear()

            // A snapshot of the queue is passed to storage before the in-memory queue is cleared.
            messageDataSource.cancelAutoResendMessages(registeredQueue.toList())
            registeredQueue.clear()
        }
    }

    interface AutoResendHandler {
        fun onFinished(
            proceedToNext: Boolean,
            channelDeleted: Boolean
        )
    }
}
