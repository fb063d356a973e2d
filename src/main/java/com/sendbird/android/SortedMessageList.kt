/*
 * Keeps a cache of messages ordered by creation time, newest first by default or oldest first for
 * ascending order. Every operation goes through one TreeSet whose comparator looks only at
 * createdAt, so membership, removal and replacement are decided by timestamp, not by message id.
 * Lookups by id scan the whole set. Mutating calls lock on the instance, and the bulk helpers call
 * the single-item ones inside that same lock.
 */
package com.sendbird.android

import com.sendbird.android.log.Logger

import java.util.TreeSet

internal class SortedMessageList(private val order: SortOrder = SortOrder.DESC) {
    /**
     * Two messages with equal createdAt compare as 0, so the set keeps only one of them, and
     * contains or remove on one matches the other.
     */
    internal val comparator =
        Comparator<BaseMessage> { o1, o2 ->
            when {
                o1.createdAt > o2.createdAt -> if (order == SortOrder.DESC) -1 else 1
                o1.createdAt < o2.createdAt -> if (order == SortOrder.DESC) 1 else -1
                else -> 0
            }
        }

    private val cachedMessage = TreeSet(comparator)

    fun isEmpty(): Boolean = cachedMessage.isEmpty()

    fun isNotEmpty(): Boolean = cachedMessage.isNotEmpty()

    /**
     * In DESC order the newest message sits first in the set, and in ASC order it sits last;
     * getOldestMessage mirrors this.
     */
    fun getLatestMessage(): BaseMessage? {
        return if (order == SortOrder.DESC) cachedMessage.firstOrNull() else cachedMessage.lastOrNull()
    }

    fun getOldestMessage(): BaseMessage? {
        return if (order == SortOrder.DESC) cachedMessage.lastOrNull() else cachedMessage.firstOrNull()
    }

    @Synchronized
    fun clear() {
        cachedMessage.clear()
    }

    @Synchronized
    fun add(message: BaseMessage) {
        cachedMessage.add(message)
    }

    @Synchronized
    fun addAll(messageList: Collection<BaseMessage>) {
        cachedMessage.addAll(messageList)
    }

    @Synchronized
    fun removeByMessageId(msgId: Long): BaseMessage? = cachedMessage.firstOrNull { it.messageId == msgId }?.also {
        cachedMessage.remove(it)
    }

    @Synchronized
    fun removeAllByMessageId(msgIds: List<Long>): List<BaseMessage> = cachedMessage.filter { it.messageId in msgIds }.also {
        cachedMessage.removeAll(it)
    }

    @Synchronized
    fun contains(message: BaseMessage) = cachedMessage.contains(message)

    @Synchronized
    fun remove(message: BaseMessage) = cachedMessage.remove(message)

    @Synchronized
    fun removeAllIfExist(messages: List<BaseMessage>) = cachedMessage.removeAll(messages)

    @Synchronized
    fun updateOrInsert(message: BaseMessage): Boolean {
        val removed = cachedMessage.remove(message)
        cachedMessage.add(message)
        return removed
    }

    @Synchronized
    fun updateIfExist(message: BaseMessage): Boolean {
        val removed = cachedMessage.remove(message)
        if (removed) {
            cachedMessage.add(message)
        }
        return removed
    }

    fun filter(predicate: (BaseMessage) -> Boolean) = synchronized(this) { cachedMessage.filter(predicate) }

    /**
     * Inserts or updates all the messages and returns the ones that did not exist in the list before.
     */
    fun insertAllIfNotExist(messages: List<BaseMessage>) = synchronized(this) {
        // updateOrInsert returns false only for messages that were absent, so filterNot keeps
        // exactly the newly inserted ones.
        messages.filterNot { message -> updateOrInsert(message) }
    }

    /**
     * Tries to update all the messages and returns if the list is updated.
     */
    fun updateAllIfExist(messages: List<BaseMessage>) = synchronized(this) {
        // The non-short-circuit or gives every message its update attempt, even after one has
        // already succeeded.
        messages.fold(false) { hasUpdated, nextMessage ->
            hasUpdated or updateIfExist(nextMessage)
        }
    }

    /**
     * Check if it has message in the list.
     * @return true if there is message, false otherwise.
     */
    fun hasMessage(): Boolean = cachedMessage.isNotEmpty()

    /**
     * Get size of message list.
     */
    fun size(): Int = cachedMessage.size

    /**
     * Get message by message id.
     */
    fun get(messageId: Long): BaseMessage? = synchronized(this) {
        cachedMessage.firstOrNull { it.messageId == messageId }
    }

    /**
     * Get messages list count before timestamp.
     */
    fun getCountBefore(ts: Long, inclusive: Boolean): Int {
        // Walks from the oldest message forward and stops at the first one that is not before ts.
        // Example: timestamps 10, 20, 30 with ts 20 give 1, or 2 when inclusive.
        val iterator = if (order == SortOrder.DESC) {
            cachedMessage.descendingIterator()
        } else {
            cachedMessage.iterator()
        }
        var count = 0
        while (iterator.hasNext()) {
            val msgTs = iterator.next().createdAt
            if (msgTs < ts || inclusive && msgTs == ts) {
                count++
            } else {
                break
            }
        }
        Logger.d("getCountBefore ts=$ts, count=$count")
        return count
    }

    /**
     * Get messages list count after timestamp.
     */
    fun getCountAfter(ts: Long, inclusive: Boolean): Int {
        // Walks from the newest message backward and stops at the first one that is not after ts;
        // with 10, 20, 30 and ts 20 this gives 1, or 2 when inclusive.
        val iterator = if (order == SortOrder.DESC) {
            cachedMessage.iterator()
        } else {
            cachedMessage.descendingIterator()
        }
        var count = 0
        while (iterator.hasNext()) {
            val msgTs = iterator.next().createdAt
            if (msgTs > ts || inclusive && msgTs == ts) {
                count++
            } else {
                break
            }
        }
        Logger.d("getCountAfter ts=$ts, count=$count")
        return count
    }

    @Synchronized
    fun copyToList(): List<BaseMessage> {
        // Returns a snapshot in the set's sort order, so later changes to this list do not show up
        // in it.
        return cachedMessage.toList()
    }
}
