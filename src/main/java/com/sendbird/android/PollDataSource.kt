/*
 * Stores and updates polls in the local database through the PollDao returned by getDao. Most
 * methods log, then pass a lambda over the DAO to the inherited addDBJob or addDBJobForced along
 * with a second value. Update and vote events change only polls already cached, reading and
 * conditionally writing inside one lambda.
 */
package com.sendbird.android

import androidx.annotation.WorkerThread
import com.sendbird.android.db.PollDao
import com.sendbird.android.log.Logger

/**
 * This class controls poll operations on the cache storage.
 * Returns cache or null if cache not found any result.
 */
internal object PollDataSource : BaseDataSource<PollDao>() {
    @WorkerThread
    fun count(includeDeleted: Boolean = false): Int {
        Logger.d(">> PollDataSource::count()")
        return addDBJob({ it.count(includeDeleted) }, 0)
    }

    @WorkerThread
    fun upsertPollFrom(message: BaseMessage): Poll? {
        // Only a UserMessage with a non-null poll is stored; any other message returns null
        // without touching the database.
        return (message as? UserMessage)?.poll?.let { upsert(it) }
    }

    @WorkerThread
    fun upsert(poll: Poll): Poll {
        Logger.d(">> PollDataSource::upsert()=%s", poll)
        return addDBJob({ it.upsert(poll) }, poll)
    }

    @WorkerThread
    fun get(pollId: Long): Poll? {
        Logger.d(">> PollDataSource::get()")
        return addDBJob({ it.get(pollId) }, null)
    }

    @WorkerThread
    fun delete(pollId: Long): Int {
        Logger.d(">> PollDataSource::delete()")
        return addDBJobForced({ it.delete(pollId) }, 0, false)
    }

    @WorkerThread
    fun updatePollUpdateEvent(event: PollUpdateEvent): Poll? {
        Logger.d(">> PollDataSource::updatePollUpdateEvent(): $event")
        return addDBJob({
            val cached = it.get(event.poll.id)
            when {
                // Events for uncached polls return null, so an event never inserts a new poll.
                cached == null -> null
                // Removal is checked before freshness, so it applies even when the cached copy is
                // newer.
                event.status == Poll.Status.REMOVED -> {
                    cached.removedInstance()
                    it.upsert(cached)
                }
                // The == true check means a null comparison falls to else and the event's poll
                // overwrites the cache.
                Poll.firstIsNewer(cached, event.poll) == true -> cached
                else -> {
                    it.upsert(event.poll)
                }
            }
        }, null)
    }

    @WorkerThread
    fun updatePollVoteEvent(event: PollVoteEvent): Poll? {
        Logger.d(">> PollDataSource::updatePollVoteEvent()")
        return addDBJob({
            val cached = it.get(event.pollId)
            when {
                cached == null -> null
                cached.details == null -> {
                    Logger.w("cached poll detail is empty")
                    cached
                }
                // Non-short-circuit or applies the event to every option; the poll is saved only
                // if at least one option reports a change.
                cached.details!!.options.fold(false) { updated, option ->
                    updated or option.applyVoteEvent(event)
                } -> it.upsert(cached)
                else -> cached
            }
        }, null)
    }

    override fun getDao(): PollDao {
        return DB.getDB().pollDao
    }

    /**
     * This source keeps no in-memory cache, so there is nothing to clear.
     */
    override fun clearMemoryCache() {
        // no-op
    }

    @WorkerThread
    override fun clearDb(): Boolean {
        Logger.d(">> PollDataSource::clearAll()")
        return addDBJobForced(
            { dao ->
                dao.clear()
                true
            },
            true,
            true
        )
    }
}
