/*
 * Schedules background message sync for group channels that use local caching. Callers queue
 * MessageSync jobs through add or runFirst. A single consumer thread takes the greatest job from a
 * priority queue, reserves one or two API-call permits from a semaphore, and hands the job to a
 * cached worker pool, recording it in syncWorkerMap by channel URL. No job is dispatched before
 * start has run, since the semaphore holds zero permits until then; stop and start(Int) shut both
 * executors down and rebuild or clear them. dispose and delete cancel a channel's running job and
 * drop its queued entries.
 */
package com.sendbird.android

import androidx.annotation.AnyThread
import androidx.annotation.VisibleForTesting
import com.sendbird.android.log.Logger
import com.sendbird.android.log.Tag
import java.util.Collections
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min

internal object MessageSyncManager {
    /**
     * Upper bound on concurrent API calls; start() uses the smaller of this and the configured
     * backSyncApiCallCount.
     */
    private const val MAX_CONCURRENT_CALL_LIMIT = 4

    @VisibleForTesting
    internal var disabled: Boolean = false
    /**
     * Limit the semaphore was last built with; 0 means stopped, which lets the next start(Int)
     * with a positive count pass its same-count check.
     */
    private val currentMaxApiCall = AtomicInteger(0)

    /**
     * Reverse order makes take() return the greatest MessageSync by its own comparison first; 11
     * is only the initial capacity, and the queue grows without bound.
     */
    private val syncQueue: BlockingQueue<MessageSync> = PriorityBlockingQueue(11, Collections.reverseOrder())
    private var consumer: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Thread running the consumer loop, kept so runFirst can interrupt it out of a blocking take()
     * or acquire().
     */
    private var consumerThread = AtomicReference<Thread?>()
    private var workerExecutor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Starts with zero permits, so any acquire before start(Int) replaces this semaphore blocks.
     */
    private var semaApiCall = Semaphore(0)
    private val active = AtomicBoolean()
    /**
     * Running jobs keyed by channel URL; entries are added in startWorker and cleared only by
     * start(Int) and stop.
     */
    private val syncWorkerMap: MutableMap<String, MessageSync> = ConcurrentHashMap()

    /**
     * Plain map keyed by identifier; registering an identifier again replaces its callback.
     */
    private val messageSyncLifecycleCallback =
        mutableMapOf<String, MessageSyncLifecycleCallback>()

    @VisibleForTesting // Only for testing.
    fun addLifecycleCallback(identifier: String, callback: MessageSyncLifecycleCallback) {
        Logger.dt(Tag.MESSAGE_SYNC, "addLifecycleCallback: $identifier")
        messageSyncLifecycleCallback[identifier] = callback
    }

    @VisibleForTesting // Only for testing.
    fun removeLifecycleCallback(identifier: String) {
        Logger.dt(Tag.MESSAGE_SYNC, "removeLifecycleCallback: $identifier")
        messageSyncLifecycleCallback.remove(identifier)
    }

    @AnyThread
    fun start() {
        if (!SendBird.isUsingLocalCaching() || disabled) {
            stop()
            return
        }
        // Example: a configured count of 10 gives start(4), a count of 2 gives start(2), and a
        // count of 0 ends in stop().
        start(MAX_CONCURRENT_CALL_LIMIT.coerceAtMost(Connection.getConnectionConfig().backSyncApiCallCount))
    }

    @AnyThread
    @Synchronized
    fun start(maxApiCall: Int) {
        if (!SendBird.isUsingLocalCaching()) {
            stop()
            return
        }

        Logger.dt(Tag.MESSAGE_SYNC, "start synchronizer. maxApiCall: $maxApiCall")
        // getAndSet stores the new limit and returns the old one; an unchanged limit leaves the
        // consumer, workers and semaphore as they are.
        if (currentMaxApiCall.getAndSet(maxApiCall) == maxApiCall) {
            Logger.dt(Tag.MESSAGE_SYNC, "same number of workers")
            return
        }

        /*
         * Return the messageSyncs of all current workers back to the syncQueue.
         */
        syncWorkerMap.values.forEach { syncQueue.offer(MessageSync.from(it)) }
        // shutdownNow interrupts the consumer and all workers; their jobs were requeued as fresh
        // copies just above, so they run again under the new executors.
        consumer.shutdownNow()
        workerExecutor.shutdownNow()
        syncWorkerMap.clear()

        val apiCallLimit = currentMaxApiCall.get()
        // A non-positive limit leaves no permits to hand out, so the manager stops, which also
        // resets currentMaxApiCall to 0.
        if (apiCallLimit <= 0) {
            stop()
            return
        }
        // Executors cannot be reused after shutdownNow, so new ones are built, and the semaphore
        // is rebuilt with the full new limit.
        semaApiCall = Semaphore(apiCallLimit)
        consumer = Executors.newSingleThreadExecutor()
        workerExecutor = Executors.newCachedThreadPool()

        startConsumer(consumer)
    }

