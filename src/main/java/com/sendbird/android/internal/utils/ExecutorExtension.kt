/*
 * Extension helpers that hand work to executors only while they are neither shut down nor
 * terminated. Rejection or other exceptions become a null result instead of being thrown. One
 * variant runs the task on the calling thread when it cannot be queued. The shutdown helpers wait
 * a bounded time and only log a timeout or interrupt.
 */
package com.sendbird.android.internal.utils

import com.sendbird.android.internal.log.Logger
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Logs the executor's state whenever it reports disabled.
 */
internal fun ExecutorService.isEnabled(): Boolean {
    if (isShutdown || isTerminated) {
        Logger.dev("isEnabled $this: shutdown=$isShutdown, terminated=$isTerminated")
    }
    return !(isShutdown || isTerminated)
}

internal inline fun <T> ExecutorService.submitIfEnabled(task: Callable<T>): Future<T>? {
    return try {
        if (isEnabled()) submit(task) else null
    } catch (e: Exception) {
        null
    }
}

/**
 * A null receiver, a disabled executor or a RejectedExecutionException all make the task run
 * synchronously on the caller's thread, and the function returns null. Any exception from
 * task.call() reaches the caller, and other exceptions from submit are not caught.
 */
internal fun <T> ExecutorService?.submitIfEnabledOrCall(task: Callable<T>): Future<T>? {
    if (this == null) {
        task.call()
        return null
    }
    return try {
        if (isEnabled()) submit(task) else null.also { task.call() }
    } catch (e: RejectedExecutionException) {
        null.also { task.call() }
    }
}

/**
 * The runnable is silently dropped when the executor is disabled or execute throws.
 */
internal inline fun ExecutorService.executeIfEnabled(runnable: Runnable) {
    try {
        if (isEnabled()) execute(runnable)
    } catch (e: Exception) {
    }
}

/**
 * The receiver may be null. A null or disabled executor, or a throwing schedule, all return null,
 * which StatCollectorContractImpl uses to reset its flush flag.
 */
internal fun <T> ScheduledExecutorService?.scheduleIfEnabled(
    task: Callable<T>,
    delay: Long,
    unit: TimeUnit
): Future<T>? {
    return try {
        if (this != null && isEnabled())
            schedule(task, delay, unit)
        else
            null
    } catch (e: Exception) {
        null
    }
}

internal inline fun <T> CancelableExecutorService.submitIfEnabled(task: Callable<T>): Future<T>? {
    return try {
        if (isEnabled()) submit(task) else null
    } catch (e: Exception) {
        null
    }
}

internal inline fun ScheduledExecutorService.scheduleAtFixedRateIfEnabled(
    task: Runnable,
    initialDelay: Long,
    period: Long,
    unit: TimeUnit
): ScheduledFuture<*>? {
    return try {
        if (isEnabled()) scheduleAtFixedRate(task, initialDelay, period, unit) else null
    } catch (e: Exception) {
        null
    }
}

/**
 * Waits up to timeout ms, 100 by default. Tasks may still be running when it returns after a
 * timeout.
 */
internal fun ExecutorService.shutdownAndAwait(timeout: Long = 100): Unit = shutdown().also {
    try {
        if (!awaitTermination(timeout, TimeUnit.MILLISECONDS)) {
            Logger.dev("Timeout elapsed before termination. timeout: $timeout ms")
        }
    } catch (e: InterruptedException) {
        Logger.dev(e)
    }
}

/**
 * Same wait as shutdownAndAwait, but it returns the tasks shutdownNow removed before they started.
 */
internal fun ExecutorService.shutdownNowAndAwait(timeout: Long = 100): List<Runnable> =
    shutdownNow().also {
        try {
            if (!awaitTermination(timeout, TimeUnit.MILLISECONDS)) {
                Logger.dev("Timeout elapsed before termination. timeout: $timeout ms")
            }
        } catch (e: InterruptedException) {
            Logger.dev(e)
        }
    }

/**
 * Shutting down right after submit still lets the single call finish. Its thread then ends, and
 * the result is read through the returned future.
 */
internal fun <T> NamedExecutors.submitOnce(threadNamePrefix: String, call: Callable<T>): Future<T> {
    val executor = newSingleThreadExecutor(threadNamePrefix)
    val future = executor.submit(call)
    executor.shutdown()
    return future
}
