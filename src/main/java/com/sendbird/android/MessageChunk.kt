/*
 * Models a chunk of message history as a timestamp range plus a flag saying whether earlier
 * history has been fetched. from builds a chunk from a message list, contains checks whether
 * messages or a timestamp fall inside the range, and merge widens this chunk with an overlapping
 * one.
 */
package com.sendbird.android

import androidx.annotation.NonNull

import com.sendbird.android.log.Logger
import com.sendbird.android.log.Tag

import kotlin.math.max
import kotlin.math.min

class MessageChunk(
    var oldestTs: Long,
    var latestTs: Long,
    var prevSyncDone: Boolean
) {
    companion object {
        @JvmStatic
        fun from(messages: List<BaseMessage>, hasPrev: Boolean = true): MessageChunk? =
            messages.takeUnless { it.isEmpty() }?.run {
                MessageChunk(
                    min(first().createdAt, last().createdAt),
                    max(first().createdAt, last().createdAt),
                    !hasPrev
                )
            }
    }

    val range: String
        get() = "[$oldestTs-$latestTs]"

    fun merge(@NonNull target: MessageChunk): Boolean {
        Logger.dt(Tag.MESSAGE_SYNC, "merge $this with target $target, intersects : ${intersectsWith(target)}")
        if (!intersectsWith(target)) {
            return false
        }
        // The flag follows whichever chunk starts earlier: merging [100-200, false] with target
        // [50-150, true] yields [50-200] with prevSyncDone true, and equal starts keep true if
        // either chunk had it.
        prevSyncDone = when {
            target.oldestTs < oldestTs -> target.prevSyncDone
            target.oldestTs > oldestTs -> prevSyncDone
            else -> prevSyncDone || target.prevSyncDone
        }
        oldestTs = min(oldestTs, target.oldestTs)
        latestTs = max(latestTs, target.latestTs)
        return true
    }

    /**
     * Like from, this reads only the first and last elements, so it assumes the list is sorted by
     * createdAt.
     */
    fun contains(@NonNull list: List<BaseMessage>): Boolean = when {
        list.isEmpty() -> false
        else -> {
            val oldestTs = min(list.first().createdAt, list.last().createdAt)
            val latestTs = max(list.first().createdAt, list.last().createdAt)

            this.oldestTs <= oldestTs && this.latestTs >= latestTs
        }
    }

    fun contains(@NonNull ts: Long): Boolean = oldestTs <= ts && latestTs >= ts

    /**
     * Ranges that only share an endpoint count as intersecting, so [100-200] merges with
     * [200-300].
     */
    private fun intersectsWith(@NonNull target: MessageChunk): Boolean = if (oldestTs <= target.oldestTs) {
        latestTs >= target.oldestTs
    } else {
        oldestTs <= target.latestTs
    }

    override fun toString(): String {
        return "MessageChunk(range=$range, prevSyncDone=$prevSyncDone)"
    }
}