    @Synchronized
    internal fun restartIfNotRunning() {
        Logger.dt(Tag.MESSAGE_SYNC, "active: ${active.get()}, enabled: ${consumer.isEnabled}")
        // Acts only when the manager was started and the current consumer executor no longer
        // reports isEnabled, calling start(Int) with the stored limit.
        if (active.get() && !consumer.isEnabled) {
            start(currentMaxApiCall.get())
        }
    }

    @AnyThread
    @Synchronized
    fun stop() {
        Logger.dt(Tag.MESSAGE_SYNC, "disposing message syncmanager")
        active.compareAndSet(true, false)
        currentMaxApiCall.set(0)
        consumer.shutdownNow()
        workerExecutor.shutdownNow()
        syncWorkerMap.clear()
        // Unlike start(Int), stop drops queued jobs instead of requeuing the running ones.
        syncQueue.clear()
    }

    @AnyThread
    @Synchronized
    @JvmOverloads
    fun add(channels: Collection<GroupChannel>, fetchCount: Int = 100) {
        if (!SendBird.isUsingLocalCaching()) return
        if (channels.isEmpty()) return

        Logger.dt(Tag.MESSAGE_SYNC, "add ${channels.size} channels")
        // Channels that don't support local caching are skipped without notice.
        channels.filter { it.isLocalCachingSupported }.forEach {
            syncQueue.offer(MessageSync(it, lowPriorityLoopCounts(it), fetchCount))
        }
        restartIfNotRunning()
    }

    @AnyThread
    @Synchronized
    fun runFirst(channel: GroupChannel) {
        if (!SendBird.isUsingLocalCaching() || !channel.isLocalCachingSupported) {
            return
        }

        Logger.dt(Tag.MESSAGE_SYNC, "runFirst : ${channel.url}")
        val existed = syncWorkerMap[channel.url]
        // A channel already in syncWorkerMap is only reprioritized; no second job is queued for
        // it.
        if (existed != null) {
            existed.prioritize()
            Logger.dt(Tag.MESSAGE_SYNC, "already running : $existed")

            return
        }

        val messageSync = MessageSync(channel)
        messageSync.prioritize()
        val requiredApiCall = getRequiredApiCall(channel)
        Logger.dt(
            Tag.MESSAGE_SYNC,
            "requiredApiCall: $requiredApiCall, available: ${semaApiCall.availablePermits()}"
        )
        // The permits are taken only to test availability and are released right away below; the
        // consumer does the real acquisition.
        val acquired = semaApiCall.tryAcquire(requiredApiCall)
        Logger.dt(Tag.MESSAGE_SYNC, "acquired: $acquired")

        Logger.dt(Tag.MESSAGE_SYNC, "offer: $messageSync")
        syncQueue.offer(messageSync)

        // Interrupt the consumer so it goes back to the queue and picks up the prioritized sync
        consumerThread.get()?.interrupt()

        if (acquired) semaApiCall.release(requiredApiCall)
        else {
            Logger.dt(Tag.MESSAGE_SYNC, "not enough api call. removing other")
            // When permits are short, the lowest-ordered running job is disposed and a copy
            // requeued, so its permits can go to the prioritized channel; nothing happens if no
            // job is running.
            syncWorkerMap.values.minOrNull()?.let {
                Logger.dt(Tag.MESSAGE_SYNC, "force dispose : $it and add again")
                it.dispose()
                syncQueue.offer(MessageSync.from(it))
            }
        }
        restartIfNotRunning()
    }

    @AnyThread
    fun dispose(channels: List<GroupChannel>) {
        Logger.dt(Tag.MESSAGE_SYNC, "dispose " + channels.size + " channels.")
        for (channel in channels) {
            dispose(channel)
        }
    }

    @AnyThread
    fun dispose(channel: GroupChannel) {
        Logger.dt(Tag.MESSAGE_SYNC, "disposing ${channel.url}. messageSync: ${syncWorkerMap[channel.url]}")
        // The running job is disposed but stays in syncWorkerMap; the consumer's isLive check
        // decides whether a new job for the URL may start.
        syncWorkerMap[channel.url]?.dispose()
        syncQueue.removeAll { it.channel.url == channel.url }
    }

    @AnyThread
    fun delete(channelUrls: Collection<String>) {
        if (channelUrls.isEmpty()) return
        Logger.dt(Tag.MESSAGE_SYNC, "delete ${channelUrls.size} channels")

        channelUrls.forEach { delete(it) }
    }

    @AnyThread
    fun delete(channelUrl: String) {
        Logger.dt(Tag.MESSAGE_SYNC, "delete $channelUrl")
        // Same effect as dispose(GroupChannel), but the queue is cleared before the running job is
        // disposed.
        syncQueue.removeAll { it.channel.url == channelUrl }
        syncWorkerMap[channelUrl]?.dispose()
    }

