/*
 * Caches group channels in a SQLite table, storing each channel as a serialized blob alongside
 * flat columns that are used for filtering and ordering. toContentValues flattens a channel into a
 * row, and cursorToEntity rebuilds it from the blob and reattaches its synced message range.
 * Writes go through the writer handle and reads through the reader handle inherited from
 * ContentProvider; batch writes wrap per-row calls in one writer transaction. fetchFromQuery turns
 * a GroupChannelListQuery into a WHERE clause, pages through the results, and returns the next
 * offset together with the matching channels.
 */
package com.sendbird.android

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.util.Pair
import com.sendbird.android.GroupChannelListQuery.MemberStateFilter.ALL
import com.sendbird.android.GroupChannelListQuery.MemberStateFilter.JOINED
import com.sendbird.android.GroupChannelListQuery.PublicChannelFilter.PRIVATE
import com.sendbird.android.GroupChannelListQuery.PublicChannelFilter.PUBLIC
import com.sendbird.android.GroupChannelListQuery.SuperChannelFilter.BROADCAST_CHANNEL_ONLY
import com.sendbird.android.GroupChannelListQuery.SuperChannelFilter.NONSUPER_CHANNEL_ONLY
import com.sendbird.android.GroupChannelListQuery.SuperChannelFilter.SUPER_CHANNEL_ONLY
import com.sendbird.android.Member.MemberState
import com.sendbird.android.db.GroupChannelDao
import com.sendbird.android.log.Logger
import com.sendbird.android.log.Tag

