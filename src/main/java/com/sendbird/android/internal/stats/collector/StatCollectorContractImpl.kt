/*
 * Collects stats into a repository and flushes them in batches on a single-thread scheduled
 * executor. appendStats stores a stat until destroy shuts the executor down, and tryToSendStats
 * schedules at most one flush task at a time, guarded by the isFlushing flag that callers and the
 * worker thread share. The task drops disallowed types, then takes batches of up to
 * maxStatCountPerRequest and passes each to onStatFlushed. The result goes to the repository and
 * the callbacks. The loop goes on only for a repeating collector whose send succeeded. A DISABLED
 * state cancels pending work, and destroy makes later appends return false and later scheduling a
 * no-op.
 */
package com.sendbird.android.internal.stats.collector

import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.internal.log.Logger
import com.sendbird.android.internal.stats.BaseStat
import com.sendbird.android.internal.stats.StatCollectorManager
import com.sendbird.android.internal.stats.StatConfig
import com.sendbird.android.internal.stats.StatConfigType
import com.sendbird.android.internal.stats.StatType
import com.sendbird.android.internal.utils.CancelableScheduledExecutorService
import com.sendbird.android.internal.utils.Response
import com.sendbird.android.internal.utils.isEnabled
import com.sendbird.android.internal.utils.scheduleIfEnabled
import com.sendbird.android.shadow.com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random

internal class StatCollectorContractImpl(
    private val statConfigType: StatConfigType,
    override val repository: StatRepository,
    private var onStatFlushed: (List<BaseStat>) -> Response<JsonObject>,
    private val repeat: Boolean = false,
) : StatCollectorContract {
    /**
     * Called with each batch just before it is passed to onStatFlushed.
     */
    override var onBeforeStatsFlushed: ((List<BaseStat>) -> Unit)? = null
    /**
     * Called after the repository has been told the outcome, with the result's failure.
     */
    override var onAfterStatFlushed: ((SendbirdException?) -> Unit)? = null

    /**
     * A single thread means flush tasks never overlap. Its shutdown state also serves as the
     * destroyed flag.
     */
    private val dispatcher = CancelableScheduledExecutorService.newSingleThreadScheduledExecutor("sc-sw")
    private val isFlushing = AtomicBoolean(false)
    private val isDestroyed: Boolean get() = !dispatcher.isEnabled()

    /**
     * After destroy this returns false without touching the repository. Otherwise it returns the
     * repository's answer.
     */
    override fun appendStats(state: StatCollectorManager.State, stat: BaseStat): Boolean {
        if (isDestroyed) return false
        return repository.saveStats(state, stat)
    }

    override fun destroy() {
        Logger.dev("destroy($statConfigType)")
        // shutdownNow interrupts a running flush and drops queued ones before the stored stats are
        // cleared.
        dispatcher.shutdownNow()
        clearAll()
    }

    override fun onStatStatusChanged(state: StatCollectorManager.State, statConfig: StatConfig) {
        Logger.dev(">> StatCollectorContractImpl::onStatStatusChanged($statConfigType) stats: $state")
        when (state) {
            StatCollectorManager.State.DISABLED -> {
                // Pending flush tasks are cancelled only on DISABLED. The repository is still told
                // about every state change below. A cancelled task never reaches its finally block,
                // so the flush flag is cleared here.
                dispatcher.cancelAll(true)
                isFlushing.set(false)
            }
            else -> {
            }
        }
        // The repository is notified after any cancellation, so it sees the new state once no
        // flush is pending.
        repository.onStatStatusChanged(state, statConfig)
    }

    override fun clearAll() {
        repository.clearStats()
    }

    override fun clearDisallowedStats(allowedStatTypes: Set<StatType>) {
        repository.clearDisallowedStats(allowedStatTypes)
    }

    /**
     * Synchronized on this instance, so concurrent callers check sendability and claim the flag
     * one at a time.
     */
    @Synchronized
    override fun tryToSendStats(
        statConfig: StatConfig,
        allowedStatTypes: Set<StatType>,
        fromAuth: Boolean,
        delayMs: Long?
    ) {
        Logger.dev(">> StatCollectorContractImpl::trySendStats($statConfigType).")
        val isSendable = repository.isSendable(statConfig, fromAuth)
        Logger.dev(">> StatCollectorContractImpl::trySendStats($statConfigType), isFlushing: ${isFlushing.get()}, isSendable: $isSendable")
        // Only one flush may be pending or running. The flag is cleared by the scheduled task's
        // finally block, or when the task is not scheduled or is cancelled, so later calls return
        // here until that task ends.
        if (!isSendable || isFlushing.getAndSet(true)) return

        // Without an explicit delay, wait a random number of whole seconds within the configured range.
        val randomDelayMs = delayMs ?: ((0L..statConfig.requestDelayRangeSec).random(Random) * 1000)
        Logger.dev("sendStats() sendWorker: ${dispatcher.isEnabled()}, randomDelayMs: $randomDelayMs")
        // With no delayMs and requestDelayRangeSec 3, the task runs after 0, 1000, 2000 or 3000
        // ms. A null result from scheduleIfEnabled means nothing was scheduled, so the flag is
        // reset at once.
        dispatcher.scheduleIfEnabled({
            try {
                // Disallowed types are removed before the first take, so they are never part of a
                // batch.
                repository.clearDisallowedStats(allowedStatTypes)
                val lowerThreshold = statConfig.lowerThreshold
                do {
                    val stats = repository.take(statConfig.maxStatCountPerRequest)
                    Logger.dev("sendStats($statConfigType) in worker. stats: ${stats.size}")
                    // A batch smaller than lowerThreshold ends the run unsent. For example, with a
                    // threshold of 10 and 7 stats taken, nothing is sent.
                    if (!(stats.isNotEmpty() && stats.size >= lowerThreshold)) {
                        Logger.dev("sendStats($statConfigType) in worker. no more sendable stats.")
                        break
                    }
                    onBeforeStatsFlushed?.invoke(stats)
                    val result = onStatFlushed(stats)
                    val success = result is Response.Success
                    repository.onStatsSent(stats, result.failure)
                    onAfterStatFlushed?.invoke(result.failure)
                    // A non-repeating collector sends at most one batch per run. A failed send
                    // stops the loop in either mode.
                    if (!(repeat && success)) break
                } while (true)
            } catch (e: Throwable) {
                // Catching Throwable covers errors from the callbacks too, and the finally block
                // still clears the flag.
                Logger.dev(e)
            } finally {
                isFlushing.set(false)
            }
        }, randomDelayMs, TimeUnit.MILLISECONDS) ?: isFlushing.set(false)
    }
}