    @AnyThread
    private fun startConsumer(
        consumer: ExecutorService,
    ) {
        if (!SendBird.isUsingLocalCaching()) return

        Logger.dt(Tag.MESSAGE_SYNC, "createConsumer. max permit : ${semaApiCall.availablePermits()}")
        // Set before the loop is submitted, so restartIfNotRunning treats the manager as started.
        active.set(true)

        consumer.submit(Runnable {
            consumerThread.set(Thread.currentThread())
            /*
             * consumer does:
             * 1) call take() on syncQueue
             * 2) do
             *   - skip if same worker is already running
             *   - acquire the required permits, or a single permit if they aren't all available
             *   - start worker (pass acquired permits for counting)
             */
            var messageSync: MessageSync? = null
            while (consumer.isEnabled) {
                // Reset on each pass so a failure before take() returns does not requeue the
                // previous pass's job.
                messageSync = null
                try {
                    messageSync = syncQueue.take()
                    Logger.dt(Tag.MESSAGE_SYNC, "consumer take $messageSync, queueSize: ${syncQueue.size}")
                    val activeWorker = syncWorkerMap[messageSync.channel.url]
                    // A dead worker for the same URL does not block a new job.
                    if (activeWorker != null && activeWorker.isLive) {
                        Logger.dt(Tag.MESSAGE_SYNC, "already running : $messageSync")
                    } else {
                        // Capped by the limit: with a limit of 1, a channel needing 2 asks for 1.
                        var requiredApiCall = min(getRequiredApiCall(messageSync.channel), currentMaxApiCall.get())
                        Logger.dt(Tag.MESSAGE_SYNC, "requiredApiCall: $requiredApiCall")
                        // One permit is awaited directly; two are tried at once, and if they are
                        // not free the job waits for one permit and runs with that count. Example:
                        // 1 free permit and a need of 2 starts the job with 1.
                        when {
                            requiredApiCall == 1 -> semaApiCall.acquire(requiredApiCall)
                            !semaApiCall.tryAcquire(requiredApiCall) -> {
                                semaApiCall.acquire(1)
                                requiredApiCall = 1
                            }
                        }
                        Logger.dt(Tag.MESSAGE_SYNC, "api call count acquired : $requiredApiCall")
                        startWorker(messageSync, requiredApiCall)
                    }
                } catch (e: Exception) {
                    // Any exception, including the InterruptedException caused by runFirst's
                    // interrupt, requeues a fresh copy of the job taken in this pass.
                    messageSync?.let { syncQueue.offer(MessageSync.from(it)) }
                    Logger.dt(Tag.MESSAGE_SYNC, "consumer interrupted. messageSync: $messageSync")
                }
            }
            Logger.dt(Tag.MESSAGE_SYNC, "consumer enabled: ${consumer.isEnabled}")
            // compareAndSet clears the field only if no newer consumer has registered its own
            // thread.
            consumerThread.compareAndSet(Thread.currentThread(), null)
            restartIfNotRunning()
        })
    }

    @AnyThread
    internal fun startWorker(messageSync: MessageSync, apiCallCount: Int) {
        Logger.dt(Tag.MESSAGE_SYNC, "apiCallCount: $apiCallCount")
        // Registered before submitting, so the consumer and runFirst see the job as running at
        // once.
        syncWorkerMap[messageSync.channel.url] = messageSync
        // apiCallCount is the number of permits the consumer acquired for this job.
        workerExecutor.submit(MessageSyncWorker(messageSync, apiCallCount))
    }

    /**
     * Pair passed to MessageSync: (1, 4) for super channels and (1, -1) for all others.
     */
    private fun lowPriorityLoopCounts(channel: GroupChannel) = if (channel.isSuper) {
        1 to 4
    } else {
        1 to -1
    }

    /**
     * Returns 2 if the previous sync isn't done and the chunk's latest timestamp differs from
     * channel.lastMessage, otherwise 1.
     */
    internal fun getRequiredApiCall(channel: GroupChannel): Int {
        Logger.dt(Tag.MESSAGE_SYNC, "getting required apicall for ${channel.url}")
        val messageChunk = channel.messageChunk

        // Example: a chunk with prevSyncDone false, latestTs 1000 and a lastMessage created at
        // 1200 gives 2; a null chunk or a finished previous sync gives 1.
        if (messageChunk != null && !messageChunk.prevSyncDone) {
            val latestTs = messageChunk.latestTs
            val lastMessage = channel.lastMessage
            if (lastMessage == null || latestTs != lastMessage.createdAt) {
                return 2
            }
        }

        return 1
    }

    /**
     * Receives started and finished events per channel; finished carries an exception that may be
     * null.
     */
    interface MessageSyncLifecycleCallback {
        fun started(channel: GroupChannel)
        fun finished(channel: GroupChannel, exception: Exception?)
    }
}