internal class GroupChannelDaoImpl(
    writer: SQLiteDatabase, reader: SQLiteDatabase
) : ContentProvider<GroupChannel>(writer, reader),
    GroupChannelDao {

    override fun getTableName() = "sendbird_channel_table"

    /**
     * Only serialized_data rebuilds the channel, and the other flat columns are ignored apart from
     * the synced range; the as? cast yields null when the blob does not deserialize to a
     * GroupChannel.
     */
    override fun cursorToEntity(cursor: Cursor): GroupChannel? {
        val serializedDataColumnIndex = cursor.getColumnIndex("serialized_data")
        val channel =
            BaseChannel.buildFromSerializedData(cursor.getBlob(serializedDataColumnIndex)) as? GroupChannel
        val oldest = cursor.getLong(cursor.getColumnIndex("synced_range_oldest"))
        // A stored oldest of 0 means there is no chunk, because toContentValues writes 0 when
        // messageChunk is null, so such a channel comes back without a chunk.
        if (oldest > 0) {
            val latest =
                cursor.getLong(cursor.getColumnIndex("synced_range_latest"))
            val prevSyncDone =
                cursor.getInt(cursor.getColumnIndex("synced_range_prev_done")) == 1
            channel?.updateMessageChunk(MessageChunk(oldest, latest, prevSyncDone))
        }
        return channel
    }

    /**
     * Boolean flags are stored as 1/0 integers, so the WHERE clauses in fetchFromQuery can compare
     * them with "= 1" or "= 0".
     */
    override fun toContentValues(channel: GroupChannel): ContentValues = ContentValues().also {
        it.put("channel_url", channel.url)
        it.put("created_at", channel.createdAt)
        it.put(
            "has_last_message",
            if (channel.lastMessage != null) 1 else 0
        )
        it.put("is_frozen", if (channel.isFrozen) 1 else 0)
        it.put("is_super", if (channel.isSuper) 1 else 0)
        it.put("is_broadcast", if (channel.isBroadcast) 1 else 0)
        it.put("is_public", if (channel.isPublic) 1 else 0)
        it.put("custom_type", channel.customType)
        it.put("member_count", channel.memberCount)
        it.put("member_state", channel.myMemberState.value)
        it.put("channel_name", channel.name)
        // Falls back to the creation time so the column is filled even for a channel with no
        // messages; for example, a channel created at 1000 with no last message is stored with
        // 1000.
        it.put(
            "last_message_ts",
            if (channel.lastMessage != null) channel.lastMessage!!.createdAt else channel.createdAt
        )
        it.put("serialized_data", channel.serialize())

        // A missing chunk is written as 0, 0, 0, which cursorToEntity reads back as "no chunk"
        // because of its oldest > 0 check.
        it.put("synced_range_oldest", channel.messageChunk?.oldestTs ?: 0L)
        it.put("synced_range_latest", channel.messageChunk?.latestTs ?: 0L)
        it.put(
            "synced_range_prev_done",
            if (channel.messageChunk?.prevSyncDone == true) 1 else 0
        )
    }

    override fun count(): Int {
        Logger.dt(Tag.DB, ">> GroupChannelDaoImpl::count()")
        // Counts by running a query and reading the cursor's row count; a null cursor counts as 0.
        return query("sendbird_channel_table", CHANNEL_COLUMNS, null, null, null, null)?.use {
            it.count
        } ?: 0
    }

    override fun clear() {
        delete("sendbird_channel_table", null, null)
    }

    override fun get(channelUrl: String): GroupChannel? {
        Logger.dt(Tag.DB, ">> GroupChannelDaoImpl::get(), channelUrl=$channelUrl")
        // channel_url is the table's PRIMARY KEY, so at most one row matches; no row or a null
        // cursor gives null.
        query(
            "sendbird_channel_table",
            CHANNEL_COLUMNS_SERIALIZE,
            "channel_url = ?",
            arrayOf(channelUrl),
            null
        )?.use {
            if (it.moveToFirst()) {
                return cursorToEntity(it)
            }
        }
        return null
    }

    override fun upsert(channel: GroupChannel): Long {
        Logger.dt(Tag.DB, ">> GroupChannelDaoImpl::upsert() [%s]", channel.url)
        return super.upsert("sendbird_channel_table", toContentValues(channel))
    }

    override fun update(channel: GroupChannel): Long {
        Logger.dt(Tag.DB, ">> GroupChannelDaoImpl::update() [%s]", channel.url)
        return super.update(
            "sendbird_channel_table",
            toContentValues(channel),
            "channel_url = ?",
            arrayOf(channel.url)
        )
    }

    override fun upsertAll(channels: Collection<GroupChannel>): Boolean {
        // An empty collection returns false without opening a transaction.
        if (channels.isEmpty()) {
            return false
        }
        Logger.dt(Tag.DB, ">> GroupChannelDaoImpl::upsertAll()")
        // All upserts share one writer transaction: if any upsert throws, endTransaction runs
        // without setTransactionSuccessful, the whole batch is rolled back, and the exception
        // propagates.
        writer.beginTransaction()
        return try {
            channels.filterNotNull().forEach {
                upsert(it)
            }
            writer.setTransactionSuccessful()
            true
        } finally {
            writer.endTransaction()
        }
    }

    /**
     * The returned Pair holds the offset just past the last row examined, which the caller can
     * pass back to continue paging.
     */
    override fun fetchFromQuery(
        query: GroupChannelListQuery, offset: Int
    ): Pair<Int, List<GroupChannel>> {
        var currentOffset = offset
        Logger.dt(Tag.DB, ">> GroupChannelDaoImpl::fetchFromQuery()")
        val channels = mutableListOf<GroupChannel>()
        val qb = SQLiteQueryBuilder()
        qb.tables = "sendbird_channel_table"
        // The always-true base condition lets every optional filter below be prefixed with " AND "
        // without checking whether it is the first.
        qb.appendWhere("channel_url IS NOT NULL")
        if (!query.isIncludeEmpty) {
            qb.appendWhere(" AND ")
            qb.appendWhere("has_last_message = 1")
        }
        if (!query.isIncludeFrozen) {
            qb.appendWhere(" AND ")
            qb.appendWhere("is_frozen = 0")
        }
        if (query.superChannelFilter != null) {
            when (query.superChannelFilter) {
                SUPER_CHANNEL_ONLY -> {
                    qb.appendWhere(" AND ")
                    qb.appendWhere("is_super = 1")
                }

                BROADCAST_CHANNEL_ONLY -> {
                    qb.appendWhere(" AND ")
                    qb.appendWhere("is_broadcast = 1")
                }

                NONSUPER_CHANNEL_ONLY -> {
                    qb.appendWhere(" AND ")
                    qb.appendWhere("is_super = 0")
                    qb.appendWhere(" AND ")
                    qb.appendWhere("is_broadcast = 0")
                }

                else -> {
                }
            }
        }
        if (query.publicChannelFilter != null) {
            when (query.publicChannelFilter) {
                PUBLIC -> {
                    qb.appendWhere(" AND ")
                    qb.appendWhere("is_public = 1")
                }

                PRIVATE -> {
                    qb.appendWhere(" AND ")
                    qb.appendWhere("is_public = 0")
                }

                else -> {
                }
            }
        }

        // A trailing % makes this a prefix match; appendWhereEscapeString quotes and escapes the
        // value, so a filter of abc becomes 'abc%'.
        val customTypeStartsWithFilter = query.customTypeStartsWithFilter
        if (customTypeStartsWithFilter != null) {
            qb.appendWhere(" AND ")
            qb.appendWhere("custom_type LIKE ")
            qb.appendWhereEscapeString("$customTypeStartsWithFilter%")
        }
        val customTypesFilter = query.customTypesFilter
        if (customTypesFilter != null) {
            qb.appendWhere(" AND ")
            qb.appendWhere("custom_type IS NOT NULL AND custom_type IN " + toQueryString(customTypesFilter))
        }
        val userIdsExactFilter = query.userIdsExactFilter
        // SQL narrows only by member count, equal to the number of user IDs; three IDs give
        // member_count = 3.
        if (userIdsExactFilter != null) {
            qb.appendWhere(" AND ")
            qb.appendWhere("member_count = " + userIdsExactFilter.size)
        }

        // Wrapping the value in % on both sides matches the name anywhere, so a filter of ab
        // becomes '%ab%'.
        val nameContains = query.channelNameContainsFilter
        if (nameContains != null) {
            qb.appendWhere(" AND ")
            qb.appendWhere("channel_name LIKE ")
            qb.appendWhereEscapeString("%$nameContains%")
        }
        // Any filter other than ALL or JOINED falls into the invited branch.
        if (query.memberStateFilter != ALL) {
            if (query.memberStateFilter == JOINED) {
                qb.appendWhere(" AND ")
                qb.appendWhere("member_state = " + MemberState.JOINED.value)
            } else {
                qb.appendWhere(" AND ")
                qb.appendWhere("member_state = " + MemberState.INVITED.value)
            }
        }
        // Page through the table until the limit is filled or no more rows come back.
        while (channels.size < query.limit) {
            // Each pass asks for query.limit rows starting at currentOffset, using SQLite's
            // "offset, count" LIMIT form; for example, with limit 10 and offset 0, if 4 of the
            // first 10 rows pass, the next pass queries "10, 10".
            val c =
                qb.query(
                    reader, CHANNEL_COLUMNS_SERIALIZE, null, null, null, null, getOrderBy(query.order),
                    "$currentOffset, ${query.limit}"
                )
            val retrievedChannelCount = c?.count ?: 0
            c?.use {
                var channel: GroupChannel?
                it.moveToFirst()
                // Stops mid-cursor once the list is full, so currentOffset points at the first
                // unread row rather than at the end of the page.
                while (!it.isAfterLast && channels.size < query.limit) {
                    channel = cursorToEntity(it)
                    if (channel != null) {
                        // Rows rejected by belongsTo still advance currentOffset, so the next pass
                        // skips them instead of reading them again.
                        if (query.belongsTo(channel)) {
                            channels.add(channel)
                        }
                    }
                    currentOffset++
                    it.moveToNext()
                }
            }

            Logger.dt(
                Tag.DB, "++ total fetched count=" + retrievedChannelCount + ", " +
                        "hasNext=" + (retrievedChannelCount != 0) + ", fetched channel size=" + channels.size
            )
            // An empty page ends the loop even when fewer than limit channels were found; without
            // this check, the loop would keep querying once the table is exhausted.
            if (retrievedChannelCount == 0) {
                break
            }
        }
        return Pair(currentOffset, channels)
    }

    override fun getLatestChannel(order: GroupChannelListQuery.Order): GroupChannel? {
        Logger.dt(Tag.DB, ">> GroupChannelDaoImpl::getLatestChannel()")
        // The LIMIT "1" reads only the first row under the given order; an empty table or a null
        // cursor yields null.
        query(
            "sendbird_channel_table", CHANNEL_COLUMNS_SERIALIZE, null, null,
            getOrderBy(order), "1"
        )?.use {
            if (it.count == 0) {
                return null
            }
            it.moveToFirst()
            return cursorToEntity(it)
        } ?: return null
    }

    override fun deleteAll(channelUrls: List<String>): Int {
        Logger.dt(Tag.DB, ">> GroupChannelDaoImpl::deleteAll(), size=%s", channelUrls.size)
        if (channelUrls.isEmpty()) {
            return 0
        }
        var total = 0
        // Deletes each URL through delete() inside one writer transaction and sums the rows
        // removed; a duplicate URL adds 0 the second time, and an exception rolls back the whole
        // batch.
        try {
            writer.beginTransaction()
            for (channelUrl in channelUrls) {
                total += delete(channelUrl)
            }
            writer.setTransactionSuccessful()
        } finally {
            writer.endTransaction()
        }
        return total
    }

    override fun fetchAll(): List<GroupChannel> {
        Logger.dt(Tag.DB, ">> GroupChannelDaoImpl::fetchAll()")
        val channels = mutableListOf<GroupChannel>()
        try {
            // The early return paths still reach the finally block, so endTransaction always runs
            // after beginTransaction.
            reader.beginTransaction()
            query("sendbird_channel_table", CHANNEL_COLUMNS_SERIALIZE, null, null, null)?.use {
                if (it.count == 0) return listOf()
                it.moveToFirst()
                while (!it.isAfterLast) {
                    val channel = cursorToEntity(it)
                    channel?.let { c -> channels.add(c) }
                    it.moveToNext()
                }
            } ?: return listOf()
            reader.setTransactionSuccessful()
        } finally {
            reader.endTransaction()
        }
        return channels
    }

    override fun delete(channelUrl: String): Int {
        Logger.dt(Tag.DB, ">> GroupChannelDaoImpl::delete(), channelUrl=%s", channelUrl)
        return super.delete("sendbird_channel_table", "channel_url = ?", arrayOf(channelUrl))
    }

    companion object {
        /**
         * channel_url is the PRIMARY KEY, so there is one row per channel; flag columns default to
         * 0, matching the "no flag" value written by toContentValues.
         */
        const val CHANNEL_TABLE_CREATE =
            ("CREATE TABLE IF NOT EXISTS sendbird_channel_table ("
                    + "channel_url TEXT PRIMARY KEY, "
                    + "created_at INTEGER, "
                    + "has_last_message INTEGER DEFAULT 0, "
                    + "is_frozen INTEGER DEFAULT 0, "
                    + "is_super INTEGER DEFAULT 0, "
                    + "is_broadcast INTEGER DEFAULT 0, "
                    + "is_public INTEGER DEFAULT 0, "
                    + "custom_type TEXT, "
                    + "member_count INTEGER, "
                    + "member_state TEXT, "
                    + "channel_name TEXT, "
                    + "last_message_ts INTEGER, "
                    + "synced_range_oldest INTEGER, "
                    + "synced_range_latest INTEGER, "
                    + "synced_range_prev_done INTEGER DEFAULT 0, "
                    + "serialized_data BLOB"
                    + ")")
    }
}
